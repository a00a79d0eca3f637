/*
 * Opens, saves and clears the text pane's file through FindComponent, with temporary files for
 * input and output. It also checks the prompt shown before New replaces edited text, and the
 * failures for a missing file and an unwritable path.
 */
package com.welvanix.findit;

import static com.welvanix.findit.Gui.answer;
import static com.welvanix.findit.Gui.closeMessage;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.text;
import static com.welvanix.findit.Gui.titled;
import static com.welvanix.findit.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.Test;

/**
 * Job 5: the text pane's files.
 */
public class TextFileTest {

    @Test
    public void openSaveAndNewText() throws Exception {
        // One file to read and one empty file to save into.
        File in = Gui.file("line one\nline two\n");
        File out = Gui.file("");
        final FindComponent component = Gui.embed(null, null, new JFrame()).getFindComponent();
        final JPanel panel = component.getPanel();
        onEdt(() -> component.loadFile(in.getPath()));
        assertEquals("line one\nline two\n", onEdt(() -> text(panel, "Text").getText()));
        onEdt(() -> component.saveFile(out.getPath()));
        // The saved bytes, read as UTF-8, equal the loaded text.
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
        // After a save, the Text panel's border title holds the saved path.
        assertEquals("Text (" + out.getPath() + ")", ((TitledBorder) titled(panel, "Text").getBorder()).getTitle());

        // an edited text asks to be saved before New clears it
        onEdt(() -> text(panel, "Text").setText("edited"));
        // The New Text button has no text and is found by its tooltip inside the Text panel.
        final AbstractButton newText = find(titled(panel, "Text"), AbstractButton.class, b -> "New Text".equals(b.getToolTipText()));
        // invokeLater because the click opens a modal confirm dialog; answer then presses No and
        // returns its message.
        SwingUtilities.invokeLater(() -> newText.doClick());
        assertEquals("The content of the text window has changed.\n\nDo you want to save the changes?", answer("No"));
        // The pane is cleared only after the dialog closes, so the empty text is polled.
        waitFor("an empty text", () -> text(panel, "Text").getText().isEmpty());
    }

    @Test
    public void missingFileCannotBeOpenedAndAFailedSaveKeepsTheText() throws Exception {
        final FindComponent component = Gui.embed(null, null, new JFrame()).getFindComponent();
        // A missing file shows its error in the text pane itself, with no dialog.
        onEdt(() -> component.loadFile("no-such-file.txt"));
        assertEquals("Unable to open no-such-file.txt", onEdt(() -> text(component.getPanel(), "Text").getText()));

        onEdt(() -> text(component.getPanel(), "Text").setText("unsaved"));
        // A failed save shows a message dialog, so it runs through invokeLater and closeMessage
        // reads and closes it.
        SwingUtilities.invokeLater(() -> component.saveFile(new File("no-such-folder", "t.txt").getPath()));
        assertTrue(closeMessage().startsWith("Unable to write to file "));
        // The failed save leaves the text as it was.
        assertEquals("unsaved", onEdt(() -> text(component.getPanel(), "Text").getText()));
    }
}
