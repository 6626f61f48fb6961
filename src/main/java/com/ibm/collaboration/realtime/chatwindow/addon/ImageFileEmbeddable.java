/*
 * Abstract content holding four strings fixed at construction: an original file reference,
 * replacement text, a plain-text form and alt text. Subclasses supply run, destroy and the display
 * image.
 */
package com.ibm.collaboration.realtime.chatwindow.addon;

public abstract class ImageFileEmbeddable implements Embeddable {
	private final String originalFile;
	private final String replacementText;
	private final String plainText;
	private final String alt;
	
	public ImageFileEmbeddable(String originalFile, String replacementText, String plainText, String alt) {
		this.originalFile = originalFile;
		this.replacementText = replacementText;
		this.plainText = plainText;
		this.alt = alt;
	}
	
	public String getOriginalFile() {
		return originalFile;
	}
	
	public String getReplacementText() {
		return replacementText;
	}

	public String getPlainReplacementText() {
		return plainText;
	}
	
	// alt text
	public String getAltText() {
		return alt;
	}
}
