/*
 * Merges several FileEmbeddable entries into one embeddable and exposes flattened arrays that
 * describe the files inside them. The constructor, addFileEmbeddable and removeFileEmbeddable each
 * rebuild all derived state from the fileEmbed list. They collect show names, the summed size and
 * the merged FileInfo list, and they take a folder name from every info. initParameters then sizes
 * the parallel per-file arrays to the number of non-folder infos, and setParameters fills them in
 * list order. destroy nulls the lists that these rebuilds and getters read, so it must come last.
 */
package com.ibm.collaboration.realtime.chatwindow.addon;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

public abstract class MultiFilesEmbeddable implements Embeddable, ChatWindowExtension {

	String strtotalSize;
	/**
	 * Sum of getTotalSize over every member of fileEmbed.
	 */
	long totalSize = 0;
	ArrayList<FileEmbeddable> fileEmbed = new ArrayList<FileEmbeddable>();
	boolean hasFolder = false;
	boolean hasFile = false;	
	
	ImChatWindowHandler handler;
	/**
	 * FileInfo entries of all members, in member order, with folder entries included.
	 */
	List<FileInfo> fileInfos = new ArrayList <FileInfo> ();
	/**
	 * One entry per member of fileEmbed, in the same order.
	 */
	String[] showNames;
	
	/**
	 * The arrays from here to exts run in parallel: each has one slot per non-folder FileInfo, and
	 * one index names the same file in all of them.
	 */
	String[] filenames;
	String[] filesize;
	long[] filesizeLong;
	String[] filepaths;
	String[] relativeFilePaths;
	String[] exts;
	
	//Recursive folder structure
	String[] folderNames;
	
	static final Logger logger = Logger.getLogger(ImChatWindowHandler.class.getName());
	
	public MultiFilesEmbeddable(ArrayList<FileEmbeddable> embedCollection)
	{	
		// Sized from the incoming collection so that count indexes it one to one.
		showNames = new String[embedCollection.size()];
		totalSize = 0;
		
		int count = 0 ;
		
		for (FileEmbeddable embeddable : embedCollection) {
			fileEmbed.add(embeddable);
			if (embeddable.isFolder)
				hasFolder = true;
			else
				hasFile = true;
			
			// Requires getFileInfoList to return an ArrayList, or this cast throws
			// ClassCastException.
			ArrayList<FileInfo> list = (ArrayList<FileInfo>)embeddable.getFileInfoList();
			fileInfos.addAll(list);
			showNames[count] = embeddable.getShowName();
			totalSize += embeddable.getTotalSize();
			count++;
		}

		//number of files only (not folders)
		int filenumber = 0;
		
		// folderNames has a slot for every info, folders included, so it can be longer than the
		// per-file arrays: infos [folder, a, b] give folderNames length 3 but filenames length 2.
		folderNames = new String [fileInfos.size()];
		for (int i=0; i<fileInfos.size(); i++) {
			FileInfo info = fileInfos.get(i);
			folderNames[i] = info.getFolderName();
			if (info.IsFolder() == false) {
				filenumber++;
			}
		}
		
		// The count passed here must equal the number of non-folder infos that setParameters
		// writes, and the arrays must be sized before it fills them.
		this.initParameters(filenumber);
		this.setParameters();
	}
	


