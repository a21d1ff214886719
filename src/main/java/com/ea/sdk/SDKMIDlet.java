/*
 * Keeps the running MIDlet in a static field and passes shutdown and application-property lookups
 * to GameSystem, returning null where the property text is "NULL".
 */
package com.ea.sdk;

import unnamed.GameMidlet;
import unnamed.GameSystem;

public class SDKMIDlet extends GameMidlet {
	public static SDKMIDlet instance;

	public SDKMIDlet() {
		instance = this;
	}

	public static void shutdown() {
		GameSystem.shutdown();
	}

	public static String getProperty(String name) {
		String value;
		if ((value = GameSystem.getAppProperty(name)).equals("NULL"))
			value = null;
		return value;
	}
}
