/*
 * Describes one file or a whole folder tree as chat-window content and draws it as a small image
 * showing an icon, a name and a size in KB. The constructor does all the file-system work: it
 * builds the FileInfo list and the byte total once, and later calls only read those fields.
 * createDisplayImage measures the text on a scratch image, sizes a new image to fit, then draws
 * icon-then-text or, in a bidi UI, text-then-icon. destroy drops the handler, disposes the current
 * image and empties the list.
 */
package com.ibm.collaboration.realtime.chatwindow.addon;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowUtil;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

public class FileEmbeddable implements Embeddable, ChatWindowExtension {
    private static final Logger logger = Logger.getLogger(ImChatWindowHandler.class.getName());

    private final String filename;
    /**
     * Byte count shown as KB; for a folder it sums only plain files, not subfolders.
     */
    private long totalSize = 0;
    final boolean isFolder;
    /**
     * Starts as the bare name; for a folder it is replaced by a message that includes size and
     * file count.
     */
    private String  showName;
    private final List<FileInfo> fileInfoList = new ArrayList<FileInfo>(); 
    private ImChatWindowHandler handler;
    private Image image;

    public FileEmbeddable(File file) {
        // The directory check is made once here, so later changes on disk do not switch between
        // the file and folder layouts.
        isFolder = file.isDirectory();
        filename = file.getName();
        showName = filename;
        
        if (isFolder) 
        {
        	// folder        
	        ArrayList<File> flist = new ArrayList<File>();
			// Fills flist with the entries gathered under the folder; each becomes a FileInfo
			// whose path is relative to this folder.
			ImChatWindowUtil.getNestFiles(file, flist);
	        totalSize = 0;
	        int fileCount = 0;
	        Iterator<File> fiter = flist.iterator();
	        FileInfo fi;
			while (fiter.hasNext()) {
				File child = fiter.next();
				fi = new FileInfo(child, file);
				fileInfoList.add(fi);
				// Subfolder entries stay in the list but add neither bytes nor count, so a folder
				// holding only empty subfolders reports 0 files and size 1 KB.
				if (child.isDirectory() == false) {
					totalSize += child.length();
					++fileCount;
				}
			}

	        // The single-file message is used only for exactly one file; 0 and 2+ both use the
	        // plural form. Size rounds down to whole KB with a floor of 1, e.g. 2047 bytes gives 1
	        // and 2048 gives 2.
	        if (fileCount == 1) 
	        	showName = NLS.bind(Messages.folderShowNameForSingleFile, new Object[]{TextProcessor.process(showName), Long.toString((totalSize/1024 == 0 ? 1 : totalSize/1024)), Integer.toString(fileCount)});		//$NON-NLS-1$
	        else
	        	showName = NLS.bind(Messages.folderShowName, new Object[]{TextProcessor.process(showName), Long.toString((totalSize/1024 == 0 ? 1 : totalSize/1024)), Integer.toString(fileCount)});		//$NON-NLS-1$
	        
        } else {
	        // With no parent the entry's relative path is just the file name, and it is the only
	        // element, which createDisplayImage later reads at index 0.
	        FileInfo fi = new FileInfo(file, null);
	        fileInfoList.add(fi);
	        
	        if (logger.isLoggable(Level.FINE))
	            logger.log(Level.FINE, LogMessages.info_tryingToFindLaunch);

	        totalSize = fi.getFileSize();
		}
    }
    
