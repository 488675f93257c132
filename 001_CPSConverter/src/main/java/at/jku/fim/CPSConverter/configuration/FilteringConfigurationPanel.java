/*
 * Builds the Swing panel for taxon filtering settings: a check box that switches filtering on or
 * off, an editable table of prefix and namespace pairs, and a text field for the filter
 * expression. The panel has no own copy of the settings. initialize copies the FilteringData child
 * of a ConfigurationData into the widgets, and storeBack writes the widget contents back into that
 * same child. Toggling the check box enables or disables the table and the field through
 * stateChanged. The inner table model holds the pairs in two parallel lists and keeps a blank last
 * row where new entries are typed.
 */
package at.jku.fim.CPSConverter.configuration;

import at.jku.fim.CPSConverter.util.Resources;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * A panel for the configuration of the taxon filtering settings
 */
public class FilteringConfigurationPanel extends JPanel implements ConfigurationPanel, ChangeListener{

	private static final long serialVersionUID = 5078775341964679199L;
	
	private JCheckBox taxonomyFilteringBox;
	private JTextField expressionField;
	private JTable prefixTable;
	/**
	 * Shared by the table and the Delete-key listener, so both act on the same rows.
	 */
	private MyTableModel tableModel;

	public FilteringConfigurationPanel() {
		super();
		setLayout(new FlowLayout(FlowLayout.LEFT));
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new GridBagLayout());
		
		taxonomyFilteringBox = new JCheckBox();
		JPanel outerFilteringPanel = new JPanel();
		JLabel prefixLabel = new JLabel();
		JLabel expressionLabel = new JLabel();
		expressionField = new JTextField();

		// The mnemonic is the first character of the resource text, so an empty message would
		// throw here.
		taxonomyFilteringBox.setMnemonic(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFilteringMnemonic").charAt(0));
		taxonomyFilteringBox.setText(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFilteringText"));
		taxonomyFilteringBox.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFilteringTT"));
		// The panel listens to its own check box; stateChanged then keeps the table and field
		// enabled only while filtering is selected.
		taxonomyFilteringBox.addChangeListener(this);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10,20,0,10);
		contentPanel.add(taxonomyFilteringBox, gbc);
		
		outerFilteringPanel.setLayout(new GridBagLayout());
		TitledBorder filteringBorder = new TitledBorder(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFiltering.title"));
		outerFilteringPanel.setBorder(filteringBorder);
		
		tableModel = new MyTableModel();
		prefixTable = new JTable(tableModel);
		prefixTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		prefixTable.getColumnModel().getColumn(0).setPreferredWidth(70);
		prefixTable.getColumnModel().getColumn(1).setPreferredWidth(500);
		
		prefixLabel.setText(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFiltering.prefix"));
		GridBagConstraints gbcFiltering = new GridBagConstraints();
		gbcFiltering.gridx = 0; gbcFiltering.gridy = 0;
		gbcFiltering.anchor = GridBagConstraints.EAST;
		gbcFiltering.insets = new Insets(10, 10, 0, 5);
		outerFilteringPanel.add(prefixLabel, gbcFiltering);

		prefixTable.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFiltering.prefixTT"));
		gbcFiltering = new GridBagConstraints();
		gbcFiltering.gridx = 1; gbcFiltering.gridy = 0;
		gbcFiltering.fill = GridBagConstraints.BOTH;
		gbcFiltering.weightx = 1.0; gbcFiltering.weighty = 1.0;
		gbcFiltering.insets = new Insets(10, 0, 0, 10);
		prefixTable.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				// getSelectedRow gives -1 when nothing is selected, and the blank last row has
				// index prefixes.size(); deleteRow ignores both, so Delete never removes the entry
				// row.
				if(e.getKeyCode() == KeyEvent.VK_DELETE)
					tableModel.deleteRow(prefixTable.getSelectedRow());
			}
		});
		
		// Wrapping the table in a scroll pane also shows its column headers; the 300x100 preferred
		// size limits the visible area.
		JScrollPane jsp = new JScrollPane(prefixTable);
		jsp.setPreferredSize(new Dimension(300,100));
		outerFilteringPanel.add(jsp, gbcFiltering);
		
