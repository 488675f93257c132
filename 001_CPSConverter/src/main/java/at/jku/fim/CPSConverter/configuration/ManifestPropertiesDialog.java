/*
 * Shows a modal dialog in which the user sees the manifest path, picks a contents page file and
 * chooses which organization to render. The constructor reads the manifest's organizations as
 * id/name pairs. It builds the combo box with a leading default entry and preselects the current
 * choice, then lays out the controls and fills the text fields. A caller runs doDialog, which
 * blocks until OK, Cancel or the window's close button hides the dialog. The caller then reads
 * getOrganizationID, which uses the combo selection left behind after closing.
 */
package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.ims.util.LanguageCode;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Dialog where the user set/edits properties of a manifest or selects the
 * organization to process.
 * 
 */
public class ManifestPropertiesDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 8097936041316064876L;

	//Dialogcontrols
	private JButton okButton, cancelButton, browseButton;
	private JTextField contentsPageField, manifestNameField;
	private JComboBox orgList;

	//List of organizations retrieved from the manifest
	private Vector orgs;
	
	//Was Dialog accepted?
	private boolean accept = false;


	/**
	 * The Constructor
	 * 
	 * @param parent
	 *            parent-Frame
	 * @param currManifest
	 *            the currently selected manifest to configure
	 * @param defaultLanguage
	 *            LanguageCode to render
	 */
	public ManifestPropertiesDialog(Frame parent, ManifestData currManifest, LanguageCode defaultLanguage) {
		// Passing true makes the dialog modal, which is what lets doDialog block inside setVisible
		// until the dialog is closed.
		super(parent, true);
		orgs = currManifest.retrieveOrganizations(defaultLanguage);
		Vector data = new Vector();
		int index=0;
		data.add(Resources.getMessage("guiconvert.manifestdata.defaultOrganization"));
		// orgs is read as pairs: even positions hold organization ids and odd positions hold the
		// names shown. Starting at 1 and stepping by 2 visits each name, and a trailing unpaired
		// element is skipped. Combo entry 0 is the default label, so pair k lands at entry k+1.
		// For orgs = [id0, name0, id1, name1], an id1 match at a = 3 gives index (2/2)+1 = 2. If
		// no id matches, index stays 0 and the default entry is selected.
		for(int a=1; a<orgs.size();a+=2) {
			data.add(orgs.get(a));
			if(((String) orgs.get(a-1)).equals(currManifest.getOrganizationToRender()))
				index = ((a-1)/2) +1;
		}
		// The combo is created here, before initComponents, because initComponents sets its
		// tooltip and adds it to the layout.
		orgList = new JComboBox(data);
		orgList.setSelectedIndex(index);
		initComponents();
		// The text fields exist only after initComponents, so they are filled afterwards; a null
		// path or contents page leaves the field empty.
		if (currManifest.getPath() != null)
			manifestNameField.setText(currManifest.getPath());
		if (currManifest.getContentsPage() != null)
			contentsPageField.setText(currManifest.getContentsPage());
	}


	private void initComponents() {
		JLabel label = new JLabel();
		manifestNameField = new JTextField();
		JPanel panel = new JPanel();
		cancelButton = new JButton();
		okButton = new JButton();

		JLabel label2 = new JLabel();
		contentsPageField = new JTextField();
		browseButton = new JButton();

		// Rows of the grid: 0 holds the manifest label and read-only path. 1 holds the contents
		// label, field and Browse button. 2 holds the organization label and combo. 3 holds the
		// OK/Cancel panel spanning all three columns.
		getContentPane().setLayout(new GridBagLayout());

		setTitle(Resources.getMessage("guiconvert.manifestproperties.dialogTitle"));
		setModal(true);
		// Closing through the window frame goes through closeDialog without setting accept, so
		// doDialog treats it like Cancel and returns null.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});

		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setText(Resources.getMessage("guiconvert.manifestproperties.manifestText"));
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.anchor = GridBagConstraints.EAST;
		gridBagConstraints1.insets = new Insets(10, 10, 0, 10);
		getContentPane().add(label, gridBagConstraints1);

		manifestNameField.setEditable(false);
		manifestNameField.setToolTipText(Resources.getMessage("guiconvert.manifestproperties.manifestTT"));
		manifestNameField.setColumns(25);
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 1;
		gridBagConstraints2.gridy = 0;
		gridBagConstraints2.gridwidth = 2;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.insets = new Insets(10, 0, 0, 10);
		getContentPane().add(manifestNameField, gridBagConstraints2);

		panel.setLayout(new GridBagLayout());
		cancelButton.setMnemonic(Resources.getMessage("common.button.cancel.mnemonic").charAt(0));
		cancelButton.setText(Resources.getMessage("common.button.cancel"));
		cancelButton.setToolTipText(Resources.getMessage("common.message.abortDialog"));
		cancelButton.addActionListener(this);
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.weightx = 0.5;
		panel.add(cancelButton, gridBagConstraints3);

		okButton.setMnemonic(Resources.getMessage("common.button.ok.mnemonic").charAt(0));
		okButton.setText(Resources.getMessage("common.button.ok"));
		okButton.setToolTipText(Resources.getMessage("common.message.saveDialog"));
		okButton.addActionListener(this);
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.weightx = 0.5;
		panel.add(okButton, gridBagConstraints5);

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 3;
		gridBagConstraints6.gridwidth = 3;
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(panel, gridBagConstraints6);

		label2.setHorizontalAlignment(SwingConstants.RIGHT);
		label2.setText(Resources.getMessage("guiconvert.manifestproperties.contentsLabel"));
		GridBagConstraints gcConstraint = new GridBagConstraints();
		gcConstraint.gridx = 0;
		gcConstraint.gridy = 1;
		gcConstraint.anchor = GridBagConstraints.EAST;
		gcConstraint.insets = new Insets(10, 10, 0, 10);
		getContentPane().add(label2, gcConstraint);

		contentsPageField.setToolTipText(Resources.getMessage("guiconvert.manifestproperties.contentsTT"));
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.insets = new Insets(10, 0, 0, 0);
		getContentPane().add(contentsPageField, gridBagConstraints7);

		browseButton.setMnemonic(Resources.getMessage("common.button.browse.mnemonic").charAt(0));
		browseButton.setText(Resources.getMessage("common.button.browse"));
		browseButton.setToolTipText(Resources.getMessage("guiconvert.manifestproperties.browsePageTT"));
		browseButton.addActionListener(this);
		gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 2;
		gridBagConstraints7.gridy = 1;
		gridBagConstraints7.insets = new Insets(10, 10, 0, 10);
		getContentPane().add(browseButton, gridBagConstraints7);

		gcConstraint = new GridBagConstraints();
		gcConstraint.gridx=0;
		gcConstraint.gridy=2;
		gcConstraint.insets=new Insets(10,10,10,10);
		getContentPane().add(new JLabel(Resources.getMessage("guiconvert.manifestproperties.organizationLabel")), gcConstraint);
		gcConstraint = new GridBagConstraints();
		gcConstraint.gridx = 1;
		gcConstraint.gridy = 2;
		gcConstraint.gridwidth = 2;
		gcConstraint.anchor = GridBagConstraints.WEST;
		gcConstraint.insets = new Insets(10, 0, 10, 10);
		orgList.setToolTipText(Resources.getMessage("guiconvert.manifestproperties.organizationTT"));
		getContentPane().add(orgList, gcConstraint);

		// pack must run before getSize, because the centering below uses the packed size.
		pack();

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d2 = getSize();
		// Centres the dialog on screen: for a 1920x1080 screen and a 400x200 dialog the origin is
		// (760, 440).
		setLocation((d.width - d2.width) / 2, (d.height - d2.height) / 2);
	}


	/**
	 * Close the Dialog
	 */
	private void closeDialog() {
		setVisible(false);
		dispose();
	}

    /**
     * Execute the dialog
     * 
     * @return the path of the Contents page or null if the user aborted
     */
    public String doDialog() {
        // Because the dialog is modal, setVisible(true) returns only after closeDialog hides it;
        // accept then tells whether OK was pressed.
        setVisible(true);
        if (!accept)
            return null; //aborted
        return contentsPageField.getText();
    }

    
	/**
	 * Event handler
	 */
	public void actionPerformed(ActionEvent ae) {
		if (okButton.equals(ae.getSource())) {
			//OK clicked
			accept = true;
			// accept is set before closing, since closing unblocks doDialog, which reads the flag
			// at once.
			closeDialog();
		} else if (cancelButton.equals(ae.getSource())) { 
			//Cancel clicked
			closeDialog();
		} else if (browseButton.equals(ae.getSource())) {
			//Browse clicked
			JFileChooser fc = new JFileChooser(contentsPageField.getText());
			fc.setDialogTitle(Resources.getMessage("guiconvert.manifestproperties.selectContentFile"));
			fc.setDialogType(JFileChooser.OPEN_DIALOG);
			// The chooser opens at the current field text and preselects that file; the chosen
			// absolute path replaces the field text only when the user approves.
			fc.setSelectedFile(new File(contentsPageField.getText()));
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				contentsPageField.setText(fc.getSelectedFile().getAbsolutePath().trim());
		}
	}

    
	/**
	 * Get the organisation configured by the user
	 * 
	 * @return the id of the organisation
	 */
	public String getOrganizationID() {
		// Reverses the constructor's mapping: combo entry k (k >= 1) maps to id position (k-1)*2,
		// so entry 2 gives position 2. Entry 0, the default label, gives -2 and returns null, as
		// does no selection (-1 gives -4).
		int index = (orgList.getSelectedIndex()-1)*2;
		if(index<0)
			return null;
		else 
			return (String) orgs.get(index);
	}
}
