package com.welvanix.findit;

import com.welvanix.findit.component.AboutComponent;
import com.welvanix.findit.component.OptionsComponent;
import com.welvanix.findit.model.RegExBuilder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A regular expression testing tool. It either runs standalone in its own frame
 * or builds its panel for use inside a given owner frame. The panel holds the
 * Define Pattern, Replace, Options and About tabs.
 */

public class FindIt implements Runnable {

  /**
   * Our own main frame when running standalone
   */
  private JFrame     m_frame=null;

  /**
   * Master container panel and its tabbed pane
   */
  private JPanel            m_panel;
  private JTabbedPane       m_tabbedPane;

  /**
   *  Tab indexes and titles.
   */
  private static final int TAB_DEFINE_PATTERN_IDX   =  0;
  private static final int TAB_REPLACE_IDX          =  1;
  private static final int TAB_OPTIONS_IDX          =  2;
  private static final int TAB_ABOUT_IDX            =  3;
  private String  []     m_tabs             = {
    "Define Pattern",
    "Replace",
    "Options",
    "About"
  };

  /**
   * Component shown in either the Define Pattern or the Replace tab.
   */
  private FindComponent         m_findComponent;

  /**
   * Component for the Options tab.
   */
  private OptionsComponent      m_optionsComponent;

  /**
   * Component for the About tab.
   */
  private AboutComponent        m_aboutComponent;

  /**
   * Placeholder for whichever of the Define Pattern / Replace tabs
   * is not currently showing the find component.
   */
  private JPanel                m_placeholderPanel = new JPanel();

  /**
   * An open pattern file
   */
  String m_patternFile;

  /**
   * An open document (file name)
   */
  String m_fileName;

  /**
   * Parent frame
   */
  JFrame m_ownerFrame;

  /**
   * Thread instance
   */
  Thread m_thread = null;

  /**
   * Initialization
   */
  public FindIt(final String _patternFile, final String _fileName, final JFrame _ownerFrame) {
    // Always starts a background thread, so this returns before run() has built the UI and the
    // getters may still return null.
    this(_patternFile,_fileName,_ownerFrame,true);
  }

  /**
   * Another Initialization
   */
  public FindIt(final String _patternFile, final String _fileName, final JFrame _ownerFrame, final boolean createThread) {
    m_patternFile  = _patternFile;
    m_fileName      = _fileName;
    m_ownerFrame    =_ownerFrame;
    if (createThread) {
      m_thread = new Thread(this);
      m_thread.setName("FindIt");
      m_thread.start();
    }
    else {
      // Runs on the caller's thread, so the panel, tabs and find component exist once the
      // constructor returns. An owner frame that embeds getPanel() relies on this.
      run();
    }
  }

