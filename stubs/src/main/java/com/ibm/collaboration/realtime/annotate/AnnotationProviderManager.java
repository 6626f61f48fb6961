/* Stand-in for the chat client's platform: the registry of text annotation providers. */
package com.ibm.collaboration.realtime.annotate;

public class AnnotationProviderManager {

	private static AnnotationProviderManager instance;

	private boolean forceRefresh;

	public static synchronized AnnotationProviderManager getInstance() {
		if (instance == null) {
			instance = new AnnotationProviderManager();
		}
		return instance;
	}

	/**
	 * While true, providers annotate text again even where it was annotated before.
	 */
	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}
}
