/*
 * Finds the sample's native library, first inside the running application bundle's Resources/Java
 * folder and otherwise by copying a classpath resource into Java/Extensions under the user's
 * Library folder, creating that folder if needed. The constructor runs these steps in order, so
 * libFolder is set before the fallback copy, and getJNILibLibraryPath reports the chosen file.
 */
package org.dm.webkit.installer;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.eio.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebKitInstaller {
	private final static String resourcePath = "/org/dm/webkit/installer/macosx/libwebkitsample.jnilib",
					libName = "libwebkitsample.jnilib";
	// four-character folder type code 'dlib'
	private final static int kDomainLibraryFolder = ('d'<<24)|('l'<<16)|('i'<<8)|'b';
	private final static short kUserDomain = -32763;
	private final static String JavaExtensions="Java/Extensions";
	
	public WebKitInstaller() {
		createLibFolder();
		jnilibFile = getJNILibFromBundle();
		if (jnilibFile==null) {
			jnilibFile = new File(libFolder, libName);
			copyResourceToFile(resourcePath, jnilibFile);
		}
	}
	
	File getJNILibFromBundle() {
		File retValue = null;
		try {
			NSBundle bundle=NSBundle.mainBundle();
			// The bundle path gets "/Contents/Resources/Java/" and the library name appended.
			retValue = new File(bundle.bundlePath()+"/Contents/Resources/Java/"+libName);
			if (retValue.exists())
				return retValue;
		} catch (Throwable e) {
			retValue = null;
		}
		return null;
	}
	
	public String getJNILibLibraryPath() {
		try {
			// Returns null if the canonical path cannot be resolved.
			return jnilibFile.getCanonicalPath();
		} catch (Throwable e) {
			return null;
		}
	}
	
	File libFolder = null;
	File jnilibFile = null;
	protected void createLibFolder() {
		String folderName = getFolderPath(kUserDomain, kDomainLibraryFolder);
		if (folderName==null)
			return;
		File libraryFolder = new File(folderName);
		libFolder = new File(libraryFolder, JavaExtensions);
		if (!libFolder.exists())
			libFolder.mkdirs();
		// mkdirs can fail silently, so existence is checked again and libFolder is cleared.
		if (!libFolder.exists())
			libFolder = null;
	}
	
	public static void copyResourceToFile(String absResPath, File destination) {
		InputStream instr = null;
		FileOutputStream destOutStream = null;
		boolean failed = false;
		try {
			instr = WebKitInstaller.class.getResourceAsStream(absResPath);
			// A missing resource writes nothing and reports no error.
			if (instr!=null) {
				byte[] buf=new byte[4096];
				int actlen = 0;
				destOutStream=new FileOutputStream(destination);
				// read returns -1 at end of stream, which ends the loop.
				while((actlen = instr.read(buf,0,buf.length))>0)
					destOutStream.write(buf,0,actlen);
				destOutStream.close();
			}
		} catch (Throwable th) {
			th.printStackTrace();
			failed = true;
		} finally {
			try {
				if (instr!=null)
					instr.close();
			} catch (IOException e) {
			}
			try {
				if (destOutStream!=null)
					destOutStream.close();
			} catch (IOException e) {
			}
		}
		// A partly written library is removed, so that the view loads the one on the library path.
		if (failed && destOutStream!=null)
			destination.delete();
	}
	
	public static String getFolderPath(short domain, int folderKind) {
		try {
			// Any failure returns null, leaving libFolder unset.
			return FileManager.findFolder(domain, folderKind);
		} catch (Throwable th) {
		}
		return null;
	}

}
