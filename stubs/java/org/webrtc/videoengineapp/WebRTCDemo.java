// Stand-in for the WebRTC full-duplex audio engine (org.webrtc.videoengineapp.WebRTCDemo), which no
// registry serves. The real engine exchanged audio with the app over UDP 127.0.0.1:11111; this
// plain stand-in only keeps its state and produces no audio.
package org.webrtc.videoengineapp;

import android.content.Context;

public class WebRTCDemo {
	private boolean initialized;
	private boolean talking;

	public WebRTCDemo(Context context) {
	}

	public void ini() {
		initialized = true;
	}

	public void statrtTalk() {
		talking = initialized;
	}

	public void release() {
		talking = false;
		initialized = false;
	}
}
