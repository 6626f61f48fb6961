/* Stand-in for the chat client's platform: the sound player; it plays nothing. */
package com.ibm.collaboration.realtime.util;

public class AudioManager {

	public void addAudioClip(String key, String filePath) {
	}

	public void removeAudioClip(String key) {
	}

	public void playSound(String key) throws java.io.IOException {
	}

	public void closeAllClips() {
	}
}
