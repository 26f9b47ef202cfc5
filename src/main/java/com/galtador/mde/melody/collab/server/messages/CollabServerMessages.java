package com.galtador.mde.melody.collab.server.messages;

import java.util.ResourceBundle;

/**
 * The server's log texts, read from messages.properties beside this class.
 */
public class CollabServerMessages {
	private static final String BUNDLE_NAME = "com.galtador.mde.melody.collab.server.messages.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private CollabServerMessages() {
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
