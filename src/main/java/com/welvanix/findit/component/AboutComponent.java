/*
 * Builds a fixed About panel once, in the constructor: an outer padded panel holds a titled,
 * bevelled frame whose top row shows the application icon and whose nested inner panel shows an
 * HTML label of product text. Callers embed it through getPanel, which returns the same panel
 * instance on every call.
 */
package com.welvanix.findit.component;

import com.welvanix.findit.Globals;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * FindIt application dialog "About" component.
 */
public class AboutComponent {
    private JPanel m_panel = new JPanel();

    public AboutComponent() {
        m_panel.setLayout(new BorderLayout());
        m_panel.setBorder(new EmptyBorder(5,5,5,5));

        JPanel area1 = new JPanel(new BorderLayout());
        // The borders nest from outside in as a titled outline, then 5 pixels of padding, then a
        // raised bevel innermost, so the bevel sits closest to the content.
        area1.setBorder(new CompoundBorder(new CompoundBorder(new TitledBorder(""), new EmptyBorder(5,5,5,5)), new BevelBorder(BevelBorder.RAISED)));

        JPanel area2 = new JPanel(new BorderLayout());
        m_panel.add(area1, BorderLayout.CENTER);
        area1.add(area2, BorderLayout.CENTER);

        JPanel imagePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The icon path is Globals.ICON_DIR with the file name appended directly, so ICON_DIR must
        // already end with a separator.
        imagePanel.add(new JLabel(new ImageIcon(Globals.ICON_DIR + "findit.gif")));

        JPanel productPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        productPanel.add(new JLabel("<html>Version <b>2.0</b><br>Developed by <b>Sample Vendor &lt;contact@samplevendor.example&gt;</b><br><br>Copyright &#169; 2002 Sample Vendor</html>"));

        area1.add(imagePanel, BorderLayout.NORTH);
        // The product label sits at the NORTH of area2, which fills area1's CENTER, so the text
        // stays top-aligned under the icon instead of stretching to fill the frame.
        area2.add(productPanel, BorderLayout.NORTH);
    }

    /**
     * Returns main panel for containing application dialog.
     *
     * @return  main component panel
     */
    public JPanel getPanel() {
        return m_panel;
    }
}
