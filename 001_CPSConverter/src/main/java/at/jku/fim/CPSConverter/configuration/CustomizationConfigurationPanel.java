/*
 * Builds the Swing form for editing the welcome page's title, subtitle, text and image and a
 * header image, and copies those values to and from the CustomizationData child of a
 * ConfigurationData model. initialize fills the text fields from the model and storeBack writes
 * them back, so a caller is expected to call initialize before showing the panel and storeBack
 * when the user accepts. The two Browse buttons both report to actionPerformed, which opens a file
 * chooser and puts the chosen absolute path into the matching field. Nothing is written to the
 * model until storeBack runs.
 */
package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.util.ExampleFileFilter;
import at.jku.fim.CPSConverter.util.Resources;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class CustomizationConfigurationPanel extends JPanel implements ConfigurationPanel, ActionListener
{
    private static final long serialVersionUID = -8744498083430413088L;

    /**
     * Both Browse buttons are kept as fields because actionPerformed compares each event's source
     * against them.
     */
    private JButton imageButton;

    /**
     * Holds the full stored path of the welcome image, as read from getImageFile, not the short
     * name that getImage returns.
     */
    private JTextField imageTF;
    
    private JTextField titleTF;
    private JTextField subtitleTF;
    private JTextField textTF;
    
    private JButton headerImageButton;
    
    private JTextField headerimageTF;
    

    public CustomizationConfigurationPanel()
    {
        // A left-aligned FlowLayout keeps panel1 at its preferred size in the top-left corner
        // rather than stretching it over the whole dialog area.
        super.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        // panel1 has two rows: row 0 holds the titled welcome-page group (panel2) across three
        // columns, and row 1 holds the header image label, field and button.
        JPanel panel1 = new JPanel();
        panel1.setLayout(new GridBagLayout());
        
        JPanel panel2 = new JPanel();
        JLabel  titleLabel = new JLabel();
        JLabel  subtitleLabel = new JLabel();
        JLabel  textLabel = new JLabel();     
        JLabel  imageLabel = new JLabel();
        JLabel  headerimageLabel = new JLabel();

        titleTF = new JTextField();
        subtitleTF = new JTextField();
        textTF = new JTextField();
        
        imageTF = new JTextField();
        imageButton = new JButton();
        
        headerimageTF = new JTextField();
        headerImageButton = new JButton();

        // Each component below gets a newly built constraints object, so a gridwidth, fill or
        // weightx set for one component does not carry over to the next.
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();

        panel2.setLayout(new GridBagLayout());
        panel2.setBorder(new TitledBorder(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.title")));

        
        // Rows in panel2 are set by gridy, not by the order of the add calls: 0 is title, 1
        // subtitle, 2 image and 3 content text. Labels sit in column 0 and are anchored EAST so
        // they right-align against their fields.
        titleLabel.setText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.titleText"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 5);
        panel2.add(titleLabel,gridBagConstraints);
        
        
        subtitleLabel.setText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.subtitleText"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 5);
        panel2.add(subtitleLabel, gridBagConstraints);
        
        
        // The content label goes to row 3, below the image row, even though it is added before the
        // image label.
        textLabel.setText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.contentText"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 5);
        panel2.add(textLabel, gridBagConstraints);
                
        
        
        imageLabel.setText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.imageText"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 5);
        panel2.add(imageLabel,gridBagConstraints);
                
        
        // Title, subtitle and text fields span columns 1 and 2 (gridwidth 2), so their right edge
        // lines up with the image field plus its Browse button. weightx 1.0 lets them take extra
        // width when the panel grows.
        titleTF.setColumns(25);
        titleTF.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.titleTT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        panel2.add(titleTF,gridBagConstraints);
        
        subtitleTF.setColumns(25);
        subtitleTF.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.subtitleTT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        panel2.add(subtitleTF,gridBagConstraints);
        
        textTF.setColumns(25);
        textTF.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.contentTT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 10, 10);
        panel2.add(textTF,gridBagConstraints);
  
                
        // The image field takes only column 1 and is narrower, which leaves column 2 for the
        // Browse button.
        imageTF.setColumns(15);
        imageTF.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.welcomePage.imageTT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        panel2.add(imageTF,gridBagConstraints);
        
        
        imageButton.setText(Resources.getMessage("common.button.browse"));
        imageButton.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.selectWelcomeImage"));
        // Both buttons share this panel as listener, and actionPerformed tells them apart.
        imageButton.addActionListener(this);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 0, 10);
        panel2.add(imageButton,gridBagConstraints);
        
        
        // panel2 spans all three columns of panel1, so its border is as wide as the header image
        // row below it.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth= 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        panel1.add(panel2,gridBagConstraints);
        
        
        
        headerimageLabel.setText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.headerimageText"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 5);
        panel1.add(headerimageLabel, gridBagConstraints);
        
        
        // The header image row uses the same column layout as the image row in panel2: field in
        // column 1 and button in column 2.
        headerimageTF.setColumns(15);
        headerimageTF.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.headerimageTT"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 10, 0);
        panel1.add(headerimageTF,gridBagConstraints);
        
        
        headerImageButton.setText(Resources.getMessage("common.button.browse"));
        headerImageButton.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.selectHeaderImage"));
        headerImageButton.addActionListener(this);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 10, 10);
        panel1.add(headerImageButton,gridBagConstraints);

        super.add(panel1);
    }

    public JPanel getPanel()
    {
        return this;
    }

    /**
     * Copies the model's values into the fields. It expects the model to return a
     * CustomizationData from getChildConfig, because the cast fails on any other type. Full stored
     * paths are read with getImageFile and getHeaderimageFile, so a later storeBack without edits
     * writes the same paths back.
     */
    public void initialize(ConfigurationData model)
    {
    	CustomizationData data = (CustomizationData) model.getChildConfig(CustomizationData.class);
        
    	titleTF.setText(data.getTitle());
        subtitleTF.setText(data.getSubtitle());
        textTF.setText(data.getText());
        
        imageTF.setText(data.getImageFile());
        
        headerimageTF.setText(data.getHeaderimageFile());

    }

    /**
     * Writes every field back without checking it. The image setters change '/' to the platform
     * separator, so "img/logo.png" is stored as "img\logo.png" on Windows and is left unchanged on
     * Unix.
     */
    public void storeBack(ConfigurationData model)
    {
    	CustomizationData data = (CustomizationData) model.getChildConfig(CustomizationData.class);
        
        data.setTitle(titleTF.getText());
        data.setSubtitle(subtitleTF.getText());
        data.setText(textTF.getText());
    	
        data.setImage(imageTF.getText());
        
    	data.setHeaderimage(headerimageTF.getText());
    }

    /**
     * Title and tooltip are looked up in the resource messages each time they are requested.
     */
    public String getTitle()
    {
        return Resources.getMessage("guiconvert.configurationdialog.customizationPanel.title");
    }

    public String getTooltip()
    {
        return Resources.getMessage("guiconvert.configurationdialog.customizationPanel.TT");
    }

    public Icon getIcon()
    {
        return null;
    }

    /**
     * Events from any other source are ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (imageButton.equals(e.getSource()))
        {         	
          	choseImage();
        }
        else if (headerImageButton.equals(e.getSource()))
        {
          	choseHeaderImage();
        }
    }
    
    /**
     * Opens an image chooser that starts from the field's current value, or from the working
     * directory (user.dir) when the field is empty. When the value names an existing file,
     * JFileChooser opens in that file's parent directory.
     */
    private void choseImage()
    {
    	String path = imageTF.getText();
    	
    	// path string is empty
        if ( (path == null) || (path.length()<1))
        {
            path = System.getProperty("user.dir");
        }
        
        JFileChooser dialog = new JFileChooser(path);
        dialog.setDialogTitle(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.selectWelcomeImage"));
        dialog.setDialogType(JFileChooser.OPEN_DIALOG);
        dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the accept-all filter enabled, the user can still pick a file of any type even
        // though image filters are set.
        dialog.setAcceptAllFileFilterUsed(true);
        
        //  ChoseableFileFilter-Objekte erzeugen
        ExampleFileFilter pngFilter = new ExampleFileFilter("png", Resources.getMessage("common.extension.png.description"));
        ExampleFileFilter jpgFilter = new ExampleFileFilter(new String[] {"jpg", "jpeg"}, Resources.getMessage("common.extension.jpg.description"));
        ExampleFileFilter gifFilter = new ExampleFileFilter("gif", Resources.getMessage("common.extension.gif.description"));
        // Each setFileFilter call replaces the current filter, so the gif filter is the one active
        // when the dialog opens.
        dialog.setFileFilter(pngFilter);
        dialog.setFileFilter(jpgFilter);
        dialog.setFileFilter(gifFilter);

        // Only an approved choice changes the field, so Cancel keeps the previous value. The
        // trimmed absolute path is stored, not a relative one.
        if (dialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
        	imageTF.setText(dialog.getSelectedFile().getAbsolutePath().trim());
        }
    }
    

    
    /**
     * Mirrors choseImage but works on the header image field and uses its own dialog title. A
     * change to one chooser usually has to be made in the other as well.
     */
    private void choseHeaderImage()
    {
    	String path = headerimageTF.getText();
    	
    	// path string is empty
        if ( (path == null) || (path.length()<1))
        {
            path = System.getProperty("user.dir");
        }
        
        JFileChooser dialog = new JFileChooser(path);
        dialog.setDialogTitle(Resources.getMessage("guiconvert.configurationdialog.customizationPanel.selectHeaderImage"));
        dialog.setDialogType(JFileChooser.OPEN_DIALOG);
        dialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        dialog.setAcceptAllFileFilterUsed(true);
        
        //  ChoseableFileFilter-Objekte erzeugen
        ExampleFileFilter pngFilter = new ExampleFileFilter("png", Resources.getMessage("common.extension.png.description"));
        ExampleFileFilter jpgFilter = new ExampleFileFilter(new String[] {"jpg", "jpeg"}, Resources.getMessage("common.extension.jpg.description"));
        ExampleFileFilter gifFilter = new ExampleFileFilter("gif", Resources.getMessage("common.extension.gif.description"));
        dialog.setFileFilter(pngFilter);
        dialog.setFileFilter(jpgFilter);
        dialog.setFileFilter(gifFilter);

        if (dialog.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
        	headerimageTF.setText(dialog.getSelectedFile().getAbsolutePath().trim());
        }
    }
    
	/**
	 * Returns true whatever the fields hold, including empty or nonexistent paths, so this panel
	 * never stops the dialog from being accepted. showHints has no effect here.
	 */
	public boolean validateContent(boolean showHints)
	{
		return true;
	}
	
	
}
