/*
 * Shows a non-modal dialog with a progress bar, a caption label and a read-only, wrapping text
 * area, stacked in one GridBagLayout column and centred on the screen. Callers drive it through
 * setUpperBound, setCurrentValue and setInfoText. Both numeric setters rebuild the bar text from
 * the two stored fields, so the text always reads "current / bound" whichever setter ran last.
 * Closing the window hides and disposes the dialog.
 */
package at.jku.fim.CPSConverter.util;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

public class ProgressDialog extends JDialog {

	private static final long serialVersionUID = -7079615029938178332L;

	/**
	 * Kept so that setUpperBound can rebuild the bar text with the latest value.
	 */
	private int currentValue = 0;
	
	/**
	 * Stays 0 until setUpperBound is called, and setCurrentValue puts it in the bar text as it
	 * stands.
	 */
	private int upperBound = 0;
	
	private JTextArea infoTextArea;
	private JProgressBar progressBar;
	
	private static final int COL_COUNT = 40;
	private static final int TITLE_FONT_SIZE = 12;
	
	/**
	 * Constructor with parent frame.
	 * @param parent
	 * @param title
	 * @param txt
	 */
	public ProgressDialog(Frame parent, String title, String txt) {
		// Passing false makes the dialog non-modal, so making it visible does not block the
		// calling thread.
		super(parent, false);
		initialize(title, txt);
	}

	/**
	 * Constructor with parent dialog.
	 * @param parent
	 * @param title
	 * @param txt
	 */
	public ProgressDialog(Dialog parent, String title, String txt) {
		super(parent, false);
		initialize(title, txt);
	}
		
	/**
	 * This method initializes the dialog.
	 */
	private void initialize(String title, String txt) {
		setTitle(title);
		
		this.progressBar = new JProgressBar();		
		JLabel fieldNameJLabel = new JLabel();
		this.infoTextArea = new JTextArea();

		getContentPane().setLayout(new GridBagLayout());
		// JDialog only hides itself on close by default, so this listener sends the close event to
		// closeDialog, which also disposes it.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog(e);
			}
		});	   	   
	   
		//progress bar	   
	    this.progressBar.setString("0 / 100");
	    // Without this the bar paints no text, and the "current / bound" strings set later would
	    // never show.
	    this.progressBar.setStringPainted(true);
		GridBagConstraints progressBarGridBagConstraints = new GridBagConstraints();
		progressBarGridBagConstraints.gridx = 0;
		progressBarGridBagConstraints.gridy = 0;
		progressBarGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		progressBarGridBagConstraints.insets = new Insets(20, 10, 0, 10);
		// Of the three rows, the bar and the text area take extra width; the label keeps its
		// preferred size.
		progressBarGridBagConstraints.weightx = 1.0D;
		getContentPane().add(this.progressBar, progressBarGridBagConstraints);
	   
		//field name label
		fieldNameJLabel.setText(txt);
		fieldNameJLabel.setFont(new Font("Dialog", Font.PLAIN, TITLE_FONT_SIZE));
		GridBagConstraints fieldNameJLabelGridBagConstraints = new GridBagConstraints();
		fieldNameJLabelGridBagConstraints.gridx = 0;
		fieldNameJLabelGridBagConstraints.gridy = 1;
		fieldNameJLabelGridBagConstraints.insets = new Insets(10, 10, 0, 10);
		fieldNameJLabelGridBagConstraints.anchor = GridBagConstraints.WEST;
		getContentPane().add(fieldNameJLabel, fieldNameJLabelGridBagConstraints);

		//message textarea
		this.infoTextArea.setEditable(false);
		this.infoTextArea.setBorder(null);
		this.infoTextArea.setLineWrap(true);
		this.infoTextArea.setRows(2);
		this.infoTextArea.setColumns(COL_COUNT);
		this.infoTextArea.setText("");
		// Giving the text area the label's background makes the read-only text look like a label
		// rather than an input field.
		this.infoTextArea.setBackground(fieldNameJLabel.getBackground());
		GridBagConstraints valueTextAreaGridBagConstraints = new GridBagConstraints();
		valueTextAreaGridBagConstraints.gridx = 0;
		valueTextAreaGridBagConstraints.gridy = 2;
		valueTextAreaGridBagConstraints.fill = GridBagConstraints.BOTH;
		valueTextAreaGridBagConstraints.insets = new Insets(0, 10, 10, 10);
		valueTextAreaGridBagConstraints.weightx = 1.0D;
		// Only the text area has a vertical weight, so any extra height from resizing goes to it.
		valueTextAreaGridBagConstraints.weighty = 1.0D;
		getContentPane().add(this.infoTextArea, valueTextAreaGridBagConstraints);
		
		// Must come before centring so that getWidth and getHeight return the laid-out size.
		pack();
		
		//center dialog
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	    // On a 1920x1080 screen a 500x150 dialog is placed at (710, 465).
	    setBounds((dim.width - this.getWidth()) / 2, (dim.height - this.getHeight()) / 2, this.getWidth(), this.getHeight());
	}

	/**
	 * Close and dispose dialog.
	 * @param e
	 */
	private void closeDialog(WindowEvent e) {
		setVisible(false);
		dispose();
	}
	
	public static void main(String[] args) {
		// Opens a sample dialog owned by a new JFrame that is never shown.
		ProgressDialog dialog = new ProgressDialog(new JFrame(), "Progress", "Information:");
		dialog.setVisible(true);
	}

	/**
	 * Set the current value for the progress bar.
	 * 
	 * @param currentValue value between 0 and upper bound
	 */
	public void setCurrentValue(int currentValue) {
		this.currentValue = currentValue;		
		
		this.progressBar.setValue(this.currentValue);
		this.progressBar.setString(this.currentValue + " / " + this.upperBound);
	}
	
	
	/**
	 * Set the upper bound value for the progress bar.
	 * 
	 * @param upperBound
	 */
	public void setUpperBound(int upperBound) {
		this.upperBound = upperBound;
		
		// Changing the maximum rescales the fill, so a value of 25 with a bound of 200 fills one
		// eighth of the bar.
		this.progressBar.setMaximum(this.upperBound);
		this.progressBar.setString(this.currentValue + " / " + this.upperBound);
	}
	
	public void setInfoText(String text) {	
		this.infoTextArea.setText(text);		
	}
	
}
