package com.welvanix.findit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Drives the program's own windows in tests: the licence dialog, message dialogs, buttons and
 * fields, always on the event thread.
 */
public class Gui {

    static final long TIMEOUT_MS = 20000;

    /** A temporary file holding content, deleted when the test JVM ends. */
    public static File file(String content) throws IOException {
        File file = File.createTempFile("findit", ".tmp");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
        return file;
    }

    /** Runs the call on the event thread and returns its result. */
    public static <T> T onEdt(final Callable<T> call) throws Exception {
        final Object[] result = new Object[1];
        final Exception[] error = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                error[0] = e;
            }
        });
        if (error[0] != null) {
            throw error[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Runs on the event thread; a failed assertion there fails the test as it is. */
    public static void onEdt(final Runnable run) throws Exception {
        try {
            SwingUtilities.invokeAndWait(run);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e;
        }
    }

    /** Polls the condition on the event thread until it holds; fails after TIMEOUT_MS. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The showing dialog with this title. */
    public static JDialog dialog(final String title) throws Exception {
        final JDialog[] found = new JDialog[1];
        waitFor("dialog " + title, () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses "Continue Trial" in the licence dialog that every start without a key shows. */
    public static void continueTrial() throws Exception {
        click(button(dialog("FindIt 2.0"), "Continue Trial"));
    }

    /** Embeds FindIt in the owner frame as another program does, behind the licence dialog. */
    public static FindIt embed(final String patternFile, final String textFile, final JFrame owner) throws Exception {
        final FindIt[] findIt = new FindIt[1];
        Thread starter = new Thread(() -> findIt[0] = new FindIt(patternFile, textFile, owner, false));
        starter.start();
        continueTrial();
        starter.join(TIMEOUT_MS);
        assertNotNull("FindIt was not built", findIt[0]);
        return findIt[0];
    }

    /**
     * Closes the showing "FindIt" message dialog with its own button and returns its message. It
     * waits until the dialog is disposed: the searcher thread that showed it needs the event thread
     * for that, and the next search blocks the event thread until the searcher is done.
     */
    public static String closeMessage() throws Exception {
        return answer(null);
    }

    /** As closeMessage, pressing the button with this text, or the first for null. */
    public static String answer(final String buttonText) throws Exception {
        final JDialog message = dialog("FindIt");
        String text = onEdt(() -> {
            JOptionPane pane = find(message, JOptionPane.class, p -> true);
            find(pane, AbstractButton.class, b -> buttonText == null || buttonText.equals(b.getText())).doClick();
            return String.valueOf(pane.getMessage());
        });
        waitFor("message disposed", () -> !message.isDisplayable());
        return text;
    }

    public static void click(final AbstractButton button) throws Exception {
        onEdt(() -> button.doClick());
    }

    /** First component of the type below root that passes the test, depth first; null if none. */
    public static <T> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static AbstractButton button(Component root, final String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        assertNotNull("no button " + text, button);
        return button;
    }

    /** The combo boxes of this name below root, in layout order. */
    public static List<JComboBox> combos(Component root, String name) {
        List<JComboBox> found = new ArrayList<JComboBox>();
        if (root instanceof JComboBox && name.equals(root.getName())) {
            found.add((JComboBox) root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                found.addAll(combos(child, name));
            }
        }
        return found;
    }

    /** The combo of an option, as the Options tab's table holds it. */
    public static JComboBox optionCombo(final Component options, final int option) throws Exception {
        return onEdt(() -> (JComboBox) find(options, JTable.class, t -> true).getValueAt(option, 1));
    }

    /** Picks an entry of the combo as a user does, which runs the program's listeners. */
    public static void select(final JComboBox combo, final int index) throws Exception {
        onEdt(() -> combo.setSelectedIndex(index));
    }

    /** The label whose text holds part. */
    public static JLabel label(Component root, final String part) {
        JLabel label = find(root, JLabel.class, l -> l.getText() != null && l.getText().contains(part));
        assertNotNull("no label " + part, label);
        return label;
    }

    /** The icon button just before the label, as the builder lays out its plus and minus buttons. */
    public static AbstractButton buttonBefore(Component root, String labelText) throws Exception {
        final JLabel label = label(root, labelText);
        return onEdt(() -> {
            AbstractButton before = null;
            for (Component c : label.getParent().getComponents()) {
                if (c == label) {
                    break;
                }
                if (c instanceof AbstractButton) {
                    before = (AbstractButton) c;
                }
            }
            return before;
        });
    }

    /** The panel whose titled border starts with title. */
    public static JComponent titled(Component root, final String title) {
        JComponent panel = find(root, JComponent.class,
                c -> c.getBorder() instanceof TitledBorder && ((TitledBorder) c.getBorder()).getTitle().startsWith(title));
        assertNotNull("no panel " + title, panel);
        return panel;
    }

    /** The text field or pane inside the panel titled title. */
    public static JTextComponent text(Component root, String title) {
        return find(titled(root, title), JTextComponent.class, t -> true);
    }
}
