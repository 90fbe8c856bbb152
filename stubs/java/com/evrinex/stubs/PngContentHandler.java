/*
 * Stand-in content handler for image/png on the JVM host: URL.getContent() then gives the
 * InputStream that Android gives, not the AWT image source of the JVM's own handler (which the
 * JVM consults before java.content.handler.pkgs, so it is installed as the factory instead).
 */
package com.evrinex.stubs;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

public class PngContentHandler extends ContentHandler {
	@Override
	public Object getContent(URLConnection connection) throws IOException {
		return connection.getInputStream();
	}

	public static void install() {
		try {
			URLConnection.setContentHandlerFactory(
					type -> "image/png".equals(type) ? new PngContentHandler() : null);
		} catch (Error alreadyInstalled) {
			// the factory can be set once per JVM, and it is
		}
	}
}
