package com.welvanix.findit.treetable;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes also have column values, shown by a TreeTable. The column whose class
 * is TreeTableModel.class is drawn as the tree itself.
 */
public interface TreeTableModel extends TreeModel {

    public int getColumnCount();

    public String getColumnName(int column);

    public Class getColumnClass(int column);

    /**
     * Value of the given node in the given column.
     */
    public Object getValueAt(Object node, int column);
}
