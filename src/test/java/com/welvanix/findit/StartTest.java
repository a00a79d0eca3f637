/*
 * Starts the real program with no stored key and tries three malformed keys, each of which must
 * leave the licence dialog open with its error shown. Continue Trial must then open the main frame
 * with its four tabs, the builder and the trial notice. A second test embeds FindIt and checks the
 * About tab's version text and logo.
 */
package com.welvanix.findit;

import static com.welvanix.findit.Gui.button;
import static com.welvanix.findit.Gui.click;
import static com.welvanix.findit.Gui.dialog;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.label;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.titled;
import static com.welvanix.findit.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welvanix.findit.treetable.TreeTable;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Job 1 and 8: a user's start, through the licence dialog, to the frame with its four tabs.
 */
public class StartTest {

    @Test
    public void startShowsLicenceDialogThenTheTrialFrame() throws Exception {
        // The licence dialog only appears, and these checks only hold, when the key file is
        // absent.
        assertFalse("tests run without a key", new File(Globals.REG_FILE).exists());
        FindIt.main(new String[0]);

        final JDialog licence = dialog("FindIt 2.0");
        // The error label is found by part of its text and is hidden while no key has been
        // entered.
        final JLabel error = label(licence, "not recognized");
        assertFalse(onEdt(() -> error.isShowing()));
        for (final String key : new String[] { "12-345", "123-45", "123-4567" }) {
            // Hidden before each key, so the check after Enter shows that this key was refused and
            // not an earlier one.
            onEdt(() -> error.setVisible(false));
            onEdt(() -> find(licence, JTextField.class, f -> true).setText(key));
            click(button(licence, "Enter"));
            // A refused key leaves the dialog showing with the error visible.
            assertTrue("refused: " + key, onEdt(() -> error.isShowing() && licence.isShowing()));
        }

        click(button(licence, "Continue Trial"));
        final JFrame[] frame = new JFrame[1];
        // Polls every frame for a showing JFrame with this title; if several match, the last one
        // found is kept.
        waitFor("the FindIt frame", () -> {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame && f.isShowing() && "FindIt 2.0".equals(f.getTitle())) {
                    frame[0] = (JFrame) f;
                }
            }
            return frame[0] != null;
        });
        JTabbedPane tabs = onEdt(() -> find(frame[0], JTabbedPane.class, t -> true));
        String[] titles = { "Define Pattern", "Replace", "Options", "About" };
        // Checked count first, so a missing tab fails here instead of at getTitleAt.
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTitleAt(i));
        }
        Component definePattern = tabs.getComponentAt(0);
        assertNotNull(titled(definePattern, "Native Regular Expression"));
        assertNotNull(find(definePattern, TreeTable.class, t -> true));
        // The Define Pattern tab carries a label with "trial mode" when started without a key.
        assertNotNull("trial notice", label(definePattern, "trial mode"));
        // Continuing the trial writes no key file.
        assertFalse("no key is stored", new File(Globals.REG_FILE).exists());
    }

    @Test
    public void aboutTabShowsVersionAndLogo() throws Exception {
        FindIt findIt = Gui.embed(null, null, new JFrame());
        // Tab index 3 is About.
        Component about = findIt.getTabbedPane().getComponentAt(3);
        assertNotNull(label(about, "Version <b>2.0</b>"));
        JLabel logo = find(about, JLabel.class, l -> l.getIcon() != null);
        // The logo is the first label with an icon, and its icon is 16 pixels wide.
        assertEquals(16, ((ImageIcon) logo.getIcon()).getIconWidth());
    }
}