    @Override
    public Image createDisplayImage()
    {
    	// Same KB rule as the folder name: 500 bytes shows as 1, 5000 bytes as 4.
    	String sizeStr = NLS.bind(Messages.filesize_kb, totalSize/1024 == 0 ? "1" : Long.toString(totalSize/1024));  //$NON-NLS-1$
    	String nameStr;
    	if (isFolder == false) {
    		nameStr = filename;
    	} else {
    		nameStr = NLS.bind(Messages.folderEmbeddableExtent, TextProcessor.process(filename));	//$NON-NLS-1$
    	}
    	
    	
    	ImageData imgData = null;
    	if (isFolder == false){
    		// Safe to read index 0 for a single file, since the constructor always adds exactly
    		// one entry.
    		String ext = fileInfoList.get(0).getFileExt();
    		Program.findProgram(ext);
    		// the program icon is not used; the generic send-file icon is shown instead
    		Program p = null;

    		if (p != null) {
    			if (logger.isLoggable(Level.FINE))
    				logger.log(Level.FINE, NLS.bind(LogMessages.info_launchableProgramIs, p.getName()));

    			imgData = p.getImageData();

    			if (imgData == null)
    				imgData = ImageCache.getImage(ImChatPlugin.getDefault(), "images/ST_SendFile.png").getImageData();			//$NON-NLS-1$
    		}
    		else
    			imgData = ImageCache.getImage(ImChatPlugin.getDefault(), "images/ST_SendFile.png").getImageData();			//$NON-NLS-1$
    	} else {
    		//set Folder icon
    		try {
				imgData = ImChatPlugin.getDefault().getImage("images/ST_FolderIcon.png").getImageData();		//$NON-NLS-1$
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}

		Rectangle bounds = new Rectangle(0, 0, 0, 0);
		// The image area gains width only when an icon was loaded; with none, width is just the
		// gap plus text.
		if (imgData != null) {
			bounds.width += imgData.width;
		}
		// A GC needs a drawable to measure text, so a throwaway 100x100 image is used and freed
		// right after measuring.
		Image gcImage = new Image(null, 100, 100);
		GC gc = new GC(gcImage);
		gc.setFont(Display.getDefault().getSystemFont()); 
		int nameWidth = gc.textExtent(nameStr).x;
		Point pointExtent = gc.textExtent(sizeStr);
		int textWidth = Math.max(nameWidth, pointExtent.x);
		gc.dispose();
		gcImage.dispose();

		// Worked example: icon 32 wide, name 80, size text 40 gives 32 + 3 + 80 = 115 wide; height
		// is two text lines plus a 3-pixel gap.
		bounds.width += 3 + textWidth;
		bounds.height = 3 + (2 * pointExtent.y);

		// Frees the image from an earlier call so repeated rendering does not hold the old native
		// image.
		if (image != null)
			image.dispose();
		
		image = new Image(null, bounds.width,bounds.height);
		// Fixed left-to-right orientation keeps the coordinates below unmirrored; the bidi branch
		// orders the layout itself.
		gc = new GC(image, SWT.LEFT_TO_RIGHT);
		gc.setFont(Display.getDefault().getSystemFont());
		
		// fill with list background
		gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND));

		gc.fillRectangle(bounds);

		int x = 0;

		// In a bidi UI the text sits at the left and the icon is placed 3 pixels after the
		// measured name width.
		if(SwtUtils.isRunningBidiUI()) {
			gc.drawString(nameStr, x, 0, true);
			gc.drawString(sizeStr, x, 3 + pointExtent.y, true);
			pointExtent = gc.textExtent(nameStr);
			int startPoint = pointExtent.x;
			if (imgData != null) {
				startPoint += 3;
				// A temporary Image is built from the data only for drawing and disposed at once;
				// the returned image keeps the pixels.
				Image img = new Image(null, imgData);
				gc.drawImage(img, startPoint, 0);
				img.dispose();
			}
		} else {
			if (imgData != null) {
				Image img = new Image(null, imgData);
				gc.drawImage(img, 0, 0);
				// Text shifts right by the icon width plus the 3-pixel gap; without an icon it
				// starts at x = 3.
				x = imgData.width;
				img.dispose();
			}
			gc.drawString(nameStr, x+3, 0, true);
			gc.drawString(sizeStr, x+3, 3 + pointExtent.y, true);
		}

		gc.dispose();
        // The returned image stays owned by this object and is disposed on the next call or in
        // destroy.
        return image;        
    }
    
    /**
     * get showName
     * @return
     */
    public String getShowName() {
        return this.showName;
    }
    
    /**********************************************************/
    /**
     * implement ChatWindowExtension interface
     */
    @Override
    public ChatWindowHandler getChatWindowHandler() {
        return this.handler;
    }

    /**
     * implement ChatWindowExtension interface
     */
    @Override
    public void setChatWindowHandler(ChatWindowHandler handler) {
        // A handler that is not an ImChatWindowHandler makes this cast throw ClassCastException.
        this.handler = (ImChatWindowHandler)handler;
    }
    /**********************************************************/

    /**
     * implement Embeddable interface
     */
    @Override
    public void run() {
    }
    
    /**
     * implement Embeddable interface
     */
    @Override
    public void destroy() {
        handler = null;
        if (image != null)
        	image.dispose();
        if(fileInfoList != null)
        	fileInfoList.clear();
    }
    
    /**
     * get file name used by window text
     * @return
     */
    public String getFileName() {
        return filename;
    }
    
    public List<FileInfo> getFileInfoList() {
    	// Returns the internal list itself, so callers' changes alter this object's contents.
    	return fileInfoList;
    }
    
    public boolean isFolder() {
    	return isFolder;
    }
    
    /**
     * For a folder, the bytes of all plain files under it; for a file, its length.
     */
    public long getTotalSize() {
    	return totalSize;
    }
}
