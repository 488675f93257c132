/*
 * Shows an HTML help page in a read-only editor pane inside a non-modal frame, with a Close button
 * below it. The constructor builds the components first, then checks the URL and loads it.
 * Failures surface as IllegalArgumentException. When a link is activated, it is opened inside the
 * pane if it is a local file or jar link to the same help file. Any other link goes to the
 * external browser through BrowserControl.
 */
package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.util.BrowserControl;
import at.jku.fim.CPSConverter.util.Resources;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * A Window used to display help files. It is shown as non-modal window.
 */
public class HelpWindow extends javax.swing.JFrame{
  private static final long serialVersionUID = -8387155795053837626L;
  /**
   * Holds the starting page; textPaneHyperlinkUpdate compares activated links against its file
   * part.
   */
  private URL helpURL = null;
  private JButton closeButton;
  private JEditorPane textPane;

  private static final int DLG_WIDTH = 750;
  private static final int DLG_HEIGHT = 500;

  /** Creates a new help window.
    * @param helpURL the URL of the helpfile.
    * @throws IllegalArgumentException if the URL is null or cannot be shown.
    */
  public HelpWindow(URL helpURL) {
    // set icon
    URL iconURL = getClass().getResource("/resources/icon.gif");
    // The window icon is set only when the icon resource is found, so a missing icon leaves the
    // default icon.
    if (iconURL != null)
      super.setIconImage(Toolkit.getDefaultToolkit().getImage(iconURL));

    // Must run before setPage, because textPane is created here.
    initComponents ();

    // This check runs after initComponents, so the components are already built when a null URL is
    // rejected.
    if (helpURL == null) throw new IllegalArgumentException("Helpfile URL must be provided!");
    this.helpURL = helpURL;

    try {
      textPane.setPage(helpURL);
    } catch (IOException e) {
      // Wraps the load failure so that every constructor failure appears to callers as an
      // IllegalArgumentException.
      throw new IllegalArgumentException("Cannot show URL: "+e.toString());
    }
  }

  /** This method is called from within the constructor to
    * initialize the form.
    */
  private void initComponents () {
    closeButton = new JButton();
    JScrollPane jScrollPane2 = new JScrollPane();
    textPane = new JEditorPane();
    getContentPane().setLayout(new GridBagLayout());

    // Closing disposes the frame rather than exiting the application, since this is a secondary
    // window. The window listener also runs exitForm.
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setTitle(Resources.getMessage("guiconvert.helpdialog.dialogTitle"));
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        exitForm();
      }
    });

    closeButton.setMnemonic(Resources.getMessage("common.button.close.mnemonic").charAt(0));
    closeButton.setText(Resources.getMessage("common.button.close"));
    closeButton.setToolTipText(Resources.getMessage("common.message.closeDialog"));
    closeButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        exitForm();
      }
    });
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    // Button row 1 sits below the scroll pane in row 0. Only the scroll pane has weighty, so it
    // takes all extra height when the window is resized.
    gridBagConstraints.gridy = 1;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(closeButton, gridBagConstraints);

    // JEditorPane reports hyperlink activations only when it is not editable, so this line is what
    // makes link clicks reach the listener.
    textPane.setEditable(false);
    textPane.setToolTipText("");
    textPane.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
      public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
        textPaneHyperlinkUpdate(evt);
      }
    });
    jScrollPane2.setViewportView(textPane);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 0, 10);
    getContentPane().add(jScrollPane2, gridBagConstraints);


    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    setBounds((screenDim.width-DLG_WIDTH)/2,
              (screenDim.height-DLG_HEIGHT)/2,
              DLG_WIDTH, DLG_HEIGHT);
  }

  private void textPaneHyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
    if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      // getFile excludes the #fragment, so an anchor on the help page itself stays in the pane.
      // For example, with helpURL file:readme.htm, the link file:readme.htm#intro matches and
      // loads in place, while an http link fails the protocol test and goes to the browser.
      if (("file".equalsIgnoreCase(evt.getURL().getProtocol()) ||
          ("jar".equalsIgnoreCase(evt.getURL().getProtocol())))&&
           helpURL.getFile().equalsIgnoreCase(evt.getURL().getFile()) &&
           evt.getURL().getHost().length()==0) {
        try {
          textPane.setPage(evt.getURL());
        } catch (Throwable t) {
          // A failed in-place load is only printed, and the pane keeps showing the current page.
          t.printStackTrace();
        }
      }
      else {
        BrowserControl.displayURL(evt.getURL());
      }
    }
  }

  /** Closes the window */
  private void exitForm() {
    setVisible(false);
    dispose();
  }

  /**
   * Standalone launcher for a help page given as a relative file URL. The constructor throws if
   * that page cannot be loaded.
   */
  public static void main(String args[]) throws Exception {
    URL url = new URL("file:readme.htm");
    new HelpWindow(url).setVisible (true);
    System.exit(1);
  }
}
