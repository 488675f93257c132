package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.util.Resources;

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
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * This class implements the dialog for editing the 
 * configuration properties.
 * 
 * It is done by displaying several tabs, each 
 * component providing its configuration panels that
 * are then merged into this dialog.
 */
public class ConfigurationDialog extends JDialog implements ActionListener {

	/**
	 * This will try to get rid of compiler warnings
	 */
	private static final long serialVersionUID = 3714812501653052617L;
	// this dialog gets the data to configure.
	private ConfigurationData configData = null;
	// the components for this dialog (buttons and tabs)
	private JButton okButton;
	private JButton cancelButton;
	private JTabbedPane tabPane;
	
	/**
	 * Create the configuration dialog and initialize all panels
	 * but do not show it.
	 * @param owner The owner for this dialog
	 * @param configData The data to configure
	 */
	public ConfigurationDialog(Frame owner,ConfigurationData configData) {
		super(owner, true);
		this.configData = configData;

		// create the dialog now...
		initComponents();
	}

	/**
	 * Creates the dialog
	 */
	private void initComponents() {
		
		// The tab pane takes row 0 and the button panel row 1; both rows share this one
		// GridBagLayout.
		getContentPane().setLayout( new GridBagLayout() );

        setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
        setTitle(Resources.getMessage("guiconvert.configurationdialog.dialogTitle"));
        setModal(true);
        // Closing the window counts as cancel: closeDialog runs and no panel gets storeBack, so
        // configData keeps its values.
        addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e ) {
                closeDialog();
            }
        } );
        
        tabPane = new JTabbedPane();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
    	gridBagConstraints.gridx = 0;
    	gridBagConstraints.gridy = 0;
    	gridBagConstraints.fill = GridBagConstraints.BOTH;
    	gridBagConstraints.weightx = 1.0;
    	gridBagConstraints.weighty = 1.0;
    	gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        // Only the tab pane has weighty 1.0, so the tab pane takes all extra height and the button
        // row keeps its preferred height.
        getContentPane().add(tabPane, gridBagConstraints);
        
        // now add all necessary tabs for this panel
        // the converter tab
        ConfigurationPanel panel = configData.getPanel();
        // The converter tab is always first, followed by the child tabs in iterator order.
        // Validation and storing walk the tabs in this same index order.
        if(panel != null)
        	tabPane.addTab(panel.getTitle(),panel.getIcon(),panel.getPanel(),panel.getTooltip());

        // the configuration for all child objects (one tab for each)
        Iterator iterator = configData.childConfigIterator();
        while(iterator.hasNext()) {
        	// The iterator must yield only ConfigurationDataPart objects, otherwise this cast
        	// throws. Parts whose getPanel() returns null get no tab.
        	ConfigurationDataPart data = (ConfigurationDataPart)iterator.next();
        	panel = data.getPanel();
        	if(panel != null)
        		tabPane.addTab(panel.getTitle(), panel.getIcon(), panel.getPanel(), panel.getTooltip());
        }
       
                
        // the OK and cancel buttons
		JPanel buttonPanel = new JPanel();
		cancelButton = new JButton();
		okButton = new JButton();

		buttonPanel.setLayout(new GridBagLayout());

		// The mnemonic is the first character of the message, so this resource must not be empty.
		okButton.setMnemonic(Resources
				.getMessage("common.button.ok.mnemonic").charAt(0));
		okButton.setText(Resources.getMessage("common.button.ok"));
		okButton.setToolTipText(Resources
				.getMessage("common.message.saveDialog"));
		okButton.addActionListener(this);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Both buttons have weightx 0.5, so they split any extra width equally and stay centred as
		// a pair.
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new Insets(0, 0, 0, 10);
		buttonPanel.add(okButton, gridBagConstraints);

		cancelButton.setMnemonic(Resources.getMessage("common.button.cancel.mnemonic")
				.charAt(0));
		cancelButton.setText(Resources.getMessage("common.button.cancel"));
		cancelButton.setToolTipText(Resources
				.getMessage("common.message.abortDialog"));
		cancelButton.addActionListener(this);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		buttonPanel.add(cancelButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		getContentPane().add(buttonPanel, gridBagConstraints);

		// get the size of the dialog and the screen
		pack();
		// This must follow pack(); before it the dialog size is not yet the preferred size the
		// centring needs.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = this.getSize();

		// now position this dialog to be in center of the screen.
		int x = (screenSize.width - dialogSize.width) / 2;
		int y = (screenSize.height - dialogSize.height) / 2;
		// Example: a 1280x1024 screen and a 400x300 dialog give x=440, y=362. A dialog larger than
		// the screen gets negative coordinates.
		setLocation(x, y);
	}

	/* (non-Javadoc)
	 * close the dialog
	 */
	private void closeDialog() {
		// This goes through the overridden setVisible with false, so the panels are not
		// re-initialized on close.
		setVisible(false);
		dispose();
	}
	
	/* (non-Javadoc)
	 * set whether we are visible or not (and perform initialization)
	 */
	public void setVisible(boolean b) {
	
		// initialize config panels
		if(b) {
			// Panels are re-read from configData every time the dialog is shown, so edits that
			// were cancelled earlier do not carry over. Each tab component must itself implement
			// ConfigurationPanel, that is, getPanel() must return the panel object, or this cast
			// throws.
			for(int i = 0; i < tabPane.getTabCount(); ++i) {
				((ConfigurationPanel)(tabPane.getComponentAt(i))).initialize(configData);
			}
		}
		
		super.setVisible(b);		
	}
	
	/* (non-Javadoc)
	 * this will be called when the ok or cancel button is pressed
	 */
	public void actionPerformed(ActionEvent e) {
		// cancel was pressed, so just close this dialog
		if(cancelButton.equals(e.getSource())) {
			closeDialog();
		// ok was pressed
		} else if(okButton.equals(e.getSource())) {
			// The loop stops at the first invalid tab. It checks quietly first, then selects that
			// tab and validates again with a message, so the user sees the error next to the
			// offending fields.
			boolean validData = true;
			
			// first check if all data is valid for all tabs
			for(int i = 0; validData && i < tabPane.getTabCount(); ++i) {
				ConfigurationPanel cp = (ConfigurationPanel)(tabPane.getComponentAt(i));
				// check without showing warning message
				validData = cp.validateContent(false);
				
				if(!validData) {
					// show the warning message
					tabPane.setSelectedIndex(i);
					cp.validateContent(true);
				}
			}
			
			// storeBack runs only when every tab is valid, so configData is never partly updated.
			if(validData) {
				// now store the data back to the config data
				for(int i = 0; i < tabPane.getTabCount(); ++i) {
					((ConfigurationPanel)(tabPane.getComponentAt(i))).storeBack(configData);
				}
				closeDialog();
			}
		}
	}
}
