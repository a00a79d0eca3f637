/*
 * Drives the find panel of an embedded FindIt over small text files and checks the Matches
 * tree-table, the Extractions text and the messages shown. start loads the sample text on the
 * event thread, and search types into the native expression field. The tests combine these with
 * the Find and Find Next buttons, option changes and single keystrokes. Row checks use waitFor
 * because the table refreshes later, through invokeLater.
 */
package com.welvanix.findit;

import static com.welvanix.findit.Gui.button;
import static com.welvanix.findit.Gui.click;
import static com.welvanix.findit.Gui.closeMessage;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.text;
import static com.welvanix.findit.Gui.waitFor;
import static org.junit.Assert.assertEquals;

import com.welvanix.findit.treetable.TreeTable;

import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 3: finding in a text, with the Matches tree-table and the Extractions pane.
 */
public class FindTest {

    private FindIt m_findIt;
    private JPanel m_panel;

    @Before
    public void start() throws Exception {
        Options.initOptions();
        // The sample has cat at offsets 0 to 2, 12 at 4 to 5, dog at 7 to 9 and 34 at 11 to 12;
        // the table shows them one-based.
        final File file = Gui.file("cat 12 dog 34");
        m_findIt = Gui.embed(null, null, new JFrame());
        m_panel = m_findIt.getFindComponent().getPanel();
        onEdt(() -> m_findIt.getFindComponent().loadFile(file.getPath()));
    }

    private void search(final String expression) throws Exception {
        onEdt(() -> text(m_panel, "Native Regular Expression").setText(expression));
    }

    @Test
    public void findAllShowsEachMatchWithItsElements() throws Exception {
        onEdt(() -> m_findIt.setOption(Options.OPT_FIND_ALL, Options.OPT_VALUE_YES));
        search("([a-z]+) ([0-9]+)");
        click(button(m_panel, "Find"));
        assertEquals("Total number of matches: 2", closeMessage());

        final TreeTable table = find(m_panel, TreeTable.class, t -> true);
        // The root, two matches and two elements for each match make seven rows.
        waitFor("seven rows", () -> table.getRowCount() == 7);
        // Ranges are one-based and inclusive, so cat at offsets 0 to 2 shows as 1-3, and the root
        // row has an empty range and text.
        String[][] rows = {
            { "Matches", "", "" },
            { "Match 1", "1-6", "cat 12" },
            { "Element 1", "1-3", "cat" },
            { "Element 2", "5-6", "12" },
            { "Match 2", "8-13", "dog 34" },
            { "Element 1", "8-10", "dog" },
            { "Element 2", "12-13", "34" } };
        String[] headers = { "Group", "Range", "Text" };
        onEdt(() -> {
            for (int c = 0; c < headers.length; c++) {
                assertEquals(headers[c], table.getColumnName(c));
                for (int r = 0; r < rows.length; r++) {
                    assertEquals(rows[r][c], table.getValueAt(r, c));
                }
            }
        });
        // Each match gives one line of its captured groups, joined without a separator.
        assertEquals("cat12\ndog34\n", onEdt(() -> text(m_panel, "Extractions").getText()));
    }

    @Test
    public void findNextStopsAtEachMatchUntilTheEnd() throws Exception {
        // Keystroke searching is off so that setting the expression does not start a search before
        // Find is clicked.
        onEdt(() -> m_findIt.setOption(Options.OPT_SEARCH_AFTER_KEYSTROKE, Options.OPT_VALUE_NO));
        search("[0-9]+");
        final AbstractButton findNext = button(m_panel, "Find Next");
        click(button(m_panel, "Find"));
        waitFor("Find Next", () -> findNext.isVisible());
        final TreeTable table = find(m_panel, TreeTable.class, t -> true);
        assertEquals("Match 1", onEdt(() -> table.getValueAt(1, 0)));

        click(findNext);
        // The expression has no groups, so matches have no element rows, and the three rows are
        // the root, Match 1 and Match 2.
        waitFor("second match", () -> table.getRowCount() == 3 && "Match 2".equals(table.getValueAt(2, 0)));
        assertEquals("34", onEdt(() -> table.getValueAt(2, 2)));

        click(findNext);
        // A third Find Next finds nothing more, and the panel then shows the Find button again.
        assertEquals("Reached the end of file.", closeMessage());
        waitFor("Find again", () -> !findNext.isVisible() && button(m_panel, "Find").isVisible());
    }

