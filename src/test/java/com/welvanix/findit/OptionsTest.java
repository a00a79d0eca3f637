/*
 * Each test resets the global option values, embeds FindIt in a fresh frame behind the licence
 * dialog, and looks up the Options tab and the container that holds the native expression panel.
 * The tests then check three things. An option's combo in the options table and the matching
 * toolbar toggle both write the static Options.OPTION_VALUES array, and both show or hide the
 * section. The table follows a toggle made from the toolbar. Reset Options restores the defaults
 * and builds new combos in place of the old ones.
 */
package com.welvanix.findit;

import static com.welvanix.findit.Gui.button;
import static com.welvanix.findit.Gui.click;
import static com.welvanix.findit.Gui.find;
import static com.welvanix.findit.Gui.onEdt;
import static com.welvanix.findit.Gui.optionCombo;
import static com.welvanix.findit.Gui.select;
import static com.welvanix.findit.Gui.titled;
import static com.welvanix.findit.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 7: the Options tab's table, Reset Options and the toolbar's show/hide toggles.
 */
public class OptionsTest {

    /**
     * The embedded program; every lookup below goes through its tabbed pane and find component.
     */
    private FindIt m_findIt;
    /**
     * The Options tab, which is tab index 2 of the pane.
     */
    private Component m_options;
    /**
     * The parent of the "Native Regular Expression" panel; this parent is the component whose
     * visibility the show option switches.
     */
    private Component m_native;

    @Before
    public void start() throws Exception {
        // OPTION_VALUES is static and shared by all tests, so it is re-initialised before each
        // embed.
        Options.initOptions();
        m_findIt = Gui.embed(null, null, new JFrame());
        m_options = m_findIt.getTabbedPane().getComponentAt(2);
        // The panel is found by the start of its titled border, then its parent is kept.
        m_native = titled(m_findIt.getFindComponent().getPanel(), "Native Regular Expression").getParent();
    }

    @Test
    public void comboAndToolbarToggleShowAndHideASection() throws Exception {
        assertTrue(m_native.isVisible());
        // select runs through invokeAndWait, so the combo's listener has already written the value
        // when the assertions below run.
        select(optionCombo(m_options, Options.OPT_SHOW_NATIVE), Options.OPT_VALUE_NO);
        assertEquals(Options.OPT_VALUE_NO, Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE]);
        assertFalse(m_native.isVisible());

        // The toolbar toggle has no text and is found by its tooltip; one click turns the option
        // from NO back to YES.
        click(onEdt(() -> find(m_findIt.getFindComponent().getPanel(), AbstractButton.class, b -> "Show/Hide Perl RegEx".equals(b.getToolTipText()))));
        assertEquals(Options.OPT_VALUE_YES, Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE]);
        assertTrue(m_native.isVisible());
        // The combo is read again from the table, showing that a toolbar toggle also updates the
        // table's selection.
        assertEquals("the table shows the toggled value", Options.OPT_VALUE_YES, optionCombo(m_options, Options.OPT_SHOW_NATIVE).getSelectedIndex());
    }

    @Test
    public void resetRestoresTheDefaultsAndRebuildsTheTable() throws Exception {
        // The frame is shown and the Options tab selected so that the rebuilt table gets laid out,
        // which the last step waits for.
        onEdt(() -> {
            JFrame owner = m_findIt.getFrame();
            owner.add(m_findIt.getPanel());
            owner.pack();
            owner.setVisible(true);
            m_findIt.getTabbedPane().setSelectedComponent(m_options);
        });
        // The old combo is kept to prove later that Reset replaces it rather than resetting it.
        JComboBox findAll = optionCombo(m_options, Options.OPT_FIND_ALL);
        select(findAll, Options.OPT_VALUE_YES);
        select(optionCombo(m_options, Options.OPT_SEARCH_SCOPE), Options.OPT_VALUE_ANYWHERE_IN_LINE);
        assertEquals(Options.OPT_VALUE_YES, Options.OPTION_VALUES[Options.OPT_FIND_ALL]);

        click(button(m_options, "Reset Options"));
        assertEquals(Options.OPT_VALUE_NO, Options.OPTION_VALUES[Options.OPT_FIND_ALL]);
        assertEquals(Options.OPT_VALUE_ANYWHERE_IN_FILE, Options.OPTION_VALUES[Options.OPT_SEARCH_SCOPE]);
        // A different instance at the same cell means the table was rebuilt with new combos.
        assertNotSame(findAll, optionCombo(m_options, Options.OPT_FIND_ALL));
        assertEquals(Options.OPT_VALUE_NO, optionCombo(m_options, Options.OPT_FIND_ALL).getSelectedIndex());
        // Search after keystroke defaults to YES, unlike Find All.
        assertEquals(Options.OPT_VALUE_YES, optionCombo(m_options, Options.OPT_SEARCH_AFTER_KEYSTROKE).getSelectedIndex());
        // Layout of the new table happens after the click returns, so its height is polled until
        // it is above zero.
        waitFor("the new table laid out", () -> find(m_options, JTable.class, t -> true).getHeight() > 0);
    }
}
