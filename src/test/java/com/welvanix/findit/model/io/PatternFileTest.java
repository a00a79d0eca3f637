/*
 * Checks that a pattern saved from one embedded find component reopens unchanged in another, and
 * that bad pattern files fail with a reason. The first test builds the pattern through the builder
 * and checks the generated expressions. It then saves the pattern on the event thread and reads
 * the native expression fields back from a second instance opened with the file. The second test
 * drives PatternLoader and PatternWriter directly, then the component itself. The third walks the
 * New Pattern button through its confirm prompt and save dialog, using the Gui helpers to answer
 * and close windows.
 */
package com.welvanix.findit.model.io;

import static com.welvanix.findit.Gui.answer;
import static com.welvanix.findit.Gui.buttonBefore;
import static com.welvanix.findit.Gui.click;
import static com.welvanix.findit.Gui.closeMessage;
import static com.welvanix.findit.Gui.combos;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.text;
import static com.welvanix.findit.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvanix.findit.FindComponent;
import com.welvanix.findit.FindIt;
import com.welvanix.findit.Gui;
import com.welvanix.findit.model.RegExBuilder;
import com.welvanix.findit.model.RegExElementBean;
import com.welvanix.findit.model.ReplaceElement;
import com.welvanix.findit.regex.RegExEngineManager;
import com.welvanix.findit.regex.RegExProperties;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job 6: a pattern saved to a file comes back the same, and a file that is no pattern is refused.
 */
public class PatternFileTest {

    /**
     * Fetches the child at index and casts it, so the test can reach the sub-elements that a type
     * change creates.
     */
    private static RegExElementBean child(RegExElementBean bean, int index) {
        return (RegExElementBean) bean.getChildElements().elementAt(index);
    }

    @Test
    public void savedPatternOpensWithTheSameExpressionsAndColour() throws Exception {
        FindComponent first = Gui.embed(null, null, new JFrame()).getFindComponent();
        RegExBuilder builder = first.getRegExBuilder();
        // The builder starts with one root expression whose first child is reshaped below into the
        // uncaptured literal that becomes "^id" in the expected expression.
        RegExElementBean root = (RegExElementBean) builder.getExpressions().elementAt(0);
        RegExElementBean begins = child(root, 0);
        builder.changeRegExElementType(begins, RegExBuilder.BEGINS_WITH_ELEM);
        begins.setLiteralValue("id");
        begins.setIsCaptured(false);
        // Each added element is appended to root; this digit class with a one-or-more quantifier
        // becomes "([0-9]+)", capture group 1.
        RegExElementBean digits = builder.addRegExElement(root);
        builder.changeRegExCharClass(digits, RegExBuilder.DIGIT_ELEM, false);
        builder.changeRegExQuantifierType(digits, RegExBuilder.ONE_OR_MORE_ELEM);
        final Color colour = new Color(10, 20, 30);
        digits.setColor(colour);
        RegExElementBean oneOf = builder.addRegExElement(root);
        builder.changeRegExElementType(oneOf, RegExBuilder.THEN_CONTAINS_ONE_OF_ELEM);
        // The one-of element holds one alternative per child, each carrying its literal in its own
        // first child; these give "(a|b)", capture group 2.
        child(child(oneOf, 0), 0).setLiteralValue("a");
        child(child(oneOf, 1), 0).setLiteralValue("b");
        // The first replace element now refers to capture 2, and the appended literal follows it,
        // so the replace expression reads "$2-x".
        ReplaceElement extracted = (ReplaceElement) builder.getReplaceElements().elementAt(0);
        extracted.setType(ReplaceElement.TYPE_CAPTURE);
        extracted.setCaptureId(2);
        builder.addReplaceElement().setLiteral("-x");

        // The expression is generated with the properties of the Jakarta ORO engine, which fix its
        // syntax for the assertion below.
        RegExProperties props = RegExEngineManager.getInstance().getEngineInstance("com.welvanix.findit.regex.JakartaOROEngine").getRegExProperties();
        String expression = builder.createExpression(root, props);
        assertEquals("^id([0-9]+)(a|b)", expression);
        assertEquals("$2-x", builder.createReplaceExpression());

        final File file = Gui.file("");
        // Saving runs on the event dispatch thread, as does every Swing call in these tests.
        onEdt(() -> first.savePattern(file.getPath()));

        // the first command-line argument opens the pattern in a fresh component
        FindIt second = Gui.embed(file.getPath(), null, new JFrame());
        final JPanel panel = second.getFindComponent().getPanel();
        assertEquals(expression, onEdt(() -> text(panel, "Native Regular Expression").getText()));
        // The replace field is read only after tab 1 is selected.
        onEdt(() -> second.getTabbedPane().setSelectedIndex(1));
        assertEquals("$2-x", onEdt(() -> text(panel, "Native Replace Expression").getText()));
        // Some panel in the reopened component must have the exact colour given to the digits
        // element, which shows that colours are stored in the file.
        assertNotNull("colour swatch", find(panel, JPanel.class, p -> colour.equals(p.getBackground())));
    }

