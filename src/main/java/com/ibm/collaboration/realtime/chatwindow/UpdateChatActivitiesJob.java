/*
 * A background job that batches activity-id additions and removals for a chat window handler and
 * applies them in bulk when it runs. Callers queue ids with addActivity or removeActivity, ask
 * shouldScheduled whether a run is needed, and use getDelay to schedule it. run drains both lists
 * under one lock and then calls the handler outside that lock.
 */
package com.ibm.collaboration.realtime.chatwindow;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class UpdateChatActivitiesJob extends Job
{
	private static final String PREF_UPDATE_CHAT_ACTIVITIES_DELAY = "updateChatActivitiesDelay";
	
	private final ImChatWindowHandler handler;
	private final ArrayList<String> addActivities = new ArrayList<String>();
	private final ArrayList<String> removeActivities = new ArrayList<String>();
	
	UpdateChatActivitiesJob(String name, ImChatWindowHandler handler)
	{
		super(name);
		this.handler = handler;
	}
	
	@Override
	protected IStatus run(IProgressMonitor arg0)
	{
		String[] adds = null;
		String[] removes = null;
		// Both lists are guarded by the addActivities monitor, and every accessor in this class
		// locks on that same object.
		synchronized (addActivities)
		{
			adds = addActivities.toArray(new String[addActivities.size()]);
			removes = removeActivities.toArray(new String[removeActivities.size()]);
			addActivities.clear();
			removeActivities.clear();
		}
		// The handler is called after the lock is released, so ids can be queued while the bulk
		// update runs. Those ids are picked up by the next run.
		if (adds.length > 0) handler.addActivityBulk(adds);
		if (removes.length > 0) handler.removeActivityBulk(removes);
		return Status.OK_STATUS;
	}
	
	void addActivity(String id)
	{
		synchronized (addActivities)
		{
			// Adding an id cancels any pending removal of the same id, and removeActivity does the
			// reverse, so the last request wins. For example, add "a" then remove "a" leaves "a"
			// only in removeActivities.
			removeActivities.remove(id);
			if (!addActivities.contains(id))
			{
				addActivities.add(id);
			}
		}
	}
	
	void removeActivity(String id)
	{
		synchronized (addActivities)
		{
			addActivities.remove(id);
			if (!removeActivities.contains(id))
			{
				removeActivities.add(id);
			}
		}
	}
	
	boolean shouldScheduled()
	{
		// A job that is already sleeping or waiting is not reported as needing scheduling. A
		// running job still returns true when more ids are pending.
		if (getState() == Job.SLEEPING || getState() == Job.WAITING)
		{
			return false;
		}
		synchronized (addActivities)
		{
			return !addActivities.isEmpty() || !removeActivities.isEmpty();
		}
	}
	
	static int getDelay()
	{
		return ImChatPlugin.getDefault().getPrefAsInt(PREF_UPDATE_CHAT_ACTIVITIES_DELAY);
	}
}