  /**
   * Runnable signature
   */
  public void run() {
    // lets look for our installation root directory by consulting the java property -DFINDIT_HOME
    String rootDir = System.getProperty(Globals.PARAM_ROOT_DIR);
    // An empty property counts as absent and falls through to the working-directory lookup.
    if (rootDir != null && !("".equals(rootDir))) {
      // we have a property, is it a valid directory?
      boolean showError = false;
      File rootFile = new File(rootDir);
      if (!rootFile.exists()) {
        showError = true;
      }
      // make sure of a trailing path separator, then look for a required icon
      if (!showError) {
        // Paths are built by plain string concatenation, so the separator is needed. For example,
        // "/opt/findit" + "icons/" would become "/opt/finditicons/".
        if (!rootDir.endsWith(File.separator)) rootDir = rootDir + File.separator;
        // The global root is only replaced after the directory is known to exist.
        Globals.FINDIT_ROOT_DIR = rootDir;
        File testFile = new File(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus.gif");
        if (!testFile.exists()) {
          showError = true;
        }
      }
      // MAIN_FRAME is normally still null at this point, so the dialog has no parent window.
      if (showError) {
        JOptionPane.showConfirmDialog(
                Globals.MAIN_FRAME,
                "Directory '" + rootDir + "' specified by -D" + Globals.PARAM_ROOT_DIR + " is not a valid FindIt root directory.\n\nThe correct root directory will have a sub-folder 'icons' in it.",
                Globals.PRODUCT_NAME,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE
              );
        // Exits the whole JVM, even when running inside an owner frame.
        System.exit(1);
      }
    }
    else {
      // no property given, look relative to the working directory
      File testFile = new File(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus.gif");
      // FINDIT_ROOT_DIR is still "" here, so the icon path resolves against the working directory,
      // e.g. "icons/plus.gif".
      if (!testFile.exists()) {
        JOptionPane.showConfirmDialog(
                Globals.MAIN_FRAME,
                "Could not find required files. You can solve this problem by either starting " + Globals.PRODUCT_NAME + " \nfrom the correct root directory or by specifying java parameter -D" + Globals.PARAM_ROOT_DIR + " \nthat points to the correct " + Globals.PRODUCT_NAME + " root directory.\n\nThe correct root directory will have a sub-folder 'icons' in it.",
                Globals.PRODUCT_NAME,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE
              );
        System.exit(1);
      }
    }

    // is this a windows os?
    String os = System.getProperty("os.name");
    if (os != null) {
      // Upper-casing makes the match case-insensitive, e.g. "Windows 10" matches "WINDOWS".
      os = os.toUpperCase();
      if (os.indexOf("WINDOWS") >= 0) {
        Globals.IS_WINDOWS = true;
      }
    }

    // create and set up the main window.
    if (m_ownerFrame == null) {
      m_frame = new JFrame();
      m_frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      m_frame.setTitle(Globals.PRODUCT_NAME + " " + Globals.VERSION);

      // set icon image
      m_frame.setIconImage((new ImageIcon(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "ficon.gif")).getImage());

      // use the system look and feel
      try {
        // The look and feel is only changed when standalone. An embedding owner keeps its own, and
        // a failure here exits the program.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      }
      catch (Exception e) {
        System.err.println( "Main() - Failed to set look and feel" );
        e.printStackTrace(System.err);
        System.exit(1);
      }
      Globals.MAIN_FRAME = m_frame;
    }
    else {
      // Everything below, including getFrame(), uses the owner frame as the main frame.
      Globals.MAIN_FRAME = m_ownerFrame;
    }

    // Create the FindComponent instance
    m_findComponent = new FindComponent(m_patternFile, m_fileName,  new RegExBuilder());

    // Create the OptionsComponent instance
    m_optionsComponent = new OptionsComponent(m_findComponent.getOptionListener());

    // Create the AboutComponent instance
    m_aboutComponent = new AboutComponent();

    // Create the master Tabbed Pane
    m_tabbedPane = new JTabbedPane();
  	m_tabbedPane.addChangeListener(new TabbedPaneListener());

    // Set initial (default) selected tab to Define Pattern
    m_tabbedPane.addTab(m_tabs[TAB_DEFINE_PATTERN_IDX], null, m_findComponent.getPanel());
    m_tabbedPane.addTab(m_tabs[TAB_REPLACE_IDX], null, m_placeholderPanel);
    m_tabbedPane.addTab(m_tabs[TAB_OPTIONS_IDX], null, m_optionsComponent.getPanel());
    m_tabbedPane.addTab(m_tabs[TAB_ABOUT_IDX], null, m_aboutComponent.getPanel());

    // Keep (private) handle to our panel
    m_panel = new JPanel();
    m_panel.setLayout(new BorderLayout());
    m_panel.add(m_tabbedPane, BorderLayout.CENTER);
    m_panel.setVisible(true);

		// if we have no owner, we show our own frame
    if (m_ownerFrame == null) {
      m_frame.getContentPane().add(m_panel);
      m_frame.pack();

      // add a resize listener
      m_frame.addComponentListener(new ResizeListener());

      // Shown only after content is added and packed, so the frame opens at its preferred size.
      m_frame.setVisible(true);
    }
  }

  /**
   * Change an option value and update the find component's visible sections
   */
  public void setOption(int option, int newVal) {
    // option is an index into Options.OPTION_VALUES and must be within its length. The value is
    // stored before the find component re-reads the flags.
    Options.OPTION_VALUES[option] = newVal;
    // disable or enable individual sections which correspond to disabled/enabled options as well.
    m_findComponent.updateVisibleFlags();
  }

  /**
   * Return the find component
   */
  public FindComponent getFindComponent() {
    return m_findComponent;
  }

  /**
   * Return the current regular expression
   */
  public String getRegularExpression() {
    // Throws NullPointerException if called before run() has created the find component.
    return m_findComponent.getRegExBuilder().getLastExpression();
  }

  /**
   * Return the current replace expression
   */
  public String getReplaceExpression() {
    return m_findComponent.getRegExBuilder().getLastReplaceExpression();
  }

  /**
   * Retrieve our tabbedpane
   */
  public JTabbedPane getTabbedPane() {
    return m_tabbedPane;
  }

  /**
   * Retrieve our panel
   */
  public JPanel getPanel() {
    return m_panel;
  }

  /**
   * Retrieve our frame
   */
  public JFrame getFrame() {
    // This is the shared global frame: the owner frame when embedded, and whichever instance set
    // it last if there are several.
    return Globals.MAIN_FRAME;
  }

  /**
   * TabbedPaneListener.
   */
  private class TabbedPaneListener implements ChangeListener {
    public void stateChanged(ChangeEvent event) {
      JTabbedPane tabbedPane = (JTabbedPane)event.getSource();
      int tabIndex = tabbedPane.getSelectedIndex();

      // Only selecting Define Pattern or Replace changes the layout.
      switch (tabIndex) {

        // Options and About tabs need no rebuilding of the tabbed pane
        case TAB_OPTIONS_IDX:
        case TAB_ABOUT_IDX:
          break;

        // Rebuild the tabs so that the find component sits in the selected tab.
        // The listener is removed meanwhile so the rebuild does not trigger it.
        default:
          // A Swing component has only one parent, so the single find panel is moved into the
          // selected tab while m_placeholderPanel fills the other slot. The listener is detached
          // because removeAll, addTab and setSelectedIndex all fire change events that would
          // re-enter this method.
          tabbedPane.removeChangeListener(this);
          try {
            tabbedPane.removeAll();
          }
          catch (Exception ex) {
            ex.printStackTrace(System.err);
          }

          // Adjust to a new tabbedPane layout
          switch (tabIndex) {

            case TAB_DEFINE_PATTERN_IDX:
              m_findComponent.setView(FindComponent.VIEW_FIND);
              tabbedPane.addTab(m_tabs[TAB_DEFINE_PATTERN_IDX], null, m_findComponent.getPanel());
              tabbedPane.addTab(m_tabs[TAB_REPLACE_IDX], null, m_placeholderPanel);
              tabbedPane.addTab(m_tabs[TAB_OPTIONS_IDX], null, m_optionsComponent.getPanel());
              tabbedPane.addTab(m_tabs[TAB_ABOUT_IDX], null, m_aboutComponent.getPanel());
              // removeAll cleared the selection, so the tab the user picked is selected again.
              tabbedPane.setSelectedIndex(TAB_DEFINE_PATTERN_IDX);
              break;

            case TAB_REPLACE_IDX:
              m_findComponent.setView(FindComponent.VIEW_REPLACE);
              tabbedPane.addTab(m_tabs[TAB_DEFINE_PATTERN_IDX], null, m_placeholderPanel);
              tabbedPane.addTab(m_tabs[TAB_REPLACE_IDX], null, m_findComponent.getPanel());
              tabbedPane.addTab(m_tabs[TAB_OPTIONS_IDX], null, m_optionsComponent.getPanel());
              tabbedPane.addTab(m_tabs[TAB_ABOUT_IDX], null, m_aboutComponent.getPanel());
              tabbedPane.setSelectedIndex(TAB_REPLACE_IDX);
              break;
          }
          // Reattached only after the rebuild, so the next user selection is handled again.
          tabbedPane.addChangeListener(this);
          break;
      }
    }
  }

  /**
   * Resize listener that keeps the frame at least at its minimum size
   */
  private class ResizeListener implements ComponentListener {
    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    /**
     * Enforces the minimum frame size. For example, dragging to 400x700 snaps back to 500x700.
     */
    public void componentResized(ComponentEvent e) {
      // determine where to size to
      Dimension d = e.getComponent().getSize();
      boolean changed = false;
      int w = (int) d.getWidth();
      int h = (int) d.getHeight();
      if (w < Globals.MIN_WIDTH)  {
        w = Globals.MIN_WIDTH;
        changed = true;
      }
      if (h < Globals.MIN_HEIGHT) {
        h = Globals.MIN_HEIGHT;
        changed = true;
      }
      // m_frame is non-null because this listener is only added to the standalone frame. Resizing
      // only when needed means the resize event this fires finds the size in range and stops.
      if (changed) m_frame.setSize(w, h);
    }
    public void componentShown(ComponentEvent e) {}
  }


  /*****************
   * MAIN PROGRAM. *
   *****************/
  public static void main(String[] args) {
    String patternName = null;
    String fileName = null;
    // Both arguments are optional. The first is the pattern file, the second the document file.
    if (args.length > 0) patternName = args[0];
    if (args.length > 1) fileName = args[1];
    new FindIt(patternName, fileName, null, true);
  }
}
