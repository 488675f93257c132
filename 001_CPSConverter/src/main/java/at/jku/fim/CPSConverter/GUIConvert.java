/*
 * Provides the Swing main window and the command-line entry point of a converter that turns an
 * ordered list of manifest XML files into output, using a template directory and an output
 * directory. One ConfigurationData object holds all the settings and also serves as the JList
 * model. The text fields, check boxes, buttons and menu items write into it through focus, action
 * and item listeners, and synchUIToConfig copies it back into the controls after a load or after
 * command-line overrides. main parses options with Commons CLI and may load a configuration from a
 * file, standard input or a default file in the user's home directory. It then applies option
 * overrides and either converts headlessly after checkValidity or shows the window behind an
 * optional splash screen. A conversion started from the window runs on a separate thread that
 * reports into a modal LogDialog.
 */
package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.configuration.ConfigurationData;
import at.jku.fim.CPSConverter.configuration.ConfigurationDialog;
import at.jku.fim.CPSConverter.configuration.ManifestData;
import at.jku.fim.CPSConverter.configuration.ManifestPropertiesDialog;
import at.jku.fim.CPSConverter.util.ExampleFileFilter;
import at.jku.fim.CPSConverter.util.Resources;
import at.jku.fim.CPSConverter.util.SplashScreen;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * The frame is the only ActionListener for every button and menu item and the only ItemListener
 * for the four zip and check-files toggles, so actionPerformed and itemStateChanged pick their
 * work by comparing the event source against the fields.
 */
public class GUIConvert extends JFrame implements ActionListener, ItemListener {
	private static final long serialVersionUID = 6641705589592393663L;
	/**
	 * Bundle name given to Resources.loadResources in main. It must be loaded before the
	 * constructor runs, because initComponents reads every label, tooltip and mnemonic from it.
	 */
	private static final String RESOURCES_NAME = "resources.messages";
    /**
     * Classpath path of the splash image, used only when the splash is shown, which excludes -n
     * and -g runs.
     */
    private static final String SPLASH_SCREEN = "/images/converter.jpg";

    //Menu
    private JMenuItem openItem;
    private JMenuItem saveItem;
    private JMenuItem convertItem;
    private JMenuItem exitItem;
    private JCheckBoxMenuItem zipFilesMenuItem;

    /**
     * Edit-menu items. Most of them twin a button in the button column, so their enabled state is
     * set alongside the button's in manifestListValueChanged and synchUIToConfig.
     */
    private JMenuItem selectTemplate;
    private JMenuItem selectOutput;
    private JMenuItem detailConfig;
    private JCheckBoxMenuItem checkFilesMenuitem;
    private JMenuItem addManifest;
    private JMenuItem removeManifest;
    private JMenuItem moveUp;
    private JMenuItem moveDown;
    private JMenuItem properties;

    private JMenuItem helpItem;
    private JMenuItem aboutItem;
    
    //popups
    private JPopupMenu manifestPopup;
    /**
     * Items of the right-click menu on the manifest list. showPopup only opens it over an existing
     * row, so remove and properties need no enabling logic, while up and down are enabled per row.
     */
    private JMenuItem removeManifestPopup;
    private JMenuItem moveUpPopup;
    private JMenuItem moveDownPopup;
    private JMenuItem propertiesPopup;
    

    /**
     * zipCheckBox pairs with zipFilesMenuItem, and checkFiles pairs with checkFilesMenuitem.
     * itemStateChanged keeps each pair in the same state and writes that state into configData.
     */
    private JCheckBox zipCheckBox;
    private JCheckBox checkFiles;
    private JButton convertButton;
    private JButton exitButton;
    private JButton addButton;
    private JButton removeButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    /**
     * Its model is configData itself. Whenever configData is replaced (constructor,
     * loadConfiguration, the main fallback), setModel must be called again, or the list would show
     * entries that are not the ones converted.
     */
    private JList manifestList;
    private JTextField templateField;
    private JButton templateButton;
    private JTextField outputField;
    private JButton outputButton;
    private JTextField titleField;

    /**
     * The last directory any file chooser ended in, shared by the add, open, save, template and
     * output choosers. It stays null until a chooser first needs it, which then falls back to the
     * output dir or user.dir.
     */
    private String currentDir = null;
    /**
     * Single source of truth for conversion settings and the manifest list. It is read by
     * Converter, checkValidity and saveConfiguration, and it is replaced wholesale by
     * loadConfiguration.
     */
    private ConfigurationData configData = new ConfigurationData();

    /**
     * Set only in main when the auto-load path is taken. While it is non-null, exitForm writes the
     * configuration back to this file on exit.
     */
    private String configurationFile = null;

    //paramters
    private static final int WINDOW_WIDTH = 580;
    private static final int WINDOW_HEIGHT = 500;
    /**
     * Column width passed to every HelpFormatter.printHelp call in main.
     */
    private static final int LINE_LENGTH = 80;
    /**
     * Poll interval for the two waiting loops: main waiting for the splash to disappear, and the
     * conversion thread waiting for the log dialog to become visible.
     */
    private static final int DELAY_STEP = 100; // in msec


