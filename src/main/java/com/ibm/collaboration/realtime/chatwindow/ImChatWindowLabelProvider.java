/*
 * Supplies the text, images, colors, fonts, tooltips and roles for the rows of an n-way
 * participant table, where each row is an ImChatWindowPartner. Column 0 shows a typing indicator,
 * column 1 a status image, column 2 the name, and columns from 3 upward are split among the list's
 * enabled extensions in array order, each extension taking getColumnCount consecutive columns and
 * being asked with a column index relative to its first one. Images are not returned to the
 * viewer; they are stored on the matching TableItem and the cell is redrawn. The bold and italic
 * fonts are created in the constructor and released in dispose.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.tableextension.NwayTableLabelProvider;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.swt.swidgets.table.IPaintModifier;

import java.util.Iterator;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TableItem;

class ImChatWindowLabelProvider extends LabelProvider implements
		ITableLabelProvider, ITableColorProvider, ITableFontProvider {
	/**
	 * Used as the name color for partners whose join state is not JOINED.
	 */
	private final Color colorGray = ColorCache.getColor("CONTACT_OFFLINE");
	
	NwayParticipantList list;
	/**
	 * Copied once from the list in the constructor, so later changes to list.useTextOnly do not
	 * reach this provider; when true, no images are supplied and tooltip text stands in for empty
	 * cell text.
	 */
	boolean useTextOnly = false;

	Font bold;
	Font italic;
	public ImChatWindowLabelProvider(NwayParticipantList list) {
		this.list = list;
		
		FontData fda = null;

		// On Mac the base font is the table's own font, elsewhere the display's system font; only
		// the first FontData entry is used.
		if (OSUtils.isMac()) {
			fda = list.getTableViewer().getTable().getFont().getFontData()[0];
		} else {
			Font f = Display.getCurrent().getSystemFont();
			fda = f.getFontData()[0];
		}

		fda.setStyle(SWT.BOLD);
		bold = new Font(list.getTableViewer().getTable().getDisplay(), fda);
		// The same FontData is restyled after the bold font is built, so the italic font is italic
		// only, not bold italic.
		fda.setStyle(SWT.ITALIC);
		italic = new Font(list.getTableViewer().getTable().getDisplay(), fda);
		useTextOnly = list.useTextOnly;
	}
	
	/**
	 * Both fonts were created by this provider, so it disposes them before the inherited cleanup
	 * runs.
	 */
	public void dispose() {
		bold.dispose();
		italic.dispose();		
		super.dispose();
	}
	
	/**
	 * Finds the table item whose data equals the element, stores the image under the key "image"
	 * plus the column index, and redraws just that cell's bounds. It returns true only when a
	 * matching item was found; passing a null image clears the stored image.
	 */
	private boolean redrawImage(Object element, int columnIndex, Image image) {
		TableItem[] items = list.getTableViewer().getTable().getItems();
		
		if (items !=null) {
			for (int idx = 0; idx < items.length; idx++) {
				TableItem ti = items[idx];
				if (element.equals(ti.getData())) {
					ti.setData("image" + columnIndex, image);
					Rectangle cellRect = ti.getBounds(columnIndex);
					ti.getParent().redraw(cellRect.x, cellRect.y, cellRect.width, cellRect.height, true);
					return true;
				}
			}
		}	else {
			return false;
		}
		
		return false;
	}
	
	/**
	 * Always returns null. For partner rows it pushes images through redrawImage instead, and any
	 * non-null image from a global extension provider is stored first, for whatever column is
	 * being asked about.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (useTextOnly)
			return null;
		else if (element instanceof ImChatWindowPartner) {
			ImChatWindowPartner pc = (ImChatWindowPartner) element;
			
			ListExtension[] enabledExtensions = list.getEnabledExtensions();
			
			if (enabledExtensions != null) {
				for (int i=0; i<enabledExtensions.length; i++) {
					NwayTableLabelProvider provider = enabledExtensions[i].getLabelProvider();
					if (provider!=null && provider.isGlobal()) {
						Image img = provider.getColumnImage(element, columnIndex);
						if (img!=null) redrawImage(element, columnIndex, img);
					}
					
				}
			}
			
			if (columnIndex == 0) {
				Image img = null;
				if (pc.typing)
					img = ImChatPlugin.getDefault().getImageRegistry().get(ImChatPlugin.IMAGE_TYPING);
			
				// Called even when the partner is not typing, so a null image wipes the typing
				// indicator from the cell.
				redrawImage(element, columnIndex, img);
				return null;
			}
			else if (columnIndex == 1) {
				if (pc.getJoinState() == ImChatWindowPartner.JOINED && pc.getPerson() != null) {
					Person p = pc.getPerson();
					if (p != null) {
						Image img = p.getStatusImage();
						if (img ==null) {
							img = pc.getPerson().getStatusImage();
						}
						redrawImage(element, columnIndex, img);
						return null;
					}
					else
						return null;
				}
				else {
					// A partner who has not joined, or has no Person, gets the status image
					// cleared.
					redrawImage(element, columnIndex, null);
					return null;
				}
			}
			else if (columnIndex > 2) {
				// Example: with extension A of two columns and B of one, A owns columns 3 and 4
				// and B owns column 5, so a request for column 5 reaches B's provider as column 5
				// minus 5, that is 0.
				int base = 3; // index of the first extension column
	
				if (enabledExtensions != null) {
					for (int i=0; i<enabledExtensions.length; i++) {
						ListExtension ext = enabledExtensions[i];
						int colCnt = ext.getColumnCount();
						for (int j=0; j<colCnt; j++) {
							NwayTableLabelProvider provider = ext.getLabelProvider();
							if (j + base != columnIndex) continue;
							if (provider != null) {
								Image img = provider.getColumnImage(element, columnIndex - base);
								if (img!=null) {
									if (redrawImage(element, columnIndex, img)) 
										return null;
								}
							}
						}
						if (colCnt > 0) base += colCnt;
					}
					return null;
				}
				else
					return null;
			}
		}
		return null;
	}

/**
 * Column 2 is the partner name and columns 3 and up come from the owning extension's provider. Any
 * other case falls through to an empty string, or, in text-only mode, to the tooltip text.
 */
