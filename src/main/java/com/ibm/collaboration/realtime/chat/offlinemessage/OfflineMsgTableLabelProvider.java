/*
 * Supplies the text, status icon, fonts and foreground color for each cell of a four-column table
 * whose rows are OfflineMsgData groups. Column 0 shows only the sender's status image, column 1
 * the sender name, column 2 the received date or time, and column 3 the expiration phrase. Fonts
 * made for the sender column are cached by style in a map owned by this provider and released in
 * dispose, while the bold font passed to the constructor is only read. The time formatter is
 * fetched from preferences on first use and kept.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.ui.ImageMgr;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.G11nUtils;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.Calendar;

import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import java.util.HashMap;
import java.util.Map;

public class OfflineMsgTableLabelProvider extends LabelProvider implements
    ITableLabelProvider,
    ITableColorProvider,
    ITableFontProvider {

  /**
   * Shared by all instances and used only for messages not received during the current day.
   */
  private static final DateFormat sdf_shortDate = DateFormat.getDateInstance(G11nUtils.getShortDateFormat());
  private DateFormat sdf_shortTime = null;
  private final Font boldFont;
  /**
   * Keyed by SWT style bits, so at most one font per distinct style is created; dispose releases
   * them all.
   */
  private final Map<Integer, Font> senderFonts = new HashMap<Integer, Font>();

  protected OfflineMsgTableLabelProvider(Font boldFont) {
    this.boldFont = boldFont;
  }

  // @see
  // org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object,
  // int)
  public Image getColumnImage(Object element, int columnIndex) {
    if (columnIndex == 0) {
      Person p = getPerson(element);
      // A status image is returned when the status is non-zero, or for any status when the default
      // base image transparency value is not 100.
      if (p != null && (p.getStatus() != 0 || ImageMgr.getInstance().getDefaultBaseImgTransparencyPercent() != 100)) {
        return p.getStatusImage();
      }
    }
    return null;
  }

  // @see
  // org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object,
  // int)
  public String getColumnText(Object element, int columnIndex) {
    // Column 0 and any index outside 0 to 3 yield this empty string.
    String res = "";
    OfflineMsgData data = (OfflineMsgData) element;
    switch (columnIndex) {
    case 0:
      break;
    case 1:
      res = data.getSender().getDisplayName();
      break;
    case 2:
      // today is the local midnight that starts the current day and tomorrow the next midnight. A
      // message received today at 09:15 falls inside that range and shows as a time, while one
      // from 23:00 yesterday shows as a short date, as does one at or after the next midnight.
      Calendar today = Calendar.getInstance();
      today.set(Calendar.HOUR_OF_DAY, 0);
      today.set(Calendar.MINUTE, 0);
      today.set(Calendar.SECOND, 0);
      today.set(Calendar.MILLISECOND, 0);
      Calendar tomorrow = (Calendar) today.clone();
      tomorrow.add(Calendar.DATE, 1);
      if (data.getReceivedTime().before(today.getTime()) || !data.getReceivedTime().before(tomorrow.getTime())) {
        res = sdf_shortDate.format(data.getReceivedTime());
      } else {
        // Read from preferences once per provider and reused for later cells.
        if (sdf_shortTime == null) {
          sdf_shortTime = ImChatPlugin.getDefault().getDateFormatFromPrefs(false, false);
        }
        res = sdf_shortTime.format(data.getReceivedTime());
      }
      break;
    case 3:
      // The expiration count picks the label: 0 gives the today string, 1 the tomorrow string, -1
      // the singular pattern, and any other value the plural pattern with the count bound in, so 3
      // formats the days pattern with 3.
      int expire = data.getExpiration();
      if (data.getExpiration() == 0) {
        res = Messages.today;
      } else if (data.getExpiration() == 1) {
        res = Messages.tomorrow;
      } else if (data.getExpiration() == -1) {
        res = NLS.bind(Messages.expires_in_day, expire);
      } else {
        res = NLS.bind(Messages.expires_in_days, expire);
      }
      break;
    }
    return res;
  }

  public Font getFont(Object element, int columnIndex) {
    Font font = null;
    // Date and expiration cells use the caller's bold font only while the group is unread, and no
    // font otherwise.
    if (columnIndex == 2 || columnIndex == 3) {
      if ((element instanceof OfflineMsgData) && ((OfflineMsgData) element).isRead() == false) {
        font = boldFont;
      }
    } else if (columnIndex == 1) {
      Person person = getPerson(element);
      // The style is derived from the bold font's first FontData: italic when the sender cannot
      // accept chat, bold for status 1 or 6, otherwise the bold font's own style is kept.
      FontData fontDatum = boldFont.getFontData()[0];
      if (!PeopleUtil.canAcceptChat(person)) {
        fontDatum.setStyle(SWT.ITALIC);
      } else if (person.getStatus() == 1 || person.getStatus() == 6) {
        fontDatum.setStyle(SWT.BOLD);
      }
      // The first call for each style builds a font from this FontData, and later calls with that
      // style reuse it.
      font = senderFonts.computeIfAbsent(fontDatum.getStyle(), style -> new Font(null, fontDatum));
    }
    return font;
  }

  /**
   * Only the cached sender fonts are disposed; boldFont belongs to the caller.
   */
  public void dispose() {
    for (Font f : senderFonts.values()) {
      f.dispose();
    }
    senderFonts.clear();
    super.dispose();
  }

  public Color getBackground(Object element, int columnIndex) {
    return null;
  }

  public Color getForeground(Object element, int columnIndex) {
    Color foreground = null;
    if (columnIndex == 1) {
      Person person = getPerson(element);
      // Outside high contrast, senders who can accept chat are black, while others, including rows
      // without an OfflineMsgData, get the offline color from ColorCache. In high contrast the
      // system widget foreground is used.
      if (!Display.getDefault().getHighContrast()) {
        if (person != null && PeopleUtil.canAcceptChat(person)) {
          foreground = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
        } else {
          foreground = ColorCache.getColor("STATUS_OFFLINE_FOREGROUND");
        }
      } else {
        foreground = Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
      }
    }
    return foreground;
  }

  /**
   * Returns null for any element that is not an OfflineMsgData, which the image and color methods
   * check for.
   */
  private Person getPerson(Object element) {
    return (element instanceof OfflineMsgData) ? ((OfflineMsgData) element).getSender()
        : null;
  }
}
