/* Stand-in for the chat client's platform: a listener for DOM events of a browser's page, with the expression that enables its menu item. */
package com.ibm.collaboration.realtime.browser;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.events.EventListener;

public abstract class BrowserListener implements EventListener {

	/** The browser the listener was added to. */
	protected Browser browser;

	private Expression expression;

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	/** Whether the listener's menu item is enabled for the variable; always without an expression. */
	boolean isEnabledFor(Object variable) {
		if (expression == null) {
			return true;
		}
		try {
			return expression.evaluate(new EvaluationContext(null, variable)) == EvaluationResult.TRUE;
		} catch (CoreException e) {
			return false;
		}
	}
}
