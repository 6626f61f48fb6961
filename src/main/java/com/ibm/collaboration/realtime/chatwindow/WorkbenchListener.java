package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.rcp.platform.IShutdownListener;
import com.ibm.rcp.platform.PersonalityPlatform;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.ui.IStartup;

public class WorkbenchListener implements IStartup, IShutdownListener
{

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() 
	{
		// Register for workbench shutdown so open chat windows can be closed.
		PersonalityPlatform.addShutdownListener(this);		
	}
	
	public boolean handleShutdown() 
	{
			
		// Standalone mode closes no chat windows here but still returns true, like the normal
		// path.
		if ( WorkbenchAdapter.isStandalone() )
			return true;
		
		// create a copy of the original conversation map
		Map m = null;
		// Iterate over a snapshot of the values, so changes to _conversations made while handlers
		// close cannot disturb this loop.
		m = Collections.synchronizedMap(new HashMap(ImChatPlugin.getDefault().getImChatController()._conversations));
		
		if ( m != null ) {
			
			Iterator iter = m.values().iterator();
    	
			while (iter.hasNext()) {
				
				ImChatWindowHandler handler = (ImChatWindowHandler) iter.next();
				handler.close();			
			}
		}
		
		return true;
	}

}
