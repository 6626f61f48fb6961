/* Stand-in for the chat client's platform: an action contribution item for the rcp tool bars (a JFace ActionContributionItem). */
package com.ibm.rcp.jface.action;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;

public class SActionContributionItem extends ActionContributionItem {
	public SActionContributionItem(IAction action) {
		super(action);
	}
}
