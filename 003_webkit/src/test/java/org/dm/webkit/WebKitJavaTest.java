/*
 * Exercises the browser demo window and the view's callbacks. main opens a titled frame; an action
 * on its URL field must print a sendMessage line for loadURL to stdout. Host callbacks must update
 * the URL field, the frame title and the status label. Mouse moves over link elements must become
 * entered and exited hyperlink events, and a policy value outside the known range must fall back
 * to the old-window policy.
 */
package org.dm.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

public class WebKitJavaTest {

	/**
	 * Depth-first search in component order; returns the first match, or null if the tree holds
	 * none.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void browserFrameSendsLoadURLAndShowsHostCallbacks() throws Exception {
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stdout is swapped to capture the message line; the finally block restores it even when
		// an assertion fails.
		System.setOut(new PrintStream(out, true));
		try {
			WebKitJava.main(new String[0]);
			Frame frame = null;
			for (Frame f : Frame.getFrames())
				if ("Simple Java web browser".equals(f.getTitle())) frame = f;
			final JTextField url = find(frame, JTextField.class);
			// The field is changed and fired on the event thread; postActionEvent runs its action
			// listeners as Enter would.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					url.setText("http://localhost/page.html");
					url.postActionEvent();
				}
			});
			// An empty task waits until events queued before it have run, so the message is
			// printed before the check.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
			assertTrue(out.toString(), out.toString().contains(
					"sendMessage " + DMWebKitView.loadURL + " http://localhost/page.html"));

			// main leaves the view it created in this static field.
			WebKitJava view = WebKitJava.webKitView;
			view.startURLLoading("http://localhost/other.html");
			view.setURLTitle("Other page");
			view.errorOccurred("Not found", "http://localhost/missing.html");
			assertEquals("http://localhost/other.html", url.getText());
			assertEquals("Other page", frame.getTitle());
			// The status shows the message and the URL separated by a space.
			assertEquals("Not found http://localhost/missing.html", statusLabel(frame).getText());
			frame.dispose();
		} finally {
			System.setOut(oldOut);
		}
	}

	/**
	 * Only direct children of the frame are searched.
	 */
	private static JLabel statusLabel(Frame frame) {
		for (Component c : frame.getComponents())
			if (c instanceof JLabel) return (JLabel) c;
		return null;
	}

	private static WebKitElementInfo link(String url) {
		WebKitElementInfo info = new WebKitElementInfo();
		info.linkURLString = url;
		return info;
	}

	@Test
	public void mouseMovesBecomeEnteredAndExitedEvents() throws Exception {
		WebKitJava view = new WebKitJava();
		final List<String> events = new ArrayList<String>();
		view.addHyperlinkListener(e -> events.add(e.getEventType() + " " + e.getURL()));
		// A repeated move over the same URL adds no event. A new URL first exits the old one, a
		// null link exits the current one, and an argument that is not element info adds nothing.
		// startURLLoading yields ACTIVATED.
		view.mouseDidMoveOverElement(link("http://localhost/a"));
		view.mouseDidMoveOverElement(link("http://localhost/a"));
		view.mouseDidMoveOverElement(link("http://localhost/b"));
		view.mouseDidMoveOverElement(link(null));
		view.mouseDidMoveOverElement("no element info");
		view.startURLLoading("http://localhost/c");
		// Flushes the event queue so that any events the view posted there reach the listener
		// before the check.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertEquals(List.of(HyperlinkEvent.EventType.ENTERED + " http://localhost/a",
				HyperlinkEvent.EventType.EXITED + " http://localhost/a",
				HyperlinkEvent.EventType.ENTERED + " http://localhost/b",
				HyperlinkEvent.EventType.EXITED + " http://localhost/b",
				HyperlinkEvent.EventType.ACTIVATED + " http://localhost/c"), events);
	}

	@Test
	public void newWebViewPolicyOutsideRangeFallsBackToOldWindow() {
		WebKitJava view = new WebKitJava();
		view.setNewWebViewCreatingPolicy(DMWebKitView.WEB_VIEW_POLICY_NONE);
		assertEquals(DMWebKitView.WEB_VIEW_POLICY_NONE, view.getNewWebViewCreatingPolicy());
		// Both 5 and -1 fall back to IN_OLD_WINDOW.
		view.setNewWebViewCreatingPolicy(5);
		assertEquals(DMWebKitView.WEB_VIEW_POLICY_IN_OLD_WINDOW, view.getNewWebViewCreatingPolicy());
		view.setNewWebViewCreatingPolicy(-1);
		assertEquals(DMWebKitView.WEB_VIEW_POLICY_IN_OLD_WINDOW, view.getNewWebViewCreatingPolicy());
	}
}