public String getColumnText(Object element, int columnIndex) {
	if (element instanceof ImChatWindowPartner) {
		if (columnIndex == 2) {
			return ((ImChatWindowPartner)element).getName();
		}
		
		// go through all the enabled (and implementing) extensions, starting at column 3
		else if (columnIndex > 2) {
			int base = 3; // index of the first extension column

			ListExtension[] enabledExtensions = list.getEnabledExtensions();

			if (enabledExtensions != null) {
				for (int i=0; i<enabledExtensions.length; i++) {
					ListExtension ext = enabledExtensions[i];
					int colCnt = ext.getColumnCount();
					for (int j=0; j<colCnt; j++) {
						NwayTableLabelProvider provider = ext.getLabelProvider();
						if (j + base != columnIndex) continue;
						if (provider != null) return provider.getColumnText(element, columnIndex - base);
					}

					if (colCnt > 0) base += colCnt;
				}
			}
		}
	}
	
	if (useTextOnly) {
		// A tooltip such as "name joined\nhint" becomes "name joined - hint", so that it fits on
		// one line.
		return getColumnToolTipText(element, columnIndex).replaceAll("\n", " - ");		
	}
	
	return "";
}

/**
 * Returns null under high contrast so that system colors apply, and for the selected row's name so
 * that selection colors stay readable. Names are otherwise colored by join state, and extension
 * columns ask providers that implement ITableColorProvider.
 */
