/* Stand-in for the chat client's platform: a plain styled element (name, class, pseudo class, id, skin, widget). */
package com.ibm.rcp.swt.swidgets.skins.styled;

import com.ibm.rcp.swt.swidgets.StyledElement;

import org.eclipse.swt.widgets.Widget;

public class DefaultStyledElement implements StyledElement {
	private final StyledElement parent;
	private final String elementName;
	private final String namespace;
	private final String className;
	private final String pseudoClassName;
	private final String id;
	private final StyledSkin skin;
	private final Widget widget;

	public DefaultStyledElement(String elementName, String namespace, String className, String pseudoClassName, String id, StyledSkin skin, Widget widget) {
		this(null, elementName, namespace, className, pseudoClassName, id, skin, widget);
	}

	public DefaultStyledElement(StyledElement parent, String elementName, String namespace, String className, String pseudoClassName, String id, StyledSkin skin, Widget widget) {
		this.parent = parent;
		this.elementName = elementName;
		this.namespace = namespace;
		this.className = className;
		this.pseudoClassName = pseudoClassName;
		this.id = id;
		this.skin = skin;
		this.widget = widget;
	}

	/**
	 * @return the widget's "id" data, or null
	 */
	public static String getElementIdFromWidget(Widget widget) {
		Object id = widget.getData("id"); //$NON-NLS-1$
		return id instanceof String ? (String) id : null;
	}

	/**
	 * @return the widget's "class" data (its style class), or null
	 */
	public static String getElementClassFromWidget(Widget widget) {
		Object class_ = widget.getData("class"); //$NON-NLS-1$
		return class_ instanceof String ? (String) class_ : null;
	}

	public String getElementName() {
		return elementName;
	}

	public String getPseudoClassName() {
		return pseudoClassName;
	}
}
