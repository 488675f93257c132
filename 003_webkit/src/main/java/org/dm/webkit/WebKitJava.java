/*
 * A concrete WebKit view that connects the native Cocoa view to optional AWT/Swing controls and an
 * owner frame. Pressing Enter in the URL text field calls loadURL, which queues a loadURL message
 * on the Swing thread. Native callbacks then flow back through startURLLoading, finishURLLoading,
 * mouseDidMoveOverElement and errorOccurred to update the text field, stop button, status label
 * and handler. Controls must be set with their setters before addListenersToURLTextField or
 * addListenersToButtons is called, because those methods skip any control that is still null.
 */
package org.dm.webkit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class WebKitJava extends DMWebKitView {

	
	// Erzeugt das native Cocoa-View-Objekt und merkt sich dessen Handle.
	public int createNSView() {
		// Keeps the handle returned by the native call so it is stored alongside the view.
		nsObject = createNSView1();
		return nsObject;
	}
	
	public native int createNSView1();

	private Frame owner;
	private WebKitErrorHandler errorHandler;

	private JTextField urlStringTextField;

	private JLabel statusMessageLabel;

	private JButton backButton;
	private JButton forwardButton;
	private JButton stopButton;
	

	/**
	 * Stays 0 until createNSView has run.
	 */
	int nsObject = 0;
	/**
	 * Assigned only by main.
	 */
	public static WebKitJava webKitView;
	
    public Object notifyObject = new Object();    
	
	/**
	 * Leaves owner null, so loadURL drops every request until an owner is supplied through the
	 * other constructor.
	 */
	public WebKitJava() {
		this.owner = null;
	}
	
	public WebKitJava(Frame owner) {
		this();
		this.owner = owner;
	}

    /**
     * Demo entry point: builds a frame with a URL field on top, the view in the centre and a
     * status line below, and turns off the handling of new web views.
     */
    public static void main(String args[]) {
        Frame f = new Frame("Simple Java web browser");
        f.setLayout(new BorderLayout());

        f.setBounds(100, 100, INIT_WIDTH, INIT_HEIGHT);

		webKitView = new WebKitJava(f);
		webKitView.setNewWebViewCreatingPolicy(WebKitJava.WEB_VIEW_POLICY_NONE);

		Panel urlPanel = new Panel();
		urlPanel.setLayout(new BorderLayout());
		urlPanel.add(new JLabel("URL "), BorderLayout.WEST);
		
		JTextField urlStringTextField = new JTextField("file:///Users/jdoe/Desktop/Export%20Mac/View_DHTML.htm");
		// The field must be set before addListenersToURLTextField, or that call returns without
		// wiring Enter to loadURL.
		webKitView.setURLStringTextField(urlStringTextField);
		webKitView.addListenersToURLTextField();
		urlStringTextField.setBorder(null);
		urlPanel.add(urlStringTextField, BorderLayout.CENTER);

		f.add(urlPanel, BorderLayout.NORTH);

		f.add(webKitView, BorderLayout.CENTER);

		JLabel statusMessageLabel = new JLabel("", JLabel.LEFT);
		// Status line is as wide as the frame, 500 pixels from INIT_WIDTH, and 20 pixels high.
		statusMessageLabel.setPreferredSize(new Dimension(f.getSize().width, 20));
		f.add(statusMessageLabel, BorderLayout.SOUTH);
		webKitView.setStatusMessageLabel(statusMessageLabel);

		f.show();
		
		webKitView.requestFocusInWindow();
	}
   
    public void setStatusMessageLabel(JLabel statusMessageLabel) {
		this.statusMessageLabel = statusMessageLabel;
	}

    public void setURLStringTextField(JTextField urlStringTextField) {
		this.urlStringTextField = urlStringTextField;
	}

    public void setStopButton(JButton stopButton) {
		this.stopButton = stopButton;
	}

    public void setBackButton(JButton backButton) {
		this.backButton = backButton;
	}
    public void setForwardButton(JButton forwardButton) {
		this.forwardButton = forwardButton;
	}

	public void setErrorHandler(WebKitErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}
    
	/**
	 * Each call adds one more listener, so calling it twice loads the URL twice for every Enter.
	 */
	public void addListenersToURLTextField() {
		if (urlStringTextField==null) return;
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				WebKitJava.this.loadURL(WebKitJava.this.urlStringTextField.getText());
		}};
		urlStringTextField.addActionListener(actionListener);
	}

	/**
	 * Maps back, forward and stop to native commands, but only for buttons set before this call.
	 */
	public void addListenersToButtons() {
		if (backButton!=null) {
			backButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sendMessage(goBack);
			}});
		}
		if (forwardButton!=null) {
			forwardButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sendMessage(goForward);
			}});
		}
		if (stopButton!=null) {
			stopButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					sendMessage(stopLoading);
			}});
		}
	}
	
	/**
	 * Quietly ignores messages when no status label has been set.
	 */
	private synchronized void setStatusText(String message) {
		if (statusMessageLabel==null) return;
		statusMessageLabel.setText(message);
	}

    /**
     * Unbounded maximum and preferred sizes with a zero minimum let the layout stretch or shrink
     * the view freely.
     */
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
    public Dimension getMinimumSize() {
        return new Dimension(0, 0);
    }
    public Dimension getPreferredSize() {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
	public boolean isFocusable() { 
	   return true; 
	}	

	/**
	 * Shows the description and URL in the status line first, then forwards both to the handler if
	 * one is set.
	 */
	public void errorOccurred(String errorDesc, final String urlString) {
		setStatusText(errorDesc + " " + urlString);
		if (errorHandler!=null) {
			errorHandler.errorOccurred(errorDesc, urlString);
		}
	}

		
	/**
	 * Runs on the Swing event thread; the status line is cleared even when the request is then
	 * dropped for a null URL or a missing owner.
	 */
	public void loadURL(final String url) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setStatusText(" ");
				if (url==null || owner==null) return;
				sendMessage(loadURL, url);
			}
		});
	}
	
	/**
	 * Super clears the stored HTML source and fires ACTIVATED; this then mirrors the URL in the
	 * text field and enables stop while loading.
	 */
	public void startURLLoading(String url) {
		super.startURLLoading(url);
		if (urlStringTextField!=null && url!=null) {				
			urlStringTextField.setText(url);
		} 
        if (stopButton != null) {
            stopButton.setEnabled(true);
        }
	}

	/**
	 * Refreshes the view, then disables stop because loading is over.
	 */
	public void finishURLLoading() {
        super.finishURLLoading();
        if (stopButton != null) {
            stopButton.setEnabled(false);
        }
	}
	
	public void setURLTitle(String title) {
		if (owner != null) {
				owner.setTitle(title);
		}
	}

	public void setURLIcon(ByteBuffer buffer) {
	}

	public void setBackButtonEnable(boolean enable) {
	}

	public void setForwardButtonEnable(boolean enable) {
	}
	
	public void updateCursor() {
		sendMessage(updateCursor);
	}
	
	/**
	 * Super fires ENTERED or EXITED events first; the status line then shows the link URL of the
	 * current element.
	 */
	public void mouseDidMoveOverElement(Object elementInfoObject) {
        super.mouseDidMoveOverElement(elementInfoObject);
        if (!(elementInfoObject instanceof WebKitElementInfo)) return;  // No hyperlink-information
		setStatusText(((WebKitElementInfo)elementInfoObject).linkURLString);
	}

}
