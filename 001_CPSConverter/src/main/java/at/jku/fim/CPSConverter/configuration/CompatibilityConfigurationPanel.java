/*
 * Swing panel that edits the two compatibility options through two check boxes. initialize copies
 * the values from the CompatibilityData child of a ConfigurationData into the boxes, and storeBack
 * writes the box states back into that same child, found by class. The boxes start selected,
 * matching the defaults of CompatibilityData. Labels, mnemonics and tooltips come from Resources
 * message keys. The panel itself is the returned JPanel, has no icon and accepts any box
 * combination as valid.
 */
package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.util.Resources;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel to edit the compatibility options
 *
 */
public class CompatibilityConfigurationPanel extends JPanel implements ConfigurationPanel 
{

	private static final long serialVersionUID = 2313251439380393191L;

	private JCheckBox compressSubmanifestsBox;
	private JCheckBox inheritInvisibilityBox;
	
	public CompatibilityConfigurationPanel()
	{
		super();

		// A left-aligned FlowLayout keeps the grid panel at its preferred size in the upper left
		// corner.
		setLayout(new FlowLayout(FlowLayout.LEFT));

		JPanel completePanel = new JPanel();
		completePanel.setLayout(new GridBagLayout());
		
		compressSubmanifestsBox = new JCheckBox();
		// The mnemonic is the first character of the localized message.
		compressSubmanifestsBox.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.compresssubMnemonic").charAt(0));
		compressSubmanifestsBox.setSelected(true);
		compressSubmanifestsBox.setText(Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.compresssubText"));
		compressSubmanifestsBox.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.compresssubTT"));
		// Row 0, anchored west; insets of 10 on top, left and right and none at the bottom space
		// the stacked rows evenly.
		GridBagConstraints gmbgc = new GridBagConstraints();
		gmbgc.gridx = 0; gmbgc.gridy = 0;
		gmbgc.anchor = GridBagConstraints.WEST;
		gmbgc.insets = new Insets(10,10,0,10);
		completePanel.add(compressSubmanifestsBox, gmbgc);	

		inheritInvisibilityBox = new JCheckBox();
		inheritInvisibilityBox.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.inheritInvisibilityMnemonic").charAt(0));
		inheritInvisibilityBox.setSelected(true);
		inheritInvisibilityBox.setText(Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.inheritInvisibilityText"));
		inheritInvisibilityBox.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.inheritInvisibilityTT"));
		// A fresh constraints object places the second box in row 1 with the same anchor and
		// insets.
		gmbgc = new GridBagConstraints();
		gmbgc.gridx = 0; gmbgc.gridy = 1;
		gmbgc.anchor = GridBagConstraints.WEST;
		gmbgc.insets = new Insets(10,10,0,10);
		completePanel.add(inheritInvisibilityBox, gmbgc);	
	
		add(completePanel);		
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getPanel()
	 */
	public JPanel getPanel()
	{
		return this;
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#initialize(at.jku.fim.CPSConverter.configuration.ConfigurationData)
	 */
	public void initialize(ConfigurationData configuration)
	{
		// The cast assumes the child stored for CompatibilityData.class is of that type.
		CompatibilityData compData = (CompatibilityData) configuration.getChildConfig(CompatibilityData.class);
		compressSubmanifestsBox.setSelected(compData.compressSubmanifests());
		inheritInvisibilityBox.setSelected(compData.inheritInvisibility());
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#storeBack(at.jku.fim.CPSConverter.configuration.ConfigurationData)
	 */
	public void storeBack(ConfigurationData configuration)
	{
		CompatibilityData compData = (CompatibilityData) configuration.getChildConfig(CompatibilityData.class);
		// Writes the current box states back; no check runs first.
		compData.setCompressSubmanifests(compressSubmanifestsBox.isSelected());
		compData.setInheritInvisibility(inheritInvisibilityBox.isSelected());
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getTitle()
	 */
	public String getTitle()
	{
		return Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.title");
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getTooltip()
	 */
	public String getTooltip()
	{
		return Resources.getMessage("guiconvert.configurationdialog.compatibilityPanel.TT");
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#getIcon()
	 */
	public Icon getIcon()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see at.jku.fim.CPSConverter.configuration.ConfigurationPanel#validateContent(boolean)
	 */
	public boolean validateContent(boolean showError)
	{
		// Both boxes are free booleans, so any combination is valid.
		return true;
	}

	
}
