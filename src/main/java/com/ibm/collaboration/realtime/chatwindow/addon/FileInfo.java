package com.ibm.collaboration.realtime.chatwindow.addon;

import com.ibm.collaboration.realtime.chatwindow.strings.Messages;

import java.io.File;

import org.eclipse.osgi.util.NLS;

/*
 * A FileInfo instance stores simple information about a file or a folder.
 * A FileEmbeddable instance has a list of FileInfo within.
 */
public class FileInfo {
    
    // ext stores the part of the name after the last dot
	private final String fileName, ext, filePath, parentFolderName,
								relativePath;
	private final long fileSize;
	private final boolean isFolder;
	
    /**
     * Constructor. Creates a file information object, relative to the given parent folder if there is one.
     */
	public FileInfo(File fileT, File parentT) {
		isFolder = fileT.isDirectory();
		this.fileName = fileT.getName();
		this.filePath = fileT.getAbsolutePath();
 
		if (parentT != null) {		// entry inside a folder
			String vFileParentPathL = parentT.getAbsolutePath();
	        // fileT must lie under parentT. The +1 skips the separator after the parent path. For
	        // example, parent /a/F and file /a/F/g/h.txt give F/g/h.txt.
	        int lengthParentPath = vFileParentPathL.length();
			
			//make directory name e.g parentFolderName = "F", relativePath = "F\g"
			this.relativePath = parentT.getName() + File.separator + filePath.substring(lengthParentPath+1);

			// For a folder entry the folder name is its own relative path. For a file it is the
			// relative path up to the last separator, such as F/g.
			if (isFolder == true)
				this.parentFolderName = relativePath;
			else
				this.parentFolderName = relativePath.substring(0, relativePath.lastIndexOf(File.separator));
		} else {		// single file
			this.relativePath = fileName;
			this.parentFolderName = null;
		}

		// If there is no dot, lastIndexOf gives -1 and ext becomes the whole name. For example,
		// notes.txt gives txt.
		int pos = fileName.lastIndexOf(".");
		this.ext = fileName.substring(pos+1);
		this.fileSize = fileT.length();
	}
	
	
	public String getFileName() {
		return fileName;
	}

	public String getFolderName() {
		return parentFolderName;
	}

	public long getFileSize() {
		return fileSize;
	}
	
	/**
	 * The size in whole KB as FileEmbeddable shows it: rounded down, never below 1.
	 */
	public String getFileSizeDisplayStr() {
		return NLS.bind(Messages.filesize_kb, fileSize/1024 == 0 ? "1" : Long.toString(fileSize/1024));	//$NON-NLS-1$
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	public String getRelativePath() {
		return relativePath;
	}
	
	public String getFileExt() {
		return ext;
	}
	
	public boolean IsFolder() {
		return isFolder;
	}
	
	/**
	 * Entries are equal when name, size and relative path all match.
	 */
	@Override
	public boolean equals(Object anObject) {
		return this.toString().equals(anObject.toString());
	}
	
	
	public String toString() {
		return new StringBuilder("[").append(fileName).append(", ").append(fileSize).append(", ").append(relativePath).append("]").toString();	//$NON-NLS-4$
	}
	
}
