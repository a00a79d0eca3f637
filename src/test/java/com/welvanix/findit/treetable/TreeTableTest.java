/*
 * Checks that the rows of TreeTable follow expanding, collapsing and structure changes, using a
 * small mutable Node tree behind a two-column model. The fixture is root over a (leaf a1, leaf a2)
 * and b (leaf b1). Each test builds the table on the event thread and expands a. It then compares
 * the visible rows, read as a comma-separated name list, after simulated mouse presses or after
 * editing the Node lists and firing a structure change from root.
 */
package com.welvanix.findit.treetable;

import static com.welvanix.findit.Gui.onEdt;
import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The tree-table's rules: rows follow expanding, collapsing and structure changes.
 */
public class TreeTableTest {

    /**
     * Children live in a plain mutable list, so the tests can change the tree directly and then
     * announce the change through the model.
     */
    static class Node {
        final String m_name;
        final List<Node> m_children = new ArrayList<Node>();

        Node(String name, Node... children) {
            m_name = name;
            for (Node child : children) {
                m_children.add(child);
            }
        }
    }

    static class Model extends AbstractTreeTableModel {
        Model(Node root) {
            super(root);
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Children";
        }

        /**
         * Column 0 reports TreeTableModel.class; it is the column whose rows show node names and
         * expand handles in the tests below.
         */
        public Class getColumnClass(int column) {
            return column == 0 ? TreeTableModel.class : String.class;
        }

        public Object getValueAt(Object node, int column) {
            // Column 1 shows the child count as text, for example "2" for a.
            return column == 0 ? ((Node) node).m_name : String.valueOf(((Node) node).m_children.size());
        }

        public int getChildCount(Object node) {
            return ((Node) node).m_children.size();
        }

        public Object getChild(Object node, int index) {
            return ((Node) node).m_children.get(index);
        }

        /**
         * Leaves are decided by the name prefix, not by child count, so a, b and c stay expandable
         * branches.
         */
        public boolean isLeaf(Object node) {
            return ((Node) node).m_name.startsWith("leaf");
        }
    }

    private final Node m_a = new Node("a", new Node("leaf a1"), new Node("leaf a2"));
    private final Node m_b = new Node("b", new Node("leaf b1"));
    private final Node m_root = new Node("root", m_a, m_b);
    private final Model m_model = new Model(m_root);

    /**
     * Joins the column-0 value of each visible row with commas and no trailing comma, for example
     * "root,a,b".
     */
    private static String rows(TreeTable table) {
        StringBuilder names = new StringBuilder();
        for (int r = 0; r < table.getRowCount(); r++) {
            names.append(table.getValueAt(r, 0)).append(r + 1 < table.getRowCount() ? "," : "");
        }
        return names.toString();
    }

    /**
     * Dispatches a press synchronously at x pixels from the cell's left edge, centred vertically;
     * clicks distinguishes a single press from a double one.
     */
    private static void press(TreeTable table, int row, int x, int clicks) {
        Rectangle cell = table.getCellRect(row, 0, false);
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + x, cell.y + cell.height / 2, clicks, false));
    }

    @Test
    public void clickingANodeCollapsesAndExpandsItsRows() throws Exception {
        onEdt(() -> {
            TreeTable table = new TreeTable(m_model);
            table.getTree().expandPath(new TreePath(new Object[] { m_root, m_a }));
            assertEquals("root,a,leaf a1,leaf a2,b", rows(table));
            assertEquals("2", table.getValueAt(1, 1));

            // The tree's bounds for row 1 start at a's label, so 5 pixels left of them lands on
            // the handle and 5 pixels right lands on the label.
            Rectangle label = table.getTree().getRowBounds(1);
            press(table, 1, label.x - 5, 1);
            assertEquals("a click on the handle collapses", "root,a,b", rows(table));
            press(table, 1, label.x + 5, 1);
            assertEquals("a single click on the label does not", "root,a,b", rows(table));
            press(table, 1, label.x + 5, 2);
            assertEquals("a double click expands", "root,a,leaf a1,leaf a2,b", rows(table));
        });
    }

    @Test
    public void structureChangeShowsNewRowsAndKeepsOpenNodesOpen() throws Exception {
        onEdt(() -> {
            TreeTable table = new TreeTable(m_model);
            table.getTree().expandPath(new TreePath(new Object[] { m_root, m_a }));
            m_a.m_children.add(new Node("leaf a3"));
            m_root.m_children.add(new Node("c", new Node("leaf c1")));
            // The change is fired from the root path with null child indices and children,
            // announcing that everything below root may have changed.
            m_model.fireTreeStructureChanged(m_model, new Object[] { m_root }, null, null);
            // The new leaf shows under a, which stayed expanded, and c appears collapsed at the
            // end.
            assertEquals("root,a,leaf a1,leaf a2,leaf a3,b,c", rows(table));

            // a node closed again shows its new children when it opens
            TreePath b = new TreePath(new Object[] { m_root, m_b });
            // b is opened and closed again before its list changes, so the later expand must show
            // the children added while it was closed.
            table.getTree().expandPath(b);
            table.getTree().collapsePath(b);
            m_b.m_children.add(new Node("leaf b2"));
            m_model.fireTreeStructureChanged(m_model, new Object[] { m_root }, null, null);
            table.getTree().expandPath(b);
            assertEquals("root,a,leaf a1,leaf a2,leaf a3,b,leaf b1,leaf b2,c", rows(table));

            // Removing a also drops its expanded leaves from the rows, leaving only "root,b,c".
            m_root.m_children.remove(m_a);
            m_model.fireTreeStructureChanged(m_model, new Object[] { m_root }, null, null);
            assertEquals("root,b,c", rows(table));
        });
    }
}