    @Test
    public void missingForeignOrUnwritableFilesFailWithAReason() throws Exception {
        // Three inputs that are not patterns: a path that does not exist, plain text and HTML.
        // Each gets a fresh loader, so an error message left by one cannot satisfy the check for
        // the next.
        String[] notPatterns = {
            new File("no-such-pattern.fip").getPath(),
            Gui.file("just some text").getPath(),
            Gui.file("<html><body/></html>").getPath() };
        for (String fileName : notPatterns) {
            PatternLoader loader = new PatternLoader();
            try {
                loader.load(fileName);
                fail("loaded " + fileName);
            } catch (IOException e) {
                // A refused file must both throw IOException and leave a non-empty error message
                // on the loader.
                assertTrue(fileName, loader.getError().length() > 0);
            }
        }
        PatternWriter writer = new PatternWriter();
        try {
            // Writing into a folder that does not exist must fail the same way, with the reason on
            // the writer.
            writer.write(new File("no-such-folder", "p.fip").getPath(), new RegExBuilder());
            fail("wrote into a missing folder");
        } catch (IOException e) {
            assertTrue(writer.getError().length() > 0);
        }

        // the program shows the reason and keeps the pattern it had
        final FindComponent component = Gui.embed(null, null, new JFrame()).getFindComponent();
        RegExBuilder before = component.getRegExBuilder();
        // The load is only queued, so this thread stays free to find the message it raises;
        // closeMessage dismisses it and returns its text.
        SwingUtilities.invokeLater(() -> component.loadPattern(notPatterns[1]));
        assertTrue(closeMessage().startsWith("Could not load pattern file: "));
        // assertSame requires the very same builder object, so a failed load must not replace the
        // pattern even with an equal one.
        assertSame(before, component.getRegExBuilder());
    }

    @Test
    public void newPatternKeepsAnUnsavedPatternWhenItsSaveFails() throws Exception {
        final JPanel panel = Gui.embed(null, null, new JFrame()).getFindComponent().getPanel();
        // A second row makes the pattern differ from a new one, which makes New Pattern offer to
        // save it first.
        click(buttonBefore(panel, "Add another element"));
        final AbstractButton newPattern = find(panel, AbstractButton.class, b -> "New Pattern".equals(b.getToolTipText()));
        // doClick is queued because it opens a prompt that answer("Yes") must reply to from this
        // thread.
        SwingUtilities.invokeLater(() -> newPattern.doClick());
        answer("Yes");

        // the save dialog gets a file in a missing folder
        final FileDialog[] save = new FileDialog[1];
        // Polls every window for a showing AWT FileDialog; the one-element array lets the lambda
        // hand the dialog out.
        waitFor("the save dialog", () -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof FileDialog && w.isShowing()) {
                    save[0] = (FileDialog) w;
                }
            }
            return save[0] != null;
        });
        // Pointing the dialog at a missing folder and hiding it returns that path to the save,
        // which then fails.
        onEdt(() -> {
            save[0].setDirectory(new File("no-such-folder").getAbsolutePath());
            save[0].setFile("p.fip");
            save[0].setVisible(false);
        });
        assertTrue(closeMessage().startsWith("Could not save pattern file: "));
        // Two element-type combos remain, so the failed save left the unsaved pattern in place
        // instead of clearing it.
        assertEquals("the pattern keeps both rows", 2, (int) onEdt(() -> combos(panel, "elementTypeCombo").size()));
    }
}
