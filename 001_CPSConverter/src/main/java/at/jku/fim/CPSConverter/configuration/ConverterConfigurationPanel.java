/*
 * Builds the converter's own tab of the configuration dialog: three check boxes for automatic
 * loading, checking outside the base directory and zipping all files, plus a default-language text
 * field with a picker button. The constructor first loads the list of language codes the picker
 * offers, then lays out the form. The dialog calls initialize to copy values from
 * ConfigurationData into the widgets, validateContent before storing, and storeBack to write the
 * widget values back.
 */
package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.util.Resources;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.LogFactory;

/**
 * This panel is used for all different configuration values
 * of this converter
 */
public class ConverterConfigurationPanel extends JPanel implements ConfigurationPanel {

	/**
	 * Just for compiler warnings...
	 */
	private static final long serialVersionUID = 2305743786587375132L;
	private JCheckBox autoLoadBox = null;
	private JCheckBox checkOutsideBasedirBox = null;
	private JCheckBox zipAllFilesBox = null;
	private JTextField languageTF = null;
	/**
	 * Language entries read line by line from the resource file; empty when the file is missing,
	 * so the picker then shows an empty list.
	 */
	private String codes[];
	
	/**
	 * Initialize this panel
	 */
	public ConverterConfigurationPanel() {
		
		// Lines are collected in a growable Vector first because the count is unknown until the
		// stream ends, then copied into the fixed codes array.
		Vector tmpCodes = new Vector();
		InputStream is =getClass().getClassLoader().getResourceAsStream("resources/" + "language_codes.txt");
		if(is != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = br.readLine();
				while(str != null) {
					tmpCodes.add(str);
					str = br.readLine();
				}
			} catch(IOException iox) {
				// A read error is only logged, so any lines read before the failure stay in the
				// list and the panel is still built.
				LogFactory.getLog(this.getClass()).error("Error reading language codes: " + iox.toString());
			} finally {
				// Closing in finally releases the stream whether reading succeeded or failed; a
				// failure to close is ignored.
				try {
					is.close();
				} catch(IOException iox) {
				}
			}
		}
		codes = new String[tmpCodes.size()];
		tmpCodes.copyInto(codes);


        // A left-aligned FlowLayout keeps the form at its preferred size in the top left corner
        // instead of stretching it across the tab.
        this.setLayout(new FlowLayout(FlowLayout.LEFT));
        
		// the form GUI
		JPanel formPanel = new JPanel();
		formPanel.setLayout(new GridBagLayout());
				
		GridBagConstraints gridBagConstraints;
		
		autoLoadBox = new JCheckBox();
		autoLoadBox.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.converterPanel.autoloadMnemonic").charAt(0));
		// This preselection is only a starting value, because initialize overwrites all three
		// boxes from the configuration before the dialog is shown.
		autoLoadBox.setSelected(true);
		autoLoadBox.setText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.autoloadText"));
		autoLoadBox.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.autoloadTT"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// Each check box spans all three columns so it lines up above the label, field and button
		// row.
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		formPanel.add(autoLoadBox, gridBagConstraints);
		
		checkOutsideBasedirBox = new JCheckBox();
		checkOutsideBasedirBox.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.converterPanel.outsideBasedirMnemonic").charAt(0));
		checkOutsideBasedirBox.setSelected(true);
		checkOutsideBasedirBox.setText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.outsideBasedirText"));
		checkOutsideBasedirBox.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.outsideBasedirTT"));
		checkOutsideBasedirBox.setActionCommand("checkOutsideBasedir");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		formPanel.add(checkOutsideBasedirBox, gridBagConstraints);

		zipAllFilesBox = new JCheckBox();
		zipAllFilesBox.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.converterPanel.zipAllMnemonic").charAt(0));
		zipAllFilesBox.setSelected(true);
		zipAllFilesBox.setText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.zipAllText"));
		zipAllFilesBox.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.zipAllTT"));
		zipAllFilesBox.setActionCommand("zipAllFiles");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		formPanel.add(zipAllFilesBox, gridBagConstraints);
		
		JLabel languageLabel = new JLabel();
		languageLabel.setText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.selectLanguageText"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(10, 10, 10, 5);
		formPanel.add(languageLabel, gridBagConstraints);
		
		languageTF = new JTextField();
		languageTF.setColumns(10);
		languageTF.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.selectLanguageTT"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Only the text field takes extra width, so the label and button keep their natural size
		// when the dialog grows.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 10, 0);
		formPanel.add(languageTF, gridBagConstraints);
		