public Color getForeground(Object element, int columnIndex) {
	if (Display.getCurrent().getHighContrast())
		return null;
	
	if (columnIndex == 2) {
		if (element instanceof ImChatWindowPartner) {
			if (isSelected(element))
				return null;
			
			ImChatWindowPartner p = (ImChatWindowPartner) element;
			if (p != null) {
				int state = p.getJoinState();
				return state == ImChatWindowPartner.JOINED ? ColorCache.getColor("CONTACT_ONLINE") : colorGray;
			}
			else
				return ColorCache.getColor("CONTACT_ONLINE");
		}
	}
	
	// go through all the enabled (and implementing) extensions, starting at column 3
	else {
		int base = 3; // index of the first extension column

		ListExtension[] enabledExtensions = list.getEnabledExtensions();

		if (enabledExtensions != null) {
			for (int i=0; i<enabledExtensions.length; i++) {
				ListExtension ext = enabledExtensions[i];

				// An extension the list does not report through hasExtension is skipped before
				// base is advanced, so its columns are not counted here.
				if (!list.hasExtension(ext.getId()))
					continue;

				int colCnt = ext.getColumnCount();
				for (int j=0; j<colCnt; j++) {
					NwayTableLabelProvider provider = ext.getLabelProvider();
					if (j + base != columnIndex) continue;
					if (provider instanceof ITableColorProvider)
						return ((ITableColorProvider)provider).getForeground(element, columnIndex - base);
				}

				base += colCnt;
			}
		}
	}
	
	return null;
}

public Color getBackground(Object element, int columnIndex) {
	return null;
}

/**
 * A joined partner's name is bold when the person's status is 1 or 6 and uses the default font
 * otherwise; a partner who has not joined is shown in italic. In extension columns, the
 * IPaintModifier style maps SWT.BOLD and SWT.ITALIC to the cached fonts, and any other style
 * yields null.
 */
public Font getFont(Object element, int columnIndex) {
	if (columnIndex == 2) {
		if (element instanceof ImChatWindowPartner) {
			ImChatWindowPartner p = (ImChatWindowPartner) element;
			if (p != null) {
				if (p.getJoinState() == ImChatWindowPartner.JOINED) {
					Person person = p.getPerson();
					if (person!=null && (person.getStatus()==1 || person.getStatus()==6))
						return bold;
					else
						return null;
				}
				else
					return italic;
			}
			else
				return null;
		}
	}
	
	// go through all the enabled (and implementing) extensions, starting at column 3
	else {
		int base = 3; // index of the first extension column

		ListExtension[] enabledExtensions = list.getEnabledExtensions();

		if (enabledExtensions != null) {
			for (int i=0; i<enabledExtensions.length; i++) {
				ListExtension ext = enabledExtensions[i];

				if (!list.hasExtension(ext.getId()))
					continue;

				int colCnt = ext.getColumnCount();
				for (int j=0; j<colCnt; j++) {				
					NwayTableLabelProvider provider = ext.getLabelProvider();
					if (j + base != columnIndex) continue;
					if (provider instanceof IPaintModifier) {
						int style = ((IPaintModifier)provider).getStyle(element);
						if (style == SWT.BOLD)
							return bold;
						else if (style == SWT.ITALIC)
							return italic;
					}
				}

				base += colCnt;
			}
		}
	}
	
	return null;
}

/**
 * Walks the viewer's current selection and compares with equals, not identity.
 */
private boolean isSelected(Object element) {
	StructuredSelection selection = (StructuredSelection)list.getTableViewer().getSelection();
	Iterator iStructuredSelection = selection.iterator();

	while (iStructuredSelection.hasNext()) {
		Object aElement = iStructuredSelection.next();

		if (aElement.equals(element)) return true;
	}

	return false;
}

/**
 * Column 1 gives the joined person's status text, columns 3 and up give the first non-null text
 * from the owning extension, and column 0 gives the first non-null text from a global provider or
 * a "responding" message while the partner types. When the result is still null, or the column is
 * the name, a message built from the join state plus a right-click hint is used. Elements that are
 * not partners get null.
 */
