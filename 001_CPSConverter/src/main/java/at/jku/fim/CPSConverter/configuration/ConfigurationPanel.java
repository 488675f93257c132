package at.jku.fim.CPSConverter.configuration;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * This Interface needs to be implemented for all different
 * aspects that are used in the configuration dialog. It allows
 * that the dialog class does not know anything about the different
 * sections, it will only use a class that implements this interface
 * without knowing anything about this class and then put it to the
 * other panels in the end.
 */
public interface ConfigurationPanel {

	/**
	 * return the panel that shall be used in the tabbed pane.
	 * @return the panel for the tab pane
	 */
	public JPanel getPanel();

	/**
	 * initialize the panel.
	 * @param configData the data used to display things
	 */
	public void initialize(ConfigurationData configData);

	/**
	 * store the data back to the configData. this will be called
	 * when OK has been selected to store back all changes to their
	 * original object.
	 * @param configData the data used to store back results
	 */
	public void storeBack(ConfigurationData configData);
	
	/**
	 * validate the content of this panel. it is called before
	 * storeBack is called so make sure that you have valid
	 * values here if you do not want to throw exceptions 
	 * within storeBack.
	 * @param showMessage if set to true the method shall
	 * display an error message to the user stating which values
	 * are not correct. otherwise the method must be quiet.
	 * @return true if the content is valid, false otherwise
	 */
	public boolean validateContent(boolean showMessage);
	
	/**
	 * return the title for this panel
	 * @return panel title
	 */
	public String getTitle();
	
	/**
	 * return the tool tip text for this panel
	 * @return tooltip text
	 */
	public String getTooltip();
	
	/**
	 * return the icon for this panel. if no icon
	 * shall be used return null
	 * @return icon
	 */
	public Icon getIcon();
}
