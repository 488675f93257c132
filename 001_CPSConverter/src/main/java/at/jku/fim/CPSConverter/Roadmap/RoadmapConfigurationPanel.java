/*
 * Swing panel that edits the roadmap settings: an aggregation-level combo box and two checkboxes,
 * placed in a GridBag grid. initialize copies values from the RoadmapData child of a
 * ConfigurationData into the controls, and storeBack writes them back. Both look the child up by
 * class and cast it. The combo box index itself is the stored level: index 0 is the localized
 * "all" entry, matching RoadmapData's use of 0 for all levels, and indexes 1 to 4 are the levels 1
 * to 4.
 */
package at.jku.fim.CPSConverter.Roadmap;

import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ConfigurationPanel;
import at.jku.fim.CPSConverter.util.Resources;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Configuration panel for the roadmap settings.
 */
public class RoadmapConfigurationPanel extends JPanel implements ConfigurationPanel{
	private static final long serialVersionUID = -4781878399488088763L;
	private JComboBox aggregationLevel;
    private JCheckBox renderVertically;
    private JCheckBox matchingFinal;

    public RoadmapConfigurationPanel() {
        // The left-aligned FlowLayout keeps the inner grid at its preferred size in the top-left
        // corner instead of stretching it.
        this.setLayout(new FlowLayout(FlowLayout.LEFT));
                
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        
        // aggregation level
        {
	        // In row 0 the label is right-aligned in column 0 and the combo box left-aligned in
	        // column 1, so the two meet at the column boundary.
	        JLabel aggregationLevelShown = new JLabel();
	        aggregationLevelShown.setText(Resources.
	                getMessage("guiconvert.configurationdialog.roadmapPanel.aggregationLevel.Text"));
	        GridBagConstraints cons = new GridBagConstraints();
	        cons.gridx = 0;
	        cons.gridy = 0;
	        cons.anchor = GridBagConstraints.EAST;
	        cons.insets = new Insets(10, 10, 0, 5);
	        panel.add(aggregationLevelShown,cons);
	        
	        // add the select list
	        aggregationLevel = new JComboBox(new String[] { 
	                Resources.getMessage(
	                        "guiconvert.configurationdialog.roadmapPanel.aggregationLevel.levelAll"),
	                "1", "2", "3", "4"});
	        aggregationLevel.setEnabled(true);
	        aggregationLevel.setToolTipText(Resources.
	                getMessage("guiconvert.configurationdialog.roadmapPanel.aggregationLevel.TT"));
	        cons = new GridBagConstraints();
	        cons.gridx = 1;
	        cons.gridy = 0;
	        cons.anchor = GridBagConstraints.WEST;
	        cons.insets = new Insets(10, 0, 0, 10);
	        panel.add(aggregationLevel,cons);
        }
        
        {
	        matchingFinal = new JCheckBox();
	        // Uses the first character of the localized mnemonic text, so that message must not be
	        // empty.
	        matchingFinal.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.matchingLevelIsFinalMnemonic").charAt(0));
	        // Selected to match RoadmapData's defaults; initialize overwrites this.
	        matchingFinal.setSelected(true);
	        matchingFinal.setText(Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.matchingLevelIsFinalText"));
	        matchingFinal.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.matchingLevelIsFinalTT"));
	        GridBagConstraints cons = new GridBagConstraints();
	        cons.gridx = 0;
	        cons.gridy = 1;
	        cons.anchor = GridBagConstraints.WEST;
	        cons.insets = new Insets(10, 10, 0, 10);
	        panel.add(matchingFinal,cons);
        }
        
        {
            renderVertically = new JCheckBox();
	        renderVertically.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.verticalRenderingMnemonic").charAt(0));
            renderVertically.setSelected(true);
            renderVertically.setText(Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.verticalRenderingText"));
            renderVertically.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.verticalRenderingTT"));
	        GridBagConstraints cons = new GridBagConstraints();
	        cons.gridx = 0;
	        cons.gridy = 2;
	        cons.anchor = GridBagConstraints.WEST;
	        // The last row adds a bottom inset of 10 to close the grid.
	        cons.insets = new Insets(10, 10, 10, 10);
	        panel.add(renderVertically,cons);
        }
        
        this.add(panel);
    }
    
    public JPanel getPanel() {
        return this;
    }
    
    public void initialize(ConfigurationData config) {
        RoadmapData rdConfig = (RoadmapData)config.getChildConfig(RoadmapData.class);
        // JComboBox rejects indexes outside 0–4 with an IllegalArgumentException, so the stored
        // level must stay in that range.
        aggregationLevel.setSelectedIndex(rdConfig.getAggregationLevelToRender());
        renderVertically.setSelected(rdConfig.getRenderVertically());
        matchingFinal.setSelected(rdConfig.isMatchingLevelFinal());
    }
    
    public void storeBack(ConfigurationData config) {
        RoadmapData rdConfig = (RoadmapData)config.getChildConfig(RoadmapData.class);
        // Writes the index unchanged; index 0 is stored as 0, meaning all levels.
        rdConfig.setAggregationLevelToRender(aggregationLevel.getSelectedIndex());
        rdConfig.setRenderVertically(renderVertically.isSelected());
        rdConfig.setMatchingLevelIsFinal(matchingFinal.isSelected());
    }

    public String getTitle() {
        return Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.title");
    }
    
    public String getTooltip() {
        return Resources.getMessage("guiconvert.configurationdialog.roadmapPanel.TT");
    }

    public Icon getIcon() {
        // No icon is supplied for this panel.
        return null;
    }

    /**
     * The content is always valid.
     */
    public boolean validateContent(boolean showErrorMessage) {
        // The combo box is not editable and the checkboxes are booleans, so only listed values can
        // reach storeBack.
        return true;
    }
}
