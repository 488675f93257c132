/*
 * Collects log messages in a dialog: each level method counts its call and, if the level passes
 * the threshold, addToDocumentEnd appends a prefixed, colored line to a read-only text pane. The
 * close, save and print buttons stay disabled, and the window's close box does nothing, until
 * setFinished enables them and replaces the start label with the end label. Saving writes the
 * pane's plain text to a chosen file. Printing first asks for a printer; the print callback then
 * wraps that text into lines cached in a field and hands them out page by page. The index of the
 * chosen printer is kept in a static field, so it is shared by every dialog.
 */
package at.jku.fim.CPSConverter;

import at.jku.fim.CPSConverter.util.ExampleFileFilter;
import at.jku.fim.CPSConverter.util.Resources;

import java.awt.Color;
import java.awt.FontMetrics;
import java.util.Vector;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.swing.JFileChooser;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Logger implementation that shows the log messages in a dialog.
 */
public class LogDialog extends javax.swing.JDialog implements org.apache.commons.logging.Log, java.awt.print.Printable,
        java.awt.event.ActionListener {
    private static final long serialVersionUID = -2342320425108828807L;
    /**
     * Index of the printer last chosen, within the list of offered printers; -1 until a print
     * dialog is confirmed, and ignored when it is out of range for the current list.
     */
    private static int idxPrintService = -1;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton printButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JTextPane logList;
    private javax.swing.JLabel messageLabel;
    private boolean showDateTime = true;
    /**
     * Threshold for addToDocumentEnd and the isXxxEnabled checks: a message is shown only if its
     * level number is at most this value, so with WARN (2) fatal, error and warn are shown while
     * info, debug and trace are only counted.
     */
    private int logLevel = LOGLEVEL_WARN; // Default log level
    // Whether the window may be closed; closing, printing and saving stay
    // disabled until setFinished is called
    private boolean closeAllowed = false;
    /**
     * Per-level counters, increased by every call of the matching level method, even when logLevel
     * filters the message out.
     */
    private int fatalCount = 0;
    private int errorCount = 0;
    private int warnCount = 0;
    private int infoCount = 0;
    private int debugCount = 0;
    private int traceCount = 0;
    /**
     * Level numbers double as indexes into attributes and levelPrefix, so they must stay 0 to 5 in
     * this order.
     */
    public static final int LOGLEVEL_FATAL = 0;
    public static final int LOGLEVEL_ERROR = 1;
    public static final int LOGLEVEL_WARN = 2;
    public static final int LOGLEVEL_INFO = 3;
    public static final int LOGLEVEL_DEBUG = 4;
    public static final int LOGLEVEL_TRACE = 5;
    // text styles per log level
    private MutableAttributeSet[] attributes = new SimpleAttributeSet[6];
    /**
     * Prefix text per level, indexed by level number; an empty prefix also suppresses the ": "
     * separator in addToDocumentEnd.
     */
    private String[] levelPrefix = new String[] { Resources.getMessage("guiconvert.logdialog.loglevelprefix.fatal"),
            Resources.getMessage("guiconvert.logdialog.loglevelprefix.error"),
            Resources.getMessage("guiconvert.logdialog.loglevelprefix.warning"),
            Resources.getMessage("guiconvert.logdialog.loglevelprefix.info"),
            Resources.getMessage("guiconvert.logdialog.loglevelprefix.debug"),
            Resources.getMessage("guiconvert.logdialog.loglevelprefix.trace") };
    // variables used for PrintRequest
    private Vector lines;
    /**
     * Number of rows that fit on one page, computed together with lines when a print call finds
     * lines null.
     */
    private int rowsPerPage;
    private String endLabel;
    private static final int DLG_WIDTH = 630;
    /**
     * Dialog size in pixels; initComponents centers a window of this size on the screen.
     */
    private static final int DLG_HEIGHT = 300 + 50;

    /** Creates a new log dialog; null labels fall back to the default texts. */
    public LogDialog(java.awt.Frame parent, boolean modal, String startLabel, String endLabel) {
        super(parent, modal);
        // initComponents must run first because it creates messageLabel, which receives the start
        // label below and so replaces the placeholder text set there.
        initComponents();
        if (startLabel == null) {
            startLabel = Resources.getMessage("guiconvert.logdialog.logging.starts");
        }
        messageLabel.setText(startLabel);
        if (endLabel == null) {
            this.endLabel = Resources.getMessage("guiconvert.logdialog.logging.ends");
        } else {
            this.endLabel = endLabel;
        }
        // All six styles are created before any is configured, so every level has a non-null
        // attribute set when insertString uses it.
        for (int i = 0; i <= LOGLEVEL_TRACE; i++) {
            this.attributes[i] = new SimpleAttributeSet();
        }
        // Fatal and error share red, and fatal is also bold; each of the other levels gets its own
        // color.
        StyleConstants.setForeground(this.attributes[LOGLEVEL_FATAL], java.awt.Color.red);
        StyleConstants.setBold(this.attributes[LOGLEVEL_FATAL], true);
        StyleConstants.setForeground(this.attributes[LOGLEVEL_ERROR], java.awt.Color.red);
        StyleConstants.setForeground(this.attributes[LOGLEVEL_WARN], java.awt.Color.blue);
        StyleConstants.setForeground(this.attributes[LOGLEVEL_INFO], java.awt.Color.black);
        StyleConstants.setForeground(this.attributes[LOGLEVEL_DEBUG], java.awt.Color.orange);
        StyleConstants.setForeground(this.attributes[LOGLEVEL_TRACE], java.awt.Color.green);
    }

    /**
     * Creates and lays out the dialog's components.
     */
    private void initComponents() {
        this.messageLabel = new javax.swing.JLabel();
        javax.swing.JScrollPane logListScrollPane = new javax.swing.JScrollPane();
        this.logList = new javax.swing.JTextPane();
        this.closeButton = new javax.swing.JButton();
        this.saveButton = new javax.swing.JButton();
        this.printButton = new javax.swing.JButton();

        // Three-row grid: the label spans all three columns in row 0, the scrolling log pane fills
        // row 1 and takes all extra space, and save, print and close sit in columns 0, 1 and 2 of
        // row 2.
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Closing the window only calls closeDialog, so the window stays open until setFinished
        // has set closeAllowed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(Resources.getMessage("guiconvert.logdialog.dialogTitle"));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog();
            }
        });

        this.messageLabel.setText(Resources.getMessage("guiconvert.logdialog.titleText"));
        this.messageLabel.setToolTipText("");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 3;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(10, 10, 0, 10);
        getContentPane().add(this.messageLabel, gridBagConstraints1);

        logListScrollPane.setToolTipText("");
        // Read-only for the user; text reaches the pane only through insertString in
        // addToDocumentEnd.
        this.logList.setEditable(false);
        this.logList.setToolTipText(Resources.getMessage("guiconvert.logdialog.listTT"));
        logListScrollPane.setViewportView(this.logList);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.gridwidth = 3;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(10, 10, 0, 10);
        getContentPane().add(logListScrollPane, gridBagConstraints2);

        // The mnemonic is the first character of the looked-up text, so that text must not be
        // empty or charAt throws.
        this.closeButton.setMnemonic(Resources.getMessage("common.button.close.mnemonic").charAt(0));
        this.closeButton.setText(Resources.getMessage("common.button.close"));
        this.closeButton.setToolTipText(Resources.getMessage("common.message.closeDialog"));
        // Disabled until setFinished; the dialog registers itself as listener and dispatches in
        // actionPerformed.
        this.closeButton.setEnabled(false);
        this.closeButton.addActionListener(this);

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 2;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints3.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(this.closeButton, gridBagConstraints3);

        this.saveButton.setMnemonic(Resources.getMessage("common.button.save.mnemonic").charAt(0));
        this.saveButton.setText(Resources.getMessage("common.button.save"));
        this.saveButton.setToolTipText(Resources.getMessage("guiconvert.logdialog.saveTT"));
        this.saveButton.setEnabled(false);
        this.saveButton.addActionListener(this);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 2;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints4.insets = new java.awt.Insets(10, 10, 10, 10);
        getContentPane().add(this.saveButton, gridBagConstraints4);

        this.printButton.setMnemonic(Resources.getMessage("common.button.print.mnemonic").charAt(0));
        this.printButton.setText(Resources.getMessage("common.button.print"));
        this.printButton.setToolTipText(Resources.getMessage("guiconvert.logdialog.printTT"));
        this.printButton.setEnabled(false);
        this.printButton.addActionListener(this);

        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints5.insets = new java.awt.Insets(10, 0, 10, 10);
        getContentPane().add(this.printButton, gridBagConstraints5);

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the dialog: on a 1920x1080 screen, for example, x = (1920 - 630) / 2 = 645 and y
        // = (1080 - 350) / 2 = 365.
        setBounds((screenSize.width - DLG_WIDTH) / 2, (screenSize.height - DLG_HEIGHT) / 2, DLG_WIDTH, DLG_HEIGHT);

    }

    /**
     * Lets the user select a printer and prints the log on A4 portrait pages.
     */
    private void doPrint() {
        // With a service-formatted printable flavor, the dialog itself is the print data, and the
        // print service calls back its print method for each page.
        javax.print.DocFlavor printFlavor = javax.print.DocFlavor.SERVICE_FORMATTED.PRINTABLE;
        // print attributes:
        PrintRequestAttributeSet printRequestAttributes = new javax.print.attribute.HashPrintRequestAttributeSet();
        printRequestAttributes.add(
                new javax.print.attribute.standard.JobName(Resources.getMessage("guiconvert.logdialog.printJobname"),
                        null));
        // A4 portrait is hard-coded
        printRequestAttributes.add(javax.print.attribute.standard.MediaSizeName.ISO_A4);
        printRequestAttributes.add(javax.print.attribute.standard.OrientationRequested.PORTRAIT);
        PrintService printService;
        try {
            // getDefaultPrintService returns null if there is no default printer
            printService = javax.print.PrintServiceLookup.lookupDefaultPrintService();
            // Only services that support this flavor together with A4 portrait are offered.
            PrintService[] availablePrintServices = javax.print.PrintServiceLookup.lookupPrintServices(printFlavor,
                    printRequestAttributes);
            // If no service matches, an error message is shown and the default printer alone is
            // offered; if there is no default printer either, printing ends here.
            if (availablePrintServices == null || availablePrintServices.length <= 0) {
                if (printService == null) {
                    // inform the user - otherwise there is no need for a print dialog
                    javax.swing.JOptionPane.showMessageDialog(this,
                            Resources.getMessage("guiconvert.logdialog.noPrintService"),
                            Resources.getMessage("guiconvert.logdialog.printError"),
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // only the default printer is available - inform the user!
                javax.swing.JOptionPane.showMessageDialog(this,
                        Resources.getMessage("guiconvert.logdialog.defaultPrinterOnly"),
                        Resources.getMessage("guiconvert.logdialog.printError"),
                        javax.swing.JOptionPane.ERROR_MESSAGE);
                availablePrintServices = new PrintService[] { printService };
            }
            // A default printer that is missing from the offered list is not preselected.
            if (!java.util.Arrays.asList(availablePrintServices).contains(printService)) {
                // the default printer is not offered - preselect none
                printService = null;
            }
            PrintService printServiceChoice = printService;
            // The remembered index wins over the default, so index 1 picks the second offered
            // service, but only while it lies inside this list's bounds.
            if (idxPrintService >= 0 && idxPrintService < availablePrintServices.length) {
                printServiceChoice = availablePrintServices[idxPrintService];
            }
            // A printable area of 30 mm left, 20 mm top and 160 x 257 mm is added after the
            // lookup, so the service search does not filter on it, but the dialog and the job
            // receive it.
            printRequestAttributes.add(new javax.print.attribute.standard.MediaPrintableArea(PAGE_BORDER_LEFT,
                    PAGE_BORDER_TOP, PRINTABLE_PAGE_WIDTH, PRINTABLE_PAGE_HEIGHT, MediaPrintableArea.MM));
            // The print dialog opens at screen position 60,60 without a parent; a null result
            // means the user cancelled, and the method returns without printing.
            printServiceChoice = ServiceUI.printDialog(null, 60, 60,
                    availablePrintServices, printServiceChoice, null, printRequestAttributes);
            if (printServiceChoice != null) {
                // Remembers the choice for the next print from any dialog.
                idxPrintService = java.util.Arrays.asList(availablePrintServices).indexOf(printServiceChoice);
            } else {
                return;
            }
            DocPrintJob docPrintJob = printServiceChoice.createPrintJob();
            SimpleDoc doc = new SimpleDoc(this, printFlavor, null);
            // Printing calls back print(), which builds lines on its first call; clearing lines
            // afterwards makes the next job wrap the current log text again.
            docPrintJob.print(doc, printRequestAttributes);
            // done (hopefully) successfully - reset the lines
            this.lines = null;
        } catch (javax.print.PrintException ex) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    Resources.getMessage("guiconvert.logdialog.printError") + ": " + ex.getMessage(),
                    Resources.getMessage("guiconvert.logdialog.printError"), javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Asks for a target file, starting in the user's home directory with a preset file name, then
     * writes the pane's whole plain text, without level colors, to it; nothing happens if the
     * chooser is cancelled.
     */
    private void doSave() {
        String dir = System.getProperty("user.home");
        javax.swing.JFileChooser fileChooser = new javax.swing.JFileChooser(dir);
        fileChooser.setApproveButtonText(Resources.getMessage("common.button.save"));
        fileChooser.setApproveButtonMnemonic(Resources.getMessage("common.button.save.mnemonic").charAt(0));
        fileChooser.setApproveButtonToolTipText(Resources.getMessage("guiconvert.logdialog.saveToFile"));
        fileChooser.setDialogTitle(Resources.getMessage("guiconvert.logdialog.saveLogTitle"));
        fileChooser.setSelectedFile(new java.io.File("Converter Logfile" + "." + "txt"));
        // Add a custom file filter
        fileChooser.addChoosableFileFilter(new ExampleFileFilter("txt",
                Resources.getMessage("common.extension.txt.description")));
        // An open-style chooser is used, relabeled with the save texts above; only APPROVE_OPTION
        // leads to writing.
        int returnVal = fileChooser.showOpenDialog(this);
        java.io.FileWriter writer = null;
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                // selected file
                String fileName = fileChooser.getSelectedFile().getAbsolutePath();
                // Create destination file
                writer = new java.io.FileWriter(fileName);
                // An existing file is overwritten, and the text is written in the platform's
                // default encoding.
                writer.write(this.logList.getText());
                // The buffered text reaches the file only at close, so its failure is reported too.
                writer.close();
            } catch (java.io.IOException ex) {
                // Display error message
                javax.swing.JOptionPane.showMessageDialog(this,
                        Resources.getMessage("guiconvert.logdialog.saveErrorMessage") + ": " + ex.getMessage(),
                        Resources.getMessage("guiconvert.logdialog.saveErrorTitle"),
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            } finally {
                if (writer != null) {
                    try {
                        // Closes the file after a failed write; an error here adds nothing to the
                        // one already reported.
                        writer.close();
                    } catch (java.io.IOException ex2) {
                    }
                }
            }
        }
    }

    /**
     * Hides and releases the window only after setFinished; before that, both the window's close
     * box and the disabled close button have no effect.
     */
    private void closeDialog() {
        if (closeAllowed) {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Shows an empty modal log dialog that is already finished; setVisible blocks until the dialog
     * is closed, after which the process exits.
     */
    public static void main(String args[]) {
        LogDialog logDlg = new LogDialog(new javax.swing.JFrame(), true, "Test start", "Test end");
        logDlg.setFinished();
        logDlg.setVisible(true);
        System.exit(0);
    }

    /**
     * Appends one line of the form prefix, ": ", optional date-time, message and optional ":
     * cause" in the level's style; the date-time text is joined to the message without a
     * separator.
     */
    protected void addToDocumentEnd(Object message, Throwable t, int logLevel) {
        // Filtered messages return before anything is built; the calling level method has already
        // counted them.
        if (logLevel > this.logLevel) {
            return;
        }
        // message must not be null, because toString is called on it.
        String messageString = message.toString();
        if (t != null) {
            // Follows the cause chain only while the next cause is a RuntimeException: for t
            // wrapping RuntimeException A, which wraps an IOException B, the loop moves to A and
            // stops there, so A's text is appended.
            Throwable cause = t;
            while (cause.getCause() != null && cause.getCause() instanceof RuntimeException) {
                cause = cause.getCause();
            }
            messageString = messageString + ": " + cause.toString();
        }
        if (showDateTime) {
            messageString = java.text.DateFormat.getDateTimeInstance().format(new java.util.Date()) + messageString;
        }
        try {
            // The document length is read at insertion time, so each new line goes after all
            // earlier ones.
            this.logList.getStyledDocument().insertString(this.logList.getDocument().getLength(),
                    this.levelPrefix[logLevel] + (this.levelPrefix[logLevel].length() > 0 ? ": " : "") +
                            messageString + "\n",
                    this.attributes[logLevel]);
        } catch (javax.swing.text.BadLocationException ble) {
            // should not happen; nothing is inserted in this case
        }
        // Queued on the Swing event thread, this makes a rectangle near the bottom of the pane's
        // height visible, which keeps the newest lines in view.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // set the view of the scroll pane to the end of the log list
                logList.scrollRectToVisible(new java.awt.Rectangle(0, logList.getHeight() - 2, 1, 1));
            }
        });

    }

    /**
     * Each one-argument level method passes a null throwable to its two-argument form, which
     * counts the call and then hands over to addToDocumentEnd with its level number.
     */
    public void debug(Object message) {
        debug(message, null);
    }

    public void debug(Object message, Throwable t) {
        this.debugCount++;
        addToDocumentEnd(message, t, LOGLEVEL_DEBUG);
    }

    public void error(Object message) {
        error(message, null);
    }

    public void error(Object message, Throwable t) {
        this.errorCount++;
        addToDocumentEnd(message, t, LOGLEVEL_ERROR);
    }

    public void fatal(Object message) {
        fatal(message, null);
    }

    public void fatal(Object message, Throwable t) {
        this.fatalCount++;
        addToDocumentEnd(message, t, LOGLEVEL_FATAL);
    }

    public void info(Object message) {
        info(message, null);
    }

    public void info(Object message, Throwable t) {
        this.infoCount++;
        addToDocumentEnd(message, t, LOGLEVEL_INFO);
    }

    /**
     * A level is enabled when the threshold is at or above its number, so with the default WARN,
     * debug is off while error and warn are on.
     */
    public boolean isDebugEnabled() {
        return this.logLevel >= LOGLEVEL_DEBUG;
    }

    public boolean isErrorEnabled() {
        return this.logLevel >= LOGLEVEL_ERROR;
    }

    public boolean isFatalEnabled() {
        return this.logLevel >= LOGLEVEL_FATAL;
    }

    public boolean isInfoEnabled() {
        return this.logLevel >= LOGLEVEL_INFO;
    }

    public boolean isTraceEnabled() {
        return this.logLevel >= LOGLEVEL_TRACE;
    }

    public boolean isWarnEnabled() {
        return this.logLevel >= LOGLEVEL_WARN;
    }

    /**
     * The counters include messages filtered out by the threshold, so they report calls, not shown
     * lines.
     */
    public int getDebugCount() {
        return this.debugCount;
    }

    public int getErrorCount() {
        return this.errorCount;
    }

    public int getFatalCount() {
        return this.fatalCount;
    }

    public int getInfoCount() {
        return this.infoCount;
    }

    public int getTraceCount() {
        return this.traceCount;
    }

    /**
     * Method to obtain the number of Warn messages issued.
     * 
     * @return the number of Warn category messages logged.
     */
    public int getWarnCount() {
        return this.warnCount;
    }

    public void trace(Object message) {
        trace(message, null);
    }

    /**
     * Trace lines appear only when the threshold is set to LOGLEVEL_TRACE (5).
     */
    public void trace(Object message, Throwable t) {
        this.traceCount++;
        addToDocumentEnd(message, t, LOGLEVEL_TRACE);
    }

    /** Issue a warn level message */
    public void warn(Object message) {
        warn(message, null);
    }

    /** Issue a warn level message - with the exception appended if t is not null */
    public void warn(Object message, Throwable t) {
        this.warnCount++;
        addToDocumentEnd(message, t, LOGLEVEL_WARN);
    }

    public int getLogLevel() {
        return this.logLevel;
    }

    /**
     * No range check is made: a value above 5 shows every level, and a negative value hides every
     * level, fatal included, while the counts still grow.
     */
    public void setLogLevel(int newLevel) {
        this.logLevel = newLevel;
    }

    public boolean getShowDateTime() {
        return showDateTime;
    }

    /**
     * Affects only messages added after the call.
     */
    public void setShowDateTime(boolean show) {
        this.showDateTime = show;
    }

    /**
     * A 10-point serif font, used for every printed row and for measuring word wrap.
     */
    private static final java.awt.Font PRINT_FONT = new java.awt.Font("Serif", java.awt.Font.PLAIN, 10);
    // page borders and printable area in mm
    private static final int PAGE_BORDER_LEFT = 30;
    private static final int PAGE_BORDER_TOP = 20;
    /**
     * 30 mm left plus 160 mm width leaves 20 mm on the right of A4's 210 mm; the height below is
     * 297 - 40 = 257 mm.
     */
    private static final int PRINTABLE_PAGE_WIDTH = 160;
    // Height: Page height minus top and bottom border
    private static final int PRINTABLE_PAGE_HEIGHT = 297 - (2 * PAGE_BORDER_TOP);

    // rowsPerPage is rounded down so that no row exceeds the printable height
    public int print(java.awt.Graphics g, java.awt.print.PageFormat pageFormat, int pageIndex) {
        // The print service may call this several times for the same page index; only the first
        // call after lines was cleared wraps the text and fixes rowsPerPage, and later calls reuse
        // both.
        g.setFont(PRINT_FONT);
        g.setColor(Color.black);
        // move the origin to the imageable area
        g.translate((int) Math.ceil(pageFormat.getImageableX()), (int) Math.ceil(pageFormat.getImageableY()));
        int fontHeight = g.getFontMetrics().getHeight();
        int lineHeight = fontHeight;
        if (lines == null) {
            lines = new Vector();
            calculateRows(g.getFontMetrics(), pageFormat.getImageableWidth());
            // For example, an imageable height of 728.5 points and a 13-point line give (int)
            // 728.5 / 13 = 728 / 13 = 56 rows.
            rowsPerPage = (int) pageFormat.getImageableHeight() / lineHeight;
        }
        // Page k holds rows k * rowsPerPage up to (k + 1) * rowsPerPage - 1; with 120 lines and 56
        // rows per page, pages 0 to 2 exist, and page 3 starts at 168 >= 120, so NO_SUCH_PAGE ends
        // the job.
        if (pageIndex * rowsPerPage >= lines.size()) {
            return NO_SUCH_PAGE;
        }
        int y = 0;
        int x = 0;
        for (int i = pageIndex * rowsPerPage; i < lines.size() && i < rowsPerPage * (pageIndex + 1); i++) {
            // drawString takes the baseline, so each row is drawn one font height below the top of
            // its slot.
            g.drawString((String) lines.elementAt(i), x, y + fontHeight);
            y += lineHeight;
        }

        return PAGE_EXISTS;
    }

    /**
     * Greedy word wrap: the next word is added to the current line while the widened line still
     * fits the width, otherwise the line is emitted and the word starts a new one; a single word
     * wider than the width stays on one line unbroken.
     */
    private void calculateRows(FontMetrics fm, double width) {
        // Rows are split on the system line separator; an empty log still yields one empty row, so
        // page 0 is printed.
        String[] rows = logList.getText().split(System.getProperty("line.separator"));
        for (int i = 0; i < rows.length; i++) {
            String line;
            String[] words = rows[i].split(" ");
            line = words[0];
            // wrap the words into lines that fit the printable width
            for (int j = 1; j < words.length; j++) {
                // For width 100, if "aa bb" measures 80 and "aa bb cc" measures 120, then "aa bb"
                // is emitted and "cc" starts the next line.
                if (fm.stringWidth(line + " " + words[j]) > width) {
                    lines.addElement(line);
                    line = words[j];
                } else {
                    line = line + " " + words[j];
                }
            }
            lines.addElement(line);
        }
    }

    // enables closing, saving and printing once logging is finished
    public void setFinished() {
        // After this call the window can be closed and the current text saved or printed; later
        // log calls still append to the pane.
        this.saveButton.setEnabled(true);
        this.printButton.setEnabled(true);
        this.closeAllowed = true;
        this.closeButton.setEnabled(true);
        this.messageLabel.setText(this.endLabel);
    }

    /**
     * Action responses
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
        // Dispatches by comparing the event source with the three buttons, which all register this
        // dialog as their listener.
        if (this.closeButton.equals(e.getSource())) {
            closeDialog();
        } else if (this.saveButton.equals(e.getSource())) {
            doSave();
        } else if (this.printButton.equals(e.getSource())) {
            doPrint();
        }
    }
}
