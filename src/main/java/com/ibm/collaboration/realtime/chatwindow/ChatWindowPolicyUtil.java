package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * A utility class that examines policy items
 * Contains static helper methods for checking policy items and Policy Cache items.
 * 
 */
class ChatWindowPolicyUtil {
	
	/**
	 * Named after ImChatWindowHandler, so that logger's level settings control these messages.
	 */
	static final Logger logger = Logger.getLogger(ImChatWindowHandler.class.getName());

	/**
	 * Is transfering multiple files and folders allowed
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static boolean isMultiFileTransferEnabled(String strCommunityId) {
		// Stays false when p2p is off, the policy is missing or its value is null.
		boolean bEnabled = false;

		// First, if p2p is not enabled then abort - the nway and multi-file options are N/A:
		if(isP2pPolicyFileTransferEnabled(strCommunityId)){
			Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId, "im.allowTransferringMultipleFilesAndFolders"); //$NON-NLS-1$
			if(policy != null) {
				// Assumes a Boolean attribute; any other type throws ClassCastException.
				Boolean bVal = (Boolean)policy.getAttrValue();
				if(bVal!=null){
					bEnabled = bVal.booleanValue();
				}
			}
		}
    	
    	// The level check skips NLS.bind and boxing when FINE is off.
    	if(logger.isLoggable(Level.FINE)) {
    		logger.log(Level.FINE, NLS.bind(LogMessages.info_policy_received, new Object[]{ "im.allowTransferringMultipleFilesAndFolders", bEnabled})); //$NON-NLS-1$
    	}	  
		
		return bEnabled;
	}
	
	/**
	 * Is transfering files to n-way participants allowed
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static boolean isNwayFileTransferEnabled(String strCommunityId) {
		boolean bEnabled = false;

		if(isP2pPolicyFileTransferEnabled(strCommunityId)){
			Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId, "im.allowTransferringFilesToNwayParticipants"); //$NON-NLS-1$
			if(policy != null) {
				Boolean bVal = (Boolean)policy.getAttrValue();
				if(bVal!=null){
					bEnabled = bVal.booleanValue();
				}
			}
		}
    	
    	if(logger.isLoggable(Level.FINE)) {
    		logger.log(Level.FINE, NLS.bind(LogMessages.info_policy_received, new Object[]{ "im.allowTransferringFilesToNwayParticipants", bEnabled})); //$NON-NLS-1$
    	}	  
		
		return bEnabled;
	}	
	
	/**
	 * Return the maximum total size of files to transfer in a multi-file transfer session.
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static int getMaxAllowedTotalFileSize(String strCommunityId) {
		// 0 is returned when multi-file transfer is off or the policy is missing or null.
		int iTotalSize = 0;
		
		if(isMultiFileTransferEnabled(strCommunityId)){
			Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId, "im.maxTotalTransferSizeKilobytes"); //$NON-NLS-1$
			if(policy != null) {
				Integer iVal = (Integer)policy.getAttrValue();
				if(iVal!=null){
					// Policy is in kilobytes, result in bytes: 500 gives 512000. Values of 2097152
					// or more overflow int.
					iTotalSize = iVal.intValue() * 1024;
				}
			}			
		}
		
    	if(logger.isLoggable(Level.FINE)) {
    		logger.log(Level.FINE, NLS.bind(LogMessages.info_policy_received, new Object[]{ "im.maxTotalTransferSizeKilobytes", iTotalSize})); //$NON-NLS-1$
    	}
		return iTotalSize;
	}
	
	/**
	 * Return the maximum number of files allowed in a multi-file transfer session
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static int getMaxAllowedFileCount(String strCommunityId) {
		int iCount = 0;  // Defaults to 0 if multi-file not allowed.
		
		// The count is gated on multi-file policy, which itself requires p2p.
		if(isMultiFileTransferEnabled(strCommunityId)){			
			Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId, "im.maxNumberFilesUserCanTransferAtOneTime"); //$NON-NLS-1$
			if(policy != null) {
				Integer iVal = (Integer)policy.getAttrValue();
				if(iVal!=null){
					iCount = iVal.intValue();
				}
			}									
		}		
		
    	if(logger.isLoggable(Level.FINE)) {
    		logger.log(Level.FINE, NLS.bind(LogMessages.info_policy_received, new Object[]{ "im.maxNumberFilesUserCanTransferAtOneTime", iCount})); //$NON-NLS-1$
    	}	
		return iCount;
	}
	
	/**
	 * Return the max allowed participant count in an "n-way" file transfer session.
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static int getMaxAllowedFTNwayParticipantCount(String strCommunityId) {
		int iCount = 0;
		
		// Gated on n-way policy, which itself requires p2p.
		if(isNwayFileTransferEnabled(strCommunityId)){			
			// Get the max number of participants allowed in an n-way transfer
			Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId, "im.maxNumberUsersToReceiveSingleFileInOneFileTransferSession"); //$NON-NLS-1$
			if(policy != null) {
				Integer iVal = (Integer)policy.getAttrValue();
				if(iVal!=null){
					iCount = iVal.intValue();
				}
			}			
		}
		
    	if(logger.isLoggable(Level.FINE)) {
    		logger.log(Level.FINE, NLS.bind(LogMessages.info_policy_received, new Object[]{ "im.maxNumberUsersToReceiveSingleFileInOneFileTransferSession", iCount})); //$NON-NLS-1$
    	}	  
		
		return iCount;
	}	
	
	/**
	 * Is Multi-file transfer allowed between the two People?
	 * 
	 * @param person1 the source Person
	 * @param person2 the target Person
	 * @return true if multi-file transfer session allowed
	 */
	static boolean isMultiFileTransferAllowed(Person person1, Person person2) {
		// return false if either input is null or the target is the source.
		if( person1 == null || person2==null || person2.equals(person1)	) {
			return false;
		}	
		
		// Both arguments must be PersonInternal instances, or these casts throw
		// ClassCastException.
		PersonInternal person1In = (PersonInternal)person1;
		PersonInternal person2In = (PersonInternal)person2;
		
		boolean bPol1 = isMultiFileTransferEnabled(person1.getCommunityId());
		boolean bCap1 = person1In.isCapabilitySupported("p2pFileTransfer"); //$NON-NLS-1$
		boolean bCap2 = person1In.isCapabilitySupported("multiFileTransfer"); //$NON-NLS-1$
		boolean bPol2 = isMultiFileTransferEnabled(person2.getCommunityId());	
		boolean bCap3 = person2In.isCapabilitySupported("p2pFileTransfer"); //$NON-NLS-1$
		boolean bCap4 = person2In.isCapabilitySupported("multiFileTransfer"); //$NON-NLS-1$
		
		// All six must hold: each community's policy plus each person's p2p and multi-file
		// capability.
		boolean bRet = bPol1 && bPol2 && bCap1 && bCap3 && bCap2 && bCap4;
		
		if(logger.isLoggable(Level.FINE)) {
			// Argument order must match the MultiFTEnabled placeholders; only person2's contact id
			// is logged.
			logger.log(Level.FINE, LogMessages.MultiFTEnabled, new Object[] {
				bRet, bPol1,  bCap1, bCap2,
				person2.getContactId(), bPol2, bCap3, bCap4});
		}
		
		return bRet;
	}