    /** Find, then Find Next, then one more character typed at the end of the expression. */
    private TreeTable findTwiceThenType(final String typed) throws Exception {
        search("([a-z]+) ([0-9]+)");
        final AbstractButton findNext = button(m_panel, "Find Next");
        click(button(m_panel, "Find"));
        waitFor("Find Next", () -> findNext.isVisible());
        click(findNext);
        final TreeTable table = find(m_panel, TreeTable.class, t -> true);
        waitFor("second match", () -> table.getRowCount() == 7);

        onEdt(() -> {
            JTextComponent field = text(m_panel, "Native Regular Expression");
            // A single insertString is one document change, like one typed key, whereas setText
            // removes and then inserts.
            field.getDocument().insertString(field.getDocument().getLength(), typed, null);
            return null;
        });
        return table;
    }

    @Test
    public void keystrokeAfterFindNextStartsAfresh() throws Exception {
        // With a trailing space only "cat 12 " matches, at 1-7, because dog 34 ends the file; four
        // rows show the search began again from the start rather than after match 2.
        final TreeTable table = findTwiceThenType(" ");
        waitFor("only the new first match", () -> table.getRowCount() == 4 && "cat 12 ".equals(table.getValueAt(1, 2))
                && "1-7".equals(table.getValueAt(1, 1)) && "cat12\n".equals(text(m_panel, "Extractions").getText()));
    }

    @Test
    public void keystrokeAfterFindNextInLineScopeStartsAtTheLine() throws Exception {
        final File file = Gui.file("ab 1\ncat 12 dog 34\nef 5");
        onEdt(() -> {
            m_findIt.setOption(Options.OPT_SEARCH_SCOPE, Options.OPT_VALUE_ANYWHERE_IN_LINE);
            m_findIt.getFindComponent().loadFile(file.getPath());
            // Offset 5 is the c that begins the second line, since "ab 1" and its newline take
            // offsets 0 to 4.
            text(m_panel, "Text").setCaretPosition(5);
        });
        // Appending ? makes the digits optional. The expected match is cat 12 at 6-11, not ab 1 at
        // 1-4, so the new search begins at the caret's line.
        final TreeTable table = findTwiceThenType("?");
        waitFor("only the line's first match", () -> table.getRowCount() == 4 && "6-11".equals(table.getValueAt(1, 1))
                && "cat12\n".equals(text(m_panel, "Extractions").getText()));
    }

    @Test
    public void keystrokeRightAfterASearchEndsIsNotLost() throws Exception {
        final TreeTable table = find(m_panel, TreeTable.class, t -> true);
        // Fifty alternations check that the later of two back-to-back searches decides the shown
        // match: cat at 1-3 or dog at 8-10.
        for (int i = 0; i < 50; i++) {
            final String range = i % 2 == 0 ? "1-3" : "8-10";
            // setText removes, then inserts: two keystroke searches back to back
            search(i % 2 == 0 ? "cat" : "dog");
            waitFor("the match of search " + i, () -> table.getRowCount() == 2 && range.equals(table.getValueAt(1, 1)));
        }
    }

    @Test
    public void explicitFindReportsABadExpressionAndNoMatch() throws Exception {
        // An unbalanced parenthesis gets a parse message, and a valid expression without matches
        // gets a different one.
        search("(ab");
        click(button(m_panel, "Find"));
        assertEquals("The native expression could not be understood", closeMessage());
        search("zzz");
        click(button(m_panel, "Find"));
        assertEquals("The search resulted in no matches.", closeMessage());
    }
}
