/*
 * Checks that a FindIt embedded in a caller's frame reports that frame and shows its find panel on
 * the first tab with the file's text loaded. It also checks the regular and replace expressions
 * built from edited rows, and that an option change reaches both the Options table and the visible
 * panel.
 */
package com.welvanix.findit;

import static com.welvanix.findit.Gui.combos;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.text;
import static com.welvanix.findit.Gui.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Job 9: FindIt's panel inside another program's frame.
 */
public class EmbedTest {

    @Test
    public void ownerFrameGetsAReadyPanelAndTheExpressions() throws Exception {
        // Options keeps its values in static arrays, read below through OPTION_VALUES, so they are
        // set up before the panel is built.
        Options.initOptions();
        File file = Gui.file("abc abd");
        final JFrame owner = new JFrame();
        final FindIt findIt = Gui.embed(null, file.getPath(), owner);
        onEdt(() -> owner.getContentPane().add(findIt.getPanel()));
        assertSame(owner, findIt.getFrame());
        final JPanel panel = findIt.getFindComponent().getPanel();
        assertSame(panel, findIt.getTabbedPane().getComponentAt(0));
        assertEquals("abc abd", onEdt(() -> text(panel, "Text").getText()));

        // The first text field in the first element row's container is that row's literal field,
        // and typing ab into it yields the captured group (ab).
        onEdt(() -> find(combos(panel, "elementTypeCombo").get(0).getParent(), JTextField.class, f -> true).setText("ab"));
        assertEquals("(ab)", findIt.getRegularExpression());
        onEdt(() -> findIt.getTabbedPane().setSelectedIndex(1));
        onEdt(() -> find(combos(panel, "replaceTypeCombo").get(0).getParent(), JTextField.class, f -> true).setText("X$"));
        // The replace literal X$ comes back with the dollar escaped, written X\\$ in Java source,
        // so a replacement does not read it as a group reference.
        assertEquals("X\\$", findIt.getReplaceExpression());

        onEdt(() -> findIt.setOption(Options.OPT_SHOW_NATIVE, Options.OPT_VALUE_NO));
        assertEquals(Options.OPT_VALUE_NO, Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE]);
        assertFalse(titled(panel, "Native Regular Expression").getParent().isVisible());
    }
}
