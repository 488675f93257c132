package org.dm.webkit;

import com.apple.eawt.CocoaComponent;

import java.awt.Container;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.dm.webkit.installer.WebKitInstaller;

/**
 * Abstract Cocoa-backed view. Subclasses supply the native view through createNSView, and all
 * commands reach it through sendMessage with one of the action IDs below.
 */
@SuppressWarnings("unchecked")
		public abstract class DMWebKitView extends CocoaComponent {

	// Action-Kommandos:

	public static final int storeJavaObject  = 1;
	/**
	 * These numbers are message IDs the native side switches on. Renumbering or reusing one sends
	 * a different command.
	 */
	public static final int loadURL			= 2;
	public static final int resizeFrame		= 3;
	public static final int stopLoading		= 4;
	public static final int goBack			= 5;
	public static final int goForward		= 6;
	public static final int updateCursor		= 7;
	public static final int runJS			= 8;
	public static final int textLarger		= 9;
	public static final int textSmaller		= 10;
	public static final int search		    = 11;
	public static final int dispose		= 12;
	public static final int ordercallback	= 13;
	public static final int loadURLFromString =14;
	public static final int reload			=15;
	

    protected boolean needResize = false;
	Vector hyperlinkListeners = new Vector();

	// null, wenn kein Link unter Maus
	URL lastURL = null;

    // Initiale Breite der View
	public static final int INIT_WIDTH   = 500;

    // Initiale Hoehe der View
	public static final int INIT_HEIGHT  = 420;
	
	// Neue WebViews werden komplett ignoriert -> nichts dargestellt
	public final static int WEB_VIEW_POLICY_NONE = 0; 
	// Neue WebViews werden in das gleiche Objekt geladen, welches auch gerade angezeigt wird.
	public final static int WEB_VIEW_POLICY_IN_OLD_WINDOW = 1; 
	// Neue Webviews werden in ein neues Objekt in einem neuen Fenster geladen.
	public final static int WEB_VIEW_POLICY_IN_NEW_WINDOW = 2;

	public static int testCount = 0;

	protected int newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;
	
    static {
        // Runs once when the class is initialised, before any native call. A load failure is only
        // printed, so the class still loads and native calls fail later.
        loadLibrary();
    }

	// Methode muss Nativen Cocoa-Code enthalten und zurückliefern. Abstrakte Klasse!        
	public abstract int createNSView();

    /**
     * Prefers the library file reported by the installer if it exists, and falls back to
     * "webkitsample" on the library path otherwise.
     */
    private static void loadLibrary() {
        WebKitInstaller webkitInstaller = new WebKitInstaller();
        String libPath = webkitInstaller.getJNILibLibraryPath();
        File libFile = (libPath==null)? null : new File(libPath);
        try {
            if (libFile!=null && libFile.exists()) {
                 System.load(libFile.getCanonicalPath());
            } else {
                 System.loadLibrary("webkitsample");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    

	
	public int getNewWebViewCreatingPolicy() {
		return newWebViewCreatingPolicy;
	}

	/**
	 * Values outside 0..2 fall back to IN_OLD_WINDOW, e.g. 5 becomes 1.
	 */
	public void setNewWebViewCreatingPolicy(int newWebViewCreatingPolicy) {
		this.newWebViewCreatingPolicy = newWebViewCreatingPolicy;
		if ((this.newWebViewCreatingPolicy < WEB_VIEW_POLICY_NONE) || (this.newWebViewCreatingPolicy > WEB_VIEW_POLICY_IN_NEW_WINDOW)) {
			this.newWebViewCreatingPolicy = WEB_VIEW_POLICY_IN_OLD_WINDOW;
		}
	}

	public DMWebKitView() {  
	  super();
	}

    /**
     * Null and duplicate listeners are ignored, so each listener gets an event at most once.
     */
    public void addHyperlinkListener(HyperlinkListener l) {
		if (l==null) return;
        if (!hyperlinkListeners.contains(l)) {
            hyperlinkListeners.addElement(l);
        }
    }

    public void removeHyperlinkListener(HyperlinkListener l) {
		if (l==null) return;
        if (hyperlinkListeners.contains(l)) {
            hyperlinkListeners.removeElement(l);
        }
    }

	/**
	 * Delivery happens later on the event thread. The listener list is read at that time, so
	 * changes made in between take effect. An exception in one listener is printed and the
	 * remaining listeners still run.
	 */
	void notifyHyperlinkListeners(final HyperlinkEvent e) {
		if ((hyperlinkListeners==null) || (hyperlinkListeners.size()<1)) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 0; i < hyperlinkListeners.size(); i++) {
					HyperlinkListener l = (HyperlinkListener) hyperlinkListeners.elementAt(i);
					try {
						l.hyperlinkUpdate(e);
					} catch (Throwable t) {
					    t.printStackTrace();
					}
				}			
			}
		});
	}


	/**
	 * Static, so every view returns the same instance, which is created on first request.
	 */
	static WebKitElementInfo webKitElementInfo = null;

    public Object getWebKitElementInfo() {
        if (webKitElementInfo==null) {
            webKitElementInfo = new WebKitElementInfo();
        }
        return webKitElementInfo;
    }

    public void addNotify() {
		super.addNotify();
		// Schicke Message an WebKitView, um Objekt zu speichern
		// TODO: Nur speichern, wenn nicht schon zugeordnet!
		sendMessage(storeJavaObject, this);
	}
   
    /**
     * Growing by one pixel and shrinking back, e.g. 500x420 to 501x421 to 500x420, forces two real
     * size changes even though the final size is unchanged. This runs only when needResize is set,
     * and the flag is cleared afterwards.
     */
    public void refresh() {
		sendMessage(resizeFrame, this);
		Container c = getParent();
		if (c != null)
			c.repaint();
		if (needResize) {
			Dimension cd = getSize();
			cd.width++;
			cd.height++;
                        setSize(cd);
			cd.width--;
			cd.height--;
			setSize(cd);
			needResize = false;
		}
	}

	public void sendMessage(int messageID) {
		sendMessage(messageID, null);
	}

	/**
	 * The native side appends its result to sb. The result is read right after sendMessage returns
	 * and is "" if nothing was appended.
	 */
	public String runJS(String js) {
		StringBuffer sb = new StringBuffer();
		// Parameter fuer Cocoa muss als Array uebergeben werden!
		Object[] args = {js, sb};
		sendMessage(runJS, args);
		return sb.toString();
    }
	
	public void reload() {
		sendMessage(reload);
	}
	
	public void makeTextLarger() {
		sendMessage(textLarger);
	}
	
	public void makeTextSmaller() {
		sendMessage(textSmaller);
	}
	
	/**
	 * Larger then smaller leaves the text size as it was but makes the document render again.
	 */
	protected void reRenderDocument() {
		makeTextLarger();
		makeTextSmaller();
	}

    public void validate() {
        super.validate();
    }

    public void dispose() {
        sendMessage(dispose);
	}

	protected void orderCallback() {
        sendMessage(ordercallback);
    }

	/**
     * Runs the given runnable, if one is given.
     */
	protected void callback(Runnable runnable) {
		if (runnable != null) {
			runnable.run();
		}
	}

	/**
	 * Only prints the message and always returns true.
	 */
	public boolean runJavaScriptAlertPanelWithMessage(String message) {
		System.out.println("Java runJavaScriptAlertPanelWithMessage " + message);
		return true;
	}


    private String HTMLSource = null;

    public String getHTMLSource() {
        return HTMLSource;
    }

    private void clearHTMLSource() {
        HTMLSource = null;
    }

    /**
     * Null just clears the stored source.
     */
    protected void setHTMLSource(String htmlSource) {
        clearHTMLSource();
        if (htmlSource!=null) {
            HTMLSource = new String(htmlSource);
		}
	}

    /**
     * The native side hands the runnable back through callback, which ignores null.
     */
    public void invokeFromWebKitThread(Runnable runnable) {
        sendMessage(ordercallback, runnable);
    }

    /**
     * Releases the native view when this object is garbage-collected.
     */
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    /**
     * Searches and/or highlights a string in this WebKitView
	 * Returns true, if the text was found. Return false if not.
     */
    public boolean searchForString(String stringToFind, boolean forward, boolean caseFlag, boolean wrap) {
        // Parameter fuer Cocoa muss als Array uebergeben werden!
        Object[] args = new Object[2];
        // Slots 0 to 2 carry forward, case and wrap. Slot 3 is the result that the native side
        // sets, and it is preset to false so "not found" is the default.
        args[0] = stringToFind;
        args[1] = new boolean[4];
        ((boolean[])args[1])[0] = forward;
        ((boolean[])args[1])[1] = caseFlag;
        ((boolean[])args[1])[2] = wrap;
        ((boolean[])args[1])[3] = false;
        sendMessage(search, args);
        return ((boolean[])args[1])[3];
   }

	/** Refreshes the view after loading has finished. */
	public void finishURLLoading() {
	  refresh();
	}


	/**
	 * Null is ignored. The stored HTML source is cleared even if the URL is malformed, but only a
	 * parsable URL produces an ACTIVATED event.
	 */
	public void startURLLoading(String urlStr) {
		if (urlStr == null) return;	// Objekt konnte nicht geladen werden!
        clearHTMLSource();
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (Throwable t) {
		    url = null;
        }
		if (url!=null) {
			notifyHyperlinkListeners(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, url));
		}
	}

    /**
     * Turns raw mouse-over reports into ENTERED/EXITED events by comparing with lastURL. Objects
     * that are not WebKitElementInfo are ignored and leave lastURL unchanged.
     */
    public void mouseDidMoveOverElement(Object elementInfoObject) {
		if (!(elementInfoObject instanceof WebKitElementInfo)) return;  // No hyperlink-information
		String urlString = ((WebKitElementInfo)elementInfoObject).linkURLString;
		URL url = null;
		HyperlinkEvent.EventType eventType = null;

        // lastURL   urlString
        //    0       0       -> nothing to do
        //    0       1       -> mouse over new Hyperlink, lastURL shall be stored
        //    1       0       -> mouse no longer over a Hyperlink, notifyHyperlinkListeners of EXITED the hyperlink
        //    1       1       -> mouse already over a Hyperlink, check, if it is the same Hyperlink
		if (lastURL!=null && urlString==null) {
			// mouse no longer over a Hyperlink, notifyHyperlinkListeners of EXITED the hyperlink
			url = lastURL;
			eventType = HyperlinkEvent.EventType.EXITED;
			lastURL = null;
		} else if (lastURL==null && urlString!=null) {
			// mouse over new Hyperlink, lastURL shall be stored
			try {
				url = new URL(urlString);
			} catch (Throwable t) {
				url = null;
	        }
			// An unparsable link is stored as null, so the next move is handled as if no link was
			// under the mouse.
			lastURL = url;
			if (url!=null) {
				eventType = HyperlinkEvent.EventType.ENTERED;
			}
		} else {
			// mouse already over a Hyperlink, check, whether it is the same Hyperlink
			try {
				// Also reached when lastURL and urlString are both null: new URL(null) throws, url
				// stays null and no event is sent.
				url = new URL(urlString);
			} catch (Throwable t) {
				url = null;
	        }
            if (url==null) {
                // Hier wurde urlString wohl nicht erkannt (vermtl. fehlerhaft), d.h. EXITED hyperlink
                url = lastURL;
                eventType = HyperlinkEvent.EventType.EXITED;
                lastURL = null;
            } else if (!url.equals(lastURL)) {
                // Hier wurde ein Hyperlink mit einem anderen verlassen, d.h. EXITED old hyperlink and ENTERED new hyperlink
                notifyHyperlinkListeners(new HyperlinkEvent(this, HyperlinkEvent.EventType.EXITED, lastURL));
                lastURL = url;
                eventType = HyperlinkEvent.EventType.ENTERED;
            }
		}
        // Nothing is sent when the state did not change, e.g. the same link reported twice.
        if (url!=null && eventType!=null) {
		    notifyHyperlinkListeners(new HyperlinkEvent(this, eventType, url));
        }
	}
	
}
