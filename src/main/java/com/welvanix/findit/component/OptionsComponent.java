/*
 * Builds the Options tab as a two-column table with one row per entry of
 * Options.FIND_LONG_OPTIONS: column 0 shows the option's label and column 1 holds a live JComboBox
 * preset from Options.OPTION_VALUES. The JComboBox objects are themselves the cell values, and the
 * custom renderer and editor hand them straight back to the table, so a change made in a combo is
 * reported to the caller's ActionListener rather than written to the model. The same listener
 * receives clicks on the reset button. handleReset, the callback registered through
 * Options.setResetListener, throws away the whole options panel and rebuilds it, so every combo
 * rereads the current values.
 */
package com.welvanix.findit.component;

import com.welvanix.findit.Options;
import com.welvanix.findit.model.OptionResetListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * FindIt application dialog "Options" component.
 */
public class OptionsComponent implements OptionResetListener {
    private static final String DEFAULT_OPTIONS_MSG = "Reset Options";
    /**
     * Shared by every option combo and the reset button. Each combo is named with its option
     * index, and the button carries Options.ACTION_RESET_OPTIONS as its action command, which is
     * what tells the event sources apart.
     */
    private ActionListener m_listener;
    private JButton m_defaultOptionsButton;
    /**
     * Replaced on every reset, while m_optionsPanelContainer stays the same panel so that the new
     * options panel can be swapped in at its CENTER.
     */
    private JPanel m_optionsPanel;
    private JPanel m_optionsPanelContainer;

    /**
    * Table cell renderer for search options.
    **/
    private TableCellRenderer OPTION_RENDERER = new ComboBoxRenderer();

    /**
    * Constant list representing options values "Yes" and "No".
    **/
    private static final String[] OPT_YES_NO_ARRAY = new String[] { "No", "Yes" };

    /**
    * Table cell editor supporting "Yes" and "No" options in a combo box.
    **/
    private final TableCellEditor OPT_YES_NO_EDITOR  = new ComboBoxEditor(new JComboBox(OPT_YES_NO_ARRAY));

    /**
    * Constant list representing scope of search "anywhere in file" and "anywhere in line".
    **/
    private static final String[] OPT_SEARCH_SCOPE_ARRAY = new String[] { "anywhere in file", "anywhere in line" };

    /**
    * Table cell editor supporting options in "Search Scope" combo box.
    **/
    private final TableCellEditor OPT_SEARCH_SCOPE_EDITOR = new ComboBoxEditor(new JComboBox(OPT_SEARCH_SCOPE_ARRAY));

    /**
     * Array of available option editors.
     */
    private TableCellEditor[] OPTION_EDITORS = new TableCellEditor[] {
        OPT_SEARCH_SCOPE_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR,
        OPT_YES_NO_EDITOR
    };

    private JPanel m_panel;

    public OptionsComponent(ActionListener listener) {
        // Must be assigned before createOptionsPanel runs, because every combo and the reset
        // button built there register this listener.
        m_listener = listener;

        m_panel = new JPanel();
        m_panel.setLayout(new BorderLayout());
        m_panel.setBorder(new EmptyBorder(5,5,5,5));

        // Options panel
        JPanel area1 = new JPanel(new BorderLayout());
        m_optionsPanel = createOptionsPanel();
        area1.add(m_optionsPanel, BorderLayout.CENTER);

        m_panel.add(area1, BorderLayout.CENTER);
        m_optionsPanelContainer = area1;

        // Register this comp with the Options class so that we will be notified when
        // defaults are restored.
        Options.setResetListener(this);
    }

    /**
     * Returns main panel for containing application dialog.
     *
     * @return  main component panel
     */
    public JPanel getPanel() {
        return m_panel;
    }

    /**
     * Removes the old panel, builds a new one (new model, new combos reading
     * Options.OPTION_VALUES, new reset button) and adds it at CENTER. revalidate recomputes the
     * layout and repaint redraws it; without these, the swap would not show until the next layout
     * pass.
     */
    public void handleReset() {
        m_optionsPanelContainer.remove(m_optionsPanel);
        m_optionsPanel = createOptionsPanel();
        m_optionsPanelContainer.add(m_optionsPanel, BorderLayout.CENTER);
        m_optionsPanelContainer.revalidate();
        m_optionsPanelContainer.repaint();
    }

    public void buildPanel(JPanel panel) {
    }

    /**
     * OPT_SEARCH_SCOPE gets the two scope choices and every other option gets the No/Yes pair. The
     * stored value is used directly as the selected index, so 0 selects "No" or "anywhere in file"
     * and 1 selects "Yes" or "anywhere in line". A value of -1 leaves nothing selected, and any
     * value below -1 or above 1 makes setSelectedIndex throw IllegalArgumentException.
     */
    private JComboBox getOptionCombo(int option) {
        JComboBox optCombo;
        switch (option) {
            case Options.OPT_SEARCH_SCOPE:
                optCombo = new JComboBox(OPT_SEARCH_SCOPE_ARRAY);
                break;
            default:
                optCombo = new JComboBox(OPT_YES_NO_ARRAY);
        }

        optCombo.setSelectedIndex(Options.OPTION_VALUES[option]);
        // Stores the option index as the combo's name, so that an event source can be traced back
        // to its option; for example, option 3 yields the name "3".
        optCombo.setName(Integer.toString(option));
        // The listener is added after the initial selection, so presetting the value fires no
        // event to it.
        optCombo.addActionListener(m_listener);

        return optCombo;
    }