		JButton selectLanguageButton = new JButton();
		selectLanguageButton.setText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.selectLanguageButtonText"));
		selectLanguageButton.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.selectLanguageButtonTT"));
		selectLanguageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// display a small dialog so the user can select the correct code
				
				JComboBox cb = new JComboBox();
				cb.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.converterPanel.selectLanguageDialogTT"));
				for(int i = 0; i < codes.length; ++i) {
					cb.addItem(codes[i]);
					// Matching on the code wrapped in brackets keeps "de" from selecting an entry
					// for "de-AT". If several entries match, the last one stays selected.
					if(codes[i].indexOf("[" + languageTF.getText() + "]") >= 0)
						cb.setSelectedIndex(i);
				}

				// The field only changes when the user confirms with OK and an entry is actually
				// selected; cancelling leaves the typed text as it was.
				if(JOptionPane.showConfirmDialog(null, cb, Resources.getMessage("guiconvert.configurationdialog.converterPanel.selectLanguageDialogTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null) == JOptionPane.OK_OPTION
						&& cb.getSelectedIndex() >= 0) {
					// get the code out of the selection...
					String code = codes[cb.getSelectedIndex()];
					// The code is the text between the first '[' and the last ']' of the chosen
					// line, so a line such as "X [en]" puts "en" into the field.
					code = code.substring(code.indexOf('[') + 1,code.lastIndexOf(']'));
					languageTF.setText(code);
				}
			}	
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(10, 5, 10, 10);
		formPanel.add(selectLanguageButton, gridBagConstraints);

		
		this.add(formPanel);
	}
	
	/* (non-Javadoc)
	 * return this panel
	 */
	public JPanel getPanel() {
		// Returning the panel itself means the tab component is this object, which the dialog
		// casts back to ConfigurationPanel for initialize, validation and storeBack.
		return this;
	}

	/* (non-Javadoc)
	 * initialize this panel with the data
	 */
	public void initialize(ConfigurationData configData) {
		autoLoadBox.setSelected(configData.autoLoad());
		checkOutsideBasedirBox.setSelected(configData.checkOutsideBasedir());
		zipAllFilesBox.setSelected(configData.zipAll());
		// A null default language leaves whatever text the field already holds.
		if(configData.getDefaultLanguage() != null)
			languageTF.setText(configData.getDefaultLanguage().toString());
	}

	/* (non-Javadoc)
	 * store data back to the config data
	 */
	public void storeBack(ConfigurationData configData) {
		configData.setAutoLoad(autoLoadBox.isSelected());
		configData.setCheckOutsideBasedir(checkOutsideBasedirBox.isSelected());
		configData.setZipAll(zipAllFilesBox.isSelected());
		// The raw field text is stored, including an empty string; validateContent has already
		// accepted its format before this runs.
		configData.setDefaultLanguage(languageTF.getText());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getTitle()
	 */
	public String getTitle() {
		return Resources.getMessage("guiconvert.configurationdialog.converterPanel.title");
	}

	/* (non-Javadoc)
	 * return the tool tip for the panel
	 */
	public String getTooltip() {
		return Resources.getMessage("guiconvert.configurationdialog.converterPanel.TT");
	}
	
	/* (non-Javadoc)
	 * return the icon for the panel
	 */
	public Icon getIcon() {
		// A null icon makes the dialog add this tab with a title only.
		return null;
	}

	/* (non-Javadoc)
	 * check if the current content is valid.
	 */
	public boolean validateContent(boolean showMessage) {
		// empty or a language code like "en" or "de-AT"
		boolean retVal = languageTF.getText().matches("([A-Za-z]{1,8}(-[A-Za-z0-9]{1,8})*)?");
		
		// The dialog first calls with showMessage false to test each tab quietly, and calls again
		// with true only for the first invalid tab. For example "de_AT" fails because the
		// separator must be a hyphen, and a nine-letter first part fails the 1 to 8 limit.
		if(!retVal && showMessage) {
			JOptionPane.showMessageDialog(null, new String[] {
				Resources.getMessage("guiconvert.configurationdialog.converterPanel.invalidLC.line1"),
				Resources.getMessage("guiconvert.configurationdialog.converterPanel.invalidLC.line2"),
				Resources.getMessage("guiconvert.configurationdialog.converterPanel.invalidLC.line3")
			}, Resources.getMessage("guiconvert.configurationdialog.converterPanel.invalidLCTitle"), JOptionPane.ERROR_MESSAGE);
			// Focusing the field points the user at the value to correct once the error dialog is
			// closed.
			languageTF.requestFocus();
		}
		
		return retVal;
	}
}
