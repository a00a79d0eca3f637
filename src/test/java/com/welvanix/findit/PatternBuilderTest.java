/*
 * Drives the pattern builder through its widgets and reads the native expression after each
 * change. The builder is first given a second row. The first row is made an anchored literal and
 * the second a digit class with a quantifier. The first row's capture is then switched off, and
 * the remaining captured row's colour swatch is changed through the colour chooser. Combos are
 * told apart by their component name and their order in the layout.
 */
package com.welvanix.findit;

import static com.welvanix.findit.Gui.button;
import static com.welvanix.findit.Gui.click;
import static com.welvanix.findit.Gui.combos;
import static com.welvanix.findit.Gui.dialog;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.select;
import static com.welvanix.findit.Gui.text;
import static com.welvanix.findit.Gui.waitFor;
import static org.junit.Assert.assertEquals;

import com.welvanix.findit.model.RegExBuilder;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job 2: building a pattern with the builder's rows, combos, fields, capture boxes and swatches.
 */
public class PatternBuilderTest {

    /** The text field in the same row as the component. */
    private static JTextField fieldBeside(JComponent rowMember) {
        // Searches the row member's own container depth first, so it returns the first text field
        // of that row.
        return find(rowMember.getParent(), JTextField.class, f -> true);
    }

    /**
     * For the first state checked, row 0 renders as ^(id) and row 1 renders as ([0-9]+).
     */
    @Test
    public void rowsAndTheirControlsWriteTheNativeExpression() throws Exception {
        Options.initOptions();
        final JPanel panel = Gui.embed(null, null, new JFrame()).getFindComponent().getPanel();
        // The plus button sits just before its label, so buttonBefore finds it; after the click
        // there are two element type combos.
        click(Gui.buttonBefore(panel, "Add another element"));
        assertEquals(2, combos(panel, "elementTypeCombo").size());

        // Entry 1 of the first row's type combo makes it the anchored form that yields the leading
        // ^.
        select(combos(panel, "elementTypeCombo").get(0), 1);
        onEdt(() -> fieldBeside(combos(panel, "elementTypeCombo").get(0)).setText("id"));
        select(combos(panel, "charClassCombo").get(1), RegExBuilder.CHAR_CLASS_INDEX_DIGIT_ELEM);
        select(combos(panel, "quantifierCombo").get(1), RegExBuilder.QTY_INDEX_ONE_OR_MORE_ELEM);
        assertEquals("^(id)([0-9]+)", onEdt(() -> text(panel, "Native Regular Expression").getText()));

        // Switching to Exactly with a count of 3 turns + into {3}.
        select(combos(panel, "quantifierCombo").get(1), RegExBuilder.QTY_INDEX_EXACTLY_ELEM);
        onEdt(() -> fieldBeside(combos(panel, "quantifierCombo").get(1)).setText("3"));
        // The first "Capture Element" box belongs to row 0, so clicking it drops the group around
        // id and gives ^id([0-9]{3}).
        click(onEdt(() -> find(panel, JCheckBox.class, c -> "Capture Element".equals(c.getToolTipText()))));
        assertEquals("^id([0-9]{3})", onEdt(() -> text(panel, "Native Regular Expression").getText()));

        // the only captured row's swatch opens the colour chooser
        final JComponent swatch = onEdt(() -> find(panel, JComponent.class, c -> "Change color".equals(c.getToolTipText())));
        // invokeLater is used because the click opens a modal chooser that would block
        // invokeAndWait; dialog() then polls for it. The synthetic event is a single click at 5,5.
        SwingUtilities.invokeLater(() -> swatch.dispatchEvent(new MouseEvent(swatch, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        final JDialog chooser = dialog("Choose Highlighter Color");
        final Color colour = new Color(12, 34, 56);
        onEdt(() -> find(chooser, JColorChooser.class, c -> true).setColor(colour));
        click(button(chooser, "OK"));
        // The swatch takes the new colour only after OK closes the chooser, so its background is
        // polled.
        waitFor("the new colour", () -> colour.equals(swatch.getBackground()));
    }
}