		expressionLabel.setText(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFiltering.expression"));
		gbcFiltering = new GridBagConstraints();
		gbcFiltering.gridx = 0; gbcFiltering.gridy = 1;
		gbcFiltering.anchor = GridBagConstraints.EAST;
		gbcFiltering.insets = new Insets(10, 10, 10, 5);
		outerFilteringPanel.add(expressionLabel, gbcFiltering);
		
		expressionField.setToolTipText(Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFiltering.expressionTT"));
		expressionField.setColumns(35);
		gbcFiltering = new GridBagConstraints();
		gbcFiltering.gridx = 1; gbcFiltering.gridy = 1;
		gbcFiltering.fill = GridBagConstraints.HORIZONTAL;
		gbcFiltering.weightx = 1.0;
		gbcFiltering.insets = new Insets(10, 0, 10, 10);
		outerFilteringPanel.add(expressionField, gbcFiltering);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0; gbc.weighty = 1.0;
		gbc.insets = new Insets(0,10,10,10);
		contentPanel.add(outerFilteringPanel, gbc);
		
		add(contentPanel);
	}

	public JPanel getPanel() {
		return this;
	}

	public void initialize(ConfigurationData configuration) {
		
		// Casts the child without a check, so the configuration must already hold a FilteringData
		// part.
		FilteringData itsData = (FilteringData) configuration.getChildConfig(FilteringData.class);
		taxonomyFilteringBox.setSelected(itsData.doFilter());
		// Set explicitly because setSelected raises no change event when the box already has that
		// value, so stateChanged alone could leave a stale enabled state.
		prefixTable.setEnabled(itsData.doFilter());
		expressionField.setEnabled(itsData.doFilter());
		// The pairs are copied into the model's lists; the Hashtable is replaced only in
		// storeBack.
		tableModel.setPrefixTable(itsData.getPrefixes());
		expressionField.setText(itsData.getExpression());
		
	}

	public void storeBack(ConfigurationData configuration) {
		
		FilteringData itsData = (FilteringData) configuration.getChildConfig(FilteringData.class);
		itsData.setFilter(taxonomyFilteringBox.isSelected());
		// Only trimmed pairs with both prefix and namespace non-empty reach the stored table.
		itsData.setPrefixes(tableModel.getPrefixTable());
		itsData.setExpression(expressionField.getText());
		
	}

	public String getTitle() {
		return Resources.getMessage("guiconvert.configurationdialog.taxonPanel.title");
	}

	public String getTooltip() {
		return Resources.getMessage("guiconvert.configurationdialog.taxonPanel.TT");
	}

	public Icon getIcon() {
		return null;
	}

	public void stateChanged(ChangeEvent e) {
		
		if(taxonomyFilteringBox.equals(e.getSource())){
			prefixTable.setEnabled(taxonomyFilteringBox.isSelected());
			expressionField.setEnabled(taxonomyFilteringBox.isSelected());
		}
	}

	/**
	 * Always accepts the content, whatever takeSeriously is.
	 */
	public boolean validateContent(boolean takeSeriously) { 
		return true;
	}

	/**
	 * Table model holding prefix/namespace pairs; the last row is always an empty row for new entries.
	 */
	private static class MyTableModel extends AbstractTableModel{

		private static final long serialVersionUID = 1L;
		/**
		 * Row i is prefixes[i] with namespaces[i]; rowCount stays prefixes.size() + 1 for the
		 * blank entry row.
		 */
		private ArrayList prefixes = new ArrayList();
		private ArrayList namespaces = new ArrayList();
		private int rowCount = 1;
		
		public MyTableModel(){
			super();
		}
		
		public void setPrefixTable(Hashtable prefixTable){
			prefixes = new ArrayList();
			namespaces = new ArrayList();
			// Row order follows the Hashtable's key order, not the order the pairs were added.
			Iterator iter = prefixTable.keySet().iterator();
			while(iter.hasNext()){
				String prefix = (String) iter.next();
				prefixes.add(prefix);
				namespaces.add(prefixTable.get(prefix));
			}
			rowCount = prefixes.size() + 1;	
			fireTableDataChanged();
		}
		
		/**
		 * Rows are read in list order, so a repeated prefix keeps the namespace of its last row:
		 * rows ("x","a") then ("x","b") give x -> b.
		 */
		public Hashtable getPrefixTable(){
			Hashtable toReturn = new Hashtable();
			Iterator prefIterator = prefixes.iterator();
			Iterator nsIterator = namespaces.iterator();
			while(prefIterator.hasNext()){
				String prefix = ((String) prefIterator.next()).trim();
				String namespace = ((String) nsIterator.next()).trim();
				if(prefix.length() > 0 && namespace.length() > 0)
					toReturn.put(prefix, namespace);
			}
			return toReturn;
		}
		
		public String getColumnName(int columnIndex){
			if(columnIndex == 0)
				return Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFiltering.columnHeadingPrefix");
			else
				return Resources.getMessage("guiconvert.configurationdialog.taxonPanel.taxonFiltering.columnHeadingNS");
		}
		
		public int getRowCount() { return rowCount; }

		public int getColumnCount() { return 2; }

		public Object getValueAt(int rowIndex, int columnIndex) {
			// The blank entry row shows empty text in both columns.
			if(rowIndex == rowCount - 1)
				return "";
			else if(columnIndex == 0)
				return prefixes.get(rowIndex);
			return namespaces.get(rowIndex);
		}
		
		public boolean isCellEditable(int rowIndex, int columnIndex) { return true; }
		
		public void setValueAt(Object value, int rowIndex, int columnIndex){
			// Editing the blank row first appends an empty pair, so the set below has a valid
			// index. With 2 entries rowCount is 3; editing row 2 grows the lists to 3 and rowCount
			// to 4, and row 3 becomes the new blank row.
			if(rowIndex == rowCount - 1){
				prefixes.add("");
				namespaces.add("");
				rowCount++;
				fireTableRowsInserted(rowCount - 1, rowCount - 1);
			}
			if(columnIndex == 0)
				prefixes.set(rowIndex, value);
			else
				namespaces.set(rowIndex, value);
			fireTableCellUpdated(rowIndex, columnIndex);
			// A row whose prefix and namespace are both blank after an edit is removed, so typing
			// only spaces into the entry row adds it and then drops it again.
			if(((String) prefixes.get(rowIndex)).trim().length() <= 0 && ((String) namespaces.get(rowIndex)).trim().length() <= 0)
				deleteRow(rowIndex);
		}
		
		protected void deleteRow(int row){
			// The bound is prefixes.size(), not rowCount, so the blank row and negative indexes
			// are ignored.
			if(row >= 0 && row < prefixes.size()){
				prefixes.remove(row);
				namespaces.remove(row);
				rowCount--;
				fireTableRowsDeleted(row, row);
			}
		}
	}
	
}
