/*
 * Contract for chat content that can run, be destroyed and render its image.
 */
package com.ibm.collaboration.realtime.chatwindow.addon;

import org.eclipse.swt.graphics.Image;

public interface Embeddable {
	public void run();
	public void destroy();
	public Image createDisplayImage();
}
