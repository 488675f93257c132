/*
 * STAND-IN for Apple's com.apple.eio.FileManager. There are no Mac OS library folders on this
 * host, so every look-up fails.
 */
package com.apple.eio;

import java.io.FileNotFoundException;

public class FileManager {

	public static String findFolder(short domain, int folderType) throws FileNotFoundException {
		throw new FileNotFoundException("no Mac OS folder of type " + folderType + " on this host");
	}
}
