/*
 * STAND-IN for Apple's Cocoa-Java class com.apple.cocoa.foundation.NSBundle. This host has no
 * application bundle: the working folder stands for it.
 */
package com.apple.cocoa.foundation;

public class NSBundle {

	public static NSBundle mainBundle() {
		return new NSBundle();
	}

	public String bundlePath() {
		return System.getProperty("user.dir");
	}
}
