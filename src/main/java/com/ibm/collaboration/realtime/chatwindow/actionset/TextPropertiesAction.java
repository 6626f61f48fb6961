/*
 * Opens a font dialog for the chat send area and applies the chosen font and color, plus underline
 * and strikeout on Windows, back to that area as a new style. run seeds the dialog from stored
 * preferences, then overrides them with the style at the selection start or the area's current
 * font and color. After the dialog closes it builds a StyleRange from the result and passes it to
 * the send area's style controls. The remaining overrides supply the tooltip and the toolbar
 * icons.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.chat.actions.RichTextAction;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowPreferences;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.StyledTextChatArea;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.FontDialog;

public class TextPropertiesAction extends RichTextAction {

	private static final Logger logger = Logger.getLogger(TextPropertiesAction.class.getName());
	

    public TextPropertiesAction(String machine, int toolID) {
        super(machine, toolID);
    }

    @Override
	public void run() {
		if (getChatWindowHandlerInternal() != null) {
			final StyledTextChatArea sendArea = getChatWindowHandlerInternal().getSendArea();

			// Style at the start of the current selection (the selection range's x); any exception
			// from the lookup is treated as no style there.
			StyleRange concreteStyle = null;
			try {
			    if (sendArea.getSelectionRange() != null)
			        concreteStyle = sendArea.getStyleRangeAtOffset(sendArea.getSelectionRange().x);
			}
			catch (Exception e) {
				// ignore, no style at the selection
			}

			FontDialog dialog = new FontDialog(getChatWindowHandlerInternal().getShell());
			FontData fontData = null;

			// The default dialog color comes from the "chatfontcolor" preference and may be
			// overridden below.
			RGB color = PreferenceConverter.getColor(ImChatPlugin.getDefault().getPreferenceStore(), "chatfontcolor");
			if (color != null) {
			    dialog.setRGB(color);
			}

			{
			    // Starting font is the first entry of the stored chat font preference, or the send
			    // area's own font when that preference is absent or empty.
			    FontData fontDataArr[] = PreferenceConverter.getFontDataArray(ImChatPlugin.getDefault().getPreferenceStore(), ChatWindowPreferences.PREF_CHAT_FONT);
			    if (fontDataArr != null && fontDataArr.length > 0)
			        fontData = fontDataArr[0];
			    else
			        fontData = sendArea.getFont().getFontData()[0];
			}

			// A style at the selection takes precedence over the send area's current font and
			// color; without one, the area's current font and foreground are used when set.
			if (concreteStyle != null) {
			    if (concreteStyle.font != null)
			        fontData = concreteStyle.font.getFontData()[0];

			    // Bold and italic bits are merged into the font style; for example an italic font
			    // (SWT.ITALIC, 2) under a bold range (SWT.BOLD, 1) becomes 3, bold italic. A
			    // fontStyle of 0 leaves the font style unchanged.
			    if ((concreteStyle.fontStyle & SWT.BOLD) != 0 || (concreteStyle.fontStyle & SWT.ITALIC) != 0) {
			        fontData.setStyle(fontData.getStyle() | concreteStyle.fontStyle);
			    }

			    if (concreteStyle.foreground != null) {
			        dialog.setRGB(concreteStyle.foreground.getRGB());
			    }
			} else {
			    if (sendArea.getCurrFont() != null)
			        fontData = sendArea.getCurrFont().getFontData()[0];

			    if (sendArea.getCurrentForegroundColor() != null) {
			        dialog.setRGB(sendArea.getCurrentForegroundColor().getRGB());
			    }
			}

			// FontData has no underline or strikeout accessors, so on Windows the platform
			// structure in its public "data" field is reached by reflection. Its lfUnderline and
			// lfStrikeOut bytes are set to 1 when the selection style or the send area has that
			// attribute, and any failure is logged while the dialog still opens.
			if (fontData != null && OSUtils.isWin32()) {
			    // no way to get at underline or strikeout without calling this private stuff
			    try {
			        Object objData = fontData.getClass().getField("data").get(fontData); //$NON-NLS-1$
			        if (objData != null) {
			            if ((concreteStyle != null && concreteStyle.underline) || sendArea.isUnderline())
			                objData.getClass().getField("lfUnderline").setByte(objData, (byte)1); //$NON-NLS-1$
			            if ((concreteStyle != null && concreteStyle.strikeout) || sendArea.isStrikeout())
			                objData.getClass().getField("lfStrikeOut").setByte(objData, (byte)1); //$NON-NLS-1$
			        }
			    }
		        catch (Exception e) {
		            logger.log(Level.WARNING, e.getMessage(), e);
		        }
			}

			if (fontData != null) {
			    // Seeds the dialog with the single starting font chosen above.
			    dialog.setFontList(new FontData[] { fontData });
			}

			// open and wait for selection
			FontData selectedFontData = null;
			try {
			    // Blocks until the dialog closes; a null result or an exception means nothing is
			    // applied.
			    selectedFontData = dialog.open();
			}
			catch (Exception e) {
			    // do nothing
			}

			if (selectedFontData != null) {
			    StyleRange newStyle = new StyleRange();
			    LocalResourceManager rm = sendArea.getResourceManager();

			    // The font is created through the send area's resource manager, which then owns
			    // it.
			    newStyle.font = rm.createFont(FontDescriptor.createFrom(selectedFontData));

			    // Underline and strikeout are read back in separate try blocks, so a failure
			    // reading one still lets the other be applied.
			    if (OSUtils.isWin32()) {
			        Object objData;
			        // no way to get at underline or strikeout without calling this private stuff
			        try {
			            objData = selectedFontData.getClass().getField("data").get(selectedFontData); //$NON-NLS-1$
			            if (objData != null &&
			                    objData.getClass().getField("lfUnderline").getByte(objData) == 1) { //$NON-NLS-1$
			                newStyle.underline = true;
			            }
			        }
			        catch (Exception e) {
			            logger.log(Level.WARNING, e.getMessage(), e);
			        }
			        try {
			            objData = selectedFontData.getClass().getField("data").get(selectedFontData); //$NON-NLS-1$
			            if (objData != null &&
			                    objData.getClass().getField("lfStrikeOut").getByte(objData) == 1) { //$NON-NLS-1$
			                newStyle.strikeout = true;
			            }
			        }
			        catch (Exception e) {
			            logger.log(Level.WARNING, e.getMessage(), e);
			        }
			    }

			    // The color is taken from the dialog even when only the font was changed, so the
			    // seeded color carries into the new style.
			    RGB newRGB = dialog.getRGB();
			    if (newRGB != null) {
			        newStyle.foreground = rm.createColor(newRGB);
			    }

			    // Only font, color, underline and strikeout are set on the new style before it
			    // goes to the send area's style controls.
			    sendArea.updateStyleControls(newStyle);
			}

			// the send area may no longer be usable here
			try {
			    sendArea.setFocus();
			}
			catch (Exception e) {
			    // do nothing
			}
		}
	}

	@Override
	public void dispose() {
	}

	
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public String getToolTipText() {
		// The tooltip is the edit-text-properties message with its mnemonic marker removed.
		return SwtUtils.removeMnemonic(Messages.edit_text_properties);
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		ImageDescriptor def = ImageCache.getImageDescriptor(ImChatPlugin.getDefault(), "images/toolbar/tb_18_textbox_n.png");
		// In high-contrast mode the scaled descriptor is returned instead of the plain one.
		return SwtUtils.usingHighContrast() ? SwtUtils
		    .getScaledImageDescriptor(def) : def;
	}

	@Override
	public ImageDescriptor getDisabledImageDescriptor() {
		ImageDescriptor def = ImageCache.getImageDescriptor(
				ImChatPlugin.getDefault(),
				"images/toolbar/tb_18_textbox_d.png");
		// Makes the same high-contrast choice for the disabled icon.
		return SwtUtils.usingHighContrast() ? SwtUtils
	            .getScaledImageDescriptor(def) : def;
	}
}
