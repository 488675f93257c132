/*
 * Builds a modal "about" dialog: a fixed grid of text labels, two clickable logo images and an OK
 * button, all in one column, sized to a constant 420x420 and centred on the screen. All visible
 * text comes from Resources message keys, so the dialog holds no literal wording of its own apart
 * from the two link addresses. Both the window close box and the OK button go through closeDialog,
 * which hides and then disposes the dialog.
 */
package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.util.BrowserControl;
import at.jku.fim.CPSConverter.util.Resources;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A dialog showing information about the CPS Converter
 */
public class AboutDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = -1006417122409994443L;

  /**
   * Only the OK button registers this dialog as its ActionListener, so actionPerformed runs only
   * for that button.
   */
  private JButton okButton;

  /**
   * DLG_WIDTH and DLG_HEIGHT fix the dialog size, because setBounds uses them directly. They are
   * also the values subtracted from the screen size to centre it.
   */
  private final static int DLG_WIDTH   = 420;
  private final static int DLG_HEIGHT  = 420;
  private final static int FONT_SIZE   = 12;
  private final static int FONT_SIZE_TITLE  = 18;
  /**
   * Despite its name, this value is used only as ipadx on the OK button, adding 30 pixels to that
   * button's internal width. It is not applied to either logo.
   */
  private final static int LOGO_PADDING = 30;

  /**
   * The modal argument is passed to the superclass, but initComponents then calls setModal(true),
   * so the dialog always ends up modal.
   */
  public AboutDialog(Frame parent, boolean modal) {
    super(parent, modal);
    initComponents();
  }

  private void initComponents() {
    JLabel title, copyright, uni;
    JLabel welearnLabel, welearnLogo;
    JLabel fimLabel, fimLogo;

    // Every component sits in grid column 0 with gridwidth 2. Their vertical order comes from
    // gridy (rows 0 to 7), not from the order in which they are added.
    getContentPane().setLayout(new GridBagLayout());

    setTitle(Resources.getMessage("guiconvert.aboutdialog.dialogTitle"));
    setModal(true);
    setResizable(false);
    // Routes the title-bar close button through closeDialog, so closing the window behaves the
    // same as pressing OK.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        closeDialog();
      }
    });

    title = new JLabel();
    title.setFont(new Font("Dialog", Font.BOLD, FONT_SIZE_TITLE));
    title.setHorizontalAlignment(SwingConstants.CENTER);
    title.setText(Resources.getMessage("guiconvert.aboutdialog.titleText"));
    title.setToolTipText("");
    // Title row 0 fills the width (weightx 1.0), so the centred text stays centred as the dialog
    // width is used.
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(title, gridBagConstraints);

    // Build the copyright label
    copyright = new JLabel();
    copyright.setFont(new Font("Dialog", Font.PLAIN, FONT_SIZE));
    copyright.setHorizontalAlignment(SwingConstants.CENTER);
    copyright.setText(Resources.getMessage("guiconvert.aboutdialog.copyright"));
    copyright.setToolTipText("");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 10, 10);
    getContentPane().add(copyright, gridBagConstraints);

    // Build the institute label
    fimLabel = new JLabel();
    fimLabel.setHorizontalAlignment(SwingConstants.CENTER);
    fimLabel.setText(Resources.getMessage("guiconvert.aboutdialog.institute"));
    fimLabel.setToolTipText("");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 5, 10);
    getContentPane().add(fimLabel, gridBagConstraints);

    // Build the university label
    uni = new JLabel();
    uni.setHorizontalAlignment(SwingConstants.CENTER);
    uni.setText(Resources.getMessage("guiconvert.aboutdialog.university"));
    uni.setToolTipText("");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 10, 0, 10);
    getContentPane().add(uni, gridBagConstraints);

    // The Ok Button
    okButton = new JButton();
    // The mnemonic is the first character of the localized message. An empty message would make
    // charAt(0) throw StringIndexOutOfBoundsException.
    okButton.setMnemonic(Resources.getMessage("common.button.ok.mnemonic").charAt(0));
    okButton.setText(Resources.getMessage("common.button.ok"));
    okButton.setToolTipText(Resources.getMessage("common.message.closeDialog"));
    okButton.addActionListener(this);
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    // gridy 7 puts the button below the logo rows 4 to 6, even though those are added after it.
    // The 20-pixel top inset separates it from the last logo.
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.ipadx = LOGO_PADDING;
    gridBagConstraints.insets = new Insets(20, 10, 10, 10);
    getContentPane().add(okButton, gridBagConstraints);

    // Build the institute logo
    fimLogo = new JLabel();
    fimLogo.setIcon(new ImageIcon(getClass().getResource("/images/fimlogo.gif")));
    fimLogo.setToolTipText("http://www.institute.example/");
    // Clicking the logo hands the same address shown in its tooltip to BrowserControl, which opens
    // it outside this dialog.
    fimLogo.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        BrowserControl.displayURL("http://www.institute.example/");
      }
    });

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(fimLogo, gridBagConstraints);

    // Build the project label
    welearnLabel = new JLabel();
    welearnLabel.setHorizontalAlignment(SwingConstants.CENTER);
    welearnLabel.setText(Resources.getMessage("guiconvert.aboutdialog.project"));
    welearnLabel.setToolTipText("");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(10, 10, 10, 10);
    getContentPane().add(welearnLabel, gridBagConstraints);

    // Build the project logo
    welearnLogo = new JLabel();
    // The image is looked up on the classpath relative to its root, so it must be packaged under
    // /images.
    welearnLogo.setIcon(new ImageIcon(getClass().getResource("/images/welearnlogo.gif")));
    welearnLogo.setToolTipText("http://www.institute.example/research/project/index.htm");
    welearnLogo.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        BrowserControl.displayURL("http://www.institute.example/research/project/index.htm");
      }
    });
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.insets = new Insets(10, 10, 0, 10);
    getContentPane().add(welearnLogo, gridBagConstraints);

    // Adjust the dialog size and position
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the fixed-size dialog on the screen. For example, a 1920x1080 screen gives x =
    // (1920-420)/2 = 750 and y = (1080-420)/2 = 330. A screen smaller than 420 pixels in either
    // direction yields a negative offset.
    setBounds((screenDim.width - DLG_WIDTH) / 2,
              (screenDim.height - DLG_HEIGHT) / 2,
              DLG_WIDTH, DLG_HEIGHT);
  }

/** Closes the dialog */
  private void closeDialog() {
    // Hiding first ends the modal wait of whoever showed the dialog. dispose then releases the
    // native window resources.
    setVisible(false);
    dispose();
  }

  /**
   * Standalone launcher: since the dialog is modal, setVisible blocks until the dialog is closed,
   * and the process then exits with status 0.
   */
  public static void main(String[] args) {
    new AboutDialog(new JFrame(), true).setVisible(true);
    System.exit(0);
  }

  public void actionPerformed(ActionEvent e) {
    closeDialog();
  }

}