	/**
	 * Is N-way file transfer allowed between the two People?
	 * 
	 * @param person1 the source Person
	 * @param person2 the target Person
	 * @return true if N-way file transfer session allowed
	 */
	static boolean isNwayFileTransferAllowed(Person person1, Person person2) {
		// return false if either input is null or the target is the source.
		if( person1 == null || person2==null || person2.equals(person1)	) {
			return false;
		}	
		
		boolean bPol1 = isNwayFileTransferEnabled(person1.getCommunityId());
		// Uses the two-argument Person form with null, unlike the PersonInternal calls in the
		// other checks.
		boolean bCap1 = person1.isCapabilitySupported(null, "p2pFileTransfer"); //$NON-NLS-1$
		boolean bCap2 = person1.isCapabilitySupported(null, "nwayFileTransfer"); //$NON-NLS-1$
		boolean bPol2 = isNwayFileTransferEnabled(person2.getCommunityId());
		boolean bCap3 = person2.isCapabilitySupported(null, "p2pFileTransfer"); //$NON-NLS-1$
		boolean bCap4 = person2.isCapabilitySupported(null, "nwayFileTransfer"); //$NON-NLS-1$
		
		boolean bRet = bPol1 && bPol2 && bCap1 && bCap3 && bCap2 && bCap4;
		
		if(logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, LogMessages.NwayFTEnabled, new Object[] {
				bRet, bPol1,  bCap1, bCap2,
				person2.getContactId(), bPol2, bCap3, bCap4});
		}
		return bRet;
	}
	
    /** Is file transfer enabled between two person objects
	 * @param person1 the source Person
	 * @param person2 the target Person
	 */
    static boolean isFileTransferAllowed(Person person1, Person person2){
    	// return false if either input is null or the target is the source.
		if( person1 == null || person2==null || person2.equals(person1)	) {
			return false;
		}
		
		PersonInternal person1In = (PersonInternal)person1;
		PersonInternal person2In = (PersonInternal)person2;
		
		boolean bPol1 = isFileTransferEnabled(person1.getCommunityId());
		boolean bCap1 = person1In.isCapabilitySupported("fileTransfer"); //$NON-NLS-1$
		boolean bCap2 = person1In.isCapabilitySupported("p2pFileTransfer"); //$NON-NLS-1$
		boolean bPol2 = isFileTransferEnabled(person2.getCommunityId());	
		boolean bCap3 = person2In.isCapabilitySupported("fileTransfer"); //$NON-NLS-1$
		boolean bCap4 = person2In.isCapabilitySupported("p2pFileTransfer"); //$NON-NLS-1$
		// The p2p policy is read only for person1's community.
		boolean bP2pPol = isP2pPolicyFileTransferEnabled(person1.getCommunityId());
		
		// Allowed either by both communities' policies with both fileTransfer capabilities, or by
		// person1's p2p policy with both p2p capabilities.
		if( ((bPol1 && bPol2)&&(bCap1 && bCap3))  || (bP2pPol && bCap2 && bCap4)) {
			return true;
		}
		
		return false;
    }

	/** 
	 * Is file transfer enabled for this user
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static boolean isFileTransferEnabled(String strCommunityId) {
		boolean bEnabled = false;

		Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId,
				"AllowFileTransfer"); //$NON-NLS-1$
		if (policy != null)
			bEnabled = (Boolean) policy.getAttrValue();

		return bEnabled;
	}

    /** 
	 * Return whether this should be a P2P transfer 
	 * Does it meet the conditions for peer-to-peer transfer? p2p policy is enabled, and
	 * no antivirus scanning is enabled
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
    static boolean isP2pTransfer(String strCommunityId) {

		// Required virus scanning wins: p2p is false even when the p2p policy allows it.
		boolean bP2p = (!isVirusScanningEnabled(strCommunityId)
				&& isP2pPolicyFileTransferEnabled(strCommunityId));

		return bP2p;
	}    
	
	/**
	 *  Is P2P file transfer enabled (to determine whether or not to do a p2p transfer)
	 *  @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static boolean isP2pPolicyFileTransferEnabled(String strCommunityId) {
		boolean bEnabled = false;

		Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId,
				"AllowP2pFileTransfer"); //$NON-NLS-1$
		if (policy != null){
			bEnabled = (Boolean) policy.getAttrValue();
		}
		
    	if(logger.isLoggable(Level.FINE)) {
    		logger.log(Level.FINE, NLS.bind(LogMessages.info_policy_received, new Object[]{ "AllowP2pFileTransfer", bEnabled})); //$NON-NLS-1$
    	}
		
		return bEnabled;
	}


    /** 
	 *  Is virus scanning required
	 * @param strCommunityId the community Id used to retrieve a Policy item
	 */
	static boolean isVirusScanningEnabled(String strCommunityId) {
		Boolean oValue = null;

		Policy policy = PolicyCache.getInstance().getPolicy(strCommunityId,
				"VirusScanningAvailable"); //$NON-NLS-1$
		if (policy != null) {
			oValue = (Boolean) policy.getAttrValue();
		}

		// A missing policy or null value counts as scanning not required.
		boolean result = (oValue != null) ? oValue.booleanValue() : false;
		return result;
	}

    /** 
	 *  Is given file name extension excluded
	 * @param communityId the community Id used to retrieve a Policy item
	 * @param fileName the file name including extension.
	 */
	static boolean isFileTypeExcluded(String communityId, String fileName) {
		boolean excluded = false;
		// Text after the last dot; with no dot the whole name is used. "report.PDF" gives "PDF". A
		// null fileName throws.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1);

		Policy policy = PolicyCache.getInstance().getPolicy(communityId,
				"UseExcludeFileTypes"); //$NON-NLS-1$
		// Only an explicit false skips the list; a missing UseExcludeFileTypes policy still checks
		// it.
		if ((policy != null)
				&& (!((Boolean) policy.getAttrValue()).booleanValue())) {
			return false; // excluded feature is not enable, so this file type
			// is NOT excluded
		}

		policy = PolicyCache.getInstance().getPolicy(communityId,
				"ExcludedFileTypes"); //$NON-NLS-1$
		if (policy != null) {
			String exclusionsString = (String) policy.getAttrValue();
			if (exclusionsString != null) {
				// Entries split on comma or semicolon and compared untrimmed, ignoring case:
				// "exe;bat" matches "a.BAT", but " bat" does not.
				String[] exclusions = exclusionsString.split("[,;]");

				for (int i = 0; i < exclusions.length; i++) {
					if (extension.equalsIgnoreCase(exclusions[i])) {
						return true; // Found the file extension
						// in excluded list.
					}
				}
			}
		}

		return excluded;
	}
}