    private JPanel createOptionsPanel() {
        JPanel optionsPanel = new JPanel(new BorderLayout());

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(new CompoundBorder(new CompoundBorder(new TitledBorder(""), new EmptyBorder(5,5,5,5)), new LineBorder(Color.DARK_GRAY, 1)));

        JPanel wrapperPanel = new JPanel(new BorderLayout());
        wrapperPanel.add(tablePanel, BorderLayout.NORTH);

        optionsPanel.setBorder(new CompoundBorder(new TitledBorder(""), new EmptyBorder(5,5,5,5)));

        // Build option table
        JTable optionsTable = new OptionsTable(new OptionsTableModel());
        optionsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        optionsTable.setColumnSelectionAllowed(false);
        optionsTable.setRowSelectionAllowed(false);

        // Minimum, maximum and preferred widths are all pinned, so the columns cannot be resized.
        // With AUTO_RESIZE_OFF the table stays 300 + 150 = 450 pixels wide instead of stretching
        // to its container.
        TableColumn col = optionsTable.getColumnModel().getColumn(0);
        col.setMaxWidth(300);
        col.setMinWidth(300);
        col.setPreferredWidth(300);

        col = optionsTable.getColumnModel().getColumn(1);
        col.setMaxWidth(150);
        col.setMinWidth(150);
        col.setPreferredWidth(150);

        optionsTable.setRowHeight(20);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(new EmptyBorder(5,5,5,5));
        // A new button is created on each rebuild, so this field always refers to the button
        // currently shown.
        m_defaultOptionsButton = new JButton(DEFAULT_OPTIONS_MSG);
        m_defaultOptionsButton.addActionListener(m_listener);
        // Gives reset clicks a command distinct from the combos' default "comboBoxChanged" action
        // command.
        m_defaultOptionsButton.setActionCommand(Options.ACTION_RESET_OPTIONS);

        buttonPanel.add(m_defaultOptionsButton, BorderLayout.EAST);

        tablePanel.add(buttonPanel, BorderLayout.SOUTH);
        // The table is added without a scroll pane, so no column header row is displayed and the
        // column names are held only by the model.
        tablePanel.add(optionsTable, BorderLayout.CENTER);

        // The wrapper sits at WEST and the table panel at the wrapper's NORTH, which keeps the
        // fixed-size table in the top-left corner instead of letting it stretch.
        optionsPanel.add(wrapperPanel, BorderLayout.WEST);
        return optionsPanel;
    }

    /**
     * Returns the cell value itself as the renderer component, so it works only where the value is
     * a Component, as the combos in column 1 are; any other value fails the cast with
     * ClassCastException.
     */
    class ComboBoxRenderer implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                return (Component)value;
        }
    }

    /**
     * Edits by handing the table the row's own combo, taken from the cell value, rather than the
     * combo given to the constructor. getCellEditorValue returns that same combo, so when editing
     * stops, setValueAt writes the identical object back.
     */
    class ComboBoxEditor extends DefaultCellEditor {
        JComboBox m_combo;
        JComboBox m_currentlyEdited;

        public ComboBoxEditor(JComboBox combo) {
            super(combo);
            m_combo = combo;
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            m_currentlyEdited = (JComboBox)value;
            return (Component)value;
        }

        public Object getCellEditorValue() {
            return m_currentlyEdited;
        }
    }

    class OptionsTable extends JTable {
        public OptionsTable(AbstractTableModel model) {
            super(model);
        }

        public TableCellRenderer getCellRenderer(int row, int col) {
            // JComboBox CellRenderer
            return (col == 1) ? OPTION_RENDERER : super.getCellRenderer(row, col);
        }

        public TableCellEditor getCellEditor(int row, int col) {
            if (col == 1) {
                // Chooses the editor by the option's index, not by the row. OPTION_EDITORS holds
                // the scope editor at index 0 and the Yes/No editor at indexes 1 to 11, so an
                // option index of 12 or more throws ArrayIndexOutOfBoundsException.
                return OPTION_EDITORS[Options.FIND_LONG_OPTIONS[row]];
            }
            return super.getCellEditor(row, col);
        }
    }

    class OptionsTableModel extends AbstractTableModel {
        private String[] columnNames = { "Option Name", "Option Value" };
        /**
         * Rows are sized and filled only once; a reset builds a new model rather than refreshing
         * this one.
         */
        private Object[][] data = new Object[Options.FIND_LONG_OPTIONS.length][];

        public OptionsTableModel() {
            for (int i=0; i < Options.FIND_LONG_OPTIONS.length; i++) {
                // Row i pairs the label of option FIND_LONG_OPTIONS[i] with a combo built for that
                // option. For example, if FIND_LONG_OPTIONS[0] were 5, row 0 would show
                // OPTION_STRINGS[5] and a combo named "5".
                data[i] = new Object[]{ Options.OPTION_STRINGS[Options.FIND_LONG_OPTIONS[i]], getOptionCombo(Options.FIND_LONG_OPTIONS[i]) };
            }
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public boolean isCellEditable(int row, int col) {
            // Only the value column is editable, which is what lets a click there reach the combo.
            return col == 1;
        }

        public void setValueAt(Object aValue, int row, int column) {
            // Receives the combo returned by ComboBoxEditor.getCellEditorValue, so the stored
            // object stays the same.
            data[row][column] = aValue;
        }
    }
}