public String getColumnToolTipText(Object element, int column) {
	if (element instanceof ImChatWindowPartner) {
		String text = null;
		ImChatWindowPartner partner = (ImChatWindowPartner)element;

		// first get the tool tip text
		if (column == 1 && partner.isJoined()) {
			Person p = partner.getPerson();
			if (p!=null) 
				text = PeopleUtil.getStatusText(p.getStatus());
			else
				text = null;
		}

		// go through all the enabled (and implementing) extensions, starting at column 3
		else if (column > 2) {
			int base = 3; // index of the first extension column

			ListExtension[] enabledExtensions = list.getEnabledExtensions();

			if (enabledExtensions != null) {
				for (int i=0; i<enabledExtensions.length; i++) {
					ListExtension ext = enabledExtensions[i];
					int colCnt = ext.getColumnCount();
					for (int j=0; j<colCnt; j++) {
						NwayTableLabelProvider provider = ext.getLabelProvider();
						if (j + base != column) continue;
						if (provider != null) {
							text = provider.getColumnToolTipText(element, column - base);
							if (text != null) {
								// Setting i to the array length ends the outer loop as well as the
								// inner one once text is found.
								i = enabledExtensions.length;
								break;
							}
						}
					}
					if (colCnt > 0) base += colCnt;
				}
			}
		}
		else if (column == 0) {
			// get label provider from extension, check if its global
			ListExtension[] enabledExtensions = list.getEnabledExtensions();

			if (enabledExtensions != null) {
				for (int i=0; i<enabledExtensions.length; i++) {
					ListExtension ext = enabledExtensions[i];
					NwayTableLabelProvider provider = ext.getLabelProvider();
					if (provider != null && provider.isGlobal()) {
						text = provider.getColumnToolTipText(element, column);
							if (text != null) {
								i = enabledExtensions.length;
								break;
							}
					}
				}
			}
			
			if ((text==null) && partner.typing) {
				text = NLS.bind(Messages.partner_is_responding, partner.getName());
			}
		}

		// if no text obtained from extensions or it is a name, get the defaults
		if (column == 2 || text == null) {	
			StringBuffer sb = new StringBuffer();
			switch (partner.getJoinState()) {
			case ImChatWindowPartner.LEFT:
				sb.append(NLS.bind(Messages.alt_user_left, partner.getName()));
				break;
			case ImChatWindowPartner.JOINED:
				sb.append(NLS.bind(Messages.alt_joined, partner.getName()));
				break;
			case ImChatWindowPartner.DECLINED:
				sb.append(NLS.bind(Messages.alt_user_declined, partner.getName()));
				break;
			default:
				sb.append(NLS.bind(Messages.alt_not_joined, partner.getName()));
				break;
			}
			sb.append("\n"); // $NON-NLS-1$
			sb.append(com.ibm.collaboration.realtime.people.strings.Messages.right_click_for);

			text = sb.toString();
		}

		return text;
	}
	return null;
}

public int getRole(Object element, int columnIndex) {
	if (columnIndex > 2) {
		int base = 3; // index of the first extension column

		ListExtension[] enabledExtensions = list.getEnabledExtensions();

		if (enabledExtensions != null) {
			for (int i=0; i<enabledExtensions.length; i++) {
				ListExtension ext = enabledExtensions[i];
				int colCnt = ext.getColumnCount();
				for (int j=0; j<colCnt; j++) {
					NwayTableLabelProvider provider = ext.getLabelProvider();
					if (j + base != columnIndex) continue;
					if (provider != null) return provider.getRole(element, columnIndex - base);
				}

				if (colCnt > 0) base += colCnt;
			}
		}
	}
	// Used for columns 0 to 2, and for extension columns that no provider claims.
	return 41;
}

}
