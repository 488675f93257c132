/*
 * STAND-IN for Apple's Cocoa-Java bridge class com.apple.eawt.CocoaComponent, which exists only
 * on macOS with Apple's Java. There is no native view here: createNSView() is never called, and
 * every message meant for the native side is written to standard output instead.
 */
package com.apple.eawt;

import java.awt.Canvas;

public abstract class CocoaComponent extends Canvas {

	public abstract int createNSView();

	public void sendMessage(int messageID, Object message) {
		System.out.println("sendMessage " + messageID + " " + message);
	}
}