    /**
     * Sets the window icon only when the image resource is found, so a missing icon just leaves
     * the default. initComponents must run before setModel because manifestList is created there.
     */
    public GUIConvert() {
	    super("CPS-Converter");
	    URL iconURL = this.getClass().getResource("/resources/icon.gif");
	    if (iconURL != null) {
	    	this.setIconImage(Toolkit.getDefaultToolkit().getImage(iconURL));	    		
	    }
	    initComponents();
        manifestList.setModel(configData);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
	private void initComponents() {

        // Only controls that other methods enable, read or compare as event sources are kept as
        // fields. Panels, labels, the scroll pane and the menus are locals because nothing touches
        // them after layout.
        manifestPopup = new JPopupMenu();
        removeManifestPopup = new JMenuItem();
        moveUpPopup = new JMenuItem();
        moveDownPopup = new JMenuItem();
        propertiesPopup = new JMenuItem();
        checkFiles = new JCheckBox();
        JPanel jPanel1 = new JPanel();
        convertButton = new JButton();
        exitButton = new JButton();
        addButton = new JButton();
        removeButton = new JButton();
        moveUpButton = new JButton();
        moveDownButton = new JButton();
        zipCheckBox = new JCheckBox();
        JPanel jPanel3 = new JPanel();
        JScrollPane jScrollPane1 = new JScrollPane();
        manifestList = new JList();
        JPanel jPanel2 = new JPanel();
        JLabel jLabel1 = new JLabel();
        templateButton = new JButton();
        JLabel jLabel2 = new JLabel();
        outputField = new JTextField();
        outputButton = new JButton();
        templateField = new JTextField();
        JLabel jLabel3 = new JLabel();
        titleField = new JTextField();
        JMenuBar jMenuBar1 = new JMenuBar();
        JMenu jMenu1 = new JMenu();
        openItem = new JMenuItem();
        saveItem = new JMenuItem();
        zipFilesMenuItem = new JCheckBoxMenuItem();
        convertItem = new JMenuItem();
        exitItem = new JMenuItem();
        JMenu jMenu2 = new JMenu();
        selectTemplate = new JMenuItem();
        selectOutput = new JMenuItem();
        checkFilesMenuitem = new JCheckBoxMenuItem();
        addManifest = new JMenuItem();
        removeManifest = new JMenuItem();
        moveUp = new JMenuItem();
        moveDown = new JMenuItem();
        properties = new JMenuItem();
        detailConfig = new JMenuItem();
        JMenu jMenu3 = new JMenu();
        helpItem = new JMenuItem();
        aboutItem = new JMenuItem();

        manifestPopup.setToolTipText(Resources.getMessage("guiconvert.main.UI.manifestPopup.TT")); // NOI18N

        // Each mnemonic is the first character of its bundle message, so every mnemonic key must
        // map to a non-empty string, or charAt(0) throws while the window is being built.
        removeManifestPopup.setMnemonic(Resources.getMessage("guiconvert.main.UI.removeManifest.mnemonic").charAt(0));
        removeManifestPopup.setText(Resources.getMessage("guiconvert.main.UI.removeManifest.text")); // NOI18N
        removeManifestPopup.setToolTipText(Resources.getMessage("guiconvert.main.UI.removeManifest.TT")); // NOI18N
        removeManifestPopup.addActionListener(this);
        manifestPopup.add(removeManifestPopup);

        manifestPopup.add(new JSeparator());

        moveUpPopup.setMnemonic(Resources.getMessage("guiconvert.main.UI.moveUp.mnemonic").charAt(0));
        moveUpPopup.setText(Resources.getMessage("guiconvert.main.UI.moveUp.text")); // NOI18N
        moveUpPopup.setToolTipText(Resources.getMessage("guiconvert.main.UI.moveUp.TT")); // NOI18N
        moveUpPopup.addActionListener(this);
        manifestPopup.add(moveUpPopup);

        moveDownPopup.setMnemonic(Resources.getMessage("guiconvert.main.UI.moveDown.mnemonic").charAt(0));
        moveDownPopup.setText(Resources.getMessage("guiconvert.main.UI.moveDown.text")); // NOI18N
        moveDownPopup.setToolTipText(Resources.getMessage("guiconvert.main.UI.moveDown.TT")); // NOI18N
        moveDownPopup.addActionListener(this);
        manifestPopup.add(moveDownPopup);

        manifestPopup.add(new JSeparator());

        propertiesPopup.setMnemonic(Resources.getMessage("guiconvert.main.UI.properties.mnemonic").charAt(0));
        propertiesPopup.setText(Resources.getMessage("guiconvert.main.UI.properties.text")); // NOI18N
        propertiesPopup.setToolTipText(Resources.getMessage("guiconvert.main.UI.properties.TT")); // NOI18N
        propertiesPopup.addActionListener(this);
        manifestPopup.add(propertiesPopup);

        // Content-pane grid: row 2 holds the title/template/output panel across both columns, row
        // 3 the check-files box, and row 4 the manifest list in column 0 and the button column in
        // column 1. Only row 4 has weighty, so it alone grows with the window.
        getContentPane().setLayout(new GridBagLayout());

        setTitle(Resources.getMessage("guiconvert.main.UI.title"));
        // Closing the window goes through exitForm, so the optional save of the configuration and
        // the System.exit happen exactly as with the Exit button or menu item.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm();
            }
        });

        checkFiles.setMnemonic(Resources.getMessage("guiconvert.main.UI.checkFiles.mnemonic").charAt(0));
        // Both toggles start selected, matching the rule in itemStateChanged that zipping forces
        // the file check on. synchUIToConfig later overwrites these initial states from
        // configData.
        checkFiles.setSelected(true);
        checkFiles.setText(Resources.getMessage("guiconvert.main.UI.checkFiles.text")); // NOI18N
        checkFiles.setToolTipText(Resources.getMessage("guiconvert.main.UI.checkFiles.TT")); // NOI18N
        checkFiles.setBorder(null);
        checkFiles.addItemListener(this);
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(10, 10, 0, 10);
        getContentPane().add(checkFiles, gridBagConstraints1);

        // Vertical button column: add at row 0, remove at 1, up at 2, down at 3, zip box at 4,
        // convert at 5 and exit at 6. The insets group them visually.
        jPanel1.setLayout(new GridBagLayout());

        convertButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.convert.mnemonic").charAt(0));
        convertButton.setText(Resources.getMessage("guiconvert.main.UI.convert.text")); // NOI18N
        convertButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.convert.TT")); // NOI18N
        // Convert stays disabled until the list has at least one entry. manifestListValueChanged
        // and synchUIToConfig turn it on.
        convertButton.setEnabled(false);
        convertButton.addActionListener(this);
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 5;
        jPanel1.add(convertButton, gridBagConstraints8);

        exitButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.exit.mnemonic").charAt(0));
        exitButton.setText(Resources.getMessage("guiconvert.main.UI.exit.text")); // NOI18N
        exitButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.exit.TT")); // NOI18N
        exitButton.addActionListener(this);
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 6;
        gridBagConstraints9.insets = new Insets(15, 0, 0, 0);
        jPanel1.add(exitButton, gridBagConstraints9);

        addButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.addManifest.mnemonic").charAt(0));
        addButton.setText(Resources.getMessage("guiconvert.main.UI.addManifest.text")); // NOI18N
        addButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.addManifest.TT")); // NOI18N
        addButton.addActionListener(this);
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 0;
        jPanel1.add(addButton, gridBagConstraints12);

        removeButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.removeManifest.mnemonic").charAt(0));
        removeButton.setText(Resources.getMessage("guiconvert.main.UI.removeManifest.text")); // NOI18N
        removeButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.removeManifest.TT")); // NOI18N
        removeButton.setEnabled(false);
        removeButton.addActionListener(this);
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 1;
        gridBagConstraints13.insets = new Insets(10, 0, 0, 0);
        jPanel1.add(removeButton, gridBagConstraints13);

        moveUpButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.moveUp.mnemonic").charAt(0));
        moveUpButton.setText(Resources.getMessage("guiconvert.main.UI.moveUp.text")); // NOI18N
        moveUpButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.moveUp.TT")); // NOI18N
        moveUpButton.setEnabled(false);
        moveUpButton.addActionListener(this);
        GridBagConstraints gridBagConstraints14 = new GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 2;
        gridBagConstraints14.insets = new Insets(15, 0, 0, 0);
        jPanel1.add(moveUpButton, gridBagConstraints14);

        moveDownButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.moveDown.mnemonic").charAt(0));
        moveDownButton.setText(Resources.getMessage("guiconvert.main.UI.moveDown.text")); // NOI18N
        moveDownButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.moveDown.TT")); // NOI18N
        moveDownButton.setEnabled(false);
        moveDownButton.addActionListener(this);
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 3;
        gridBagConstraints15.insets = new Insets(10, 0, 0, 0);
        jPanel1.add(moveDownButton, gridBagConstraints15);

        zipCheckBox.setMnemonic(Resources.getMessage("guiconvert.main.UI.zip.mnemonic").charAt(0));
        zipCheckBox.setSelected(true);
        zipCheckBox.setText(Resources.getMessage("guiconvert.main.UI.zip.text")); // NOI18N
        zipCheckBox.setToolTipText(Resources.getMessage("guiconvert.main.UI.zip.TT")); // NOI18N
        zipCheckBox.addItemListener(this);
        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 4;
        gridBagConstraints16.insets = new Insets(15, 0, 10, 0);
        jPanel1.add(zipCheckBox, gridBagConstraints16);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 4;
        gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(10, 10, 10, 10);
        getContentPane().add(jPanel1, gridBagConstraints2);

        jPanel3.setLayout(new GridBagLayout());

        // Single selection means every list action works on the one index from getSelectedIndex,
        // with -1 meaning nothing selected.
        manifestList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        manifestList.setToolTipText(Resources.getMessage("guiconvert.main.UI.manifestList")); // NOI18N
        manifestList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                manifestListValueChanged(evt);
            }
        });
        // A left double-click opens the properties of the row selected by those clicks. The popup
        // trigger is tested on both press and release because platforms differ in which of the two
        // events carries it.
        manifestList.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2)) {
        			showManifestProperties();
        		}
        	}
            public void mousePressed(MouseEvent e) {
            	if (manifestPopup.isPopupTrigger(e)) {
                    showPopup(e);            		
            	}
            	
            }       
            public void mouseReleased(MouseEvent e) {
            	if (manifestPopup.isPopupTrigger(e)) {
                    showPopup(e);
            	}
            }
        });

        jScrollPane1.setViewportView(manifestList);

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.fill = GridBagConstraints.BOTH;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 1.0;
        jPanel3.add(jScrollPane1, gridBagConstraints3);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 4;
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.weighty = 1.0;
        gridBagConstraints4.insets = new Insets(10, 10, 10, 0);
        getContentPane().add(jPanel3, gridBagConstraints4);

        jPanel2.setLayout(new GridBagLayout());

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel1.setText(Resources.getMessage("guiconvert.main.UI.templateDir.label")); // NOI18N
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.anchor = GridBagConstraints.EAST;
        gridBagConstraints5.insets = new Insets(10, 10, 0, 0);
        jPanel2.add(jLabel1, gridBagConstraints5);

        templateButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.templateDir.mnemonic").charAt(0));
        templateButton.setText(Resources.getMessage("guiconvert.main.UI.templateDir.text")); // NOI18N
        templateButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.templateDir.TT")); // NOI18N
        templateButton.addActionListener(this);
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 2;
        gridBagConstraints6.gridy = 1;
        gridBagConstraints6.insets = new Insets(10, 10, 0, 10);
        jPanel2.add(templateButton, gridBagConstraints6);

        jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel2.setText(Resources.getMessage("guiconvert.main.UI.outputDir.label")); // NOI18N
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 2;
        gridBagConstraints7.anchor = GridBagConstraints.EAST;
        gridBagConstraints7.insets = new Insets(10, 10, 0, 0);
        jPanel2.add(jLabel2, gridBagConstraints7);

        outputField.setToolTipText(Resources.getMessage("guiconvert.main.UI.outputDir.fieldTT")); // NOI18N
        // On leaving the field, the text is stored with a trailing separator added if it lacks
        // one, e.g. "/data/out" becomes "/data/out/". The field itself keeps what was typed, and
        // an empty field stores the separator alone.
        outputField.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String newValue = outputField.getText();
        		if (!newValue.endsWith(File.separator)) {
					newValue += File.separator;
				}
        		configData.setOutputDir(newValue);
        	}
        });
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 1;
        gridBagConstraints10.gridy = 2;
        gridBagConstraints10.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints10.weightx = 1.0;
        gridBagConstraints10.insets = new Insets(10, 10, 0, 0);
        jPanel2.add(outputField, gridBagConstraints10);

        outputButton.setMnemonic(Resources.getMessage("guiconvert.main.UI.outputDir.mnemonic").charAt(0));
        outputButton.setText(Resources.getMessage("guiconvert.main.UI.outputDir.text")); // NOI18N
        outputButton.setToolTipText(Resources.getMessage("guiconvert.main.UI.outputDir.TT")); // NOI18N
        outputButton.addActionListener(this);
        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 2;
        gridBagConstraints11.gridy = 2;
        gridBagConstraints11.insets = new Insets(10, 10, 0, 10);
        jPanel2.add(outputButton, gridBagConstraints11);

        templateField.setToolTipText(Resources.getMessage("guiconvert.main.UI.templateDir.fieldTT")); // NOI18N
        // Same trailing-separator rule as the output field. checkValidity later tests the stored
        // value, not the field text.
        templateField.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String newValue = templateField.getText();
        		if (!newValue.endsWith(File.separator)) {
					newValue += File.separator;
				}
        		configData.setTemplateDir(newValue);
        	}
        });
        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 1;
        gridBagConstraints17.gridy = 1;
        gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.insets = new Insets(10, 10, 0, 0);
        jPanel2.add(templateField, gridBagConstraints17);

        jLabel3.setHorizontalAlignment(SwingConstants.RIGHT);
        jLabel3.setText(Resources.getMessage("guiconvert.main.UI.title.text")); // NOI18N
        GridBagConstraints gridBagConstraints18 = new GridBagConstraints();
        gridBagConstraints18.gridx = 0;
        gridBagConstraints18.gridy = 0;
        gridBagConstraints18.anchor = GridBagConstraints.EAST;
        gridBagConstraints18.insets = new Insets(10, 10, 0, 0);
        jPanel2.add(jLabel3, gridBagConstraints18);

        titleField.setToolTipText(Resources.getMessage("guiconvert.main.UI.title.TT")); // NOI18N
        // The title is stored exactly as typed, with no trimming or normalisation.
        titleField.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		configData.setTitle(titleField.getText());
        	}
        });
        GridBagConstraints gridBagConstraints19 = new GridBagConstraints();
        gridBagConstraints19.gridx = 1;
        gridBagConstraints19.gridy = 0;
        gridBagConstraints19.gridwidth = 2;
        gridBagConstraints19.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints19.weightx = 1.0;
        gridBagConstraints19.insets = new Insets(10, 10, 0, 10);
        jPanel2.add(titleField, gridBagConstraints19);

        GridBagConstraints gridBagConstraints20 = new GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 2;
        gridBagConstraints20.gridwidth = 2;
        gridBagConstraints20.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(jPanel2, gridBagConstraints20);

        // File menu: open and save a configuration, the zip toggle twinning zipCheckBox, convert,
        // and exit.
        jMenu1.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.mnemonic").charAt(0));
        jMenu1.setText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.text")); // NOI18N
        jMenu1.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.TT")); // NOI18N

        openItem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.load.mnemonic").charAt(0));
        openItem.setText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.load.text")); // NOI18N
        openItem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.load.TT")); // NOI18N
        openItem.addActionListener(this);
        jMenu1.add(openItem);

        saveItem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.save.mnemonic").charAt(0));
        saveItem.setText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.save.text")); // NOI18N
        saveItem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.save.TT")); // NOI18N
        saveItem.addActionListener(this);
        jMenu1.add(saveItem);

        jMenu1.add(new JSeparator());

        // Starts selected to match zipCheckBox. Its ItemListener keeps the two in step.
        zipFilesMenuItem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.zip.mnemonic").charAt(0));
        zipFilesMenuItem.setSelected(true);
        zipFilesMenuItem.setText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.zip.text")); // NOI18N
        zipFilesMenuItem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.zip.TT")); // NOI18N
        zipFilesMenuItem.addItemListener(this);
        jMenu1.add(zipFilesMenuItem);

        convertItem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.convert.mnemonic").charAt(0));
        convertItem.setText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.convert.text")); // NOI18N
        convertItem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.convert.TT")); // NOI18N
        convertItem.setEnabled(false);
        convertItem.addActionListener(this);
        jMenu1.add(convertItem);

        jMenu1.add(new JSeparator());

        exitItem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.exit.mnemonic").charAt(0));
        exitItem.setText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.exit.text")); // NOI18N
        exitItem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.fileMenu.exit.TT")); // NOI18N
        exitItem.addActionListener(this);
        jMenu1.add(exitItem);

        jMenuBar1.add(jMenu1);

        jMenu2.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.editMenu.mnemonic").charAt(0));
        jMenu2.setText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.text")); // NOI18N
        jMenu2.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.TT")); // NOI18N

        selectTemplate.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.editMenu.templateDir.mnemonic").charAt(0));
        selectTemplate.setText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.templateDir.text")); // NOI18N
        selectTemplate.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.templateDir.TT")); // NOI18N
        selectTemplate.addActionListener(this);
        jMenu2.add(selectTemplate);

        selectOutput.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.editMenu.outputDir.mnemonic").charAt(0));
        selectOutput.setText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.outputDir.text")); // NOI18N
        selectOutput.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.outputDir.TT")); // NOI18N
        selectOutput.addActionListener(this);
        jMenu2.add(selectOutput);

        jMenu2.add(new JSeparator());

        checkFilesMenuitem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.editMenu.checkFiles.mnemonic").charAt(0));
        checkFilesMenuitem.setSelected(true);
        checkFilesMenuitem.setText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.checkFiles.text")); // NOI18N
        checkFilesMenuitem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.checkFiles.TT")); // NOI18N
        checkFilesMenuitem.addItemListener(this);
        jMenu2.add(checkFilesMenuitem);

        jMenu2.add(new JSeparator());

        addManifest.setMnemonic(Resources.getMessage("guiconvert.main.UI.addManifest.mnemonic").charAt(0));
        addManifest.setText(Resources.getMessage("guiconvert.main.UI.addManifest.text")); // NOI18N
        addManifest.setToolTipText(Resources.getMessage("guiconvert.main.UI.addManifest.TT")); // NOI18N
        addManifest.addActionListener(this);
        jMenu2.add(addManifest);

        removeManifest.setMnemonic(Resources.getMessage("guiconvert.main.UI.removeManifest.mnemonic").charAt(0));
        removeManifest.setText(Resources.getMessage("guiconvert.main.UI.removeManifest.text")); // NOI18N
        removeManifest.setToolTipText(Resources.getMessage("guiconvert.main.UI.removeManifest.TT")); // NOI18N
        removeManifest.setEnabled(false);
        removeManifest.addActionListener(this);
        jMenu2.add(removeManifest);

        moveUp.setMnemonic(Resources.getMessage("guiconvert.main.UI.moveUp.mnemonic").charAt(0));
        moveUp.setText(Resources.getMessage("guiconvert.main.UI.moveUp.text")); // NOI18N
        moveUp.setToolTipText(Resources.getMessage("guiconvert.main.UI.moveUp.TT")); // NOI18N
        moveUp.setEnabled(false);
        moveUp.addActionListener(this);
        jMenu2.add(moveUp);

        moveDown.setMnemonic(Resources.getMessage("guiconvert.main.UI.moveDown.mnemonic").charAt(0));
        moveDown.setText(Resources.getMessage("guiconvert.main.UI.moveDown.text")); // NOI18N
        moveDown.setToolTipText(Resources.getMessage("guiconvert.main.UI.moveDown.TT")); // NOI18N
        moveDown.setEnabled(false);
        moveDown.addActionListener(this);
        jMenu2.add(moveDown);

        properties.setMnemonic(Resources.getMessage("guiconvert.main.UI.properties.mnemonic").charAt(0));
        properties.setText(Resources.getMessage("guiconvert.main.UI.properties.text")); // NOI18N
        properties.setToolTipText(Resources.getMessage("guiconvert.main.UI.properties.TT")); // NOI18N
        properties.setEnabled(false);
        properties.addActionListener(this);
        jMenu2.add(properties);

        jMenu2.add(new JSeparator());

        detailConfig.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.editMenu.advancedConfig.mnemonic").charAt(0));
        detailConfig.setText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.advancedConfig.text")); // NOI18N
        detailConfig.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.editMenu.advancedConfig.TT")); // NOI18N
        detailConfig.addActionListener(this);
        jMenu2.add(detailConfig);

        jMenuBar1.add(jMenu2);

        jMenu3.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.mnemonic").charAt(0));
        jMenu3.setText(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.text")); // NOI18N
        jMenu3.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.TT")); // NOI18N

        helpItem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.contents.mnemonic").charAt(0));
        helpItem.setText(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.contents.text")); // NOI18N
        helpItem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.contents.TT")); // NOI18N
        helpItem.addActionListener(this);
        jMenu3.add(helpItem);

        jMenu3.add(new JSeparator());

        aboutItem.setMnemonic(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.about.mnemonic").charAt(0));
        aboutItem.setText(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.about.text")); // NOI18N
        aboutItem.setToolTipText(Resources.getMessage("guiconvert.main.UI.menu.helpMenu.about.TT")); // NOI18N
        aboutItem.addActionListener(this);
        jMenu3.add(aboutItem);

        jMenuBar1.add(jMenu3);

        setJMenuBar(jMenuBar1);

        // Centres the window on the screen. For a 1920x1080 screen the origin is ((1920-580)/2,
        // (1080-500)/2) = (670, 290).
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((dim.width-WINDOW_WIDTH)/2, (dim.height-WINDOW_HEIGHT)/2, WINDOW_WIDTH, WINDOW_HEIGHT);
	}
    
    /**
     * locationToIndex can return -1 or an index that does not fit the list, so those cases open no
     * menu. Selecting the row first makes the popup actions, which all read getSelectedIndex, act
     * on the row that was clicked. For 3 entries, row 0 disables Move up and row 2 disables Move
     * down.
     */
    protected void showPopup(MouseEvent e) {
    	int index = manifestList.locationToIndex(e.getPoint());
    	if ((index < 0) || (index >= configData.getSize())) {
    		return;
    	}
    	manifestList.setSelectedIndex(index);
    	moveUpPopup.setEnabled(index > 0);
		moveDownPopup.setEnabled(index < configData.getSize()-1);
    	manifestPopup.show(e.getComponent(), e.getX(), e.getY());
    }
    
    /**
     * Shows the properties dialog for the selected manifest, passing the configuration's default
     * language. A null result from doDialog leaves the manifest unchanged. Otherwise the trimmed
     * contents page and the chosen organization ID are written into the same ManifestData.
     */
    protected void showManifestProperties() {
    	ManifestData md = configData.getManifest(manifestList.getSelectedIndex());
    	ManifestPropertiesDialog dlg = new ManifestPropertiesDialog(this, md, configData.getDefaultLanguage());
    	String newContentsPage = dlg.doDialog();
    	if (newContentsPage != null) {
    	    configData.getManifest(manifestList.getSelectedIndex()).setContentsPage(newContentsPage.trim());	    	
    	    String newOrg = dlg.getOrganizationID();
    	    configData.getManifest(manifestList.getSelectedIndex()).setOrganizationToRender(newOrg);
    	}
    }

	/**
	 * Also called directly with null after programmatic list changes, which skips the adjusting
	 * test and recomputes all enabled states: remove and properties need a selection, up needs
	 * index > 0, down compares against the last index, and convert needs a non-empty list.
	 */
	private void manifestListValueChanged(ListSelectionEvent evt) {
		// an event which is an adjustment will always have a following event, 
		// which comes with adjusting == false
		if ((evt != null) && (evt.getValueIsAdjusting())) {
			return;
		}
        removeButton.setEnabled((configData.getSize() > 0) && (manifestList.getSelectedIndex() >= 0));
        moveUpButton.setEnabled(manifestList.getSelectedIndex() > 0);
        moveDownButton.setEnabled(manifestList.getSelectedIndex() < configData.getSize()-1);

        removeManifest.setEnabled(manifestList.getSelectedIndex() >= 0);
        properties.setEnabled((configData.getSize() > 0) && (manifestList.getSelectedIndex() >= 0));
        moveUp.setEnabled(manifestList.getSelectedIndex() > 0);
        moveDown.setEnabled(manifestList.getSelectedIndex() < configData.getSize()-1);

        convertButton.setEnabled((configData.getSize() > 0));
        convertItem.setEnabled((configData.getSize() > 0));
    }

    /**
     * The first chooser opens in the configured output dir if one is set, otherwise in the working
     * directory; after that it reuses currentDir.
     */
    private void addManifest() {
    	if (currentDir == null) {
    		if (configData.getOutputDir().length() > 0) {
    			currentDir = configData.getOutputDir();
    		} else {
    			currentDir = System.getProperty("user.dir");
    		}
    	}
    	JFileChooser fileDlg = new JFileChooser(currentDir);
		fileDlg.setApproveButtonText(Resources.getMessage("common.button.add"));
		fileDlg.setApproveButtonMnemonic(Resources.getMessage("common.button.add.menmonic").charAt(0));
        fileDlg.setApproveButtonToolTipText(Resources.getMessage("guiconvert.main.configfile.addManifestTT"));
        fileDlg.setDialogTitle(Resources.getMessage("guiconvert.main.configfile.addManifestTitle"));
        fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileDlg.setAcceptAllFileFilterUsed(false);
        fileDlg.setFileFilter(new ExampleFileFilter("xml", Resources.getMessage("common.extension.xml-manifest.description")));
        int result = fileDlg.showOpenDialog(this);
        // currentDir is updated even when the dialog is cancelled, so the next chooser reopens
        // where the user stopped browsing.
        currentDir = fileDlg.getCurrentDirectory().getAbsolutePath();
        if (result == JFileChooser.APPROVE_OPTION) {
        	// A new manifest goes right after the selected row and becomes selected. With 3
        	// entries and row 1 selected it is inserted at 2 and row 2 is selected. With no
        	// selection, getSelectedIndex is -1, so it goes to index 0.
        	if (configData.getSize() > 0) {
    	        configData.insertManifest(manifestList.getSelectedIndex() + 1, 
    	        		              new ManifestData(fileDlg.getSelectedFile().getAbsolutePath(), null));
    	        manifestList.setSelectedIndex(manifestList.getSelectedIndex() + 1);
        	} else {
    	        configData.insertManifest(0, 
                        new ManifestData(fileDlg.getSelectedFile().getAbsolutePath(), null));
    	        manifestList.setSelectedIndex(0);
        	}
            // Forces a refresh of the button states, since the list size changed even where the
            // selection event alone would not recompute them.
            manifestListValueChanged(null);
        }    	
        
    }
    
    /**
     * Validates settings in a fixed order and stops at the first failure: the template path's
     * form, then that it exists, is readable and is a directory; then the output path's form, that
     * it exists and is a directory; then at least one manifest, and that each manifest exists, is
     * readable and is a regular file. With showDialog false (headless -g), messages go to stderr
     * instead of a dialog with focus moved.
     */
    private boolean checkValidity(boolean showDialog) {
		String tdir = configData.getTemplateDir();
		// check template path
		if (!tdir.matches("([A-Za-z]:(\\\\([A-Za-z\\d_\\-\\.\\(\\)\\+ ])+)*\\\\)?|((/([A-Za-z\\d_\\-\\.\\(\\)\\+ ])+)*/)?")) {
			showError(showDialog, templateField, Resources.getMessage("guiconvert.main.validity.templateWrong"));
			return false;
		}
		// check template dir
		if ((tdir == null) || (tdir.length() < 1)) {
			showError(showDialog, templateField, Resources.getMessage("guiconvert.main.validity.templateRequired"));
			return false;
		}
		File f = new File(tdir);
		if (!f.exists()) {
			showError(showDialog, templateField, Resources.getMessage("guiconvert.main.validity.templateDirNotExists", f.getAbsolutePath()));
			return false;
		}
		if (!f.canRead()) {
			showError(showDialog, templateField, Resources.getMessage("guiconvert.main.validity.templateDirUnreadable", f.getAbsolutePath()));
			return false;
		}
		if (!f.isDirectory()) {
			showError(showDialog, templateField, Resources.getMessage("guiconvert.main.validity.templateDirNotDir", f.getAbsolutePath()));
			return false;
		}
		
		// check output path
		String odir = configData.getOutputDir();
		// Same path form as for the template dir. The value comes from configData, so it carries
		// the trailing separator that the focus listener or selectOutput added.
		if (!odir.matches("([A-Za-z]:(\\\\([A-Za-z\\d_\\-\\.\\(\\)\\+ ])+)*\\\\)?|((/([A-Za-z\\d_\\-\\.\\(\\)\\+ ])+)*/)?")) {
			showError(showDialog, outputField, Resources.getMessage("guiconvert.main.validity.outputWrong"));
			return false;
		}
		// check output dir
		if ((odir == null) || (odir.length() < 1)) {
			showError(showDialog, outputField, Resources.getMessage("guiconvert.main.validity.otuputRequired"));
			return false;
		}
		f = new File(odir);
		if (!f.exists()) {
			showError(showDialog, outputField, Resources.getMessage("guiconvert.main.validity.outputDirNotExists", f.getAbsolutePath()));
			return false;
		}
		if (!f.isDirectory()) {
			showError(showDialog, outputField, Resources.getMessage("guiconvert.main.validity.outputDirNotDir", f.getAbsolutePath()));
			return false;
		}
		// check manifests
		if (configData.getSize() < 1) {
			showError(showDialog, addButton, Resources.getMessage("guiconvert.main.validity.manifestRequired"));
			return false;
		}
		// On the first bad manifest, that row is selected so the user sees which entry failed, and
		// the loop stops.
		for (int i = 0; i < configData.getSize(); i++) {
			f = new File(configData.getManifest(i).getPath());
			if (!f.exists()) {
				showError(showDialog, manifestList, Resources.getMessage("guiconvert.main.validity.manifestNotExists", f.getAbsolutePath()));
				manifestList.setSelectedIndex(i);
				return false;
			}
			if (!f.canRead()) {
				showError(showDialog, manifestList, Resources.getMessage("guiconvert.main.validity.manifestUnreadable", f.getAbsolutePath()));
				manifestList.setSelectedIndex(i);
				return false;
			}
			if (!f.isFile()) {
				showError(showDialog, manifestList, Resources.getMessage("guiconvert.main.validity.manifestNotFile", f.getAbsolutePath()));
				manifestList.setSelectedIndex(i);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * The chooser opens at the current field text if there is any, otherwise at currentDir.
	 * Setting the field text in code fires no focusLost, so configData is set explicitly with the
	 * same trailing separator.
	 */
	private void selectOutput() {
        if (this.currentDir == null) {
            this.currentDir = System.getProperty("user.dir");
        }
        JFileChooser jfc = null;
        if (this.outputField.getText().length() > 0) {
            jfc = new JFileChooser(this.outputField.getText());
        } else {
            jfc = new JFileChooser(this.currentDir);
        }
        jfc.setApproveButtonText(Resources.getMessage("common.button.select"));
        jfc.setApproveButtonMnemonic(Resources.getMessage("common.button.select.mnemonic").charAt(0));
        jfc.setApproveButtonToolTipText(Resources.getMessage("guiconvert.main.outputDir.selectTT"));
        jfc.setDialogTitle(Resources.getMessage("guiconvert.main.outputDir.selectTitle"));
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int status = jfc.showOpenDialog(GUIConvert.this);
        this.currentDir = jfc.getCurrentDirectory().getAbsolutePath();
        if (status == JFileChooser.APPROVE_OPTION) {
            this.outputField.setText(jfc.getSelectedFile().getAbsolutePath()
                                     + File.separator);
            this.configData.setOutputDir(jfc.getSelectedFile().getAbsolutePath()
                                     + File.separator);
        }
    }

    /**
     * Unlike selectOutput, non-empty field text replaces currentDir itself, so the chooser and
     * later choosers start from the template field's path.
     */
    private void selectTemplate() {
        if (this.currentDir == null) {
            this.currentDir = System.getProperty("user.dir");
        }
        JFileChooser jfc = null;
        if (this.templateField.getText().length() > 0) {
            this.currentDir = this.templateField.getText();
        }
        jfc = new JFileChooser(this.currentDir);
        jfc.setApproveButtonText(Resources.getMessage("common.button.select"));
        jfc.setApproveButtonMnemonic(Resources.getMessage("common.button.select.mnemonic").charAt(0));
        jfc.setApproveButtonToolTipText(Resources.getMessage("guiconvert.main.templateDir.selectTT"));
        jfc.setDialogTitle(Resources.getMessage("guiconvert.main.templateDir.selectTitle"));
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int status;
        // ask again until a valid template dir is chosen or the dialog is cancelled
        do {
        // Each pass reopens the chooser at currentDir, the directory the user was in, so a
        // rejected choice brings them back to where they were browsing.
        jfc.setCurrentDirectory(new File(currentDir));
        status = jfc.showOpenDialog(GUIConvert.this);
        this.currentDir = jfc.getCurrentDirectory().getAbsolutePath();
        if (status == JFileChooser.APPROVE_OPTION) {
        	// A directory counts as a template dir only if it contains a subdirectory named
        	// Converter.CONVERTER_TEMPLATES.
        	File f = new File (jfc.getSelectedFile().getAbsolutePath() + File.separator + Converter.CONVERTER_TEMPLATES);
        	if (f.exists() && f.isDirectory()) {
        		this.templateField.setText(jfc.getSelectedFile().getAbsolutePath()
        				+ File.separator);
        		this.configData.setTemplateDir(jfc.getSelectedFile().getAbsolutePath()
        				+ File.separator);
        		// Setting CANCEL_OPTION after a valid choice is what ends the loop. A rejected
        		// choice keeps APPROVE_OPTION, shows the error and asks again.
        		status = JFileChooser.CANCEL_OPTION;
        	} else {
        		showError(true, null, Resources.getMessage("guiconvert.main.templateDir.notTemplateDir", 
        				jfc.getSelectedFile().getAbsolutePath(), Converter.CONVERTER_TEMPLATES));
        	}
        }
        } while (status == JFileChooser.APPROVE_OPTION);
    }

    /**
     * When auto-load is off in the current settings, configData is swapped for a fresh
     * ConfigurationData with only auto-load turned off. What gets saved is then that fresh object,
     * not the user's current settings. The save happens only when main took the auto-load path and
     * set configurationFile.
     */
    private void exitForm() {
    	if (!configData.autoLoad()) {
    		configData = new ConfigurationData();
    		configData.setAutoLoad(false);
    	}
    	if (configurationFile != null) {
    		saveConfiguration(configurationFile);
    	}
        System.exit(0);
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String[] args) {

        // Uses the platform look and feel. Any failure is ignored and Swing's default look stays
        // in effect.
        try {
            UIManager.setLookAndFeel(
                UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        // Must come before the first Resources.getMessage call, which is on the next line and then
        // throughout option setup and the GUI.
        Resources.loadResources(RESOURCES_NAME);
        System.out.println(Resources.getMessage("guiconvert.main.main.welcome"));
        boolean showSplash = true;

        // parse command line
        CommandLineParser parser = new GnuParser();
        // Flags without arguments are n, g, ?, z, F, u and c. Options f, t, o, m and s take a
        // value, and f has only the short name.
        Options options = new Options();
        options.addOption("n", "nosplash", false, Resources.getMessage("guiconvert.main.commandline.noSplash"));
        options.addOption("g", "guiless", false, Resources.getMessage("guiconvert.main.commandline.guiless")); 
        options.addOption("?", "help", false, Resources.getMessage("guiconvert.main.commandline.printCL")); 
        options.addOption("z", "zip", false, Resources.getMessage("guiconvert.main.commandline.zip")); 
        options.addOption("F", "console", false, Resources.getMessage("guiconvert.main.commandline.readConsole")); 
        options.addOption("u", "upcheck", false, Resources.getMessage("guiconvert.main.commandline.checkOutside")); 
        options.addOption("c", "checkfiles", false, Resources.getMessage("guiconvert.main.commandline.checkExist")); 
        Option optF = new Option("f", true, Resources.getMessage("guiconvert.main.commandline.loadFile")); //$NON-NLS-1$
        optF.setArgName(Resources.getMessage("guiconvert.main.commandline.file")); //$NON-NLS-1$
        options.addOption(optF);
        Option optT = new Option("t", "template", true, Resources.getMessage("guiconvert.main.commandline.templateDir")); 
        optT.setArgName(Resources.getMessage("guiconvert.main.commandline.directory")); //$NON-NLS-1$
        options.addOption(optT);
        Option optO = new Option("o", "output", true, Resources.getMessage("guiconvert.main.commandline.outputDir")); 
        optO.setArgName(Resources.getMessage("guiconvert.main.commandline.directory")); //$NON-NLS-1$
        options.addOption(optO);
        Option optM = new Option("m", "manifest", true, Resources.getMessage("guiconvert.main.commandline.manifest")); 
        optM.setArgName(Resources.getMessage("guiconvert.main.commandline.file")); 
        options.addOption(optM);
        Option optS = new Option("s", "title", true, Resources.getMessage("guiconvert.main.commandline.title")); 
        optS.setArgName(Resources.getMessage("guiconvert.main.commandline.titleT")); 
        options.addOption(optS);

        CommandLine line = null;
        try {
            // Each parse failure prints a reason plus the usage text and exits with status 1. The
            // subclasses are caught before ParseException so each gets its own message, and line
            // is non-null below because every catch exits.
            line = parser.parse(options, args);
        } catch (MissingOptionException e) {
            System.out.println(Resources.getMessage("guiconvert.main.main.missingRequiredOptions", e.getMessage()));
            HelpFormatter f = new HelpFormatter();
            f.printHelp(LINE_LENGTH,
                        "at.jku.fim.CPSConverter.GUIConvert",
                        Resources.getMessage("guiconvert.main.main.commandlinePrecedence"),
                        options,
                        "",
                        true);
            System.exit(1);        	
        } catch (UnrecognizedOptionException e) {
            System.out.println(e.getMessage() + "!\n");
            HelpFormatter f = new HelpFormatter();
            f.printHelp(LINE_LENGTH,
                        "at.jku.fim.CPSConverter.GUIConvert",
                        Resources.getMessage("guiconvert.main.main.commandlinePrecedence"),
                        options,
                        "",
                        true);
            System.exit(1);
        } catch (MissingArgumentException e) {
            System.out.println(e.getMessage() + "!\n");
            HelpFormatter f = new HelpFormatter();
            f.printHelp(LINE_LENGTH,
                        "at.jku.fim.CPSConverter.GUIConvert",
                        Resources.getMessage("guiconvert.main.main.commandlinePrecedence"),
                        options,
                        "",
                        true);
            System.exit(1);
        } catch (ParseException e) {
            System.out.println("Error parsing command line arguments: " + e.toString() + "\n");
            HelpFormatter f = new HelpFormatter();
            f.printHelp(LINE_LENGTH,
                        "at.jku.fim.CPSConverter.GUIConvert",
                        Resources.getMessage("guiconvert.main.main.commandlinePrecedence"),
                        options,
                        "",
                        true);
            System.exit(1);
        }

        if (line.hasOption("n")) {
            showSplash = false;
        }
        // Help prints the usage and exits with status 0, before any window or splash is created.
        if (line.hasOption("?")) {
            HelpFormatter f = new HelpFormatter();
            f.printHelp(LINE_LENGTH,
                        "at.jku.fim.CPSConverter.GUIConvert",
                        Resources.getMessage("guiconvert.main.main.commandlinePrecedence"),
                        options,
                        "",
                        true);
            System.exit(0);
        }
        // Loading from a file (-f) and from standard input (-F) cannot be combined. The usage is
        // printed with that note as its footer.
        if (line.hasOption("f") && line.hasOption("F")) {
            HelpFormatter f = new HelpFormatter();
            f.printHelp(LINE_LENGTH,
                        "at.jku.fim.CPSConverter.GUIConvert",
                        Resources.getMessage("guiconvert.main.main.commandlinePrecedence"),
                        options,
                        "Only one of 'f' and 'F' can be specified!",
                        true);
            System.exit(0);
        }
        SplashScreen splash = null;
        // No splash in headless mode, so splash is non-null exactly when showSplash is true and -g
        // is absent, which the wait loop near the end relies on.
        if (showSplash && !line.hasOption("g")) {
            splash = new SplashScreen(SPLASH_SCREEN, 4);
            (new Thread(splash)).start();
        }
        // The frame is built even for -g, because the configuration, checkValidity and
        // synchUIToConfig all live on it. It is simply never shown.
        GUIConvert conv = new GUIConvert();
        // A configuration named with -f is loaded with messages enabled. A missing file is
        // reported through showError with a dialog, and the run continues with the default
        // configuration.
        if (line.hasOption("f")) {
        	String fname = line.getOptionValue("f");
       		System.out.println(Resources.getMessage("guiconvert.main.main.tryLoadConfig", fname));
       		try {
	            FileInputStream fis = new FileInputStream(fname);
	            conv.loadConfiguration(fis, 
            			     Resources.getMessage("common.name.file") + " " + fname,
            			     false);
	        } catch (FileNotFoundException ex) {
	            conv.showError(true, null, Resources.getMessage("common.error.fileNotFound",
	            		fname));
	        }
        } else if (line.hasOption("F")) {
       		System.out.println(Resources.getMessage("guiconvert.main.main.tryLoadConfigConsole"));
            conv.loadConfiguration(System.in, 
            		Resources.getMessage("guiconvert.main.main.console"), false);	            		
        } else if (conv.configData.autoLoad()) {
        	// The default file sits directly in the user's home, e.g. "/home/ann" gives
        	// "/home/ann/default_configuration.xml". A home path already ending in a separator
        	// gets no second one.
        	conv.configurationFile = System.getProperty("user.home");
        	if (conv.configurationFile.endsWith(File.separator)) {
        		conv.configurationFile += "default_configuration.xml";
        	} else {
        		conv.configurationFile += File.separator + "default_configuration.xml";
        	}
        	boolean loaded = false;
	        try {
	            FileInputStream fis = new FileInputStream(conv.configurationFile);
	            loaded = conv.loadConfiguration(fis, 
                                         "file "+conv.configurationFile,
                                         true);
	        } catch (FileNotFoundException ex) {
	        }
	        // loadConfiguration has already replaced configData even when it fails, so the
	        // fallback installs another fresh configuration and re-points the list model to it,
	        // discarding any partly parsed data.
	        if (loaded) {
        		System.out.println(Resources.getMessage("guiconvert.main.main.configLoaded", conv.configurationFile));
	        } else {
        		System.out.println(Resources.getMessage("guiconvert.main.main.configNotLoaded", conv.configurationFile));
        		conv.configData = new ConfigurationData();
                conv.manifestList.setModel(conv.configData);
	        }
        }
        // Command-line options override whatever was loaded. -z also turns on the file check,
        // mirroring the rule the zip toggle enforces in the GUI.
        if (line.hasOption("c")) {
        	conv.configData.setCheckFilesExist(true);
        }
        if (line.hasOption("z")) {
        	conv.configData.setZipFiles(true);
        	conv.configData.setCheckFilesExist(true);
        }
        if (line.hasOption("s")) {
        	conv.configData.setTitle(line.getOptionValue("s"));
        }
        if (line.hasOption("o")) {
        	// Unlike the GUI fields, -o and -t are stored exactly as given, with no trailing
        	// separator added.
        	conv.configData.setOutputDir(line.getOptionValue("o"));
        }
        if (line.hasOption("t")) {
        	conv.configData.setTemplateDir(line.getOptionValue("t"));
        }
        if (line.hasOption("u")) {
        	conv.configData.setCheckOutsideBasedir(true);
        }
        // -m replaces the whole loaded manifest list with the single manifest given.
        if (line.hasOption("m")) {
        	while (conv.configData.getSize() > 0) {
				conv.configData.removeManifest(0);
			}
        	conv.configData.addManifest(new ManifestData(line.getOptionValue("m"), null));
        }
        // Pushes the final configuration into the controls. This matters even headless, since the
        // controls' state is otherwise left at its initial values.
        conv.synchUIToConfig();
        // Headless mode validates without dialogs and converts through a Commons Logging log. An
        // invalid configuration ends main without converting.
        if (line.hasOption("g")) {
        	if (conv.checkValidity(false)) {
        		Log conversionLog = LogFactory.getLog(GUIConvert.class);
        		Converter conv2 = new Converter(conv.configData, conversionLog, false);
        	    conv2.doConvert();        		
        	}
        } else {
            // The window is shown but disabled while the splash thread is still showing, polling
            // every DELAY_STEP ms, and is enabled once the splash is gone.
            if (showSplash) {
            	conv.setEnabled(false);
                conv.setVisible(true);
                while (splash.isShown()) {
                    try {
                    	Thread.sleep(DELAY_STEP);
                    } catch (InterruptedException ex) {
                    }
                }
                conv.setEnabled(true);
            } else {
                conv.setVisible(true);
            }        	
        }
    }

    /**
     * Zip on shows check-files as selected and disabled in both twins, whatever checkFilesExist
     * says. All list actions are switched off first and then, for a non-empty list, turned back on
     * with row 0 selected. Move up stays off because the selection is row 0.
     */
    protected void synchUIToConfig() {
		this.zipCheckBox.setSelected(configData.zipFiles());
		this.checkFiles.setSelected(configData.checkFilesExist() || configData.zipFiles());
		this.checkFiles.setEnabled(!configData.zipFiles());
		this.checkFilesMenuitem.setSelected(configData.checkFilesExist() || configData.zipFiles());
		this.checkFilesMenuitem.setEnabled(!configData.zipFiles());
		
		this.titleField.setText(configData.getTitle());
		this.templateField.setText(configData.getTemplateDir());
		this.outputField.setText(configData.getOutputDir());
		
		this.convertButton.setEnabled(false);
        this.convertItem.setEnabled(false);
		
        this.moveUpButton.setEnabled(false);
        this.moveUp.setEnabled(false);
		
        this.moveDownButton.setEnabled(false);
        this.moveDown.setEnabled(false);
		
        this.removeButton.setEnabled(false);
        this.removeManifest.setEnabled(false);
        this.properties.setEnabled(false);
        
        if (configData.getSize() > 0) {
        	
			manifestList.setSelectedIndex(0);
			
			this.moveDownButton.setEnabled(true);
			this.moveDown.setEnabled(true);
			
			this.removeButton.setEnabled(true);
			this.removeManifest.setEnabled(true);
			this.properties.setEnabled(true);

			this.convertButton.setEnabled(true);
			this.convertItem.setEnabled(true);				

		} 
	}

	/**
	 * ".xml" is appended unless the name already ends with it in any case, so "conf" becomes
	 * "conf.xml" and "Conf.XML" is kept. The file is written as UTF-8 from the XML that configData
	 * builds.
	 */
	protected void saveConfiguration(String filename) {
		PrintWriter writer = null;
		String fileName = null;
		if (!filename.toLowerCase().endsWith(".xml")) {
			fileName = filename + ".xml";
		} else {
			fileName = filename;
		}
		try {
			writer = new PrintWriter (new BufferedWriter (new OutputStreamWriter (new FileOutputStream (fileName), "UTF8")));
			StringBuffer sb = new StringBuffer();
			configData.toXML(sb);
			
			writer.print(sb.toString());
            writer.close();
            // PrintWriter keeps its write errors to itself until asked
            if (writer.checkError()) {
            	// Routes a write error that PrintWriter recorded into the same catch, so it gets
            	// the same error message as a failed open.
            	throw new IOException();
            }
        } catch (IOException ioe) {
        	showError(true, null, Resources.getMessage("guiconvert.main.configfile.saveFileError", fileName, ioe.toString()));
        }
	}

	/**
	 * configData and the list model are replaced before parsing, so the list always shows the
	 * object being filled. A SAXException is reported (unless quiet) but still ends with
	 * synchUIToConfig and true. Only an IOException, including one from closing the stream,
	 * returns false. quiet is used by the auto-load in main.
	 */
	protected boolean loadConfiguration(InputStream is, String source, boolean quiet) {
    	boolean result = false;
        try {
        	configData = new ConfigurationData();
        	manifestList.setModel(configData);
        	BufferedInputStream bis = new BufferedInputStream(is);
			try {
				configData.parse(bis);
			} catch (SAXException e) {
				if (!quiet) {
					showError(true, null, Resources.getMessage("guiconvert.main.configfile.loadFileError", source, e.toString()));					
				}
			} finally {
				// Closing the buffer also closes the caller's stream, including System.in when
				// loading with -F, and on a read error too.
				bis.close();
			}
			synchUIToConfig();
			result = true;
        } catch (IOException ioe) {
        	if (!quiet) {
        		showError(true, null, Resources.getMessage("guiconvert.main.configfile.loadFileError", source, ioe.toString()));
        	}
        }
		return result;
	}

	/**
	 * With showDialog true, an error dialog is shown and, if a component is given, focus moves to
	 * it so the user lands on the field to correct. Otherwise one "Error: message" line goes to
	 * stderr.
	 */
	protected void showError(boolean showDialog, Component focus, String msg) {
		if (showDialog) {
			JOptionPane.showMessageDialog(this, msg, Resources.getMessage("common.error.error"), JOptionPane.ERROR_MESSAGE);
			if (focus != null) {
				focus.requestFocus();
			}
		} else {
			System.err.println(Resources.getMessage("common.error.error") + ": " + msg);
		}
	}

	/**
	 * The worker thread is started before setVisible(true), because the log dialog is modal and
	 * that call blocks the event thread until it is closed.
	 */
	protected void convertManifests() {
		final LogDialog log = new LogDialog(GUIConvert.this, true, 
				Resources.getMessage("guiconvert.main.conversionStart"),
				Resources.getMessage("guiconvert.main.conversionEnd"));
		log.setLogLevel(LogDialog.LOGLEVEL_INFO);
		log.setShowDateTime(false);
		(new Thread() {
			// The finally block always runs after the Converter, even if it throws, so counts are
			// reported and setFinished is called in every case.
			public void run() {
				try {
            		Converter conv = new Converter(configData, log, true);
            	    conv.doConvert();                		
            	} finally {
					// Appends one summary line per non-zero category, e.g. a run with 2 warnings
					// and 1 error gets a warnings line formatted with 2 and an errors line with 1.
					if (log.getWarnCount() > 0) {
						MessageFormat form = new MessageFormat(Resources.getMessage("guiconvert.main.warningsCount")); //$NON-NLS-1$
						log.warn(form.format(new Object[] { new Integer(log.getWarnCount()) }));						
					}
					if (log.getErrorCount() > 0) {
						MessageFormat form = new MessageFormat(Resources.getMessage("guiconvert.main.errorsCount")); //$NON-NLS-1$
						log.error(form.format(new Object[] { new Integer(log.getErrorCount()) }));						
					}
					if (log.getFatalCount() > 0) {
						MessageFormat form = new MessageFormat(Resources.getMessage("guiconvert.main.fatalsCount")); //$NON-NLS-1$
						log.fatal(form.format(new Object[] { new Integer(log.getFatalCount()) }));						
					}
					log.setFinished();
				    // Only a run with no warnings, errors or fatals closes the dialog by itself.
				    // The loop waits until the dialog is visible, because a quick conversion can
				    // finish before setVisible(true) on the event thread has shown it.
				    if ((log.getFatalCount() + log.getErrorCount() + log.getWarnCount()) <= 0) {
				    	while (!log.isVisible()) {
				            try {
				            	Thread.sleep(DELAY_STEP);
				            } catch (InterruptedException ex) {
				            }			    		
				    	}
						log.setVisible(false);						
				    }
				}
			}
		}).start();
		log.setVisible(true);
	}

    public void actionPerformed(ActionEvent event) {
    	// Menu items and shortcuts take no focus, so a field still being edited has not written its
    	// value through focusLost yet.
    	configData.setTitle(titleField.getText());
    	configData.setTemplateDir(templateField.getText());
    	configData.setOutputDir(outputField.getText());
    	// Move up swaps the selected entry with the one above and keeps it selected. With row 2
    	// selected, entries 1 and 2 trade places and row 1 is selected. Row 0 or no selection does
    	// nothing.
    	if (moveUpPopup.equals(event.getSource()) || moveUp.equals(event.getSource()) || moveUpButton.equals(event.getSource())) {
	        int idx = manifestList.getSelectedIndex();
	        if (idx < 1) {
	        	return;
	        }
        	ManifestData md = configData.getManifest(idx-1);
        	configData.setManifest(idx-1, configData.getManifest(idx));
        	configData.setManifest(idx, md);
        	manifestList.setSelectedIndex(idx-1);    		

    	} else if (moveDownPopup.equals(event.getSource()) || moveDown.equals(event.getSource()) || moveDownButton.equals(event.getSource())) {
	        int idx = manifestList.getSelectedIndex();
	        // Move down does nothing with no selection or when the last row is selected. Otherwise
	        // it swaps with the next entry and selects it.
	        if ((idx < 0) || (idx == configData.getSize()-1)) {
	        	return;
	        }
        	ManifestData md = configData.getManifest(idx+1);
        	configData.setManifest(idx+1, configData.getManifest(idx));
        	configData.setManifest(idx, md);
        	manifestList.setSelectedIndex(idx+1);

    	} else if (propertiesPopup.equals(event.getSource()) || properties.equals(event.getSource())) {
	    	showManifestProperties();		
    	} else if (convertButton.equals(event.getSource()) || convertItem.equals(event.getSource())) {

    		// Conversion only starts after validation with dialogs passes. Validation focuses the
    		// offending field or selects the bad manifest row.
    		if (checkValidity(true)) {
	    		convertManifests();
	    	}

    	} else if (exitButton.equals(event.getSource()) || exitItem.equals(event.getSource())) {
            exitForm();
            
        } else if (addButton.equals(event.getSource()) || addManifest.equals(event.getSource())) {

            addManifest();
            
        } else if (removeButton.equals(event.getSource()) || removeManifest.equals(event.getSource()) 
        		|| removeManifestPopup.equals(event.getSource())) {

	        int idx = manifestList.getSelectedIndex();
	        if (idx < 0) {
	        	return;
	        }
        	// After removal the selection stays at the same index, clamped to the new last row.
        	// Removing row 2 of 3 selects row 1, and removing the only entry passes -1, which
        	// clears the selection.
        	configData.removeManifest(idx);
            manifestList.setSelectedIndex(Math.min(configData.getSize()-1, idx));
            manifestListValueChanged(null);

        } else if (templateButton.equals(event.getSource()) || selectTemplate.equals(event.getSource())) {
            
            selectTemplate();
            
        } else if (outputButton.equals(event.getSource()) || selectOutput.equals(event.getSource())) {

            selectOutput();
            
        } else if (openItem.equals(event.getSource())) {
        	// The opened configuration replaces configData entirely through loadConfiguration,
        	// which then re-syncs the controls. A missing file is reported and nothing changes.
        	if (currentDir == null) {
        		currentDir = System.getProperty("user.dir");
        	}
        	JFileChooser jfc = new JFileChooser(currentDir);
            jfc.setDialogTitle(Resources.getMessage("guiconvert.main.configfile.loadTitle"));
            jfc.setDialogType(JFileChooser.OPEN_DIALOG);
            jfc.setAcceptAllFileFilterUsed(false);
            jfc.setFileFilter(new ExampleFileFilter("xml", Resources.getMessage("common.extension.xml-config.description")));
            int status = jfc.showOpenDialog(GUIConvert.this);
            currentDir = jfc.getCurrentDirectory().getAbsolutePath();
            if (status == JFileChooser.APPROVE_OPTION) {
            	String fname = jfc.getSelectedFile().getAbsolutePath().trim();
	            FileInputStream fis = null;
	            try {
	                fis = new FileInputStream(fname);
	                loadConfiguration(fis, 
                    		  Resources.getMessage("common.name.file") + " " + fname, false);
	            } catch (FileNotFoundException ex) {
	                showError(true, null, Resources.getMessage("common.error.fileNotFound",
	                		fname));
	            }
            }
            
        } else if (saveItem.equals(event.getSource())) {
        	// A configuration can only be saved once it passes the same validation as a
        	// conversion.
        	if (checkValidity(true)) {
				if (currentDir == null) {
					currentDir = System.getProperty("user.dir");
				}
				JFileChooser jfc = new JFileChooser(currentDir);
				jfc.setDialogTitle(Resources.getMessage("guiconvert.main.configfile.saveTitle"));
				jfc.setDialogType(JFileChooser.SAVE_DIALOG);
				jfc.setAcceptAllFileFilterUsed(false);
				jfc.setFileFilter(new ExampleFileFilter("xml", Resources.getMessage("common.extension.xml-config.description")));
				
				int status = jfc.showSaveDialog(GUIConvert.this);
				currentDir = jfc.getCurrentDirectory().getAbsolutePath();
				if (status == JFileChooser.APPROVE_OPTION) {
				    File file = jfc.getSelectedFile();
				    // saveConfiguration appends ".xml", so that is the file whose existence counts
				    if (!file.getName().toLowerCase().endsWith(".xml")) {
				    	// The overwrite question uses the same name that saveConfiguration will
				    	// write, so "conf" is checked as "conf.xml". Answering anything but OK
				    	// returns without saving.
				    	file = new File(file.getPath() + ".xml");
				    }
					if (file.exists()) {
						if (JOptionPane.showConfirmDialog(this, Resources.getMessage("guiconvert.main.confirmOverwriteText", file.getAbsolutePath().trim()), 
								Resources.getMessage("guiconvert.main.confirmOverwriteTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
							return;
						}
					}
					saveConfiguration(file.getAbsolutePath().trim());
				}
			}
            
        } else if (detailConfig.equals(event.getSource())) {

        	// The dialog gets the live configData, not a copy made here.
        	ConfigurationDialog cd = new ConfigurationDialog(this, configData);
            cd.setVisible(true);
            
        } else if (helpItem.equals(event.getSource())) {
        	try {
        		// The help page URL comes from the bundle and is resolved as a classpath resource.
        		// Any exception while opening it is shown as a help-not-available error.
        		new HelpWindow(getClass().getResource(Resources.getMessage("guiconvert.main.helpURL")))
        		                  .setVisible(true);
			} catch (Exception e) {
				showError(true, null, Resources.getMessage("guiconvert.main.helpNotAvailable", e.toString()));
			}
            
        } else if (aboutItem.equals(event.getSource())) {
        	new AboutDialog(this, true).setVisible(true);            
        } 
    }

    /**
     * Setting a twin fires itemStateChanged again for that twin. The inequality guards make the
     * second pass find both states equal, so the two events stop there instead of bouncing back
     * and forth.
     */
    public void itemStateChanged(ItemEvent event) {
    	if (zipCheckBox.equals(event.getSource())) {
    		if (zipCheckBox.isSelected() != zipFilesMenuItem.getState()) {
    			zipFilesMenuItem.setSelected(zipCheckBox.isSelected());
    		}
    		configData.setZipFiles(zipCheckBox.isSelected());
    		// Turning zip on forces the file check on, in configData and both check-files
    		// controls, and locks them. Turning zip off unlocks them but leaves the file check as
    		// it was.
    		if (zipCheckBox.isSelected()) {
                configData.setCheckFilesExist(true);
        		checkFilesMenuitem.setState(true);
                checkFiles.setSelected(true);        			
    		}
    		checkFilesMenuitem.setEnabled(!zipCheckBox.isSelected());
    		checkFiles.setEnabled(!zipCheckBox.isSelected());
    		
    	} else if (zipFilesMenuItem.equals(event.getSource())) {
    		if (zipCheckBox.isSelected() != zipFilesMenuItem.getState()) {
    			zipCheckBox.setSelected(zipFilesMenuItem.getState());
    		}
    		configData.setZipFiles(zipFilesMenuItem.getState());
    		if (zipFilesMenuItem.getState()) {
                configData.setCheckFilesExist(true);
        		checkFilesMenuitem.setState(true);
                checkFiles.setSelected(true);        			
    		}
    		checkFilesMenuitem.setEnabled(!zipFilesMenuItem.getState());
    		checkFiles.setEnabled(!zipFilesMenuItem.isSelected());
    		
    	} else if (checkFiles.equals(event.getSource())) {
    		// The file-check twins sync the same way, and they update only checkFilesExist, never
    		// the zip setting.
    		if (checkFilesMenuitem.getState() != checkFiles.isSelected()) {
    			checkFilesMenuitem.setState(checkFiles.isSelected());
    		}
    		configData.setCheckFilesExist(checkFiles.isSelected());
    		
    	} else if (checkFilesMenuitem.equals(event.getSource())) {
    		if (checkFiles.isSelected() != checkFilesMenuitem.getState()) {
    			checkFiles.setSelected(checkFilesMenuitem.getState());
    		}
    		configData.setCheckFilesExist(checkFilesMenuitem.getState());
    		
    	}
    }

} // class GUIConvert