	public Image createDisplayImage() 
	{		
		return null;
	}
	
	
	public void addFileEmbeddable(Embeddable e){
		// A MultiFilesEmbeddable adds its members, not itself. Any other type adds nothing, but
		// the state below is still rebuilt.
		if (e instanceof FileEmbeddable)
			this.fileEmbed.add((FileEmbeddable)e);
		else if (e instanceof MultiFilesEmbeddable)
			this.fileEmbed.addAll(((MultiFilesEmbeddable)e).getFileEmbeds());

		int size = this.fileEmbed.size();
		this.showNames = new String[size];
		this.totalSize = 0;
		// Derived lists and arrays are replaced rather than cleared, so arrays that callers took
		// earlier keep their old contents.
		this.fileInfos = new ArrayList <FileInfo> ();
		int count = 0 ;

		for (FileEmbeddable embeddable : this.fileEmbed) {
			if (embeddable.isFolder)
				hasFolder = true;
			else
				hasFile = true;

			ArrayList<FileInfo> list = (ArrayList<FileInfo>)embeddable.getFileInfoList();
			this.fileInfos.addAll(list);

			showNames[count] = embeddable.getShowName();
			this.totalSize += embeddable.getTotalSize();
			count++;
		}

		//number of files only (not folders)
		int filenumber = 0;

		this.folderNames = new String [this.fileInfos.size()];
		for (int i=0; i<this.fileInfos.size(); i++) {
			FileInfo info = this.fileInfos.get(i);
			this.folderNames[i] = info.getFolderName();
			if (info.IsFolder() == false) {
				filenumber++;
			}
		}

		this.initParameters(filenumber);
		this.setParameters();
	}
	
	
	public void removeFileEmbeddable(Embeddable e){
		// List.remove drops only the first equal entry, and removeAll drops every entry equal to
		// any of the other container's members.
		if (e instanceof FileEmbeddable)
			fileEmbed.remove((FileEmbeddable)e);
		else if (e instanceof MultiFilesEmbeddable)
			fileEmbed.removeAll(((MultiFilesEmbeddable)e).getFileEmbeds());		

		int size = fileEmbed.size();
		showNames = new String[size];
		totalSize = 0;
		int count = 0 ;

		fileInfos = new ArrayList <FileInfo> ();
		// Both flags are reset before the rebuild because a removal can take away the last folder
		// or the last file.
		hasFolder = false;
		hasFile = false;

		for (FileEmbeddable embeddable : fileEmbed) {
			if (embeddable.isFolder)
				hasFolder = true;
			else
				hasFile = true;

			ArrayList<FileInfo> list = (ArrayList<FileInfo>)embeddable.getFileInfoList();
			fileInfos.addAll(list);

			showNames[count] = embeddable.getShowName();
			totalSize += embeddable.getTotalSize();
			count++;
		}

		//number of files only (not folders)
		int filenumber = 0;

		folderNames = new String [fileInfos.size()];
		for (int i=0; i<fileInfos.size(); i++) {
			FileInfo info = fileInfos.get(i);
			folderNames[i] = info.getFolderName();
			if (info.IsFolder() == false) {
				filenumber++;
			}
		}

		this.initParameters(filenumber);
		this.setParameters();
	}
	
	
	public boolean containFileEmbeddable(Embeddable e) {
		if (fileEmbed.contains(e))
			return true;
		else
			return false;		
	}

	
	private void initParameters(int num){
		filepaths = new String[num];
		filesize = new String[num];
		filenames = new String[num];
		filesizeLong = new long[num];
		relativeFilePaths = new String[num];
		exts = new String[num];			
	}
	
	
	public void setParameters()
	{
		int count = 0;
		for (FileInfo info : fileInfos)
		{
			// Folders are skipped and count advances only for files: infos [a, folder, b] put a at
			// slot 0 and b at slot 1.
			if (info.IsFolder())
				continue;
			this.filepaths[count] = info.getFilePath();
			this.filesize[count] = info.getFileSizeDisplayStr();
			this.filenames[count] = info.getFileName();
			this.filesizeLong[count] = info.getFileSize();
			this.relativeFilePaths[count] = info.getRelativePath();
			this.exts[count] = info.getFileExt();
			count++;
		}
		
		// totalSize / 1024 is integer division, so 1536 gives "1" and any total below 1024 gives
		// "0".
		strtotalSize = NLS.bind(Messages.filesize_kb, Long.toString(totalSize / 1024));		
	}
	
	
	public ChatWindowHandler getChatWindowHandler() 
	{
		// Null until setChatWindowHandler runs, because the constructor never sets a handler.
		return this.handler;
	}  

	public ImChatWindowHandler getImChatWindowHandler() 
	{
		return this.handler;
	}
	

	public void setChatWindowHandler(ChatWindowHandler handler) 
	{
		// A handler that is not an ImChatWindowHandler makes this cast throw ClassCastException.
		this.handler = (ImChatWindowHandler)handler;		
	}


	public void destroy()
	{
		this.handler = null;
		// Each member is destroyed before the list is cleared and nulled.
		if (this.fileEmbed != null){
			for ( int i=0; i<this.fileEmbed.size(); i++){
				this.fileEmbed.get(i).destroy();
			}
			this.fileEmbed.clear();
			this.fileEmbed = null;
		}
		if (this.fileInfos != null){
			this.fileInfos.clear();
			this.fileInfos=null;
		}
	}
	
	/**
	 * 
	 * @return real array of String
	 */
	public String[] getFileSize() {
		// This getter and the array getters below return the live field arrays. Each rebuild swaps
		// in new ones.
		return filesize;
	}

	/**
	 * 
	 * @return  real array of String
	 */
	public String[] getFileExtension() {
		return exts;
	}

	
	public long[] getFileSizeLong(){
		return filesizeLong;
	}

	/**
	 * 
	 * @return real array of String
	 */
	public String[] getFilePaths() {
		return filepaths;
	}
	
	public String[] getRelativePaths() {
		return relativeFilePaths;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public String getStrTotalSize() {
		return strtotalSize;
	}
	
	public ArrayList<FileEmbeddable> getFileEmbeds(){
		return this.fileEmbed;
	}
	
	public List<FileInfo> getFileInfos(){
		return this.fileInfos;
	}

	/**
	 * 
	 * @return  real array of String
	 */
	public String[] getFileNames() {
		return filenames;
	}
	
	public String[] getShowNames() {
		return showNames;
	}
	
	public String[] getFolderNames() {
		return folderNames;
	}

	public boolean hasFolder() {
		return hasFolder;
	}

	public boolean hasFile() {
		return hasFile;
	}	
}
