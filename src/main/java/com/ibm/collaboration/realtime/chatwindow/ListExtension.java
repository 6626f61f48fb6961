package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.icu.util.StringTokenizer;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;

/**
 * Built from one extension element. The attributes give id, enabled and activity, and a toolView
 * child gives the view class and region.
 */
public class ListExtension {
	private static final Logger logger = Logger.getLogger(ListExtension.class.getName());
    
    protected static final String BOTTOM = "BOTTOM"; //$NON-NLS-1$
    protected static final String TOP = "TOP"; //$NON-NLS-1$
    
    String viewClass;
    private final boolean enabled;
    private final String activity;
    private final String id;
    String region = TOP;

    public ListExtension(IConfigurationElement conf) {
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
    
}
