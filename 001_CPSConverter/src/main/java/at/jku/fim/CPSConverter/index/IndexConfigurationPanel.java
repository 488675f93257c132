/*
 * Provides the indexing page of the configuration dialog: a single checkbox that mirrors the
 * create-index flag of the IndexData child configuration. initialize copies the flag into the box,
 * and storeBack writes the box state back. Edits therefore reach the configuration only through
 * storeBack.
 */
package at.jku.fim.CPSConverter.index;

import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ConfigurationPanel;
import at.jku.fim.CPSConverter.util.Resources;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The ModulConfigurationPanel for the indextaskmodule
 *
 */
public class IndexConfigurationPanel extends JPanel implements ConfigurationPanel {
	
	private static final long serialVersionUID = 3579666176702580644L;
	
	//Configurationcontrols
	private JCheckBox createIndexBox;

	
	
	/**
	 * The Constructor
	 */
	public IndexConfigurationPanel() {
		
		//Create the Panel
		setLayout(new FlowLayout(FlowLayout.LEFT));
		// The checkbox sits in an inner grid panel inside a left-aligned FlowLayout, so it keeps
		// its preferred size at the top left instead of stretching.
		JPanel modContentPanel = new JPanel();
		modContentPanel.setLayout(new GridBagLayout());

		createIndexBox = new JCheckBox();
		createIndexBox.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.indexingPanel.createIndexMnemonic").charAt(0));
		// Checked by default; initialize replaces this with the configured value.
		createIndexBox.setSelected(true);
		createIndexBox.setText(Resources.getMessage("guiconvert.configurationdialog.indexingPanel.createIndexText"));
		createIndexBox.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.indexingPanel.createIndexTT"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		modContentPanel.add(createIndexBox, gridBagConstraints);

		add(modContentPanel);		
	}

	
	/**
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getPanel()
	 */
	public JPanel getPanel() {
		// The panel is its own content, so the dialog embeds this object directly.
		return this;
	}

	
	/**
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#initialize(ConfigurationData)
	 */
	public void initialize(ConfigurationData data) {
		// Relies on data holding an IndexData child configuration; the cast is applied to whatever
		// getChildConfig returns for that class.
		createIndexBox.setSelected(((IndexData)data.getChildConfig(IndexData.class)).doCreateIndex()); 
	}

	
	/**
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#storeBack(ConfigurationData)
	 */
	public void storeBack(ConfigurationData data) {
		((IndexData)data.getChildConfig(IndexData.class)).setCreateIndex(createIndexBox.isSelected()); 
	}

	
	/**
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getTitle()
	 */
	public String getTitle() {
		return Resources.getMessage("guiconvert.configurationdialog.indexingPanel.title");
	}

	
	/**
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getTooltip()
	 */
	public String getTooltip() {
		return Resources.getMessage("guiconvert.configurationdialog.indexingPanel.TT");
	}
	
	
	/**
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getIcon()
	 */
	public Icon getIcon() {
		return null;
	}

	
	/**
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#validateContent(boolean)
	 */
	public boolean validateContent(boolean quiet) {
		// A checkbox cannot hold an invalid value, so validation passes whether quiet is set or
		// not.
		return true; //always ok
	}
}
