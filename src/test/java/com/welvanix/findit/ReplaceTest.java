/*
 * Replaces in a temporary file holding "cat 12 dog 34". Each test opens the Replace tab and sets a
 * native expression with two groups. It then builds replace rows that yield "$1-x". Replace is
 * pressed under different options, and the match count is read from the message dialog while the
 * preview and text panes are compared. closeMessage waits for that dialog to be disposed before
 * the next step, since the searcher thread that showed it needs the event thread.
 */
package com.welvanix.findit;

import static com.welvanix.findit.Gui.button;
import static com.welvanix.findit.Gui.buttonBefore;
import static com.welvanix.findit.Gui.click;
import static com.welvanix.findit.Gui.closeMessage;
import static com.welvanix.findit.Gui.combos;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.optionCombo;
import static com.welvanix.findit.Gui.select;
import static com.welvanix.findit.Gui.text;
import static com.welvanix.findit.Gui.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 4: replacing, with the replace rows, the preview and one-at-a-time replacing.
 */
public class ReplaceTest {

    /**
     * Rebuilt by start before every test, along with the temp file it reads.
     */
    private FindIt m_findIt;
    private JPanel m_panel;

    /**
     * Sets an option through the program's own setter on the event thread, rather than through the
     * Options table.
     */
    private void option(final int option, final int value) throws Exception {
        onEdt(() -> m_findIt.setOption(option, value));
    }


    /**
     * The text of the field under the "Native Replace Expression" title.
     */
    private String replaceExpression() throws Exception {
        return onEdt(() -> text(m_panel, "Native Replace Expression").getText());
    }

    @Before
    public void start() throws Exception {
        Options.initOptions();
        m_findIt = Gui.embed(null, Gui.file("cat 12 dog 34").getPath(), new JFrame());
        m_panel = m_findIt.getFindComponent().getPanel();
        // Search after keystroke is switched off before the expression is typed in.
        option(Options.OPT_SEARCH_AFTER_KEYSTROKE, Options.OPT_VALUE_NO);
        // Tab index 1 is the Replace tab.
        onEdt(() -> m_findIt.getTabbedPane().setSelectedIndex(1));
        // Two groups, letters then digits: "cat 12" gives $1 = cat and $2 = 12, and "dog 34" gives
        // dog and 34.
        onEdt(() -> text(m_panel, "Native Regular Expression").setText("([a-z]+) ([0-9]+)"));

        // replace with: extracted element 1, followed by new text "-x"
        select(combos(m_panel, "replaceTypeCombo").get(0), 1);
        // Adds a second replace row.
        click(buttonBefore(m_panel, "Add another replacement element"));
        // Its text field holds the new text that follows the extracted element.
        onEdt(() -> find(combos(m_panel, "replaceTypeCombo").get(1).getParent(), JTextField.class, f -> true).setText("-x"));
        // Row 0 with type 1 is extracted element 1, giving $1, and row 1 appends "-x".
        assertEquals("$1-x", replaceExpression());
    }

    @Test
    public void replaceAllWithPreviewChangesOnlyThePreview() throws Exception {
        // The preview is on by default, so this replace-all writes only the preview pane.
        option(Options.OPT_REPLACE_ALL, Options.OPT_VALUE_YES);
        click(button(m_panel, "Replace"));
        // Two matches, "cat 12" and "dog 34"; each becomes its first group plus -x.
        assertEquals("Total number of matches: 2", closeMessage());
        assertEquals("cat-x dog-x", onEdt(() -> text(m_panel, "Replace Preview").getText()));
        // The source text keeps its original content.
        assertEquals("cat 12 dog 34", onEdt(() -> text(m_panel, "Text").getText()));
    }

    @Test
    public void ignoreCaseHoldsForThePreviewToo() throws Exception {
        option(Options.OPT_REPLACE_ALL, Options.OPT_VALUE_YES);
        // Ignore case is set through the Options tab's combo, the way a user would set it.
        select(optionCombo(m_findIt.getTabbedPane().getComponentAt(2), Options.OPT_IGNORE_CASE), Options.OPT_VALUE_YES);
        // Upper-case classes now match the lower-case words, so the count and the preview are the
        // same as before.
        onEdt(() -> text(m_panel, "Native Regular Expression").setText("([A-Z]+) ([0-9]+)"));
        click(button(m_panel, "Replace"));
        assertEquals("Total number of matches: 2", closeMessage());
        assertEquals("cat-x dog-x", onEdt(() -> text(m_panel, "Replace Preview").getText()));
    }

    @Test
    public void replaceAllWithoutPreviewChangesTheText() throws Exception {
        // With the preview off, the replacement goes into the Text pane itself.
        option(Options.OPT_SHOW_PREVIEW, Options.OPT_VALUE_NO);
        option(Options.OPT_REPLACE_ALL, Options.OPT_VALUE_YES);
        click(button(m_panel, "Replace"));
        assertEquals("Total number of matches: 2", closeMessage());
        assertEquals("cat-x dog-x", onEdt(() -> text(m_panel, "Text").getText()));
    }

    @Test
    public void replaceOneAtATimeOffersReplaceNextAlsoToEnter() throws Exception {
        option(Options.OPT_SHOW_PREVIEW, Options.OPT_VALUE_NO);
        // "$1 0" leaves each replaced match matching, so a Replace from the top would replace it again
        onEdt(() -> find(combos(m_panel, "replaceTypeCombo").get(1).getParent(), JTextField.class, f -> true).setText(" 0"));
        // Looked up before Replace; it becomes visible once the first replacement is made.
        final AbstractButton next = button(m_panel, "Replace Next");
        click(button(m_panel, "Replace"));
        waitFor("Replace Next", () -> next.isVisible());
        // Only the first match is replaced: "cat 12" becomes cat plus " 0".
        assertEquals("cat 0 dog 34", onEdt(() -> text(m_panel, "Text").getText()));

        // Enter in the native replace expression goes on as Replace Next does
        onEdt(() -> {
            JTextComponent field = text(m_panel, "Native Replace Expression");
            for (KeyListener listener : field.getKeyListeners()) {
                // The field's key listeners are called directly with a synthetic Enter press, so
                // the field needs no focus.
                listener.keyPressed(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
        // The replacement happens after the listener returns, so the text is polled; "dog 34"
        // becomes "dog 0".
        waitFor("second replacement", () -> "cat 0 dog 0".equals(text(m_panel, "Text").getText()));
    }

    @Test
    public void extractedElementKeepsItsGroupWhenALaterRowIsRemoved() throws Exception {
        // Two more pattern builder rows are added, and the extracted element combo now offers
        // their groups.
        click(buttonBefore(m_panel, "Add another element"));
        click(buttonBefore(m_panel, "Add another element"));
        // Entry 1 of the first replace row's extraction combo refers to group 2, giving $2-x.
        select(combos(m_panel, "extractionsCombo").get(0), 1);
        assertEquals("$2-x", replaceExpression());
        // The builder is left with two element rows.
        click(buttonBefore(m_panel, "Remove last element"));
        assertEquals(2, combos(m_panel, "elementTypeCombo").size());
        // The reference still reads $2 after the later row is gone.
        assertEquals("$2-x", replaceExpression());
    }
}
