package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.tableextension.NwayTableCellSelectionListener;
import com.ibm.collaboration.realtime.tableextension.NwayTableLabelProvider;
import com.ibm.icu.util.StringTokenizer;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Built from one extension element. The attributes give id, enabled and activity, and a toolView
 * child gives the view class, region and whether the view sits outside the shelf.
 */
public class ListExtension {
	private static final Logger logger = Logger.getLogger(ListExtension.class.getName());
    
    protected static final String BOTTOM = "BOTTOM"; //$NON-NLS-1$
    protected static final String TOP = "TOP"; //$NON-NLS-1$
    
    String viewClass;
    private final boolean enabled;
    private final String activity;
    final String id;
    String region = TOP;
    boolean outsideShelf = false;
    private final IConfigurationElement conf;
    
    // Set only on the copy that create makes for one chat window.
    private Column[] extraColumns;
    private NwayTableCellSelectionListener[] tableCellListeners;
    private NwayTableLabelProvider labelProvider;
    private ImChatActionDescriptor[] chatActionDescriptors;

    /**
     * One extra table column: its index among the extension's columns and its starting width,
     * which is also the narrowest the list lets it become.
     */
    public static class Column {
        public final int columnIndex;
        public final int initialWidth;

        Column(int columnIndex, int initialWidth) {
            this.columnIndex = columnIndex;
            this.initialWidth = initialWidth;
        }
    }

    public ListExtension(IConfigurationElement conf) {
        this.conf = conf;
        id = conf.getAttribute("id"); //$NON-NLS-1$
        // Enabled only when the attribute is exactly "true". A missing value or "TRUE" gives
        // false.
        enabled = "true".equals(conf.getAttribute("enabled")); //$NON-NLS-1$ //$NON-NLS-2$
        activity = conf.getAttribute("activity"); //$NON-NLS-1$
        
        final IConfigurationElement[] children = conf.getChildren();
        if (children == null || children.length <= 0)
            return;
        
        // With several toolView children the last one sets viewClass. region keeps the last
        // non-null value seen and stays TOP if none is given.
        for (IConfigurationElement cf : children) {                
            if ("toolView".equals(cf.getName())) { //$NON-NLS-1$
                viewClass = cf.getAttribute("view"); //$NON-NLS-1$
                outsideShelf = "true".equals(cf.getAttribute("outsideShelf")); //$NON-NLS-1$ //$NON-NLS-2$
                final String region = cf.getAttribute("region"); //$NON-NLS-1$
                if (region != null) {
                    this.region = region;                                
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isFiltered(ImChatWindowHandler handler) {
        // Reads the preference "<id>.activityFilter", a comma-separated list of activities. The
        // extension is filtered as soon as the handler has any one of them. Tokens are not
        // trimmed.
        String activityFilter = Platform.getPreferencesService().getString(
        		"com.ibm.collaboration.realtime.chatwindow", 
        		id + "." + "activityFilter", null, null); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
        
        if (activityFilter != null && activityFilter.length() > 0) {
            StringTokenizer strToken = new StringTokenizer(activityFilter, ","); //$NON-NLS-1$
            String filter = null;
            while (strToken.hasMoreTokens()) {
                filter = strToken.nextToken();
                if (handler.hasActivity(filter)) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(NLS.bind("Filtering nway list extension [{0}]. Activity filter [{1}] matches activity [{2}]", //$NON-NLS-1$
                                new String[] { id, activityFilter, filter }));
                    }
                        
                    return true;
                }
            }
        }

        return false;
    }

    public String getId() {
        return id;
    }

    public String getActivity() {
        return activity;
    }
    
    /**
     * Makes this extension's copy for one chat window. Each "column" child adds a column of its
     * "width" (default 20); the "labelProvider" attribute names the label provider class; each
     * "tableCellListener" child names a listener class and its "column" within the extension's
     * columns; each "chatAction" child is a chat action descriptor. A class that cannot be made is
     * logged and left out.
     */
    public ListExtension create(ImChatWindowHandler handler) {
        ListExtension ext = new ListExtension(conf);
        ArrayList<Column> columns = new ArrayList<Column>();
        ArrayList<NwayTableCellSelectionListener> listeners = new ArrayList<NwayTableCellSelectionListener>();
        ArrayList<ImChatActionDescriptor> actions = new ArrayList<ImChatActionDescriptor>();
        
        if (conf.getAttribute("labelProvider") != null) { //$NON-NLS-1$
            try {
                ext.labelProvider = (NwayTableLabelProvider) conf.createExecutableExtension("labelProvider"); //$NON-NLS-1$
                ext.labelProvider.setChatWindowHandler(handler);
            } catch (Exception e) {
                logger.log(Level.WARNING, NLS.bind("Cannot create the label provider of nway list extension [{0}]", id), e); //$NON-NLS-1$
            }
        }
        
        for (IConfigurationElement cf : conf.getChildren()) {
            if ("column".equals(cf.getName())) { //$NON-NLS-1$
                columns.add(new Column(columns.size(), toInt(cf.getAttribute("width"), 20))); //$NON-NLS-1$
            } else if ("tableCellListener".equals(cf.getName())) { //$NON-NLS-1$
                try {
                    NwayTableCellSelectionListener l = (NwayTableCellSelectionListener) cf.createExecutableExtension("class"); //$NON-NLS-1$
                    l.setColumnIndex(toInt(cf.getAttribute("column"), 0)); //$NON-NLS-1$
                    listeners.add(l);
                } catch (Exception e) {
                    logger.log(Level.WARNING, NLS.bind("Cannot create a table cell listener of nway list extension [{0}]", id), e); //$NON-NLS-1$
                }
            } else if ("chatAction".equals(cf.getName())) { //$NON-NLS-1$
                actions.add(new ImChatActionDescriptor(conf.getNamespaceIdentifier(), cf));
            }
        }
        
        ext.extraColumns = columns.isEmpty() ? null : columns.toArray(new Column[columns.size()]);
        ext.tableCellListeners = listeners.isEmpty() ? null : listeners.toArray(new NwayTableCellSelectionListener[listeners.size()]);
        ext.chatActionDescriptors = actions.isEmpty() ? null : actions.toArray(new ImChatActionDescriptor[actions.size()]);
        return ext;
    }
    
    private static int toInt(String value, int def) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }
    
    public Column[] getExtraColumns() {
        return extraColumns;
    }
    
    public int getColumnCount() {
        return extraColumns != null ? extraColumns.length : 0;
    }
    
    public NwayTableCellSelectionListener[] getTableCellListeners() {
        return tableCellListeners;
    }
    
    public NwayTableLabelProvider getLabelProvider() {
        return labelProvider;
    }
    
    public ImChatActionDescriptor[] getChatActionDescriptors() {
        return chatActionDescriptors;
    }
    
}
