package com.welvanix.findit.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Holds the root and the tree model listeners. Subclasses give the children, the leaves and the
 * column values.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

    protected Object m_root;

    protected EventListenerList m_listeners = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        m_root = root;
    }

    public Object getRoot() {
        return m_root;
    }

    /**
     * Position of child under parent, or -1 when it is not one of its children.
     */
    public int getIndexOfChild(Object parent, Object child) {
        int num = getChildCount(parent);
        for (int i = 0; i < num; i++) {
            if (getChild(parent, i) == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Nodes are not edited, so there is nothing to change.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public void addTreeModelListener(TreeModelListener listener) {
        m_listeners.add(TreeModelListener.class, listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        m_listeners.remove(TreeModelListener.class, listener);
    }

    /**
     * Tells every listener, the last added first, that the structure below path changed.
     * childIndices and children may be null.
     */
    public void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        TreeModelEvent event = new TreeModelEvent(source, path, childIndices, children);
        Object[] listeners = m_listeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            ((TreeModelListener) listeners[i + 1]).treeStructureChanged(event);
        }
    }
}
