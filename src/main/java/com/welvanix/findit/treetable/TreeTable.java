package com.welvanix.findit.treetable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A table over a TreeTableModel. Its rows are the visible rows of a JTree over the same model:
 * the TreeTableModel.class column is drawn by that tree, the other columns show the row node's
 * values. Expanding, collapsing and changes of the model change the rows.
 */
public class TreeTable extends JTable {

    private TreeRenderer m_tree;

    public TreeTable(TreeTableModel model) {
        super();
        m_tree = new TreeRenderer(new TreeView(model));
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
     * The model as the tree sees it. A JTree closes every node below a structure change, and the
     * searcher reports one after every match. Where the open nodes below the changed one still
     * have their shown children first, the change reaches the tree as the insertion of the new
     * children, so that open nodes stay open; closed nodes below it are changed as a whole.
     * Anything else reaches the tree as it is.
     */
    class TreeView implements TreeModel, TreeModelListener {

        private TreeTableModel m_model;

        private EventListenerList m_listeners = new EventListenerList();

        TreeView(TreeTableModel model) {
            m_model = model;
            m_model.addTreeModelListener(this);
        }

        public Object getRoot() {
            return m_model.getRoot();
        }

        public Object getChild(Object parent, int index) {
            return m_model.getChild(parent, index);
        }

        public int getChildCount(Object parent) {
            return m_model.getChildCount(parent);
        }

        public boolean isLeaf(Object node) {
            return m_model.isLeaf(node);
        }

        public int getIndexOfChild(Object parent, Object child) {
            return m_model.getIndexOfChild(parent, child);
        }

        public void valueForPathChanged(TreePath path, Object newValue) {
            m_model.valueForPathChanged(path, newValue);
        }

        public void addTreeModelListener(TreeModelListener listener) {
            m_listeners.add(TreeModelListener.class, listener);
        }

        public void removeTreeModelListener(TreeModelListener listener) {
            m_listeners.remove(TreeModelListener.class, listener);
        }

        /**
         * Passes an event on, the last added listener first: 0 changed, 1 inserted, 2 removed,
         * 3 structure changed.
         */
        private void forward(int kind, TreeModelEvent event) {
            Object[] listeners = m_listeners.getListenerList();
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                TreeModelListener listener = (TreeModelListener) listeners[i + 1];
                switch (kind) {
                    case 0:
                        listener.treeNodesChanged(event);
                        break;
                    case 1:
                        listener.treeNodesInserted(event);
                        break;
                    case 2:
                        listener.treeNodesRemoved(event);
                        break;
                    default:
                        listener.treeStructureChanged(event);
                }
            }
        }

        public void treeNodesChanged(TreeModelEvent event) {
            forward(0, event);
        }

        public void treeNodesInserted(TreeModelEvent event) {
            forward(1, event);
        }

        public void treeNodesRemoved(TreeModelEvent event) {
            forward(2, event);
        }

        public void treeStructureChanged(TreeModelEvent event) {
            TreePath changed = event.getTreePath();
            if (changed == null || !m_tree.isExpanded(changed)) {
                forward(3, event);
                return;
            }
            // the shown children of each open node, and the closed nodes, below the changed one
            LinkedHashMap shown = new LinkedHashMap();
            ArrayList closed = new ArrayList();
            shown.put(changed, new ArrayList());
            for (int row = m_tree.getRowForPath(changed) + 1; row < m_tree.getRowCount(); row++) {
                TreePath path = m_tree.getPathForRow(row);
                if (path.getPathCount() <= changed.getPathCount()) {
                    break;
                }
                ((ArrayList) shown.get(path.getParentPath())).add(path.getLastPathComponent());
                if (m_tree.isExpanded(path)) {
                    shown.put(path, new ArrayList());
                }
                else if (!m_model.isLeaf(path.getLastPathComponent())) {
                    closed.add(path);
                }
            }
            for (Iterator open = shown.entrySet().iterator(); open.hasNext();) {
                Map.Entry entry = (Map.Entry) open.next();
                Object node = ((TreePath) entry.getKey()).getLastPathComponent();
                ArrayList children = (ArrayList) entry.getValue();
                if (m_model.getChildCount(node) < children.size()) {
                    forward(3, event);
                    return;
                }
                for (int i = 0; i < children.size(); i++) {
                    if (m_model.getChild(node, i) != children.get(i)) {
                        forward(3, event);
                        return;
                    }
                }
            }
            for (int i = 0; i < closed.size(); i++) {
                forward(3, new TreeModelEvent(event.getSource(), (TreePath) closed.get(i)));
            }
            for (Iterator open = shown.entrySet().iterator(); open.hasNext();) {
                Map.Entry entry = (Map.Entry) open.next();
                Object node = ((TreePath) entry.getKey()).getLastPathComponent();
                int from = ((ArrayList) entry.getValue()).size();
                int count = m_model.getChildCount(node);
                if (count > from) {
                    int[] indices = new int[count - from];
                    Object[] children = new Object[count - from];
                    for (int i = 0; i < indices.length; i++) {
                        indices[i] = from + i;
                        children[i] = m_model.getChild(node, from + i);
                    }
                    forward(1, new TreeModelEvent(event.getSource(), (TreePath) entry.getKey(), indices, children));
                }
            }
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
