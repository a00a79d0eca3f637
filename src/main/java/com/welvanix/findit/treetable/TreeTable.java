package com.welvanix.findit.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A table over a TreeTableModel. Its rows are the visible rows of a JTree that shares the model:
 * the TreeTableModel.class column is drawn by that tree, the other columns show the row node's
 * values. Expanding, collapsing and structure changes of the model change the rows.
 */
public class TreeTable extends JTable {

    /**
     * Orders tree paths parents first, so a child is reopened only after its parent.
     */
    private static final Comparator BY_DEPTH = new Comparator() {
        public int compare(Object a, Object b) {
            return ((TreePath) a).getPathCount() - ((TreePath) b).getPathCount();
        }
    };

    private TreeRenderer m_tree;

    public TreeTable(TreeTableModel model) {
        super();
        m_tree = new TreeRenderer(model);
        m_tree.setRootVisible(true);
        m_tree.setShowsRootHandles(true);
        // the tree draws one table row per tree row, so both must have the same height
        m_tree.setRowHeight(getRowHeight());

        setModel(new TreeRows(model));
        setDefaultRenderer(TreeTableModel.class, m_tree);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        addMouseListener(new ToggleListener());
    }

    /**
     * The tree that draws the tree column and decides which nodes are rows.
     */
    public JTree getTree() {
        return m_tree;
    }

    /**
     * Table rows are the tree's visible rows. Changes are passed on to the table on the event
     * thread, once for any number of changes in between.
     */
    class TreeRows extends AbstractTableModel implements TreeModelListener, TreeExpansionListener {

        private TreeTableModel m_model;

        private volatile boolean m_refreshPending = false;

        TreeRows(TreeTableModel model) {
            m_model = model;
            m_model.addTreeModelListener(this);
            m_tree.addTreeExpansionListener(this);
        }

        public int getRowCount() {
            return m_tree.getRowCount();
        }

        public int getColumnCount() {
            return m_model.getColumnCount();
        }

        public String getColumnName(int column) {
            return m_model.getColumnName(column);
        }

        public Class getColumnClass(int column) {
            return m_model.getColumnClass(column);
        }

        public Object getValueAt(int row, int column) {
            TreePath path = m_tree.getPathForRow(row);
            return path != null ? m_model.getValueAt(path.getLastPathComponent(), column) : null;
        }

        private void refresh() {
            if (m_refreshPending) {
                return;
            }
            m_refreshPending = true;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_refreshPending = false;
                    fireTableDataChanged();
                }
            });
        }

        public void treeExpanded(TreeExpansionEvent event) {
            refresh();
        }

        public void treeCollapsed(TreeExpansionEvent event) {
            refresh();
        }

        public void treeNodesChanged(TreeModelEvent event) {
            refresh();
        }

        public void treeNodesInserted(TreeModelEvent event) {
            refresh();
        }

        public void treeNodesRemoved(TreeModelEvent event) {
            refresh();
        }

        public void treeStructureChanged(TreeModelEvent event) {
            refresh();
        }
    }

    /**
     * The tree as the renderer of the tree column. It is as tall as the table and is shifted up so
     * that the row being drawn lands in its cell.
     */
    class TreeRenderer extends JTree implements TableCellRenderer {

        private int m_visibleRow;

        TreeRenderer(TreeModel model) {
            super(model);
        }

        /**
         * A JTree forgets every expanded node below a changed one. This keeps open the nodes
         * that were open and are still in the model.
         */
        protected TreeModelListener createTreeModelListener() {
            final TreeModelListener handler = super.createTreeModelListener();
            return new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent event) {
                    handler.treeNodesChanged(event);
                }

                public void treeNodesInserted(TreeModelEvent event) {
                    handler.treeNodesInserted(event);
                }

                public void treeNodesRemoved(TreeModelEvent event) {
                    handler.treeNodesRemoved(event);
                }

                public void treeStructureChanged(TreeModelEvent event) {
                    ArrayList open = new ArrayList();
                    Enumeration paths = getExpandedDescendants(event.getTreePath());
                    while (paths != null && paths.hasMoreElements()) {
                        open.add(paths.nextElement());
                    }
                    handler.treeStructureChanged(event);
                    Collections.sort(open, BY_DEPTH);
                    for (int i = 0; i < open.size(); i++) {
                        TreePath path = (TreePath) open.get(i);
                        // a removed node has no row
                        if (getRowForPath(path) >= 0) {
                            expandPath(path);
                        }
                    }
                }
            };
        }

        public void setBounds(int x, int y, int width, int height) {
            super.setBounds(x, 0, width, TreeTable.this.getHeight());
        }

        public void paint(Graphics g) {
            g.translate(0, -m_visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            m_visibleRow = row;
            return this;
        }
    }

    /**
     * A click on a node's handle, left of its label, or a double click on the label opens or
     * closes the node.
     */
    class ToggleListener extends MouseAdapter {

        public void mousePressed(MouseEvent e) {
            int row = rowAtPoint(e.getPoint());
            int column = columnAtPoint(e.getPoint());
            if (row < 0 || column < 0 || getColumnClass(column) != TreeTableModel.class) {
                return;
            }
            TreePath path = m_tree.getPathForRow(row);
            Rectangle label = m_tree.getPathBounds(path);
            int x = e.getX() - getCellRect(row, column, false).x;
            if (label != null && (x < label.x || e.getClickCount() == 2)) {
                if (m_tree.isExpanded(path)) {
                    m_tree.collapsePath(path);
                }
                else {
                    m_tree.expandPath(path);
                }
            }
        }
    }
}
