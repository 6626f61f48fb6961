/*
 * Eclipse scheduling rule that matches only its own instance, so jobs sharing one instance never
 * run at the same time.
 */
package com.ibm.collaboration.realtime.chatwindow.chathistory;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

class MutexForSynchronizingJob implements ISchedulingRule {
	@Override
	public boolean isConflicting(final ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}
		return false;
	}

	@Override
	public boolean contains(final ISchedulingRule rule) {
		if (rule == this) {
			return true;
		}
		return false;
	}
}
