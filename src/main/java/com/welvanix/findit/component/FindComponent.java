/*
 * Builds a Swing panel for composing a regular expression from a tree of pattern elements, running
 * it over an editable text, and showing highlights, a match tree, extracted groups and an optional
 * replace preview. Builder rows are rebuilt from the RegExBuilder's element beans after each
 * change. The Swing controls are cached on each bean as attributes, persistValues copies their
 * state back into the beans, and updateExpression turns the beans into the native expression text.
 * Searches run on one background RegExSearcher thread: doSearch stops any running pass, stores the
 * expression and flags in volatile fields, and wakes the thread through m_searchMonitor so it runs
 * startSearch once. At construction the component also reads a registration file and, without a
 * key that passes checkKey, shows a modal license dialog before the main panels are built.
 */
package com.welvanix.findit.component;

import com.welvanix.findit.Globals;
import com.welvanix.findit.Options;
import com.welvanix.findit.model.RegExBuilder;
import com.welvanix.findit.model.RegExElementBean;
import com.welvanix.findit.model.ReplaceElement;
import com.welvanix.findit.model.io.PatternLoader;
import com.welvanix.findit.model.io.PatternWriter;
import com.welvanix.findit.regex.IRegExEngine;
import com.welvanix.findit.regex.RegExEngineManager;
import com.welvanix.findit.treetable.AbstractTreeTableModel;
import com.welvanix.findit.treetable.TreeTable;
import com.welvanix.findit.treetable.TreeTableModel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.TreePath;

/**
 * Owns every panel, both regex engines, the search thread and the dialogs; callers take the
 * assembled UI from getPanel and switch between find and replace layouts with setView.
 */
public class FindComponent {

  /**
   * Exact trimmed length checkReg requires of the stored key: three digits, a dash and four
   * digits; checkKey and getLicenseInfo also use it as the end index of the four digits after the
   * dash.
   */
  private static final int KEY_LEN = 8;
  /**
   * Set by the constructor from the registration file and set to true by showRegDialog after a key
   * is accepted; when it is false, createMainToolbar appends the trial-mode notice to the pattern
   * toolbar.
   */
  private boolean m_isReg = false;

  // --- engine
  private static final String DEFAULT_ENGINE = "com.welvanix.findit.JakartaOROEngine";

  // --- modes
  public static final int VIEW_FIND = 0;
  /**
   * VIEW_REPLACE turns on the replace rows in the builder, the preview toggle, the replace buttons
   * and the native replace field; VIEW_FIND hides all of these.
   */
  public static final int VIEW_REPLACE = 2;

  /**
   * setView saves the top split divider under the mode held here before it switches, so each mode
   * keeps its own divider position.
   */
  private int m_mode = VIEW_FIND;

  // --- constants
  private static final Dimension PANEL_PREFERRED_SIZE = new Dimension(800, 600);
  /**
   * Applied to both halves of the main vertical split so that neither the builder nor the text
   * area can be dragged down to nothing.
   */
  private static final Dimension MIN_DIMENSION = new Dimension(100, 100);

  private static final Dimension REG_DIALOG_SIZE = new Dimension(400, 400);

  /**
   * Shown by FileActionListener when New or Open would drop edited text; answering Yes saves
   * first, and Cancel aborts the action. CLEAR_PAT_CONFIRM_MSG plays the same role for the pattern
   * in PatternActionListener.
   */
  private static final String CLEAR_CONFIRM_MSG =
      "The content of the text window has changed.\n\n" + "Do you want to save the changes?";

  private static final String CLEAR_PAT_CONFIRM_MSG =
      "The content of the pattern window has changed.\n\n" + "Do you want to save the changes?";

  /**
   * Shown when a Find Next pass finds nothing more; the line variant is chosen instead when the
   * search scope option limits the search to the caret's line.
   */
  private static final String REACHED_END_OF_FILE_MSG = "Reached the end of file.";

  private static final String REACHED_END_OF_LINE_MSG = "Reached the end of line.";

  /**
   * Shown only when an explicit search that started from the top finds nothing; keystroke searches
   * stay silent.
   */
  private static final String NO_MATCH_MSG = "The search resulted in no matches.";

  /**
   * Prefix for the count dialog shown at the end of a find-all or replace-all pass that matched at
   * least once.
   */
  private static final String TOTAL_FOUND = "Total number of matches: ";

  // --- error messages
  private static final String INVALID_EXPRESSION = "The native expression could not be understood";

  private static final String FAILED_TO_LOAD_PATTERN = "Could not load pattern file";

  private static final String FAILED_TO_SAVE_PATTERN = "Could not save pattern file";

  // --- button labels
  private static final String FIND_BUTTON = "Find";
  /**
   * JButton uses its text as its action command when none is set, so FindComponentListener
   * compares the command against these same strings to tell the buttons apart; changing a label
   * changes the command it must match.
   */
  private static final String FIND_NEXT_BUTTON = "Find Next";
  private static final String REPLACE_BUTTON = "Replace";
  private static final String REPLACE_NEXT_BUTTON = "Replace Next";
  private static final String STOP_BUTTON = "Stop";

  // --- combo-box events
  private static final String ACTION_COMMAND_COMBO_CHANGED = "comboBoxChanged";

  // --- checkbox events
  private static final String ACTION_CAPTURE_CBOX_CHANGED = "cCboxChanged";

  /**
   * Pixels per nesting level, used for the leading strut of each builder row and for the x
   * position of alternation brackets; indent 2 gives a 30 pixel strut.
   */
  private static final int INDENT_MULTIPLIER = 15;

  private static JLabel BUILDER_LABEL =
      new JLabel(
          "Use the pattern builder to define the elements that "
              + "you want to find in the text panel.");

  /**
   * Both counters restart at 0 on every builder rebuild. m_lastCaptureId counts captured
   * root-level elements in display order and becomes the number shown beside them and the key into
   * m_captureMap; m_lastId counts displayed rows and picks a new ColorPanel's starting color.
   */
  private int m_lastCaptureId = 0;
  private int m_lastId = 0;

  /**
   * Maps an Integer capture number to the root-level bean shown with that number;
   * getPainterForGroup reads it so group n is painted in that element's chosen color. It is
   * refilled on every builder rebuild, so numbering follows the current checkboxes.
   */
  private HashMap m_captureMap;

  private Point m_lastViewPosition = null; // stores the last view position
                                           // of the builder panel
  private boolean m_moveViewport = false; // indicates whether to move the
                                          // viewport to the bottom of the
                                          // screen. Used when replace
                                          // elemnts show up.

  private static Color DEFAULT_HIGHLIGHT_COLOR = new Color(250, 198, 198);
  /**
   * DEFAULT_NON_CAPTURE_COLOR backs m_defaultHighlight, which paints whole matches, replaced text
   * and any group without its own ColorPanel; DEFAULT_HIGHLIGHT_COLOR backs m_extractionHighlight.
   */
  private static Color DEFAULT_NON_CAPTURE_COLOR = new Color(158, 198, 210);

  /**
   * RGB rows for a new ColorPanel; the row is the panel's id modulo the row count, so ids wrap
   * around after the tenth row.
   */
  private static final int HIGHLIGHT_COLORS[][] = { { 255, 204, 204 }, { 204, 204, 255 },
      { 204, 255, 204 }, { 255, 255, 204 }, { 204, 255, 255 }, { 204, 204, 0 }, { 0, 204, 204 },
      { 153, 153, 255 }, { 255, 153, 153 }, { 153, 255, 153 } };

  // --- element components
  private static final String COMP_ELEMENT_TYPE = "elementTypeCombo";

  /**
   * Each COMP_ string has two jobs: it is the attribute key under which a bean stores one of its
   * Swing controls, and it is the component name FindComponentListener checks to learn which kind
   * of combo fired.
   */
  private static final String COMP_CHAR_CLASS = "charClassCombo";

  private static final String COMP_QUANTIFIER = "quantifierCombo";

  private static final String COMP_EXACTLY = "quantExactly";

  private static final String COMP_MINMAX = "quantMinMax";

  private static final String COMP_LITERAL = "literalValueTextField";

  private static final String COMP_COLOR_PANEL = "colorPanel";

  private static final String COMP_CAPTURE_BOX = "captureBox";

  private static final String COMP_REPLACE_TYPE = "replaceTypeCombo";

  private static final String COMP_REPLACE_LITERAL = "replaceLiteral";

  private static final String COMP_EXTRACTIONS = "extractionsCombo";

  /**
   * Names given to the New, Open and Save image buttons and read back with getName; both toolbars
   * use the same names, and each is told apart by which listener instance it reports to.
   */
  private static final String COMP_FILE_BUTTON_NEW = "new";

  private static final String COMP_FILE_BUTTON_OPEN = "open";

  private static final String COMP_FILE_BUTTON_SAVE = "save";

  /**
   * Action commands of the four view toggle buttons; OptionListener flips the matching option for
   * each one.
   */
  private static final String COMP_VIEW_BUTTON_NATIVE = "native";

  private static final String COMP_VIEW_BUTTON_PREVIEW = "preview";

  private static final String COMP_VIEW_BUTTON_EXTRACTIONS = "extract";

  private static final String COMP_VIEW_BUTTON_MATCHES = "matches";

  /**
   * Kept in a field because refreshIcons shows it only in replace mode.
   */
  private ImageButton m_previewViewButton;
  /**
   * Created lazily by getOptionListener; the constructor calls that before createTopPanel so the
   * toggle buttons built there receive a listener rather than null.
   */
  private ActionListener m_optionListener;

  /**
   * One instance is shared by the Find, Replace, Next and Stop buttons, the capture checkboxes and
   * every builder and replace combo.
   */
  private ActionListener m_findComponentListener;

  private JPanel m_panel;
  /**
   * True in replace mode. It decides whether createRegExElementComponents adds replace rows,
   * whether persistValues reads the replace controls, and which button pair refreshButtons shows.
   */
  private boolean m_replaceEnabled = false;
  /**
   * Filled by addListener and called in insertion order by notifyListeners.
   */
  private Vector m_actionListeners;
  private String m_fileName = null;
  private String m_patternFile = null;
  /**
   * refreshBuilder builds a new scroll pane each time, so the title is kept here and set again on
   * every rebuild; loadPattern and savePattern add the file name to it.
   */
  private String m_builderTitle = "Pattern Builder";
  /**
   * One Object[] per alternation or block with three slots: Integer pixel indent of the container,
   * the first child's panel and the last child's panel. BuilderPanel.paint draws one bracket for
   * each entry, and the vector is replaced on every rebuild.
   */
  private Vector m_alternations;
  private JSplitPane m_splitPane = null;
  private JSplitPane m_filePreviewSplitPane = null;
  private JSplitPane m_contentExtractionsSplitPane = null;
  private JSplitPane m_matchResultSplitPane = null;
  /**
   * Each *Pos field keeps a divider location saved when its panel is hidden and restored when it
   * is shown again; each *IsVisible flag holds the current state so updateVisibleFlags acts only
   * on a change.
   */
  private int m_filePreviewSplitPanePos = 0;
  private boolean m_previewIsVisible = true;
  private int m_matchResultSplitPanePos = 0;
  private boolean m_matchResultIsVisible = true;
  private int m_contentExtractionsSplitPanePos = 0;
  private boolean m_extractionsIsVisible = true;

  private int m_splitPanePos = 0;
  private boolean m_builderIsVisible = true;
  /**
   * Top divider position saved per mode by setView; 0 means nothing has been saved yet, in which
   * case setView falls back to the preferred sizes.
   */
  private int m_findModePos = 0;
  private int m_replaceModePos = 0;

  /**
   * m_editorPane holds the searched text; m_previewPane is a read-only copy where preview
   * replacements are made; m_extractTextPane receives the captured groups, one line per match.
   */
  private JEditorPane m_editorPane = null;
  private JEditorPane m_previewPane = null;
  private JEditorPane m_extractTextPane = null;
  /**
   * The tree shows a "Matches" root, one node per match, and one leaf per captured group under it.
   */
  private TreeTable m_matchResultTree = null;
  private MatchResultTreeModel m_matchResultModel;
  private MatchResultNode m_matchRoot;
  /**
   * m_expressionField holds the native expression that every search reads, whether typed or
   * regenerated by updateExpression; m_replaceExpressionField holds the replacement text handed to
   * substitute.
   */
  private JTextField m_expressionField = null;
  private JTextField m_replaceExpressionField = null;

  /**
   * m_fileModifiedSinceLastSearch makes the next pass call resetSearch so the engine reloads the
   * editor text; m_fileModified and m_patternModified decide whether New and Open ask to save
   * first.
   */
  private boolean m_fileModifiedSinceLastSearch = false;
  private boolean m_fileModified = false;
  private boolean m_patternModified = false;

  /**
   * Column indices answered by MatchResultNode.getColValue; the tree model declares names for the
   * first three of them.
   */
  public static final int COL_GROUP = 0;
  public static final int COL_RANGE = 1;
  public static final int COL_TEXT = 2;
  public static final int COL_REPLACE = 3;

  /**
   * Both engines come from DEFAULT_ENGINE. m_regexEngine searches the editor text, and
   * m_previewEngine runs the same expression over the preview pane, so preview replacements shift
   * only the preview's offsets.
   */
  private RegExBuilder m_regexBuilder;
  private RegExEngineManager m_regexMgr;
  private IRegExEngine m_regexEngine;
  private IRegExEngine m_previewEngine;

  private JPanel m_topPanel;
  private JPanel m_bottomPanel;
  private JPanel m_contentPanel;
  private JPanel m_contentAndExtractPanel;
  private JPanel m_filePanel;
  private JPanel m_previewPanel;
  private JPanel m_extractionPanel;
  private JPanel m_matchResultPanel;
  private JPanel m_matchAndExtractPanel;
  private JPanel m_nativePanel;
  private JPanel m_nativeReplacePanel;
  private JScrollPane m_builderPanel;
  private JPanel m_buttonPanel;
  private JButton m_findButton;
  private JButton m_replaceButton;
  private JButton m_findNextButton;
  private JButton m_replaceNextButton;
  private JButton m_stopButton;
  /**
   * m_lastProgressValue is the match end last pushed to the bar; startSearch only updates the bar
   * once the position has moved more than a tenth of its maximum since then.
   */
  private JProgressBar m_progressBar;
  private int m_lastProgressValue;
  /**
   * The same two dialogs serve both text files and pattern files.
   */
  private FileDialog m_openDialog;
  private FileDialog m_saveDialog;

  /**
   * m_highlighter is installed on the editor at the start of each pass and holds whole-match
   * highlights that setExtractionHighlight cuts around group highlights; m_previewHighlighter does
   * the same job for the preview pane.
   */
  private DefaultHighlighter m_highlighter;
  private DefaultHighlighter m_previewHighlighter;

  private LayeredHighlighter.LayerPainter m_extractionHighlight;
  private LayeredHighlighter.LayerPainter m_defaultHighlight;

  /**
   * m_thread runs RegExSearcher for the component's lifetime; m_searchMonitor is the object it
   * waits on between passes and the one stopProcessing waits on while polling.
   */
  private Thread m_thread;
  private Object m_searchMonitor = new Object();

  // --- thread operation params
  private volatile boolean m_threadIsKeyStrokeSearch;

  /**
   * Together with the flags beside it, written by doSearch after stopProcessing has returned, so
   * the searcher is idle, and read once at the start of startSearch. A keystroke search shows no
   * dialogs and always starts at the top.
   */
  private volatile String m_threadExpression;

  private volatile boolean m_threadIsReplace;

  /**
   * m_threadIsProcessing is cleared to ask a running pass to stop, and the search loop checks it
   * before each match; m_threadIsFinished is true while the searcher is idle, and stopProcessing
   * waits until it is set.
   */
  private volatile boolean m_threadIsProcessing = false;

  private volatile boolean m_threadIsFinished = true;

  // set under m_searchMonitor, so a request made before the searcher waits again is kept
  private boolean m_searchRequested = false;

  /**
   * When true, a pass that reaches the end of input restarts at the start and keeps going until
   * its position reaches the caret.
   */
  private boolean m_optionWrap = false;

  /**
   * True for Find and Replace, false for their Next variants; it decides whether the engine
   * position and the result panes are reset, and a pass that finds nothing sets it back to true.
   */
  private boolean m_findFromTop = true;

  /**
   * m_showFindAgain and m_showReplaceAgain are set when a pass stops after a single match;
   * refreshButtons then shows the Next button instead, and the Enter key listeners click Next.
   */
  private boolean m_showFindAgain = false;

  private boolean m_showReplaceAgain = false;

  /**
   * Running count of matches that resetSearch alone sets back to 0, so "Match n" labels keep
   * counting up across Next passes.
   */
  private int m_totalFound;

  /**
   * This flag indicates that the expression field is being changed by the program, and that this
   * event should not trigger a search action.
   */
  boolean m_isUpdateExpressionEvent = false;

  /**
   * Heap total captured when the class loads, printed as the start value by printMemoryUsage.
   */
  private static final long s_totalMemoryOnStart = Runtime.getRuntime().totalMemory();

  /**
   * A single instance serves every link label, in the license dialog and in the trial notice.
   */
  private MouseListener m_urlListener = new URLListener();

  private Cursor m_handCursor = new Cursor(Cursor.HAND_CURSOR);

  private Cursor m_defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

  private static Color s_orangeColor = new Color(255, 153, 0);

  private static Color s_blueColor = new Color(0, 0, 238);

  /**
   * Writes the start total, current total, used memory (total minus free) and free memory to
   * standard output under a tag banner.
   */
  public static void printMemoryUsage(String tag) {
    System.out.println(" ================ " + tag + " ================ ");
    System.out.println("Start: " + s_totalMemoryOnStart + ", " + "Current Total: "
        + Runtime.getRuntime().totalMemory() + ", " + "Used: "
        + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + ", "
        + "Free: " + Runtime.getRuntime().freeMemory());
  }

  /**
   * Holds the license type and user count that getLicenseInfo derives from a key, for the
   * activation message.
   */
  private class LicenseInfo {
    public String TYPE;
    public String USERS;
  }

  /**
   * Makes a JLabel behave like a link: entering turns it orange with a hand cursor, leaving
   * restores blue and the default cursor.
   */
  class URLListener implements MouseListener {
    boolean m_isMail = false;

    public URLListener() {
      m_isMail = false;
    }

    /**
     * With isMail true, a click prefixes the label text with "mailto:" before launching it.
     */
    public URLListener(boolean isMail) {
      m_isMail = isMail;
    }

    public void mouseEntered(MouseEvent e) {
      JLabel l = (JLabel) e.getSource();
      l.setForeground(s_orangeColor);
      l.setCursor(m_handCursor);
    }

    public void mouseExited(MouseEvent e) {
      JLabel l = (JLabel) e.getSource();
      l.setCursor(m_defaultCursor);
      l.setForeground(s_blueColor);
    }

    public void mouseReleased(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {

    }

    /**
     * Acts on Windows only, handing the label text to "cmd.exe /c start"; any launch failure is
     * ignored, and on other systems a click does nothing.
     */
    public void mouseClicked(MouseEvent e) {
      JLabel l = (JLabel) e.getSource();
      if (Globals.IS_WINDOWS) {
        try {
          if (m_isMail) {
            Runtime.getRuntime().exec(
                new String[] { "cmd.exe", "/c", "start", "mailto:" + l.getText() });
          } else {
            Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "start", l.getText() });
          }
        } catch (Exception ex) {

        }
      }
    }
  }

  /**
   * Modal license dialog. m_result starts at CONTINUE, so closing the window counts as continuing
   * the trial.
   */
  class RegDialog extends JDialog {

    /**
     * These are instance fields, so showRegDialog compares the result against regDialog.OK.
     */
    public final int CONTINUE = 0;

    public final int OK = 1;

    /**
     * Action commands on the Enter and Continue Trial buttons, which RegDialogListener uses to
     * route each click.
     */
    private final String continueKey = "cont";

    private final String okKey = "ok";

    private int m_result = CONTINUE;

    /**
     * Trimmed text of the last key submitted with Enter; showRegDialog reads it after the dialog
     * closes.
     */
    private String m_licenseKey;

    private JTextField m_keyField;

    private JLabel m_errorLabel;

    private ActionListener m_listener = new RegDialogListener();

    /**
     * Self reference so the inner listener can hide and repaint the dialog.
     */
    private RegDialog m_regDialog = this;

    public int getResult() {
      return m_result;
    }

    public String getLicenseKey() {
      return m_licenseKey;
    }

    /**
     * Enter with a blank field does nothing. A key failing checkKey shows the red error label and
     * keeps the dialog open. A passing key sets OK and hides the dialog, which returns control
     * from the modal show. Every other command sets CONTINUE and hides it.
     */
    class RegDialogListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        if (okKey.equals(command)) {
          m_licenseKey = m_keyField.getText().trim();
          if (m_licenseKey.length() > 0) {
            if (!checkKey(m_licenseKey)) {
              m_errorLabel.setVisible(true);
              m_regDialog.repaint();
            } else {
              m_result = OK;
              m_regDialog.setVisible(false);
            }
          }
        } else {
          m_result = CONTINUE;
          m_regDialog.setVisible(false);
        }
      }
    }

    /**
     * Lays out a white header, explanatory text with a link, a key field with its Enter button, a
     * hidden error label and a Continue Trial button; the dialog is modal, so show blocks its
     * caller until it is hidden.
     */
    public RegDialog() {
      setTitle("FindIt 2.0");
      getContentPane().setLayout(new BorderLayout());
      setModal(true);
      setResizable(false);
      setLocationRelativeTo(Globals.MAIN_FRAME);
      // When Swing look-and-feel window decorations are requested and the current look and feel
      // supports them, the native frame is dropped and the root pane draws a plain dialog title
      // bar instead.
      if (JDialog.isDefaultLookAndFeelDecorated()) {
        boolean supportsWindowDecorations = UIManager.getLookAndFeel()
            .getSupportsWindowDecorations();
        if (supportsWindowDecorations) {
          setUndecorated(true);
          getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
        }
      }
      JPanel mainPanel = new JPanel(new BorderLayout());
      mainPanel.setPreferredSize(REG_DIALOG_SIZE);
      mainPanel.setMinimumSize(REG_DIALOG_SIZE);
      JPanel whitePanel = new JPanel(new BorderLayout());
      whitePanel.setBorder(new TitledBorder(""));
      whitePanel.setOpaque(true);
      whitePanel.setBackground(Color.WHITE);
      whitePanel.setPreferredSize(new Dimension(REG_DIALOG_SIZE.width, 72));
      whitePanel.setMinimumSize(new Dimension(REG_DIALOG_SIZE.width, 72));
      JPanel whiteContent = new JPanel(new BorderLayout());
      whiteContent.setOpaque(true);
      whiteContent.setBackground(Color.WHITE);
      whiteContent.setBorder(new EmptyBorder(10, 10, 10, 10));
      JLabel mainLabel = new JLabel("FindIt 2.0 License Activation");
      mainLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
      whiteContent.add(mainLabel, BorderLayout.NORTH);
      whitePanel.add(whiteContent, BorderLayout.CENTER);
      mainPanel.add(whitePanel, BorderLayout.NORTH);
      JPanel bottomPanel = new JPanel(new BorderLayout());
      bottomPanel.setBorder(new TitledBorder(""));
      mainPanel.add(bottomPanel, BorderLayout.CENTER);
      JPanel contentPanel = new JPanel(new BorderLayout());
      contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      bottomPanel.add(contentPanel, BorderLayout.CENTER);
      JPanel text1 = new JPanel(new BorderLayout());
      JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JLabel label1 = new JLabel(
          "<html>Thank you for evaluating FindIt.<br><br> To purchase a license for this product, please visit</html>");
      row1.add(label1);
      text1.add(row1, BorderLayout.NORTH);
      JPanel text2 = new JPanel(new BorderLayout());
      JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JLabel biziLabel = new JLabel("http://www.vendor.example/product");
      biziLabel.setForeground(s_blueColor);
      biziLabel.addMouseListener(m_urlListener);
      row2.add(biziLabel);
      text2.add(row2, BorderLayout.NORTH);
      text1.add(text2, BorderLayout.CENTER);
      JPanel text3 = new JPanel(new BorderLayout());
      JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
      JLabel label3 = new JLabel(
          "<html>If you already have a license number, please type it <br>in the place provided.</html>");
      row3.add(label3);
      text3.add(row3, BorderLayout.NORTH);
      text2.add(text3, BorderLayout.CENTER);
      label1.setFont(Globals.FONT_PLAIN);
      biziLabel.setFont(Globals.FONT_PLAIN);
      label3.setFont(Globals.FONT_PLAIN);
      contentPanel.add(text1, BorderLayout.NORTH);
      JPanel keyWrap = new JPanel(new BorderLayout());
      keyWrap.setBorder(new EmptyBorder(15, 15, 15, 15));
      contentPanel.add(keyWrap, BorderLayout.CENTER);
      JPanel keyPanel = new JPanel();
      keyPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      keyPanel.setBorder(new TitledBorder("Example: 123-4567"));
      JButton register = new JButton("Enter");
      register.setActionCommand(okKey);
      register.addActionListener(m_listener);
      m_keyField = new JTextField();
      m_keyField.setColumns(20);
      keyPanel.add(m_keyField);
      keyPanel.add(register);
      JPanel keyWrap1 = new JPanel(new BorderLayout());
      keyWrap1.add(keyPanel, BorderLayout.NORTH);
      keyWrap.add(keyWrap1, BorderLayout.WEST);
      m_errorLabel = new JLabel(
          "<html>The entered license is not recognized. <br><br>Make sure to type the key in the format 123-4567.");
      m_errorLabel.setFont(Globals.FONT_PLAIN);
      m_errorLabel.setForeground(Color.RED);
      m_errorLabel.setVisible(false);
      keyWrap.add(m_errorLabel, BorderLayout.SOUTH);
      JButton continueTrial = new JButton("Continue Trial");
      continueTrial.setActionCommand(continueKey);
      continueTrial.addActionListener(m_listener);
      JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(continueTrial);
      JPanel buttonWrapPanel1 = new JPanel(new BorderLayout());
      buttonWrapPanel1.add(buttonPanel, BorderLayout.NORTH);
      JPanel buttonWrapPanel = new JPanel(new BorderLayout());
      buttonWrapPanel.add(buttonWrapPanel1, BorderLayout.EAST);
      bottomPanel.add(buttonWrapPanel, BorderLayout.SOUTH);
      getContentPane().add(mainPanel, BorderLayout.CENTER);
      // Sizes the dialog to its preferred size, which mainPanel fixes at 400 by 400.
      pack();
    }
  }

  public RegExBuilder getRegExBuilder() {
    return m_regexBuilder;
  }

  /**
   * Order matters: the registration check comes first so the dialog appears before the main UI;
   * the listeners and engines exist before createTopPanel and createBottomPanel attach or use
   * them; the search thread starts before a pattern or text file is loaded.
   */
  public FindComponent(String patternFile, String fileName, RegExBuilder regex) {

    // The registration file sits at the program root directory joined with Globals.REG_FILE.
    m_isReg = checkReg(new File(Globals.FINDIT_ROOT_DIR + Globals.REG_FILE));

    if (!m_isReg) {
      showRegDialog();
    }

    m_panel = new JPanel();
    m_findComponentListener = new FindComponentListener();
    // Called for its side effect of creating m_optionListener, which the toggle buttons in
    // createTopPanel need.
    getOptionListener();

    m_alternations = new Vector(5);

    m_regexBuilder = regex;
    m_regexMgr = RegExEngineManager.getInstance();
    m_regexEngine = null;
    m_previewEngine = null;

    m_fileName = fileName;
    m_patternFile = patternFile;

    m_extractionHighlight = new DefaultHighlighter.DefaultHighlightPainter(DEFAULT_HIGHLIGHT_COLOR);
    m_defaultHighlight = new DefaultHighlighter.DefaultHighlightPainter(DEFAULT_NON_CAPTURE_COLOR);
    m_highlighter = new DefaultHighlighter();
    m_previewHighlighter = new DefaultHighlighter();

    // Initialize RegExEngine
    try {
      // Two separate instances of one engine class, so the preview search keeps its own input and
      // position.
      m_regexEngine = m_regexMgr.getEngineInstance(DEFAULT_ENGINE);
      m_previewEngine = m_regexMgr.getEngineInstance(DEFAULT_ENGINE);
    } catch (Exception e) {
      System.err.println(e);
      // If either engine cannot be created, the whole JVM exits.
      System.exit(0);
    }

    m_panel.setLayout(new BoxLayout(m_panel, BoxLayout.Y_AXIS));

    m_actionListeners = new Vector();
    // The top panel, with its toolbar and builder, is built before the bottom; inside
    // createBottomPanel the editor pane is created before the preview and extraction panels, which
    // refer to it.
    m_topPanel = createTopPanel();
    m_topPanel.setMinimumSize(MIN_DIMENSION);
    m_bottomPanel = createBottomPanel();
    m_bottomPanel.setMinimumSize(MIN_DIMENSION);

    m_splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_topPanel, m_bottomPanel);
    m_splitPane.setContinuousLayout(false);
    // Gives the top half 40 percent of any extra height when the split pane is resized.
    m_splitPane.setResizeWeight(0.4);
    m_splitPane.resetToPreferredSizes();
    m_panel.add(m_splitPane);

    m_panel.setPreferredSize(PANEL_PREFERRED_SIZE);
    m_panel.setMinimumSize(PANEL_PREFERRED_SIZE);

    // Open/Save dialogs
    m_openDialog = new FileDialog(Globals.MAIN_FRAME, "Open File", FileDialog.LOAD);
    m_saveDialog = new FileDialog(Globals.MAIN_FRAME, "Save File", FileDialog.SAVE);

    // search thread
    m_thread = new Thread(new RegExSearcher());
    // The thread begins with one pass while m_threadExpression is still null, which only clears
    // the result panes, and then waits for doSearch; the lower priority applies from then on.
    m_thread.start();
    m_thread.setPriority(Thread.MIN_PRIORITY);

    // load pattern and text file
    if (m_patternFile != null) {
      // loadPattern replaces the builder, rebuilds its rows and regenerates both native fields;
      // without a pattern file the default title stays.
      loadPattern(m_patternFile);
    } else {
      m_builderTitle = "Pattern Builder";
    }

    if (m_fileName != null) {
      loadFile(m_fileName);
    }
  }

  public JPanel getPanel() {
    return m_panel;
  }

  /**
   * Saves the divider for the mode being left, switches mode, and restores the new mode's saved
   * divider, or the preferred sizes if none was saved; then rebuilds the builder so replace rows
   * appear or vanish, and refreshes icons, buttons and panel visibility.
   */
  public void setView(int mode) {
    switch (m_mode) {
      case VIEW_FIND:
        m_findModePos = m_splitPane.getDividerLocation();
        break;
      case VIEW_REPLACE:
        m_replaceModePos = m_splitPane.getDividerLocation();
        break;
    }

    m_mode = mode;

    switch (m_mode) {
      case VIEW_FIND:
        m_replaceEnabled = false;
        if (m_findModePos > 0) {
          m_splitPane.setDividerLocation(m_findModePos);
        } else {
          m_splitPane.setResizeWeight(0.4);
          m_splitPane.resetToPreferredSizes();
        }
        break;
      case VIEW_REPLACE:
        m_replaceEnabled = true;
        if (m_replaceModePos > 0) {
          m_splitPane.setDividerLocation(m_replaceModePos);
        } else {
          m_splitPane.setResizeWeight(0.4);
          m_splitPane.resetToPreferredSizes();
        }
        break;
    }

    refreshBuilder();
    refreshIcons();
    refreshButtons();
    updateVisibleFlags();
  }

  /**
   * The preview toggle only makes sense in replace mode, so it is hidden in find mode.
   */
  private void refreshIcons() {
    if (m_mode == VIEW_FIND) {
      m_previewViewButton.setVisible(false);
    } else {
      m_previewViewButton.setVisible(true);
    }
  }

  /**
   * Toolbar on top and builder scroll pane in the center; refreshBuilder later swaps the scroll
   * pane inside this panel.
   */
  private JPanel createTopPanel() {
    JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(createMainToolbar(new PatternActionListener()), BorderLayout.NORTH);
    m_builderPanel = createBuilderPanel();
    topPanel.add(m_builderPanel, BorderLayout.CENTER);
    return topPanel;
  }

  /**
   * The native expression fields and button row sit on top; the center nests split panes with text
   * beside preview above matches beside extractions; the progress row sits at the bottom. Both
   * Next buttons start hidden, and refreshButtons decides later which of each pair shows.
   */
  private JPanel createBottomPanel() {
    JPanel bottomPanel = new JPanel(new BorderLayout());
    JPanel bottomUpPanel = new JPanel(new BorderLayout());

    m_nativePanel = new JPanel(new BorderLayout());
    m_nativePanel.add(createExpressionPanel(), BorderLayout.NORTH);
    m_nativePanel.add(createReplaceExpressionPanel(), BorderLayout.SOUTH);
    // Visibility is read from the option only at build time; later changes go through
    // updateVisibleFlags.
    m_nativePanel.setVisible(
        Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES);

    bottomUpPanel.add(m_nativePanel, BorderLayout.NORTH);

    JPanel buttonPanel = new JPanel();
    m_buttonPanel = buttonPanel;
    m_findButton = new JButton(FIND_BUTTON);
    m_findNextButton = new JButton(FIND_NEXT_BUTTON);
    m_replaceButton = new JButton(REPLACE_BUTTON);
    m_replaceNextButton = new JButton(REPLACE_NEXT_BUTTON);

    m_findButton.addActionListener(m_findComponentListener);
    m_findNextButton.addActionListener(m_findComponentListener);
    m_replaceButton.addActionListener(m_findComponentListener);
    m_replaceNextButton.addActionListener(m_findComponentListener);
    m_findNextButton.setVisible(false);
    m_replaceNextButton.setVisible(false);

    m_stopButton = new JButton(STOP_BUTTON);
    m_stopButton.addActionListener(m_findComponentListener);

    // Each Next button sits before its primary button, and refreshButtons shows at most one of
    // each pair, so they take the same slot.
    buttonPanel.add(m_findNextButton);
    buttonPanel.add(m_findButton);
    buttonPanel.add(m_replaceNextButton);
    buttonPanel.add(m_replaceButton);
    buttonPanel.add(m_stopButton);

    bottomUpPanel.add(buttonPanel, BorderLayout.SOUTH);
    bottomPanel.add(bottomUpPanel, BorderLayout.NORTH);
    m_filePanel = createFilePanel();
    m_previewPanel = createPreviewPanel();
    m_contentPanel = new JPanel(new BorderLayout());
    m_contentAndExtractPanel = new JPanel(new BorderLayout());

    m_filePreviewSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_filePanel, m_previewPanel);
    m_filePreviewSplitPane.setResizeWeight(0.5);
    m_contentPanel.add(m_filePreviewSplitPane, BorderLayout.CENTER);

    m_matchAndExtractPanel = new JPanel(new BorderLayout());
    m_extractionPanel = createExtractionPanel();
    // The text area keeps 70 percent of extra height against the matches and extractions row.
    m_contentExtractionsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_contentPanel,
        m_matchAndExtractPanel);
    m_contentExtractionsSplitPane.setResizeWeight(0.7);

    m_matchResultPanel = createMatchResultPanel();
    m_matchResultSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_matchResultPanel,
        m_extractionPanel);
    m_matchResultSplitPane.setResizeWeight(0.5);
    m_matchAndExtractPanel.add(m_matchResultSplitPane, BorderLayout.CENTER);

    m_contentAndExtractPanel.add(m_contentExtractionsSplitPane, BorderLayout.CENTER);

    bottomPanel.add(m_contentAndExtractPanel, BorderLayout.CENTER);

    JPanel progressRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
    m_progressBar = new JProgressBar();
    m_progressBar.setMinimum(0);
    m_progressBar.setIndeterminate(false);
    JLabel progLabel = new JLabel("Progress");
    progLabel.setFont(Globals.FONT_BOLD);
    progressRow.add(progLabel);

    progressRow.add(m_progressBar);
    bottomPanel.add(progressRow, BorderLayout.SOUTH);
    return bottomPanel;
  }

  /**
   * Each call builds a fresh BuilderPanel from the current beans; the cached controls on the beans
   * are reused, and only the surrounding panels are new.
   */
  private JScrollPane createBuilderPanel() {
    JPanel builderPanel = new BuilderPanel(new BorderLayout());
    JPanel newRegExElementComponents = createRegExElementComponents();
    newRegExElementComponents.setBorder(new CompoundBorder(new TitledBorder(""), new EmptyBorder(5,
        5, 5, 5)));
    builderPanel.add(newRegExElementComponents, BorderLayout.CENTER);
    return new JScrollPane(builderPanel);
  }

  /**
   * The key listener makes Enter click Find or Find Next; the document listener starts a keystroke
   * search as the user types, unless the change came from updateExpression.
   */
  private JComponent createExpressionPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    panel.setBorder(new TitledBorder("Native Regular Expression"));
    m_expressionField = new JTextField();
    m_expressionField.addKeyListener(new ExpressionFieldListener(false));
    m_expressionField.getDocument().addDocumentListener(new ExpressionDocListener());
    panel.add(m_expressionField, BorderLayout.NORTH);
    return panel;
  }

  /**
   * This field has only a key listener, so typing a replacement starts no search; Enter clicks
   * Replace or Replace Next.
   */
  private JComponent createReplaceExpressionPanel() {
    m_nativeReplacePanel = new JPanel(new BorderLayout());
    m_nativeReplacePanel.setBorder(new TitledBorder("Native Replace Expression"));
    m_replaceExpressionField = new JTextField();
    m_replaceExpressionField.addKeyListener(new ExpressionFieldListener(true));
    m_nativeReplacePanel.add(m_replaceExpressionField, BorderLayout.NORTH);
    return m_nativeReplacePanel;
  }

  /**
   * Lists every engine name from the manager in a combo and shows the current engine's type names
   * by indexing ENGINE_TYPE_STR and REGEX_TYPE_STR with its type codes.
   */
  private JComponent createEnginePanel() {
    JPanel stackPanel = new JPanel();
    stackPanel.setLayout(new BoxLayout(stackPanel, BoxLayout.Y_AXIS));
    stackPanel.setBorder(new TitledBorder("RegEx Engine"));

    JPanel row1 = new JPanel();
    row1.setLayout(new BoxLayout(row1, BoxLayout.X_AXIS));
    row1.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel searchScopeLabel = new JLabel("Engine  ");
    JComboBox searchCombo = new JComboBox(m_regexMgr.getAllEngineNames());
    row1.add(searchScopeLabel);
    row1.add(searchCombo);

    JPanel row2 = new JPanel();
    row2.setLayout(new BoxLayout(row2, BoxLayout.X_AXIS));
    row2.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel space = new JLabel("        ");
    JLabel engineTypePrompt = new JLabel("Engine Type: ");
    JLabel engineType = new JLabel(IRegExEngine.ENGINE_TYPE_STR[m_regexEngine.getEngineType()]);
    row2.add(space);
    row2.add(engineTypePrompt);
    row2.add(engineType);

    JLabel space1 = new JLabel("        ");
    JPanel row3 = new JPanel();
    row3.setLayout(new BoxLayout(row3, BoxLayout.X_AXIS));
    row3.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel regexTypePrompt = new JLabel("RegEx Type: ");
    JLabel regexType = new JLabel(IRegExEngine.REGEX_TYPE_STR[m_regexEngine.getRegExType()]);
    row3.add(space1);
    row3.add(regexTypePrompt);
    row3.add(regexType);

    stackPanel.add(row1);
    stackPanel.add(row2);
    stackPanel.add(row3);
    return stackPanel;
  }

  /**
   * Plain-text editor with the New, Open and Save text toolbar; setting "__EndOfLine__", the
   * editor kit's end-of-line property, to "\n" makes writes use newline line endings. The
   * modified-since-search flag is set so the first pass loads the engine input.
   */
  private JPanel createFilePanel() {
    JPanel panel = new JPanel(new BorderLayout());

    JPanel fileToolbarPanel = createFileToolbar(new FileActionListener());
    panel.add(fileToolbarPanel, BorderLayout.NORTH);

    panel.setBorder(new TitledBorder("Text"));
    m_editorPane = new JEditorPane();
    m_editorPane.setBackground(java.awt.Color.WHITE);
    m_editorPane.setEditorKit(new StyledEditorKit());
    m_editorPane.setContentType("text/plain");
    m_editorPane.getDocument().putProperty("__EndOfLine__", "\n");
    m_editorPane.getDocument().addDocumentListener(new TextEditorListener());
    m_fileModifiedSinceLastSearch = true;

    JScrollPane scrollPane = new JScrollPane(m_editorPane);
    scrollPane.setAutoscrolls(true);
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Icon paths are the root directory plus the icon directory plus a file name. All three buttons
   * are added only after all three are built, so if any constructor throws, the toolbar stays
   * empty.
   */
  private JPanel createFileToolbar(ActionListener listener) {
    JPanel fileToolbarPanel = new JPanel(new BorderLayout());
    fileToolbarPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
    JPanel fileToolbarLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
    fileToolbarPanel.add(fileToolbarLeft, BorderLayout.WEST);
    try {
      ImageButton newButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new_over.gif", Globals.FINDIT_ROOT_DIR
              + Globals.ICON_DIR + "new_clicked.gif");
      newButton.setToolTipText("New Text");
      newButton.addActionListener(listener);
      newButton.setName(COMP_FILE_BUTTON_NEW);

      ImageButton openButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "open.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_over.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_clicked.gif");
      openButton.setToolTipText("Open");
      openButton.addActionListener(listener);
      openButton.setName(COMP_FILE_BUTTON_OPEN);

      ImageButton saveButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "save.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_over.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_clicked.gif");
      saveButton.setToolTipText("Save");
      saveButton.addActionListener(listener);
      saveButton.setName(COMP_FILE_BUTTON_SAVE);

      // add to toolbar

      fileToolbarLeft.add(newButton);
      fileToolbarLeft.add(openButton);
      fileToolbarLeft.add(saveButton);
    } catch (Exception e) {
    }
    return fileToolbarPanel;
  }

  /**
   * Same New, Open and Save buttons, but for patterns, then a divider and four view toggles whose
   * clicked state starts from the matching option, plus the trial notice when not registered.
   */
  private JPanel createMainToolbar(ActionListener listener) {
    JPanel fileToolbarPanel = new JPanel(new BorderLayout());
    fileToolbarPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
    JPanel fileToolbarLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
    fileToolbarPanel.add(fileToolbarLeft, BorderLayout.WEST);

    try {
      ImageButton newButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new_over.gif", Globals.FINDIT_ROOT_DIR
              + Globals.ICON_DIR + "new_clicked.gif");
      newButton.setToolTipText("New Pattern");
      newButton.addActionListener(listener);
      newButton.setName(COMP_FILE_BUTTON_NEW);

      ImageButton openButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "open.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_over.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_clicked.gif");
      openButton.setToolTipText("Open");
      openButton.addActionListener(listener);
      openButton.setName(COMP_FILE_BUTTON_OPEN);

      ImageButton saveButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "save.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_over.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_clicked.gif");
      saveButton.setToolTipText("Save");
      saveButton.addActionListener(listener);
      saveButton.setName(COMP_FILE_BUTTON_SAVE);

      fileToolbarLeft.add(newButton);
      fileToolbarLeft.add(openButton);
      fileToolbarLeft.add(saveButton);

      JLabel divider = new JLabel(new ImageIcon(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "divider.gif"));
      fileToolbarLeft.add(divider);

      // view toggle buttons
      ImageButton nativeViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "native.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "native_over.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "native_clicked.gif", true);
      nativeViewButton.setToolTipText("Show/Hide Perl RegEx");
      // Setting the clicked state before adding the listener makes the starting icon match the
      // option without firing an action.
      nativeViewButton.setClicked(
          Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES);
      nativeViewButton.addActionListener(m_optionListener);
      nativeViewButton.setActionCommand(COMP_VIEW_BUTTON_NATIVE);

      ImageButton matchesViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "matches.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "matches_over.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "matches_clicked.gif", true);
      matchesViewButton.setToolTipText("Show/Hide Matches");
      matchesViewButton.setClicked(
          Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] == Options.OPT_VALUE_YES);
      matchesViewButton.addActionListener(m_optionListener);
      matchesViewButton.setActionCommand(COMP_VIEW_BUTTON_MATCHES);

      ImageButton extractionsViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR
          + Globals.ICON_DIR + "extractions.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "extractions_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "extractions_clicked.gif", true);
      extractionsViewButton.setToolTipText("Show/Hide Extractions");
      extractionsViewButton.setClicked(
          Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] == Options.OPT_VALUE_YES);
      extractionsViewButton.addActionListener(m_optionListener);
      extractionsViewButton.setActionCommand(COMP_VIEW_BUTTON_EXTRACTIONS);

      m_previewViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR
          + "preview.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "preview_over.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "preview_clicked.gif", true);
      m_previewViewButton.setToolTipText("Show/Hide Preview");
      m_previewViewButton.setClicked(
          Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES);
      m_previewViewButton.addActionListener(m_optionListener);
      m_previewViewButton.setActionCommand(COMP_VIEW_BUTTON_PREVIEW);
      // Hidden here; refreshIcons shows it once the view switches to replace mode.
      m_previewViewButton.setVisible(false);

      fileToolbarLeft.add(nativeViewButton);
      fileToolbarLeft.add(matchesViewButton);
      fileToolbarLeft.add(extractionsViewButton);
      fileToolbarLeft.add(m_previewViewButton);

      if (!m_isReg) {
        JLabel regLabel = new JLabel(
            "<html>Running in trial mode. To purchase a license please visit </html>");
        JLabel biziLabel = new JLabel("http://www.vendor.example/product");
        biziLabel.setFont(Globals.FONT_PLAIN);
        biziLabel.setForeground(s_blueColor);
        biziLabel.addMouseListener(m_urlListener);
        fileToolbarLeft.add(Box.createHorizontalStrut(15));
        fileToolbarLeft.add(regLabel);
        fileToolbarLeft.add(biziLabel);
      }

    } catch (Exception e) {
    }
    return fileToolbarPanel;
  }

  /**
   * Read-only preview of replace results; startSearch makes it editable only for the moment it
   * swaps in a replacement.
   */
  private JPanel createPreviewPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    panel.setBorder(new TitledBorder("Replace Preview"));
    m_previewPane = new JEditorPane();
    m_previewPane.setBackground(java.awt.Color.WHITE);
    m_previewPane.setEditorKit(new StyledEditorKit());
    m_editorPane.setContentType("text/plain");
    m_previewPane.getDocument().putProperty("__EndOfLine__", "\n");
    m_previewPane.getDocument().addDocumentListener(new TextEditorListener());
    m_previewPane.setEditable(false);

    JScrollPane scrollPane = new JScrollPane(m_previewPane);
    scrollPane.setAutoscrolls(true);
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Read-only; startSearch appends one line of joined groups per match, and resetSearch empties
   * it.
   */
  private JPanel createExtractionPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    panel.setBorder(new TitledBorder("Extractions"));
    m_extractTextPane = new JEditorPane();
    m_extractTextPane.setBackground(java.awt.Color.WHITE);
    m_editorPane.setContentType("text/plain");
    m_extractTextPane.setEditable(false);

    JScrollPane scrollPane = new JScrollPane(m_extractTextPane);
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  private JPanel createMatchResultPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    panel.setBorder(new TitledBorder("Matches"));
    // The tree table is built on the model from createMatchResultModel, which also sets
    // m_matchRoot and m_matchResultModel that later passes fill.
    m_matchResultTree = new TreeTable(createMatchResultModel());

    JScrollPane scrollPane = new JScrollPane(m_matchResultTree);
    scrollPane.getViewport().setBackground(java.awt.Color.WHITE);
    panel.add(scrollPane, BorderLayout.CENTER);
    return panel;
  }

  private AbstractTreeTableModel createMatchResultModel() {
    m_matchRoot = new MatchResultNode("Matches", "", "", "", false);
    m_matchResultModel = new MatchResultTreeModel(m_matchRoot);
    return m_matchResultModel;
  }

  /**
   * Empties the root and fires a structure change on it so the tree drops every old match row.
   */
  private void resetMatchResults() {
    m_matchRoot.removeChildren();
    m_matchResultModel.fireTreeStructureChanged(m_matchRoot, new MatchResultNode[] { m_matchRoot },
        null,
        null);
  }

  /**
   * FileDialog is modal here, so getFile returns only after the user picks a file or cancels; null
   * means cancel. The directory gets a separator added only when it lacks one, so "docs" and
   * "a.txt" become "docs" + separator + "a.txt".
   */
  private String getFileName(FileDialog dialog) {
    String fileName = null;
    dialog.setVisible(true);
    String file = dialog.getFile();
    dialog.setVisible(false);

    if (file != null) {
      fileName = "";
      String dir = dialog.getDirectory();
      if (dir != null) {
        if (dir.endsWith(File.separator)) {
          fileName = dir;
        } else {
          fileName = dir + File.separator;
        }
      }
      fileName += file;
    }
    return fileName;
  }

  /**
   * A null name does nothing. After a successful read the title shows the path, the flags mark the
   * text as unchanged but needing a fresh engine input, and the new document gets its line-ending
   * property and listener.
   */
  public void loadFile(String fileName) {
    if (fileName != null) {
      BufferedReader in = null;
      try {
        in = new BufferedReader(new FileReader(fileName));
        m_editorPane.read(in, "");
      } catch (Exception e) {
        // On a read failure the error text replaces the editor contents, and the title and flags
        // stay as they were.
        m_editorPane.setText("Unable to open " + fileName);
        return;
      } finally {
        try {
          if (in != null) in.close();
        } catch (IOException e) {
        }
      }
      m_filePanel.setBorder(new TitledBorder("Text" + " (" + fileName + ")"));
      // JEditorPane.read installs a new document created by its editor kit, so the line-ending
      // property and the TextEditorListener must be attached again to that document.
      m_editorPane.getDocument().putProperty("__EndOfLine__", "\n");
      m_editorPane.getDocument().addDocumentListener(new TextEditorListener());
      m_editorPane.repaint();
      m_fileModifiedSinceLastSearch = true;
      m_fileModified = false;
    }
  }

  /**
   * A null name does nothing. On failure the builder title reports the file, and the loader's own
   * error text, when non-empty, is appended to the dialog message.
   */
  public void loadPattern(String fileName) {
    if (fileName != null) {
      PatternLoader loader = new PatternLoader();
      try {
        // On success the old builder is replaced; refreshBuilder builds rows for the new beans,
        // which have no cached controls yet, and the update calls regenerate both native fields.
        m_regexBuilder = loader.load(fileName);
        m_patternModified = false;
        refreshBuilder();
        updateExpression();
        updateReplace();
      } catch (Exception ex) {
        m_builderTitle = "Unable to open " + fileName;
        m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
        String err = loader.getError();
        if (err.length() > 0) {
          err = FAILED_TO_LOAD_PATTERN + ": " + err;
        } else {
          err = FAILED_TO_LOAD_PATTERN;
        }
        JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, err, "FindIt", JOptionPane.DEFAULT_OPTION,
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      m_builderTitle = "Pattern Builder" + " (" + fileName + ")";
      m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
    }
  }

  /**
   * A null name does nothing; only a successful write clears m_patternModified and puts the file
   * name in the builder title, which is how PatternActionListener detects a failed save.
   */
  public void savePattern(String fileName) {
    if (fileName != null) {
      PatternWriter writer = new PatternWriter();
      try {
        writer.write(fileName, m_regexBuilder);
        m_patternModified = false;
      } catch (Exception ex) {
        String err = writer.getError();
        if (err.length() > 0) {
          err = FAILED_TO_SAVE_PATTERN + ": " + err;
        } else {
          err = FAILED_TO_SAVE_PATTERN;
        }
        JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, err, "FindIt", JOptionPane.DEFAULT_OPTION,
            JOptionPane.ERROR_MESSAGE);
        return;
      }
      m_builderTitle = "Pattern Builder" + " (" + fileName + ")";
      m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
    }
  }

  /**
   * A null name does nothing; success updates the text title and clears m_fileModified, and
   * failure shows the exception in a dialog.
   */
  public void saveFile(String fileName) {
    if (fileName != null) {
      BufferedWriter out = null;
      try {
        out = new BufferedWriter(new FileWriter(fileName));
        // The editor writes through its kit, so line breaks follow the "\n" end-of-line property;
        // the writer is closed both here and in finally, and closing a closed writer has no
        // effect.
        m_editorPane.write(out);
        out.flush();
        out.close();
        m_filePanel.setBorder(new TitledBorder("Text" + " (" + fileName + ")"));
        m_fileModified = false;
      } catch (Exception e) {
        JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, "Unable to write to file " + fileName + ": " + e,
            "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
        return;
      } finally {
        try {
          if (out != null) out.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Rebuilds every builder row from the beans and resets the bracket list, the counters and the
   * capture map, so numbers restart at 1 in display order.
   */
  private JPanel createRegExElementComponents() {

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    m_alternations = new Vector(5);
    m_lastCaptureId = 0;
    m_lastId = 0;
    m_captureMap = new HashMap();
    Vector regexElements = m_regexBuilder.getExpressions();
    int numOfElements = regexElements.size();
    for (int i = 0; i < numOfElements; i++) {
      // Top-level beans are added at indent -1, so their children land at indent 0, the level that
      // gets capture numbers, color panels and capture checkboxes.
      addRegExElementComponent(panel, (RegExElementBean) regexElements.elementAt(i), -1, 0, null);
    }

    // The first replace element gets "Replace matched text with" at indent 0 and each later one
    // "followed by" at indent 1; the minus button appears only when there is more than one
    // element.
    if (m_replaceEnabled) {
      JPanel rPanel = new JPanel();
      rPanel.setLayout(new BoxLayout(rPanel, BoxLayout.Y_AXIS));
      rPanel.setBorder(new CompoundBorder(new TitledBorder(""), new EmptyBorder(5, 5, 5, 5)));
      Vector replaceElements = m_regexBuilder.getReplaceElements();
      int numOfReplaceElements = replaceElements.size();
      addReplaceComponent(rPanel, (ReplaceElement) replaceElements.elementAt(0), 0);
      for (int i = 1; i < numOfReplaceElements; i++) {
        addReplaceComponent(rPanel, (ReplaceElement) replaceElements.elementAt(i), 1);
      }
      JPanel replacePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ImageButton plusButton = null;
      ImageButton minusButton = null;
      try {
        plusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus.gif",
            Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus_over.gif", Globals.FINDIT_ROOT_DIR
                + Globals.ICON_DIR + "plus_clicked.gif");
        minusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus.gif",
            Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus_over.gif", Globals.FINDIT_ROOT_DIR
                + Globals.ICON_DIR + "minus_clicked.gif");
      } catch (Exception e) {
      }
      plusButton.addActionListener(new AddReplaceListener());
      minusButton.addActionListener(new RemoveReplaceListener());
      replacePanel.add(plusButton);
      replacePanel.add(new JLabel("Add another replacement element"));
      if (numOfReplaceElements > 1) {
        replacePanel.add(minusButton);
        replacePanel.add(new JLabel("Remove last replacement element"));
      }
      rPanel.add(replacePanel);
      panel.add(rPanel);
    }

    // Placing the rows in the NORTH slot keeps them at their preferred height and leaves the extra
    // space below them.
    JPanel panelTop = new JPanel(new BorderLayout());
    panelTop.add(panel, BorderLayout.NORTH);

    JPanel panelCenter = new JPanel(new BorderLayout());
    panelCenter.add(panelTop);
    return panelCenter;
  }

  /**
   * One row (gridy 0), each added component in the next column, anchored left with 5 pixel insets
   * and no fill; callers then change fill and weight per component.
   */
  private GridBagConstraints getDefaultConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    cons.gridwidth = 1;
    cons.gridheight = 1;
    cons.gridy = 0;
    cons.gridx = GridBagConstraints.RELATIVE;
    cons.anchor = GridBagConstraints.WEST;
    cons.insets = new Insets(5, 5, 5, 5);
    cons.fill = GridBagConstraints.NONE;

    return cons;
  }

  /**
   * Composite beans are passed to addCompositeRegExElementComponent; a leaf becomes one GridBag
   * row of optional capture controls, type combo, quantifier, count panel, char class and literal
   * field or padding.
   */
  private JPanel addRegExElementComponent(JPanel panel, RegExElementBean regexElement, int indent,
      int index, String parentId) {


    if (regexElement.isComposite()) {
      return addCompositeRegExElementComponent(panel, regexElement, indent, index, parentId);
    }

    // Counted for every leaf row, and passed to a new ColorPanel to pick its starting color.
    m_lastId++;

    JPanel elementPanel = new JPanel();
    // Leading strut of indent times 15 pixels; indent 2 gives 30.
    Component indentSpace = Box.createHorizontalStrut(indent * INDENT_MULTIPLIER);

    GridBagLayout gbag = new GridBagLayout();
    GridBagConstraints cons = getDefaultConstraints();

    elementPanel.setLayout(gbag);
    elementPanel.add(indentSpace);
    if (indent == 0) {
      JCheckBox captureBox = (JCheckBox) regexElement.getAttribute(COMP_CAPTURE_BOX);
      // The existing checkbox, when there is one, holds the user's current choice; otherwise the
      // bean's stored flag is used, as after loading a pattern.
      boolean isCaptured = captureBox != null ? captureBox.isSelected() : regexElement.isCaptured();

      if (isCaptured) {
        // Pre-incremented, so the first captured row gets 1, matching the numbers
        // getPainterForGroup looks up.
        JLabel idLabel = new JLabel(Integer.toString(++m_lastCaptureId));
        idLabel.setFont(Globals.FONT_BOLD);
        m_captureMap.put(new Integer(m_lastCaptureId), regexElement);
        elementPanel.add(idLabel);
        elementPanel.add(Box.createHorizontalStrut(5));
        // The color panel is cached on the bean; the bean's saved color is applied only when a
        // panel is newly made, so a picked color survives rebuilds.
        ColorPanel colorPanel = (ColorPanel) regexElement.getAttribute(COMP_COLOR_PANEL);
        if (colorPanel == null) {
          colorPanel = new ColorPanel(regexElement, m_lastId);
          regexElement.setAttribute(COMP_COLOR_PANEL, colorPanel);
          // restore color
          if (regexElement.getColor() != null) {
            colorPanel.setColor(regexElement.getColor());
          }
        }
        elementPanel.add(colorPanel);
      } else {
        // Uncaptured rows get struts where the number and color swatch would be.
        JLabel idLabel = new JLabel("");
        elementPanel.add(Box.createHorizontalStrut(10));
        elementPanel.add(idLabel);
        elementPanel.add(Box.createHorizontalStrut(18));
      }

      // checkbox appears on root-level elements only
      if (captureBox == null) {
        // Created once per bean with the resolved capture state and stored on it, so every later
        // rebuild reuses the same checkbox and its listener.
        captureBox = new JCheckBox("", true);
        captureBox.setToolTipText("Capture Element");
        regexElement.setAttribute(COMP_CAPTURE_BOX, captureBox);
        captureBox.setActionCommand(ACTION_CAPTURE_CBOX_CHANGED);
        captureBox.addActionListener(m_findComponentListener);
        captureBox.setSelected(isCaptured);
      }
      // Writes the resolved state back so the expression builder sees the checkbox.
      regexElement.setIsCaptured(isCaptured);
      elementPanel.add(Box.createHorizontalStrut(5));
      elementPanel.add(captureBox);
    }
    // setSelectedIndex runs before the listener is attached, so the starting selection fires no
    // action and triggers no rebuild; the quantifier and char class combos follow the same order.
    JComboBox elementTypeCombo = (JComboBox) regexElement.getAttribute(COMP_ELEMENT_TYPE);
    if (elementTypeCombo == null) {
      elementTypeCombo = new JComboBox(regexElement.getElementTypeStrings());
      elementTypeCombo.setMaximumRowCount(20);
      elementTypeCombo.setName(COMP_ELEMENT_TYPE);
      elementTypeCombo.setSelectedIndex(regexElement.getSelectedElementTypeIndex());
      elementTypeCombo.addActionListener(m_findComponentListener);
      elementTypeCombo.setAlignmentY(JComboBox.TOP_ALIGNMENT);
      regexElement.setAttribute(COMP_ELEMENT_TYPE, elementTypeCombo);
    }
    cons.fill = GridBagConstraints.NONE;
    gbag.setConstraints(elementTypeCombo, cons);
    elementPanel.add(elementTypeCombo);
    // Editability is applied on every rebuild because the bean's type can change between rebuilds.
    elementTypeCombo.setEnabled(regexElement.isElementTypeEditable());

    JComboBox quantifierCombo = (JComboBox) regexElement.getAttribute(COMP_QUANTIFIER);
    if (quantifierCombo == null) {
      quantifierCombo = new JComboBox(regexElement.getQuantifierStrings());
      quantifierCombo.setMaximumRowCount(20);
      quantifierCombo.setName(COMP_QUANTIFIER);
      quantifierCombo.setSelectedIndex(regexElement.getSelectedQuantifierIndex());
      quantifierCombo.addActionListener(m_findComponentListener);
      regexElement.setAttribute(COMP_QUANTIFIER, quantifierCombo);
    }
    cons.fill = GridBagConstraints.NONE;
    gbag.setConstraints(quantifierCombo, cons);
    elementPanel.add(quantifierCombo);

    // Depending on the quantifier, either an exactly panel or a min/max panel follows; both are
    // cached on the bean like the combos.
    if (regexElement.isShowExactly()) {
      ExactlyPanel exactlyPanel = (ExactlyPanel) regexElement.getAttribute(COMP_EXACTLY);
      if (exactlyPanel == null) {
        // The bean's values are saved first because setExactly, setMin and setMax fire the panel's
        // edit listener, which writes each intermediate text value back into the bean; setMin
        // alone would write the panel's default max of 1 before setMax restores the saved one.
        int oldEx = regexElement.getExactly();
        exactlyPanel = new ExactlyPanel(regexElement);
        regexElement.setAttribute(COMP_EXACTLY, exactlyPanel);
        exactlyPanel.setExactly(oldEx);
      }
      cons.fill = GridBagConstraints.NONE;
      gbag.setConstraints(exactlyPanel, cons);
      elementPanel.add(exactlyPanel);
    } else if (regexElement.isShowMinMax()) {
      MinMaxPanel minmaxPanel = (MinMaxPanel) regexElement.getAttribute(COMP_MINMAX);
      if (minmaxPanel == null) {
        int oldMin = regexElement.getMin();
        int oldMax = regexElement.getMax();
        minmaxPanel = new MinMaxPanel(regexElement);
        regexElement.setAttribute(COMP_MINMAX, minmaxPanel);
        minmaxPanel.setMin(oldMin);
        minmaxPanel.setMax(oldMax);
      }
      cons.fill = GridBagConstraints.NONE;
      gbag.setConstraints(minmaxPanel, cons);
      elementPanel.add(minmaxPanel);
    }

    JComboBox charClassCombo = (JComboBox) regexElement.getAttribute(COMP_CHAR_CLASS);
    if (charClassCombo == null) {
      charClassCombo = new JComboBox(m_regexBuilder.getCharClassesStrings());
      charClassCombo.setMaximumRowCount(20);
      charClassCombo.setName(COMP_CHAR_CLASS);
      charClassCombo.setSelectedIndex(regexElement.getSelectedCharClassIndex());
      charClassCombo.addActionListener(m_findComponentListener);
      regexElement.setAttribute(COMP_CHAR_CLASS, charClassCombo);
    }
    cons.fill = GridBagConstraints.NONE;
    gbag.setConstraints(charClassCombo, cons);
    elementPanel.add(charClassCombo);

    JTextField textField = (JTextField) regexElement.getAttribute(COMP_LITERAL);

    // A literal field stretches to take the spare width; Enter clicks Find or Find Next, and its
    // document listener writes every edit into the bean and regenerates the expression. Without a
    // literal, a padding strut takes the spare width instead.
    if (regexElement.supportsLiteralValue()) {
      if (textField == null) {
        textField = new JTextField(regexElement.getLiteralValue());
        KeyListener keyListener = new LiteralFieldKeyListener(false);
        textField.addKeyListener(keyListener);
        LiteralFieldDocListener docListener = new LiteralFieldDocListener();
        docListener.setUserObject(regexElement);
        textField.getDocument().addDocumentListener(docListener);
        regexElement.setAttribute(COMP_LITERAL, textField);
      }
      cons.weightx = 1.0;
      cons.fill = GridBagConstraints.HORIZONTAL;
      gbag.setConstraints(textField, cons);
      elementPanel.add(textField);
    } else {
      cons.weightx = 1.0;
      Component padSpace = Box.createHorizontalStrut(10);
      gbag.setConstraints(padSpace, cons);
      elementPanel.add(padSpace);
    }

    panel.add(elementPanel);
    // Returns the row so a composite parent can anchor its alternation bracket on it.
    return elementPanel;
  }

  /**
   * Builds the container's header row, its children one level deeper, and a row of add/remove
   * buttons; the returned panel is used for the parent's bracket.
   */
  private JPanel addCompositeRegExElementComponent(JPanel panel, RegExElementBean regexElement,
      int indent, int index, String parentId) {
    JPanel elementPanel = new JPanel();
    Component indentSpace = Box.createHorizontalStrut(indent * INDENT_MULTIPLIER);

    GridBagLayout gbag = new GridBagLayout();
    GridBagConstraints cons = getDefaultConstraints();

    elementPanel.setLayout(gbag);
    elementPanel.add(indentSpace);
    ImageButton plusButton = null;
    ImageButton minusButton = null;
    try {
      plusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus_over.gif", Globals.FINDIT_ROOT_DIR
              + Globals.ICON_DIR + "plus_clicked.gif");
      minusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus.gif",
          Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus_over.gif", Globals.FINDIT_ROOT_DIR
              + Globals.ICON_DIR + "minus_clicked.gif");
    } catch (Exception e) {
    }

    // Each button carries the container bean as its user object, so AddListener and RemoveListener
    // know which container to change.
    plusButton.addActionListener(new AddListener());
    minusButton.addActionListener(new RemoveListener());

    plusButton.setUserObject(regexElement);
    minusButton.setUserObject(regexElement);

    // The parent's ID based on it's preceeding options
    String alternativeName = parentId;

    // Stays true unless a root-level composite's checkbox says otherwise; it only changes the
    // wording of the add and remove labels.
    boolean isCaptured = true;

    // is alternation indicates if this is the root alternation of a composite
    // is alternationgroup indicates if this is one of the alternative groups
    // of the above.
    boolean isAlternation = false;
    boolean isAlternationGroup = false;
    boolean addRemoveButton = false;

    // The remove button needs more than two alternatives for an alternation and more than one
    // child otherwise: "contains one of" with two alternatives shows no minus button, and with
    // three it does.
    switch (regexElement.getSelectedElementType()) {
      // alternation element types
      case RegExBuilder.CONTAINS_ONE_OF_ELEM:
      case RegExBuilder.THEN_CONTAINS_ONE_OF_ELEM:
      case RegExBuilder.BEGINS_WITH_ONE_OF_ELEM:
      case RegExBuilder.ENDS_WITH_ONE_OF_ELEM:
      case RegExBuilder.NOT_FOLLOWED_BY_ONE_OF_ELEM:
        isAlternation = true;
        if (regexElement.getChildElements().size() > 2) {
          addRemoveButton = true;
        }
        break;
      // alternative group element types
      case RegExBuilder.CONTAINS_ALTERNATION_ELEM:
      case RegExBuilder.BEGIN_ALTERNATION_ELEM:
      case RegExBuilder.END_ALTERNATION_ELEM:
        isAlternationGroup = true;
        if (regexElement.getChildElements().size() > 1) {
          addRemoveButton = true;
        }
        break;
      default:
        if (regexElement.getChildElements().size() > 1) {
          addRemoveButton = true;
        }
    }

    // the id for this element to display
    if (regexElement.showAsComposite()) {
      // Counted only for composites shown with their own row.
      m_lastId++;

      if (indent == 0) {
        JCheckBox captureBox = (JCheckBox) regexElement.getAttribute(COMP_CAPTURE_BOX);
        isCaptured = captureBox != null ? captureBox.isSelected() : regexElement.isCaptured();

        if (isCaptured) {
          JLabel idLabel = new JLabel(Integer.toString(++m_lastCaptureId));
          idLabel.setFont(Globals.FONT_BOLD);
          m_captureMap.put(new Integer(m_lastCaptureId), regexElement);
          // A captured root composite passes its capture number to its children as the label
          // prefix, so its nested groups are labeled 3.1, 3.2 and so on under capture 3; an
          // uncaptured one passes null.
          alternativeName = Integer.toString(m_lastCaptureId);

          elementPanel.add(idLabel);
          elementPanel.add(Box.createHorizontalStrut(5));
          JPanel colorPanel = (JPanel) regexElement.getAttribute(COMP_COLOR_PANEL);
          if (colorPanel == null) {
            colorPanel = new ColorPanel(regexElement, m_lastId);
            regexElement.setAttribute(COMP_COLOR_PANEL, colorPanel);
          }
          elementPanel.add(colorPanel);
        } else {
          JLabel idLabel = new JLabel("");
          elementPanel.add(Box.createHorizontalStrut(10));
          alternativeName = null;

          elementPanel.add(idLabel);
          elementPanel.add(Box.createHorizontalStrut(18));
        }

        // checkbox appears on root-level elements only
        if (captureBox == null) {
          captureBox = new JCheckBox("", true);
          captureBox.setToolTipText("Capture Element");
          regexElement.setAttribute(COMP_CAPTURE_BOX, captureBox);
          captureBox.setActionCommand(ACTION_CAPTURE_CBOX_CHANGED);
          captureBox.addActionListener(m_findComponentListener);
          captureBox.setSelected(isCaptured);
        }
        regexElement.setIsCaptured(isCaptured);
        elementPanel.add(Box.createHorizontalStrut(5));
        elementPanel.add(captureBox);
      }
      JComboBox elementTypeCombo = (JComboBox) regexElement.getAttribute(COMP_ELEMENT_TYPE);
      if (elementTypeCombo == null) {
        elementTypeCombo = new JComboBox(regexElement.getElementTypeStrings());
        elementTypeCombo.setMaximumRowCount(20);
        elementTypeCombo.setName(COMP_ELEMENT_TYPE);
        elementTypeCombo.setSelectedIndex(regexElement.getSelectedElementTypeIndex());
        elementTypeCombo.addActionListener(m_findComponentListener);
        regexElement.setAttribute(COMP_ELEMENT_TYPE, elementTypeCombo);
      }

      // A block that is not an alternation gets a full leaf-style row, and its remove threshold
      // becomes more than two children, overriding the switch above.
      if (!isAlternation && regexElement.getSelectedCharClass() == RegExBuilder.BLOCK_ELEM) {
        if (regexElement.getChildElements().size() > 2) {
          addRemoveButton = true;
        } else {
          addRemoveButton = false;
        }
        cons.fill = GridBagConstraints.NONE;
        gbag.setConstraints(elementTypeCombo, cons);
        elementPanel.add(elementTypeCombo);
        elementTypeCombo.setEnabled(regexElement.isElementTypeEditable());

        JComboBox quantifierCombo = (JComboBox) regexElement.getAttribute(COMP_QUANTIFIER);
        if (quantifierCombo == null) {
          quantifierCombo = new JComboBox(regexElement.getQuantifierStrings());
          quantifierCombo.setMaximumRowCount(20);
          quantifierCombo.setName(COMP_QUANTIFIER);
          quantifierCombo.setSelectedIndex(regexElement.getSelectedQuantifierIndex());
          quantifierCombo.addActionListener(m_findComponentListener);
          regexElement.setAttribute(COMP_QUANTIFIER, quantifierCombo);
        }
        cons.fill = GridBagConstraints.NONE;
        gbag.setConstraints(quantifierCombo, cons);
        elementPanel.add(quantifierCombo);

        if (regexElement.isShowExactly()) {
          ExactlyPanel exactlyPanel = (ExactlyPanel) regexElement.getAttribute(COMP_EXACTLY);
          if (exactlyPanel == null) {
            int oldEx = regexElement.getExactly();
            exactlyPanel = new ExactlyPanel(regexElement);
            regexElement.setAttribute(COMP_EXACTLY, exactlyPanel);
            exactlyPanel.setExactly(oldEx);
          }
          cons.fill = GridBagConstraints.NONE;
          gbag.setConstraints(exactlyPanel, cons);
          elementPanel.add(exactlyPanel);
        } else if (regexElement.isShowMinMax()) {
          MinMaxPanel minmaxPanel = (MinMaxPanel) regexElement.getAttribute(COMP_MINMAX);
          if (minmaxPanel == null) {
            int oldMin = regexElement.getMin();
            int oldMax = regexElement.getMax();
            minmaxPanel = new MinMaxPanel(regexElement);
            regexElement.setAttribute(COMP_MINMAX, minmaxPanel);
            minmaxPanel.setMin(oldMin);
            minmaxPanel.setMax(oldMax);
          }
          cons.fill = GridBagConstraints.NONE;
          gbag.setConstraints(minmaxPanel, cons);
          elementPanel.add(minmaxPanel);
        }

        JComboBox charClassCombo = (JComboBox) regexElement.getAttribute(COMP_CHAR_CLASS);
        if (charClassCombo == null) {
          charClassCombo = new JComboBox(m_regexBuilder.getCharClassesStrings());
          charClassCombo.setMaximumRowCount(20);
          charClassCombo.setName(COMP_CHAR_CLASS);
          charClassCombo.setSelectedIndex(regexElement.getSelectedCharClassIndex());
          charClassCombo.addActionListener(m_findComponentListener);
          regexElement.setAttribute(COMP_CHAR_CLASS, charClassCombo);
        }
        cons.fill = GridBagConstraints.NONE;
        gbag.setConstraints(charClassCombo, cons);
        elementPanel.add(charClassCombo);

        JTextField textField = (JTextField) regexElement.getAttribute(COMP_LITERAL);

        if (regexElement.supportsLiteralValue()) {
          if (textField == null) {
            textField = new JTextField(regexElement.getLiteralValue());
            KeyListener keyListener = new LiteralFieldKeyListener(false);
            textField.addKeyListener(keyListener);
            LiteralFieldDocListener docListener = new LiteralFieldDocListener();
            docListener.setUserObject(regexElement);
            textField.getDocument().addDocumentListener(docListener);
            regexElement.setAttribute(COMP_LITERAL, textField);
          }
          cons.weightx = 1.0;
          cons.fill = GridBagConstraints.HORIZONTAL;
          gbag.setConstraints(textField, cons);
          elementPanel.add(textField);
        } else {
          cons.weightx = 1.0;
          Component padSpace = Box.createHorizontalStrut(10);
          gbag.setConstraints(padSpace, cons);
          elementPanel.add(padSpace);
        }
        panel.add(elementPanel);
      } else {
        // Other composites shown with their own row, such as alternations, show only the type
        // combo.
        cons.fill = GridBagConstraints.NONE;
        gbag.setConstraints(elementTypeCombo, cons);
        elementPanel.add(elementTypeCombo);

        cons.weightx = 1.0;
        Component padSpace = Box.createHorizontalStrut(10);
        gbag.setConstraints(padSpace, cons);
        elementPanel.add(padSpace);
        panel.add(elementPanel);
      }

    } else if (indent > 0) {
      // Labels nested groups by parent prefix and 1-based position: parent "2" and index 1 give
      // "2.2", and a null parent with index 0 gives "0.1".
      alternativeName = parentId != null ? parentId + "." + (index + 1) : "0." + (index + 1);

      JLabel compLabel;
      if (isAlternationGroup) {
        compLabel = new JLabel("Alternative " + alternativeName);
      } else {
        compLabel = new JLabel("Element Block " + alternativeName);
      }

      compLabel.setFont(Globals.FONT_BOLD);
      elementPanel.add(compLabel);
      cons.weightx = 1.0;
      Component padSpace = Box.createHorizontalStrut(10);
      gbag.setConstraints(padSpace, cons);
      elementPanel.add(padSpace);
      panel.add(elementPanel);
    }

    // Children are added one level deeper with their index and the name prefix; alternations and
    // blocks also record the first and last child panels for the bracket.
    if (isAlternation || regexElement.getSelectedCharClass() == RegExBuilder.BLOCK_ELEM) {

      Vector childElements = regexElement.getChildElements();
      int num = childElements.size();
      JPanel firstAlternation = null;
      JPanel lastAlternation = null;
      for (int i = 0; i < num; i++) {
        // remember the first and last alternative for drawing the bracket
        if (i == 0) {
          // A child at index 0 returns its own row, while a later composite child returns its
          // button row, so the bracket ends below the last child's controls.
          firstAlternation = addRegExElementComponent(panel,
              (RegExElementBean) childElements.elementAt(i), indent + 1, i, alternativeName);
        } else {
          lastAlternation = addRegExElementComponent(panel,
              (RegExElementBean) childElements.elementAt(i), indent + 1, i, alternativeName);
        }
      }

      m_alternations.add(new Object[] { new Integer(indent * INDENT_MULTIPLIER), firstAlternation,
          lastAlternation });
    } else {
      Vector childElements = regexElement.getChildElements();
      int num = childElements.size();
      for (int i = 0; i < num; i++) {
        addRegExElementComponent(panel, (RegExElementBean) childElements.elementAt(i), indent + 1,
            i, alternativeName);
      }
    }

    // The button row is indented one level deeper than the container and holds plus, its label
    // and, when allowed, minus with its label.
    JPanel newPanel = new JPanel();
    cons = getDefaultConstraints();

    newPanel.setLayout(gbag);
    newPanel.add(Box.createHorizontalStrut((indent + 1) * INDENT_MULTIPLIER));
    gbag.setConstraints(plusButton, cons);
    newPanel.add(plusButton);

    JLabel addLabel;
    if (isAlternation) {
      if (!isCaptured) {
        addLabel = new JLabel("Add another alternative to this element");
      } else {
        // Names the latest capture number, which for a captured root composite is its own, since
        // its indented children take no numbers.
        addLabel = new JLabel("Add another alternative to element " + m_lastCaptureId);
      }
    } else {
      addLabel = new JLabel("Add another element");
    }
    gbag.setConstraints(addLabel, cons);
    addLabel.setFont(Globals.FONT_PLAIN);
    newPanel.add(addLabel);

    if (addRemoveButton) {
      newPanel.add(Box.createHorizontalStrut(15));
      newPanel.add(minusButton);
      JLabel removeLabel;
      if (isAlternation) {
        if (!isCaptured) {
          removeLabel = new JLabel("Remove last alternative from this element");
        } else {
          removeLabel = new JLabel("Remove last alternative from element " + m_lastCaptureId);
        }
      } else {
        removeLabel = new JLabel("Remove last element");
      }
      gbag.setConstraints(removeLabel, cons);
      removeLabel.setFont(Globals.FONT_PLAIN);
      newPanel.add(removeLabel);
    }

    cons.weightx = 1.0;
    Component padSpace = Box.createHorizontalStrut(10);
    gbag.setConstraints(padSpace, cons);
    newPanel.add(padSpace);

    panel.add(newPanel);

    // Index 0 returns the header row and later children return the button row, matching how the
    // caller picks bracket ends.
    return index > 0 ? newPanel : elementPanel;
  }

  /**
   * One GridBag row per replace element: a lead label, the type combo, then a capture-number combo
   * or a literal field, and trailing padding.
   */
  private void addReplaceComponent(JPanel panel, ReplaceElement replaceElement, int indent) {
    Component indentSpace = Box.createHorizontalStrut(indent * INDENT_MULTIPLIER);

    GridBagLayout gbag = new GridBagLayout();
    GridBagConstraints cons = new GridBagConstraints();

    cons.gridwidth = 1;
    cons.gridheight = 1;
    cons.gridy = 0;
    cons.gridx = GridBagConstraints.RELATIVE;
    cons.anchor = GridBagConstraints.WEST;
    cons.insets = new Insets(5, 5, 5, 5);

    JPanel replacePanel = new JPanel();
    replacePanel.setLayout(gbag);
    replacePanel.add(indentSpace);

    JLabel label;
    if (indent == 0) {
      label = new JLabel("Replace matched text with");
    } else {
      label = new JLabel("followed by");
    }
    label.setFont(Globals.FONT_BOLD);
    cons.fill = GridBagConstraints.NONE;
    gbag.setConstraints(label, cons);
    replacePanel.add(label);

    JComboBox replaceTypeCombo = (JComboBox) replaceElement.getAttribute(COMP_REPLACE_TYPE);
    if (replaceTypeCombo == null) {
      replaceTypeCombo = new JComboBox(m_regexBuilder.getReplaceTypes());
      replaceTypeCombo.setMaximumRowCount(20);
      replaceTypeCombo.setName(COMP_REPLACE_TYPE);
      // A new combo starts at REPLACE_TYPE_CHAR; persistReplaceValues maps that index to
      // TYPE_LITERAL and any other index to TYPE_CAPTURE.
      replaceTypeCombo.setSelectedIndex(RegExBuilder.REPLACE_TYPE_CHAR);
      replaceTypeCombo.addActionListener(m_findComponentListener);
      replaceTypeCombo.setAlignmentY(JComboBox.TOP_ALIGNMENT);
      replaceElement.setAttribute(COMP_REPLACE_TYPE, replaceTypeCombo);
    }
    cons.fill = GridBagConstraints.NONE;
    gbag.setConstraints(replaceTypeCombo, cons);
    replacePanel.add(replaceTypeCombo);

    switch (replaceElement.getType()) {
      // replace with an extraction group
      case ReplaceElement.TYPE_CAPTURE: {
        JComboBox extractionCombo = (JComboBox) replaceElement.getAttribute(COMP_EXTRACTIONS);
        if (extractionCombo == null) {
          // Items come from the builder's extraction groups and are parsed as integers; the first
          // one is selected and stored as the capture id, then the replace expression is
          // regenerated to include it.
          extractionCombo = new JComboBox(m_regexBuilder.getExtractionGroups());
          extractionCombo.setMaximumRowCount(20);
          extractionCombo.setName(COMP_EXTRACTIONS);
          if (extractionCombo.getItemCount() > 0) {
            extractionCombo.setSelectedIndex(0);
            replaceElement.setCaptureId(Integer.parseInt((String) extractionCombo
                .getSelectedItem()));
          }
          extractionCombo.addActionListener(m_findComponentListener);
          replaceElement.setAttribute(COMP_EXTRACTIONS, extractionCombo);
          updateReplace();
        }
        cons.weightx = 0.25;
        cons.fill = GridBagConstraints.HORIZONTAL;
        gbag.setConstraints(extractionCombo, cons);
        replacePanel.add(extractionCombo);
        break;
      }
      // replace with literal text
      case ReplaceElement.TYPE_LITERAL:
        JTextField textField = (JTextField) replaceElement.getAttribute(COMP_REPLACE_LITERAL);
        if (textField == null) {
          textField = new JTextField(replaceElement.getLiteral());
          KeyListener keyListener = new LiteralFieldKeyListener(true);
          textField.addKeyListener(keyListener);
          ReplaceDocListener docListener = new ReplaceDocListener();
          docListener.setUserObject(replaceElement);
          textField.getDocument().addDocumentListener(docListener);
          replaceElement.setAttribute(COMP_REPLACE_LITERAL, textField);
        }
        cons.weightx = 1.0;
        cons.fill = GridBagConstraints.HORIZONTAL;
        gbag.setConstraints(textField, cons);
        replacePanel.add(textField);
        break;
    }

    cons.weightx = 1.0;
    Component padSpace = Box.createHorizontalStrut(10);
    gbag.setConstraints(padSpace, cons);
    replacePanel.add(padSpace);
    panel.add(replacePanel);
  }

  /**
   * Listeners are kept in a Vector and called by notifyListeners in insertion order.
   */
  private void addListener(ActionListener listener) {
    m_actionListeners.add(listener);
  }

  private void notifyListeners(ActionEvent action) {
    int numOfListeners = m_actionListeners.size();
    for (int i = 0; i < numOfListeners; i++) {
      ((ActionListener) m_actionListeners.elementAt(i)).actionPerformed(action);
    }
  }

  /**
   * Builds the expression from the first top-level bean with the current engine's properties; the
   * search after it runs as a keystroke search, so an unfinished pattern produces no error dialog.
   */
  private void updateExpression() {
    if (m_expressionField != null) {
      String expression = m_regexBuilder.createExpression(
          (RegExElementBean) m_regexBuilder.getExpressions().elementAt(0),
          m_regexEngine.getRegExProperties());
      // setText fires a remove and an insert event; the flag makes ExpressionDocListener ignore
      // both, so the search below runs once.
      m_isUpdateExpressionEvent = true;
      m_expressionField.setText(expression);
      m_isUpdateExpressionEvent = false;
      if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES) {
        doSearch(m_expressionField.getText(), true, false);
      }
    }
  }

  /**
   * Only regenerates the replace text; it does not search.
   */
  private void updateReplace() {
    if (m_replaceExpressionField != null) {
      String expression = m_regexBuilder.createReplaceExpression();
      m_replaceExpressionField.setText(expression);
    }
  }

  /**
   * Refills every capture combo with the current groups. The old index is kept if still in range,
   * otherwise the first item is used; with no groups the capture id becomes -1. With old index 2
   * and only two items left, index 0 is selected.
   */
  private void updateExtractionGroups() {
    Vector replaceElements = m_regexBuilder.getReplaceElements();
    int numOfElements = replaceElements.size();

    for (int i = 0; i < numOfElements; i++) {
      ReplaceElement ex = (ReplaceElement) replaceElements.elementAt(i);
      JComboBox extractionCombo = (JComboBox) ex.getAttribute(COMP_EXTRACTIONS);
      if (extractionCombo != null) {
        int oldIndex = extractionCombo.getSelectedIndex();
        extractionCombo.removeAllItems();
        String[] newItems = m_regexBuilder.getExtractionGroups();
        for (int g = 0; g < newItems.length; g++) {
          extractionCombo.addItem(newItems[g]);
        }

        int num = extractionCombo.getItemCount();
        if (num > 0) {
          if (oldIndex < 0 || oldIndex >= num) {
            extractionCombo.setSelectedIndex(0);
            ex.setCaptureId(Integer.parseInt((String) extractionCombo.getSelectedItem()));
          } else {
            extractionCombo.setSelectedIndex(oldIndex);
            ex.setCaptureId(Integer.parseInt((String) extractionCombo.getSelectedItem()));
          }
        } else {
          ex.setCaptureId(-1);
        }
      }
    }
  }

  /**
   * Scans back from the character before the caret to the previous newline. In "ab\ncd" with the
   * caret at 4, index 3 is 'c', index 2 is '\n', so it returns 3; a caret at 0 returns 0.
   */
  private int getLineBegin(JEditorPane editorPane) {

    Document doc = editorPane.getDocument();
    int begin = editorPane.getCaret().getDot() - 1;
    try {
      while (begin >= 0) {
        char ch = doc.getText(begin, 1).charAt(0);
        if (ch == '\n') {
          begin++;
          break;
        }
        begin--;
      }
    } catch (Exception e) {
    }
    return begin >= 0 ? begin : 0;
  }

  /**
   * Scans forward from the caret to the next newline; with no newline before the end it returns
   * the length minus one, so the caller's plus one gives the length. In "ab\ncd" a caret at 1
   * returns 2 and a caret at 4 returns 4.
   */
  private int getLineEnd(JEditorPane editorPane) {
    Document doc = editorPane.getDocument();
    int len = doc.getLength();
    int end = editorPane.getCaret().getDot();
    try {
      while (end < len) {
        char ch = doc.getText(end, 1).charAt(0);
        if (ch == '\n') {
          break;
        }
        end++;
      }
    } catch (Exception e) {
    }
    return end < len ? end : len - 1;
  }

  /**
   * Entry point for an explicit search in find mode; it can show dialogs.
   */
  public void doSearch(String expression) {
    doSearch(expression, false, false);
  }

  /**
   * The running pass is stopped first, so the volatile parameters never change while startSearch
   * is reading them.
   */
  private void doSearch(String expression, boolean keyStrokeSearch, boolean replace) {
    stopProcessing();
    m_threadIsKeyStrokeSearch = keyStrokeSearch;
    m_threadExpression = expression;
    m_threadIsReplace = replace;
    startProcessing();
  }

  /**
   * Clears the run flag and waits until the searcher reports it is finished, waking on the
   * searcher's notifyAll or every 150 ms to set the flag again and check.
   */
  private void stopProcessing() {
    m_threadIsProcessing = false;
    while (!m_threadIsFinished) {
      m_threadIsProcessing = false;
      try {
        synchronized (m_searchMonitor) {
          m_searchMonitor.wait(150);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Records the request under the monitor and wakes the searcher; the flag keeps the request even
   * if the searcher has not yet reached its wait.
   */
  private synchronized void startProcessing() {
    synchronized (m_searchMonitor) {
      m_searchRequested = true;
      m_searchMonitor.notifyAll();
    }
  }

  /**
   * A negative argument leaves that property unchanged, and the update runs later on the event
   * thread; (0, 0, -1) sets the minimum and value to 0 and keeps the maximum.
   */
  private void updateProgressBar(final int value, final int min, final int max) {

    Runnable modifyProgressBar = new Runnable() {
      public void run() {
        if (min >= 0) {
          m_progressBar.setMinimum(min);
        }
        if (max >= 0) {
          m_progressBar.setMaximum(max);
        }
        if (value >= 0) {
          m_progressBar.setValue(value);
        }
      }
    };
    SwingUtilities.invokeLater(modifyProgressBar);
  }

  /**
   * Runs one pass: sets up the engines and range, loops over matches adding highlights, tree rows
   * and extractions and optionally replacing, then moves the caret, shows a summary and refreshes
   * the buttons.
   */
  private synchronized void startSearch() {
    boolean keystrokeSearch = m_threadIsKeyStrokeSearch;
    // Preview mode requires an explicit replace with the preview option on; keystroke searches and
    // find passes never touch the preview.
    boolean isPreview = !keystrokeSearch
        && Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES
        && m_threadIsReplace;
    String expression = m_threadExpression;
    try {
      // The highlighter is installed on every pass, and any error doing so is ignored.
      m_editorPane.setHighlighter(m_highlighter);
      if (isPreview) {
        m_previewPane.setHighlighter(m_previewHighlighter);
      }
    } catch (Throwable t) {
    }
    m_editorPane.repaint();

    if (isPreview) {
      m_previewPane.repaint();
    }

    // An empty expression or just "()" only clears the results.
    if (expression == null || "".equals(expression) || "()".equals(expression)) {
      resetSearch(m_threadIsReplace, isPreview);
      return;
    }
    try {
      // Both engines get the same multiline setting, on whenever the single-line option is NO.
      m_regexEngine.setMultiline(
          Options.OPTION_VALUES[Options.OPT_SINGLE_LINE] == Options.OPT_VALUE_NO);
      m_previewEngine.setMultiline(
          Options.OPTION_VALUES[Options.OPT_SINGLE_LINE] == Options.OPT_VALUE_NO);
      m_regexEngine.setRegEx(expression);
      m_previewEngine.setRegEx(expression);
    } catch (Exception e) {
      // An invalid expression stops the pass; the dialog appears only for explicit searches, so
      // half-typed patterns fail silently.
      if (!keystrokeSearch) {
        JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, INVALID_EXPRESSION, "FindIt",
            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
      }
      return;
    }

    // Edited text or a search from the top reloads the engine input and clears results; a Next
    // pass on unchanged text keeps the engine position and the accumulated results.
    if (m_fileModifiedSinceLastSearch || m_findFromTop) {
      resetSearch(m_threadIsReplace, isPreview);
      m_fileModifiedSinceLastSearch = false;
    }

    // set the from and to of the regex engine
    if (Options.OPTION_VALUES[Options.OPT_SEARCH_SCOPE] == Options.OPT_VALUE_ANYWHERE_IN_LINE) {
      // search only the line holding the caret
      int lineBegin = getLineBegin(m_editorPane);
      // The editor range is from the line start to one past the line end, so "ab\ncd" with the
      // caret at 1 searches [0, 3), newline included.
      int lineEnd = getLineEnd(m_editorPane);
      m_regexEngine.setBeginInputPos(lineBegin);
      m_regexEngine.setEndInputPos(lineEnd + 1);
      updateProgressBar(-1, lineBegin, lineEnd + 1);
      if (isPreview) {
        if (m_findFromTop) {
          m_previewEngine.setBeginInputPos(lineBegin);
          m_previewEngine.setEndInputPos(lineEnd + 1);
          m_previewEngine.setCurrentInputPos(lineBegin);
        } else {
          m_previewEngine.setBeginInputPos(getLineBegin(m_previewPane));
          m_previewEngine.setEndInputPos(getLineEnd(m_previewPane) + 1);
        }
      }

      // Only a search from the top moves the engine back to the line start; Next continues from
      // where the last pass stopped.
      if (m_findFromTop) {
        m_regexEngine.setCurrentInputPos(lineBegin);
      }
    } else {
      // Whole-document scope: the progress maximum is the document length, and a search from the
      // top or a keystroke search restarts at 0.
      updateProgressBar(-1, 0, m_editorPane.getDocument().getLength());
      if (isPreview) {
        m_previewEngine.setBeginInputPos(0);
      }
      m_regexEngine.setBeginInputPos(0);
      if (m_findFromTop || keystrokeSearch) {
        m_regexEngine.setCurrentInputPos(0);
        if (isPreview) {
          m_previewEngine.setCurrentInputPos(0);
        }
      }
    }

    boolean wrapped = false;

    // Caret of the pane being searched; after a wrap the loop stops once the engine passes this
    // offset.
    int currentDot;
    if (isPreview) {
      currentDot = m_previewPane.getCaret().getDot();
    } else {
      currentDot = m_editorPane.getCaret().getDot();
    }

    // Keeps track of first match pos for fallback
    int firstFoundPos = -1;

    // The replace expression is read once per pass.
    String replaceExpression = "";
    if (m_threadIsReplace) {
      replaceExpression = m_replaceExpressionField.getText();
    }

    boolean showTotal = false;

    // Loop for the number of times the regex matches
    while (m_threadIsProcessing && (!wrapped || (m_regexEngine.getCurrentInputPos() < currentDot))) {
      // The loop runs while not cancelled and, after a wrap, only until the position reaches the
      // caret. At end of input it stops unless wrapping is on and has not happened yet, in which
      // case the input restarts once.
      if (m_regexEngine.isEndOfInput()) {
        // Stop if we already wrapped, or if wrapping is disabled
        if (wrapped || !m_optionWrap) {
          break;
        }
        m_regexEngine.resetInput();
        wrapped = true;
      }

      // With a preview both engines must match in the same step; a failed match returns to the
      // loop test, which ends on end of input or cancellation.
      boolean matched = m_regexEngine.matches();
      boolean previewMatched = true;
      if (isPreview) {
        previewMatched = m_previewEngine.matches();
      }

      if (!matched || !previewMatched) {
        continue;
      }
      // Counted before the node label is made, so the first match is "Match 1".
      m_totalFound++;

      String extractedLine = "";
      String[] results = m_regexEngine.getResults();
      int matchBegin = m_regexEngine.matchBegin();
      int matchEnd = m_regexEngine.matchEnd();
      int previewMatchBegin = 0;
      int previewMatchEnd = 0;
      if (isPreview) {
        previewMatchBegin = m_previewEngine.matchBegin();
        previewMatchEnd = m_previewEngine.matchEnd();
      }
      // Throttles progress updates: with a maximum of 1000 and the last value 0, a match ending at
      // 150 is 15 percent and updates the bar, then one ending at 220 is 7 percent and does not.
      double percIncrease = 0;
      if (m_progressBar.getMaximum() > 0) {
        percIncrease = (double) (matchEnd - m_lastProgressValue) / m_progressBar.getMaximum();
      }
      if (percIncrease > (double) 0.10) {
        m_lastProgressValue = matchEnd;
        updateProgressBar(matchEnd, -1, -1);
      }
      // Store position of first match for fallback mode
      if (firstFoundPos == -1) {
        // The first match start of the pass is where the caret goes at the end.
        firstFoundPos = matchBegin;
      }

      // mark the whole match with the default highlight

      try {
        // The whole match gets the default color first; each group is then cut into it by
        // setExtractionHighlight.
        m_highlighter.addHighlight(matchBegin, matchEnd, m_defaultHighlight);
      } catch (Exception e) {
      }

      // The range column is 1-based and inclusive: offsets 4 to 9 display as "5-9".
      MatchResultNode node = new MatchResultNode("Match " + m_totalFound, "" + (matchBegin + 1)
          + "-" + matchEnd, m_regexEngine.getMatchString(), "", false);

      // Loop for the number of times the expression contains a capture
      for (int i = 0; i < results.length; i++) {

        if (results[i] != null) {
          extractedLine += results[i];
        }

        // Result index i pairs with group number i + 1 in groupBegin, groupEnd and
        // getPainterForGroup; each group gets its own colored highlight and a leaf row.
        int begin = m_regexEngine.groupBegin(i + 1);
        int end = m_regexEngine.groupEnd(i + 1);

        // paint the group in its own color over the match highlight
        setExtractionHighlight(begin, end, getPainterForGroup(i + 1));

        node.addChild(new MatchResultNode("Element " + (i + 1), ""
            + (begin + 1) + "-" + end, results[i], "", true));
      }

      m_matchRoot.addChild(node);
      // The tree is refreshed after each match and the new match node is expanded.
      m_matchResultModel.fireTreeStructureChanged(m_matchRoot, new MatchResultNode[] { m_matchRoot },
          null, null);
      m_matchResultTree.getTree().expandPath(new TreePath(new MatchResultNode[] { m_matchRoot, node }));

      // replace the match when running a replace
      boolean replaced = false;
      // The engine is moved back to the match start, the matched text alone is run through
      // substitute, and a non-null result replaces the selection in the searched pane.
      if (m_threadIsReplace) {
        int matchLength = matchEnd - matchBegin;
        int previewMatchLength = previewMatchEnd - previewMatchBegin;
        if (isPreview) {
          m_previewEngine.setCurrentInputPos(previewMatchBegin);
        } else {
          m_regexEngine.setCurrentInputPos(matchBegin);
        }
        String inputString;
        try {
          if (isPreview) {
            inputString = m_previewPane.getDocument().getText(previewMatchBegin, previewMatchLength);
          } else {
            inputString = m_editorPane.getDocument().getText(matchBegin, matchLength);
          }
        } catch (Exception e) {
          inputString = "";
        }
        String replacedStr;
        if (isPreview) {
          replacedStr = m_previewEngine.substitute(inputString, replaceExpression);
        } else {
          replacedStr = m_regexEngine.substitute(inputString, replaceExpression);
        }
        if (replacedStr != null) {
          replaced = true;
          if (isPreview) {
            m_previewPane.setEditable(true);
            m_previewPane.getCaret().setDot(previewMatchBegin);
            m_previewPane.getCaret().moveDot(previewMatchEnd);
            m_previewPane.replaceSelection(replacedStr);
            m_previewPane.setEditable(false);
            try {
              // The highlight is stretched by the change in length: a match at 10 to 15 replaced
              // by "abc" is highlighted from 10 to 13.
              m_previewHighlighter.addHighlight(previewMatchBegin, previewMatchEnd
                  + (replacedStr.length() - previewMatchLength), m_defaultHighlight);
            } catch (Exception e) {
            }
            m_previewPane.repaint();
          } else {
            m_editorPane.getCaret().setDot(matchBegin);
            m_editorPane.getCaret().moveDot(matchEnd);
            m_editorPane.replaceSelection(replacedStr);
            try {
              m_highlighter.addHighlight(matchBegin, matchEnd
                  + (replacedStr.length() - matchLength), m_defaultHighlight);
            } catch (Exception e) {
            }
            m_editorPane.repaint();
          }
        }
        // move to the next match
        if (isPreview) {
          // Input is reloaded from the edited pane and the position moves past the replacement, to
          // 13 in the example above, so the replacement is not searched again.
          m_previewEngine.setInput(m_previewPane.getText());
          m_previewEngine.setCurrentInputPos(previewMatchEnd
              + (replacedStr == null ? 0 : replacedStr.length() - previewMatchLength));
        } else {
          m_regexEngine.setInput(m_editorPane.getText());
          m_regexEngine.setCurrentInputPos(matchEnd
              + (replacedStr == null ? 0 : replacedStr.length() - matchLength));
        }

        // replaceSelection fired the document listener that sets this flag; clearing it stops the
        // next Replace Next from resetting the pass.
        m_fileModifiedSinceLastSearch = false;
      }

      // The non-null groups of a match are joined, ended with a newline and appended to the
      // extractions pane.
      if (extractedLine.length() > 0) {
        if (!extractedLine.endsWith("\n")) {
          extractedLine += "\n";
        }

        if (m_extractTextPane != null) {
          try {
            int lastPos = m_extractTextPane.getDocument().getLength();
            m_extractTextPane.getDocument().insertString(lastPos, extractedLine, null);
          } catch (Exception e) {
          }
        }
      }

      // decide whether to stop after this match
      switch (m_mode) {
        // With find-all off a find pass stops after the first match and offers Find Next; in
        // replace mode with replace-all off, the next button depends on whether a replacement
        // happened. With the "all" option on the loop continues and a total is shown.
        case VIEW_FIND:
          if (Options.OPTION_VALUES[Options.OPT_FIND_ALL] == Options.OPT_VALUE_NO) {
            m_showFindAgain = true;
            m_showReplaceAgain = false;
          } else {
            showTotal = true;
          }
          break;
        case VIEW_REPLACE:
          // Only show 'Replace Next' button after a replacement.
          if (Options.OPTION_VALUES[Options.OPT_REPLACE_ALL] == Options.OPT_VALUE_NO) {
            if (replaced) {
              m_showReplaceAgain = true;
              m_showFindAgain = false;
            } else {
              m_showFindAgain = true;
              m_showReplaceAgain = false;
            }
          } else {
            showTotal = true;
          }
          break;
      }
      // If just replaced or selected to show "Find next" button
      // break out.
      if (m_showFindAgain || m_showReplaceAgain) {
        // Leaves the loop after the single match that made a Next button necessary.
        break;
      }
    }

    // Skipped when the pass was cancelled, so a stopped pass leaves the caret and buttons as they
    // were.
    if (m_threadIsProcessing) {

      updateProgressBar(m_progressBar.getMaximum(), -1, -1);

      if (firstFoundPos != -1) {
        // Found a match, select it
        if (isPreview) {
          // moveDot extends the selection from the current mark to the first match's start.
          m_previewPane.getCaret().moveDot(firstFoundPos);
        } else {
          m_editorPane.getCaret().moveDot(firstFoundPos);
        }
        if (!keystrokeSearch && showTotal) {
          JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, TOTAL_FOUND + m_totalFound, "FindIt",
              JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
        }
      } else {
        // With nothing found, a Next pass reports end of line or end of file by scope, an explicit
        // search from the top reports no match, and a keystroke search reports nothing.
        if (!m_findFromTop && !keystrokeSearch) {
          // Find Next found nothing more
          if (Options.OPTION_VALUES[Options.OPT_SEARCH_SCOPE]
              == Options.OPT_VALUE_ANYWHERE_IN_LINE) {
            JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, REACHED_END_OF_LINE_MSG, "FindIt",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
          } else {
            JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, REACHED_END_OF_FILE_MSG, "FindIt",
                JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
          }
        } else if (!keystrokeSearch) {
          JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, NO_MATCH_MSG, "FindIt",
              JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
        }

        // Fall back to 'start at top' search mode
        m_findFromTop = true;
        // After a search with no match the next search starts from the top and no Next button is
        // offered.
        m_showFindAgain = false;
        m_showReplaceAgain = false;
      }

      refreshButtons();
    }
  }

  /**
   * Passes refreshButtons to the event thread, for callers such as resetSearch that run on the
   * searcher thread.
   */
  private void refreshButtonsSafe() {
    Runnable refresh = new Runnable() {
      public void run() {
        refreshButtons();
      }
    };
    SwingUtilities.invokeLater(refresh);
  }

  /**
   * Reloads the engine from the editor text, clears extractions, the match tree, the total and the
   * Next flags, copies the editor text into the preview when previewing, and reloads the preview
   * engine for replaces.
   */
  private void resetSearch(boolean isReplace, boolean isPreview) {
    m_regexEngine.setInput(m_editorPane.getText());
    m_extractTextPane.setText("");
    resetMatchResults();
    m_totalFound = 0;
    m_showFindAgain = false;
    m_showReplaceAgain = false;
    refreshButtonsSafe();
    if (isPreview) {
      m_previewPane.setText(m_editorPane.getText());
    }

    if (isReplace) {
      m_previewEngine.setInput(m_previewPane.getText());
    }
  }

  /**
   * Looks up the element shown with capture number g and uses its color panel's painter; an
   * unknown number or a missing panel falls back to the default highlight.
   */
  private DefaultHighlighter.DefaultHighlightPainter getPainterForGroup(int g) {
    RegExElementBean element = null;
    Highlighter.HighlightPainter painter = null;
    try {
      element = (RegExElementBean) m_captureMap.get(new Integer(g));
    } catch (Throwable t) {
      element = null;
    }
    
    if (element != null) {
      ColorPanel colorPanel = (ColorPanel) element.getAttribute(COMP_COLOR_PANEL);
      if (colorPanel != null) {
        painter = colorPanel.getPainter();
      }
    }

    return painter != null ? (DefaultHighlighter.DefaultHighlightPainter) painter
        : (DefaultHighlighter.DefaultHighlightPainter) m_defaultHighlight;
  }

  /**
   * Each existing highlight containing begin is trimmed or split so the group range shows only the
   * new painter. With a match highlight of 10 to 30 and a group of 15 to 20, it becomes 10 to 15
   * plus 20 to 30, then 15 to 20 gets the group color; a group covering 10 to 30 removes it
   * outright.
   */
  private void setExtractionHighlight(int begin, int end,
      DefaultHighlighter.DefaultHighlightPainter newPainter) {
    try {
      Highlighter.Highlight[] highlights = m_highlighter.getHighlights();
      for (int h = 0; h < highlights.length; h++) {
        int hBegin = highlights[h].getStartOffset();
        int hEnd = highlights[h].getEndOffset();

        if ((begin >= hBegin) && (hEnd >= begin)) {
          DefaultHighlighter.DefaultHighlightPainter painter = (DefaultHighlighter.DefaultHighlightPainter) highlights[h]
              .getPainter();
          if (begin > hBegin) {
            if (end < hEnd) {
              m_highlighter.changeHighlight(highlights[h], hBegin, begin);
              m_highlighter.addHighlight(end, hEnd, painter);
            } else {
              m_highlighter.changeHighlight(highlights[h], hBegin, begin);
            }
          } else {
            if (end < hEnd) {
              m_highlighter.changeHighlight(highlights[h], end, hEnd);
            } else {
              m_highlighter.removeHighlight(highlights[h]);
            }
          }
        }
      }
      m_highlighter.addHighlight(begin, end, newPainter);
    } catch (Exception e) {
    }
  }

  /**
   * Clears the builder to its starting state, drops the bracket list, rebuilds the rows and
   * regenerates both native fields.
   */
  private void handleReset() {
    m_regexBuilder.reset();
    m_alternations = new Vector(5);
    refreshBuilder();
    updateExpression();
    updateReplace();
  }

  /**
   * persistValues runs first so pending control values reach the beans before the structure
   * changes; extraction groups are refreshed because capture numbering may shift.
   */
  private void handleAddLine(RegExElementBean containerElement) {
    persistValues();
    m_regexBuilder.addRegExElement(containerElement);
    refreshBuilder();
    updateExpression();
    updateExtractionGroups();
    m_patternModified = true;
  }

  private void handleRemoveLine(RegExElementBean containerElement) {
    persistValues();
    m_regexBuilder.removeRegExElement(containerElement);
    refreshBuilder();
    updateExpression();
    updateExtractionGroups();
    m_patternModified = true;
  }

  /**
   * Sets m_moveViewport so refreshBuilder scrolls to the bottom, where the new replace row
   * appears.
   */
  private void handleAddReplaceLine() {
    m_moveViewport = true;
    persistValues();
    m_regexBuilder.addReplaceElement();
    refreshBuilder();
    updateReplace();
    m_patternModified = true;

  }

  private void handleRemoveReplaceLine() {
    persistValues();
    m_regexBuilder.removeReplaceElement();
    refreshBuilder();
    updateReplace();
    m_patternModified = true;
  }

  /**
   * Copies every cached control's state into its bean, walking each top-level tree; the replace
   * rows are read only in replace mode.
   */
  private void persistValues() {

    Vector expressions = m_regexBuilder.getExpressions();
    int numOfElements = expressions.size();
    for (int i = 0; i < numOfElements; i++) {
      RegExElementBean expression = (RegExElementBean) expressions.elementAt(i);
      persistValues(expression);
    }

    if (m_replaceEnabled) {
      Vector replaces = m_regexBuilder.getReplaceElements();
      int numOfReplaces = replaces.size();
      for (int i = 0; i < numOfReplaces; i++) {
        persistReplaceValues((ReplaceElement) replaces.elementAt(i));
      }
    }
  }

  /**
   * The value is read under the element's current type, and only then is the type updated from the
   * combo. An unparsable capture item stores 0, and no selection stores -1.
   */
  private void persistReplaceValues(ReplaceElement replaceElement) {

    switch (replaceElement.getType()) {
      // extraction group
      case ReplaceElement.TYPE_CAPTURE: {
        JComboBox extractionCombo = (JComboBox) replaceElement.getAttribute(COMP_EXTRACTIONS);
        if (extractionCombo != null) {
          int index = extractionCombo.getSelectedIndex();
          if (index >= 0) {
            int val = 0;
            try {
              val = Integer.parseInt((String) extractionCombo.getSelectedItem());
            } catch (Exception ee) {
            }
            replaceElement.setCaptureId(val);
          } else {
            replaceElement.setCaptureId(-1);
          }
        }
        break;
      }
      // literal text
      case ReplaceElement.TYPE_LITERAL:
        JTextField textField = (JTextField) replaceElement.getAttribute(COMP_REPLACE_LITERAL);
        if (textField != null) {
          replaceElement.setLiteral(textField.getText());
        }
        break;
    }

    JComboBox replaceTypeCombo = (JComboBox) replaceElement.getAttribute(COMP_REPLACE_TYPE);
    if (replaceTypeCombo != null) {
      if (replaceTypeCombo.getSelectedIndex() == RegExBuilder.REPLACE_TYPE_CHAR) {
        replaceElement.setType(ReplaceElement.TYPE_LITERAL);
      } else {
        replaceElement.setType(ReplaceElement.TYPE_CAPTURE);
      }
    }
  }

  /**
   * Children are persisted before the parent; then element type, quantifier, char class and
   * literal are copied from any controls the bean holds.
   */
  private void persistValues(RegExElementBean expression) {
    int numOfChildren = expression.getChildElements().size();
    for (int i = 0; i < numOfChildren; i++) {
      persistValues((RegExElementBean) expression.getChildElements().elementAt(i));
    }

    if ((JComboBox) expression.getAttribute(COMP_ELEMENT_TYPE) != null) {
      int index = ((JComboBox) expression.getAttribute(COMP_ELEMENT_TYPE)).getSelectedIndex();
      if (index >= 0) {
        m_regexBuilder.changeRegExElementType(expression, expression
            .getElementTypes()[index]);
        expression.setSelectedElementTypeIndex(index);

        // Choosing either "not followed by" type unchecks the capture box, so the next rebuild
        // reads the element as uncaptured.
        switch (expression.getElementTypes()[index]) {
          // these element types clear the capture checkbox
          case RegExBuilder.NOT_FOLLOWED_BY_ELEM: // fall through
          case RegExBuilder.NOT_FOLLOWED_BY_ONE_OF_ELEM:
            JCheckBox captureBox = (JCheckBox) expression.getAttribute(COMP_CAPTURE_BOX);
            if (captureBox != null) {
              captureBox.setSelected(false);
            }
        }

      }
    }

    if ((JComboBox) expression.getAttribute(COMP_QUANTIFIER) != null) {
      int index = ((JComboBox) expression.getAttribute(COMP_QUANTIFIER)).getSelectedIndex();
      if (index >= 0) {
        m_regexBuilder.changeRegExQuantifierType(expression, expression
            .getQuantifiers()[index]);
        expression.setSelectedQuantifierIndex(index);
      }
    }

    if ((JComboBox) expression.getAttribute(COMP_CHAR_CLASS) != null) {
      int index = ((JComboBox) expression.getAttribute(COMP_CHAR_CLASS)).getSelectedIndex();
      if (index >= 0) {
        m_regexBuilder.changeRegExCharClass(expression, expression.getCharClasses()[index],
            false);
        expression.setSelectedCharClassIndex(index);
      }
    }

    if (expression.getAttribute(COMP_LITERAL) != null) {
      expression.setLiteralValue(((JTextField) expression.getAttribute(COMP_LITERAL)).getText());
    }
  }

  /**
   * Replaces the builder scroll pane with a fresh one while keeping the divider and scroll
   * position. When m_moveViewport is set, the y position becomes the full view height, so a
   * position of 40 with a 500 pixel view becomes 500.
   */
  private void refreshBuilder() {

    m_lastViewPosition = m_builderPanel.getViewport().getViewPosition();
    int dividerLocation = m_splitPane.getDividerLocation();
    m_topPanel.remove(m_builderPanel);
    m_builderPanel = createBuilderPanel();
    m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
    m_topPanel.add(m_builderPanel, BorderLayout.CENTER);
    m_splitPane.setTopComponent(m_topPanel);
    m_splitPane.setDividerLocation(dividerLocation);

    if (m_lastViewPosition != null) {
      if (m_moveViewport) {
        m_moveViewport = false;
        m_lastViewPosition.y = m_lastViewPosition.y
            + (m_builderPanel.getViewport().getViewSize().height - m_lastViewPosition.y);
      }
      m_builderPanel.getViewport().setViewPosition(m_lastViewPosition);
    }

    m_splitPane.repaint();
  }

  /**
   * Replaces both halves with freshly built panels and keeps the divider location.
   */
  private void refreshView() {
    int dividerLocation = m_splitPane.getDividerLocation();
    m_topPanel = createTopPanel();
    m_bottomPanel = createBottomPanel();

    m_splitPane.setTopComponent(m_topPanel);
    m_splitPane.setBottomComponent(m_bottomPanel);
    m_splitPane.setDividerLocation(dividerLocation);

    m_splitPane.repaint();
  }

  /**
   * Replace mode shows only the replace pair and find mode only the find pair, and in each case
   * exactly one button of the pair is visible, driven by the Next flag.
   */
  private void refreshButtons() {
    if (m_replaceEnabled) {
      m_findButton.setVisible(false);
      m_findNextButton.setVisible(false);

      m_replaceNextButton.setVisible(m_showReplaceAgain);
      m_replaceButton.setVisible(!m_showReplaceAgain);

    } else {
      m_replaceButton.setVisible(false);
      m_replaceNextButton.setVisible(false);

      m_findNextButton.setVisible(m_showFindAgain);
      m_findButton.setVisible(!m_showFindAgain);
    }
    m_buttonPanel.repaint();
  }

  /**
   * For matches and extractions, hiding saves both divider positions only while both panels were
   * visible, and the shared container is hidden once both are off; showing restores the saved
   * positions. The preview shows only when its option is on in replace mode.
   */
  private void updateVisibleFlags() {
    if (Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES) {
      m_nativePanel.setVisible(true);
      m_nativeReplacePanel.setVisible(m_replaceEnabled);
    } else {
      m_nativePanel.setVisible(false);
    }

    if (Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] == Options.OPT_VALUE_YES) {
      if (!m_extractionsIsVisible) {
        m_extractionsIsVisible = true;
        m_extractionPanel.setVisible(true);
        m_matchAndExtractPanel.setVisible(true);

        m_contentExtractionsSplitPane.setDividerLocation(m_contentExtractionsSplitPanePos);
        m_contentExtractionsSplitPane.repaint();

        m_matchResultSplitPane.setDividerLocation(m_matchResultSplitPanePos);
        m_matchResultSplitPane.repaint();
      }
    } else {
      if (m_extractionsIsVisible && m_matchResultIsVisible) {
        m_contentExtractionsSplitPanePos = m_contentExtractionsSplitPane.getDividerLocation();
        m_matchResultSplitPanePos = m_matchResultSplitPane.getDividerLocation();
      }
      m_extractionPanel.setVisible(false);
      m_extractionsIsVisible = false;

      if (!m_matchResultIsVisible) {
        m_matchAndExtractPanel.setVisible(false);
      }
    }

    if (Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] == Options.OPT_VALUE_YES) {
      if (!m_matchResultIsVisible) {
        m_matchResultIsVisible = true;
        m_matchResultPanel.setVisible(true);
        m_matchAndExtractPanel.setVisible(true);

        m_contentExtractionsSplitPane.setDividerLocation(m_contentExtractionsSplitPanePos);
        m_contentExtractionsSplitPane.repaint();

        m_matchResultSplitPane.setDividerLocation(m_matchResultSplitPanePos);
        m_matchResultSplitPane.repaint();
      }
    } else {
      if (m_matchResultIsVisible && m_extractionsIsVisible) {
        m_contentExtractionsSplitPanePos = m_contentExtractionsSplitPane.getDividerLocation();
        m_matchResultSplitPanePos = m_matchResultSplitPane.getDividerLocation();
      }
      m_matchResultPanel.setVisible(false);
      m_matchResultIsVisible = false;

      if (!m_extractionsIsVisible) {
        m_matchAndExtractPanel.setVisible(false);
      }
    }

    if (Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES
        && m_mode == FindComponent.VIEW_REPLACE) {
      if (!m_previewIsVisible) {
        m_previewPanel.setVisible(true);
        m_previewIsVisible = true;
        m_filePreviewSplitPane.setDividerLocation(m_filePreviewSplitPanePos);
        m_filePreviewSplitPane.repaint();
      } else {
        if (m_mode == FindComponent.VIEW_FIND) {
          m_filePreviewSplitPanePos = m_filePreviewSplitPane.getDividerLocation();
          m_previewPanel.setVisible(false);
          m_previewIsVisible = false;
        }
      }
    } else {
      if (m_previewIsVisible) {
        m_filePreviewSplitPanePos = m_filePreviewSplitPane.getDividerLocation();
      }
      m_previewPanel.setVisible(false);
      m_previewIsVisible = false;
    }

    if (!m_builderIsVisible) {
      m_builderIsVisible = true;
      m_builderPanel.setVisible(true);
      m_splitPane.setDividerLocation(m_splitPanePos);
      m_splitPane.repaint();
    }

  }

  /**
   * Shows the tip text as HTML in a modal dialog that blocks until closed.
   */
  private void showTip(String tip) {
    TipDialog suggestDialog = new TipDialog(tip);
    suggestDialog.setVisible(true);
  }

  /**
   * Created on first call and reused afterwards.
   */
  public ActionListener getOptionListener() {
    if (m_optionListener == null) {
      m_optionListener = new OptionListener();
    }

    return m_optionListener;
  }

  /**
   * A missing file, a read error or a first line whose trimmed length is not KEY_LEN counts as
   * unregistered; otherwise the trimmed line goes to checkKey.
   */
  private boolean checkReg(File regFile) {
    if (regFile == null || !regFile.exists()) {
      return false;
    }
    String str = null;

    try {
      BufferedReader in = new BufferedReader(new FileReader(regFile));
      str = in.readLine();
      in.close();
    } catch (Exception ex) {
      return false;
    }
    if (str != null && str.trim().length() == KEY_LEN) {
      return checkKey(str.trim());
    } else {
      return false;
    }
  }

  /**
   * Reads the type and user count from the three-digit prefix: 500 or above is "Commercial", and
   * the last digit gives the users, so prefix 503 gives "5" and prefix 120 gives "Unlimited". A
   * malformed key returns "Unknown" and "0".
   */
  private LicenseInfo getLicenseInfo(String key) {
    LicenseInfo ret = new LicenseInfo();
    ret.USERS = "0";
    ret.TYPE = "Unknown";
    int idx = key.indexOf("-");
    if (idx != 3) {
      return ret;
    }

    String pre = key.substring(0, 3); // value controls license type, last
                                      // decimal digit the number of users
    String post = key.substring(4, KEY_LEN); // check digits computed from pre
    int preInt;
    try {
      preInt = Integer.parseInt(pre);
      Integer.parseInt(post);
    } catch (Exception ex) {
      return ret;
    }
    int lastDigit = preInt % 10;

    if (preInt >= 500) { // commercial version
      ret.TYPE = "Commercial";
    } else {
      ret.TYPE = "Personal";
    }
    if (lastDigit == 0) { // no limit: ends in 0
      ret.USERS = "Unlimited";
    } else if (lastDigit == 1) { // 15
      ret.USERS = "15";
    } else if (lastDigit == 2) { // 10
      ret.USERS = "10";
    } else if (lastDigit == 3) { // 5
      ret.USERS = "5";
    } else { // 1
      ret.USERS = "1";
    }

    return ret;
  }

  /**
   * Requires the dash at index 3 and numeric text on both sides, derives a check value from the
   * prefix, zero-pads it to four characters and compares it with the four characters after the
   * dash.
   */
  private boolean checkKey(String key) {
    int idx = key.indexOf("-");
    if (idx != 3) {
      return false;
    }

    String pre = key.substring(0, 3);
    String post = key.substring(4, KEY_LEN); // check digits computed from pre
    int preInt;

    try {
      preInt = Integer.parseInt(pre);

      Integer.parseInt(post);
    } catch (Exception ex) {
      return false;
    }
    double calc = ((preInt * 7) % 1000) / (double) 3;
    calc *= 13;
    calc %= 1000;
    calc += 69;
    calc = (113 + (calc * 19)) % 1000;
    calc = Math.abs(calc - 513) % 1000;
    String calcStr = (new Integer((int) calc)).toString();
    int num = calcStr.length();
    // Number of leading zeros needed to make four characters: a value of 42 becomes "0042".
    int diff = 4 - num;

    StringBuffer out = new StringBuffer(KEY_LEN);

    for (int i = 0; i < diff; i++) {
      out.append("0");
    }

    for (int i = 0; i < num; i++) {
      out.append(calcStr.charAt(i));
    }

    if (out.toString().equals(post)) {
      return true;
    }

    return false;
  }

  /**
   * Overwrites the registration file with the key, which checkReg reads as the first line at the
   * next start; a write failure shows a dialog naming the file.
   */
  private void writeKey(String key) {
    try {
      BufferedWriter out = new BufferedWriter(new FileWriter(Globals.FINDIT_ROOT_DIR
          + Globals.REG_FILE));
      out.write(key);
      out.close();
    } catch (Exception ex) {
      JOptionPane
          .showConfirmDialog(
              Globals.MAIN_FRAME,
              "Failed to store registration info.\n"
                  + "Please make sure that you have write permission for file " + Globals.REG_FILE,
              "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * show blocks because the dialog is modal, and dispose releases it afterwards. Only an OK result
   * shows the license details, stores the key and sets m_isReg; this runs in the constructor
   * before the toolbar is built, so the trial notice is left out.
   */
  private void showRegDialog() {
    RegDialog regDialog = new RegDialog();

    regDialog.show();
    regDialog.dispose();

    if (regDialog.getResult() == regDialog.OK) {
      LicenseInfo lic = getLicenseInfo(regDialog.getLicenseKey());
      JOptionPane.showConfirmDialog(Globals.MAIN_FRAME,
          "Thank you for activating FindIt. \n\n" + "License Type: " + lic.TYPE + " \n"
              + "Users: " + lic.USERS,
          "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
      writeKey(regDialog.getLicenseKey());
      m_isReg = true;
    }
  }

  /**
   * A non-leaf node gets a child list and starts expanded; a leaf keeps a null list and reports 0
   * children. addChild and removeChildren expect a non-leaf, and startSearch only adds to the root
   * and match nodes.
   */
  class MatchResultNode {
    String m_name;
    String m_range;
    String m_text;
    String m_replace;
    boolean m_isLeaf;
    boolean m_isExpanded;
    ArrayList m_children;

    public MatchResultNode(String name, String range, String text, String replace, boolean isLeaf) {
      m_name = name;
      m_range = range;
      m_text = text;
      m_replace = replace;
      m_isLeaf = isLeaf;
      if (!isLeaf) {
        m_children = new ArrayList();
        m_isExpanded = true;
      } else {
        m_children = null;
      }
    }

    public Object getColValue(int col) {
      switch (col) {
        case COL_GROUP:
          return m_name;
        case COL_RANGE:
          return m_range;
        case COL_TEXT:
          return m_text;
        case COL_REPLACE:
          return m_replace;
        default:
          return null;
      }
    }

    public String toString() {
      return m_name;
    }

    public int getChildCount() {
      return m_children != null ? m_children.size() : 0;
    }

    public boolean isLeaf() {
      return m_isLeaf;
    }

    public MatchResultNode getChild(int n) {
      return (MatchResultNode) m_children.get(n);
    }

    public void addChild(MatchResultNode node) {
      m_children.add(node);
    }

    public void removeChildren() {
      m_children.clear();
    }
  }

  /**
   * Adapts MatchResultNode to the tree-table model with three columns; the first column's type is
   * TreeTableModel.class and the others are strings, each value coming from getColValue.
   */
  class MatchResultTreeModel extends AbstractTreeTableModel {
    public MatchResultTreeModel(Object root) {
      super(root);
    }

    LinkedList nodes = new LinkedList();

    private String[] colNames = { "Group", "Range", "Text" };

    private Class[] colTypes = { TreeTableModel.class, String.class, String.class };

    public int getColumnCount() {
      return colNames.length;
    }

    public Object getValueAt(Object o, int col) {
      return ((MatchResultNode) o).getColValue(col);
    }

    public String getColumnName(int n) {
      return colNames[n];
    }

    public Class getColumnClass(int column) {
      return colTypes[column];
    }

    public int getChildCount(Object o) {
      return ((MatchResultNode) o).getChildCount();
    }

    public Object getChild(Object o, int n) {
      return ((MatchResultNode) o).getChild(n);
    }

    public boolean isLeaf(Object o) {
      return ((MatchResultNode) o).isLeaf();
    }
  }

  /**
   * Handles the four view toggles by flipping their option, updating visibility and calling
   * Options.updateOptions, and handles option combos by storing the selected index and reacting to
   * the option changed.
   */
  class OptionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();

      if (Options.ACTION_RESET_OPTIONS.equals(command)) {
        // Reset options
        Options.resetOptions();
      } else if (COMP_VIEW_BUTTON_NATIVE.equals(command)) {
        if (Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES) {
          Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] = Options.OPT_VALUE_NO;
        } else {
          Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] = Options.OPT_VALUE_YES;
        }

        updateVisibleFlags();
        Options.updateOptions();
      } else if (COMP_VIEW_BUTTON_MATCHES.equals(command)) {
        if (Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] == Options.OPT_VALUE_YES) {
          Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] = Options.OPT_VALUE_NO;
        } else {
          Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] = Options.OPT_VALUE_YES;
        }
        updateVisibleFlags();
        Options.updateOptions();
      } else if (COMP_VIEW_BUTTON_EXTRACTIONS.equals(command)) {
        if (Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] == Options.OPT_VALUE_YES) {
          Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] = Options.OPT_VALUE_NO;
        } else {
          Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] = Options.OPT_VALUE_YES;
        }
        updateVisibleFlags();
        Options.updateOptions();
      } else if (COMP_VIEW_BUTTON_PREVIEW.equals(command)) {
        if (Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES) {
          Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] = Options.OPT_VALUE_NO;
        } else {
          Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] = Options.OPT_VALUE_YES;
        }
        updateVisibleFlags();
        Options.updateOptions();
      } else {
        // option combo boxes carry the option index as their name
        int option;
        // Option combos carry their option index as their name; a source that is not a combo, or
        // has a non-numeric name, makes this throw, and the event is ignored.
        try {
          option = Integer.parseInt(((JComboBox) event.getSource()).getName());
        } catch (Exception e) {
          return;
        }
        int selectedIndex = ((JComboBox) event.getSource()).getSelectedIndex();
        // The stored value is the selected index, so each combo's item order must match the
        // OPT_VALUE codes.
        Options.OPTION_VALUES[option] = selectedIndex;
        switch (option) {
          // Turning find-all on drops a pending Find Next; when keystroke search is on, this and
          // the later options re-run the search with the new setting.
          case Options.OPT_FIND_ALL:
            if (selectedIndex == Options.OPT_VALUE_YES) {
              m_showFindAgain = false;
              refreshButtons();
            }
            if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE]
                == Options.OPT_VALUE_YES) {
              doSearch(m_expressionField.getText(), true, false);
            }
            break;
          case Options.OPT_REPLACE_ALL:
            if (selectedIndex == Options.OPT_VALUE_YES) {
              m_showReplaceAgain = false;
              refreshButtons();
            }
            if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE]
                == Options.OPT_VALUE_YES) {
              doSearch(m_expressionField.getText(), true, false);
            }
            break;
          case Options.OPT_SINGLE_LINE:
            if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE]
                == Options.OPT_VALUE_YES) {
              doSearch(m_expressionField.getText(), true, false);
            }
            break;
          case Options.OPT_IGNORE_SPACE:
            m_regexBuilder.setIgnoreSpace(
                Options.OPTION_VALUES[Options.OPT_IGNORE_SPACE] == Options.OPT_VALUE_YES);
            updateExpression();
            if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE]
                == Options.OPT_VALUE_YES) {
              doSearch(m_expressionField.getText(), true, false);
            }
            break;
          // Case sensitivity is applied to both engines so preview matches stay in step.
          case Options.OPT_IGNORE_CASE:
            m_regexEngine.setCaseInsensitive(
                Options.OPTION_VALUES[Options.OPT_IGNORE_CASE] == Options.OPT_VALUE_YES);
            m_previewEngine.setCaseInsensitive(
                Options.OPTION_VALUES[Options.OPT_IGNORE_CASE] == Options.OPT_VALUE_YES);
            if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE]
                == Options.OPT_VALUE_YES) {
              doSearch(m_expressionField.getText(), true, false);
            }
            break;
          case Options.OPT_SHOW_NATIVE:
            updateVisibleFlags();
            break;
          case Options.OPT_SHOW_PREVIEW:
            updateVisibleFlags();
            // Marking the text as changed makes the next pass reset and copy the editor text into
            // the preview.
            m_fileModifiedSinceLastSearch = true;
            break;
          case Options.OPT_SHOW_EXTRACTIONS:
            updateVisibleFlags();
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Routes buttons, capture checkboxes and builder combos: the buttons start searches, and
   * checkbox or combo changes persist the controls, rebuild where the layout changes, and
   * regenerate the expressions.
   */
  private class FindComponentListener implements ActionListener {

    public void actionPerformed(ActionEvent action) {
      String actionCommand = action.getActionCommand();

      if (actionCommand != null) {

        // Waits for the running pass to end, then hides both Next buttons.
        if (actionCommand.equals(STOP_BUTTON)) {
          stopProcessing();
          m_showFindAgain = false;
          m_showReplaceAgain = false;
          refreshButtons();
        } else if (actionCommand.equals(FIND_BUTTON)) {
          // Find and Replace start from the top; their Next variants continue from the last
          // position.
          m_findFromTop = true;
          doSearch(m_expressionField.getText(), false, false);
        } else if (actionCommand.equals(FIND_NEXT_BUTTON)) {
          m_findFromTop = false;
          doSearch(m_expressionField.getText(), false, false);
        } else if (actionCommand.equals(REPLACE_BUTTON)) {
          m_findFromTop = true;
          doSearch(m_expressionField.getText(), false, true);
        } else if (actionCommand.equals(REPLACE_NEXT_BUTTON)) {
          m_findFromTop = false;
          doSearch(m_expressionField.getText(), false, true);
        } else if (actionCommand.equals(ACTION_CAPTURE_CBOX_CHANGED)) {
          persistValues();
          refreshBuilder();
          updateExpression();
          updateExtractionGroups();
          updateReplace();
          m_patternModified = true;
        } else if (actionCommand.equals(ACTION_COMMAND_COMBO_CHANGED)) {
          JComboBox sourceCombo = (JComboBox) action.getSource();
          String sourceName = sourceCombo.getName();
          if (sourceCombo.getSelectedIndex() >= 0) {
            if (COMP_CHAR_CLASS.equals(sourceName)) {
              persistValues();
              refreshBuilder();
              updateExpression();
            } else if (COMP_ELEMENT_TYPE.equals(sourceName)) {
              persistValues();
              refreshBuilder();
              updateExpression();
            } else if (COMP_QUANTIFIER.equals(sourceName)) {
              persistValues();
              refreshBuilder();
              updateExpression();
            } else if (COMP_REPLACE_TYPE.equals(sourceName)) {
              persistValues();
              refreshBuilder();
              updateReplace();
            } else if (COMP_EXTRACTIONS.equals(sourceName)) {
              persistValues();
              updateReplace();
            } else {
              persistValues();
            }
          }
        }

      }

    }
  }

  /**
   * Two small fields for the lower and upper bound; each edit is checked and, if valid, written
   * into the bean before the expression is regenerated.
   */
  class MinMaxPanel extends JPanel implements UndoableEditListener {
    RegExElementBean m_bean;

    JTextField m_textMin;

    JTextField m_textMax;

    public MinMaxPanel(RegExElementBean bean) {
      m_bean = bean;
      m_textMin = new JTextField();
      m_textMax = new JTextField();
      m_textMin.setText("1");
      m_textMin.setColumns(3);
      m_textMax.setText("1");
      m_textMax.setColumns(3);
      add(m_textMin);

      JLabel mostLab = new JLabel(" at most ");
      mostLab.setFont(Globals.FONT_BOLD);
      add(mostLab);
      add(m_textMax);
      JLabel ofLab = new JLabel(" of ");
      ofLab.setFont(Globals.FONT_BOLD);
      add(ofLab);

      m_textMin.getDocument().addUndoableEditListener(this);
      m_textMin.addKeyListener(new LiteralFieldKeyListener(false));
      m_textMax.getDocument().addUndoableEditListener(this);
      m_textMax.addKeyListener(new LiteralFieldKeyListener(false));
    }

    public void setMin(int min) {
      m_textMin.setText(Integer.toString(min));
    }

    public void setMax(int max) {
      m_textMax.setText(Integer.toString(max));
    }

    /**
     * A blank field counts as 0; a negative or non-numeric value undoes the edit that caused it.
     * Typing "-" alone fails to parse and is undone, while "12" stores 12; only valid edits mark
     * the pattern modified.
     */
    public void undoableEditHappened(UndoableEditEvent event) {
      int intValMin = 1;
      int intValMax = 1;
      try {
        String minVal = m_textMin.getText();
        String maxVal = m_textMax.getText();

        if ("".equals(minVal.trim())) {
          intValMin = 0;
        } else {
          intValMin = Integer.parseInt(minVal.trim());
          if (intValMin < 0) {
            event.getEdit().undo();
            return;
          }
        }
        if ("".equals(maxVal.trim())) {
          intValMax = 0;
        } else {
          intValMax = Integer.parseInt(maxVal.trim());
          if (intValMax < 0) {
            event.getEdit().undo();
            return;
          }
        }
        m_patternModified = true;
      } catch (Exception ex) {
        event.getEdit().undo();
        return;
      }

      m_bean.setMin(intValMin);
      m_bean.setMax(intValMax);
      updateExpression();
    }
  }

  /**
   * One count field with the same checks as MinMaxPanel, writing to the bean's exact count.
   */
  class ExactlyPanel extends JPanel implements UndoableEditListener {
    RegExElementBean m_bean;

    JTextField m_text;

    public ExactlyPanel(RegExElementBean bean) {
      m_bean = bean;
      m_text = new JTextField();
      m_text.setText("1");
      m_text.setColumns(3);
      add(m_text);

      JLabel ofLab = new JLabel(" of ");
      ofLab.setFont(Globals.FONT_BOLD);
      add(ofLab);

      m_text.getDocument().addUndoableEditListener(this);
      m_text.addKeyListener(new LiteralFieldKeyListener(false));
    }

    public void setExactly(int val) {
      m_text.setText(Integer.toString(val));
    }

    public void undoableEditHappened(UndoableEditEvent event) {
      int intVal = 1;
      try {
        String val = m_text.getText();

        if ("".equals(val.trim())) {
          intVal = 0;
        } else {
          intVal = Integer.parseInt(val.trim());
          if (intVal < 0) {
            event.getEdit().undo();
            return;
          }
        }
        m_patternModified = true;
      } catch (Exception ex) {
        event.getEdit().undo();
        return;
      }

      m_bean.setExactly(intVal);
      updateExpression();
    }
  }

  /**
   * Modal 300 by 300 dialog showing HTML text with a Close button that hides it.
   */
  class TipDialog extends JDialog implements ActionListener {
    JEditorPane textPane = new JEditorPane();

    public TipDialog(String tip) {
      super(Globals.MAIN_FRAME, "Suggestion Dialog", true);
      textPane.setEditorKit(new HTMLEditorKit());
      textPane.setEditable(false);
      JScrollPane scrollPane = new JScrollPane(textPane);
      scrollPane.setAutoscrolls(true);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(scrollPane, BorderLayout.CENTER);

      JButton close = new JButton("Close");
      close.addActionListener(this);

      JPanel buttonPanel = new JPanel();
      buttonPanel.add(close);
      getContentPane().add(buttonPanel, BorderLayout.SOUTH);

      setTip(tip);
    }

    public void setTip(String tip) {
      textPane.setText(tip);
      setSize(new Dimension(300, 300));
    }

    public void actionPerformed(ActionEvent event) {
      setVisible(false);
    }
  }

  /**
   * Swatch showing a captured element's highlight color; a click opens a color chooser, and
   * pressing the mouse raises the border until release.
   */
  class ColorPanel extends JPanel implements MouseListener {
    int m_width = 50;

    int m_height = 50;

    int m_overWidth = m_width - 1;

    int m_overHeight = m_height - 1;

    Color m_color;

    DefaultHighlighter.DefaultHighlightPainter m_painter;

    EtchedBorder m_loweredBorder = new EtchedBorder(EtchedBorder.LOWERED);

    EtchedBorder m_raisedBorder = new EtchedBorder(EtchedBorder.RAISED);

    RegExElementBean m_elBean;

    // picks the initial color from the fixed highlight color table
    public ColorPanel(RegExElementBean bean, int index) {
      setOpaque(true);
      m_elBean = bean;
      setToolTipText("Change color");

      // The starting color is the table row at the display id modulo the row count, so id 12 picks
      // row 2.
      int i = index % HIGHLIGHT_COLORS.length;

      m_color = new Color(HIGHLIGHT_COLORS[i][0], HIGHLIGHT_COLORS[i][1],
          HIGHLIGHT_COLORS[i][2]);
      m_painter = new DefaultHighlighter.DefaultHighlightPainter(m_color);

      setBackground(m_color);
      setBorder(m_loweredBorder);
      addMouseListener(this);
    }

    public ColorPanel(Color color) {
      setToolTipText("Change color");
      setSize(new Dimension(m_width, m_height));
      setBackground(color);
      setBorder(m_loweredBorder);
      m_color = color;
      m_painter = new DefaultHighlighter.DefaultHighlightPainter(color);
      addMouseListener(this);
    }

    /**
     * Replaces the painter, stores the color on the bean so later rebuilds restore it, repaints,
     * and prints the change to standard output.
     */
    public void setColor(Color color) {
      m_color = color;
      m_painter = new DefaultHighlighter.DefaultHighlightPainter(color);
      setBackground(color);
      setForeground(color);
      m_elBean.setColor(m_color);
      repaint();
      System.out.println("Color change: " + color);
    }

    public Color getColor() {
      return m_color;
    }

    public DefaultHighlighter.DefaultHighlightPainter getPainter() {
      return m_painter;
    }

    /**
     * The chooser returns null on cancel, which changes nothing; a new color re-runs the keystroke
     * search so the highlights are repainted with it.
     */
    private void changeColor() {
      Color c = JColorChooser.showDialog(Globals.MAIN_FRAME, "Choose Highlighter Color", m_color);
      if (c != null) {
        setColor(c);
        if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES) {
          doSearch(m_expressionField.getText(), true, false);
        }
      }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
      setBorder(m_loweredBorder);
    }

    public void mousePressed(MouseEvent e) {
      setBorder(m_raisedBorder);
    }

    public void mouseClicked(MouseEvent e) {
      changeColor();
    }
  }

  /**
   * After normal painting, draws one black bracket per entry in m_alternations at x equal to the
   * pixel indent plus 15: a vertical line from the first panel's y plus height plus 10 down to the
   * last panel's y plus twice its height plus 10, with 5 pixel ticks at both ends.
   */
  class BuilderPanel extends JPanel {
    public BuilderPanel(LayoutManager mgr) {
      super(mgr);
    }

    public void paint(Graphics gfx) {
      super.paint(gfx);

      int numOfAlts = m_alternations.size();
      if (numOfAlts > 0) {
        Graphics2D g = (Graphics2D) gfx;
        g.setPaint(Color.BLACK);
        g.setStroke(new BasicStroke(1.0f));

        for (int i = 0; i < numOfAlts; i++) {
          Object[] alts = (Object[]) m_alternations.elementAt(i);
          int x = ((Integer) alts[0]).intValue() + INDENT_MULTIPLIER;
          int height = ((JPanel) alts[2]).getHeight();

          int y1 = ((JPanel) alts[1]).getY() + height + 10;
          int y2 = ((JPanel) alts[2]).getY() + height * 2 + 10;

          g.drawLine(x, y1, x, y2);
          g.drawLine(x, y1, x + 5, y1);
          g.drawLine(x, y2, x + 5, y2);
        }
      }
    }
  }

  /**
   * New and Open first ask to save a modified pattern, stopping on Cancel, a cancelled file dialog
   * or a failed save; Save asks for a file name directly.
   */
  class PatternActionListener implements ActionListener {
    public void actionPerformed(ActionEvent action) {
      String actionName = ((JButton) action.getSource()).getName();
      if (COMP_FILE_BUTTON_NEW.equals(actionName)) {
        if (m_patternModified) {
          int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_PAT_CONFIRM_MSG,
              "FindIt", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
          if (opt == JOptionPane.YES_OPTION) {
            String fileName = getFileName(m_saveDialog);
            if (fileName == null) {
              return;
            }
            savePattern(fileName);
            // a failed save keeps the pattern
            if (m_patternModified) return;
          } else {
            if (opt == JOptionPane.CANCEL_OPTION) {
              return;
            }
          }
        }
        m_patternModified = false;
        handleReset();
        m_builderTitle = "Pattern Builder";
        m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
      } else if (COMP_FILE_BUTTON_OPEN.equals(actionName)) {
        if (m_patternModified) {
          int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_PAT_CONFIRM_MSG,
              "FindIt", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

          if (opt == JOptionPane.YES_OPTION) {
            String fileName = getFileName(m_saveDialog);
            if (fileName == null) {
              return;
            }
            savePattern(fileName);
            // a failed save keeps the pattern
            if (m_patternModified) return;
          } else {
            if (opt == JOptionPane.CANCEL_OPTION) {
              return;
            }
          }
        }
        // A cancelled open dialog yields null, which loadPattern ignores.
        loadPattern(getFileName(m_openDialog));
      } else if (COMP_FILE_BUTTON_SAVE.equals(actionName)) {
        savePattern(getFileName(m_saveDialog));
      }
    }
  }

  /**
   * New and Open first ask to save edited text, stopping on Cancel, a cancelled file dialog or a
   * failed save; New then clears the text and resets the flags and buttons.
   */
  class FileActionListener implements ActionListener {
    public void actionPerformed(ActionEvent action) {
      String actionName = ((JButton) action.getSource()).getName();
      if (COMP_FILE_BUTTON_NEW.equals(actionName)) {
        if (m_fileModified) {
          int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_CONFIRM_MSG, "FindIt",
              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
          if (opt == JOptionPane.YES_OPTION) {
            String fileName = getFileName(m_saveDialog);
            if (fileName == null) {
              return;
            }
            saveFile(fileName);
            // a failed save keeps the text
            if (m_fileModified) return;
          } else {
            if (opt == JOptionPane.CANCEL_OPTION) {
              return;
            }
          }
        }
        m_editorPane.setText("");
        m_filePanel.setBorder(new TitledBorder("Text"));
        m_fileModifiedSinceLastSearch = true;
        m_fileModified = false;
        m_showFindAgain = false;
        m_showReplaceAgain = false;
        refreshButtons();
      } else if (COMP_FILE_BUTTON_OPEN.equals(actionName)) {
        if (m_fileModified) {
          int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_CONFIRM_MSG, "FindIt",
              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

          if (opt == JOptionPane.YES_OPTION) {
            String fileName = getFileName(m_saveDialog);
            if (fileName == null) {
              return;
            }
            saveFile(fileName);
            // a failed save keeps the text
            if (m_fileModified) return;
          } else {
            if (opt == JOptionPane.CANCEL_OPTION) {
              return;
            }
          }
        }
        // A cancelled open dialog yields null, which loadFile ignores, but the Next buttons are
        // still reset.
        loadFile(getFileName(m_openDialog));
        m_showFindAgain = false;
        m_showReplaceAgain = false;
        refreshButtons();
      } else if (COMP_FILE_BUTTON_SAVE.equals(actionName)) {
        saveFile(getFileName(m_saveDialog));
      }
    }
  }

  /**
   * Removes the last replace element and rebuilds.
   */
  class RemoveReplaceListener implements ActionListener {
    public void actionPerformed(ActionEvent action) {
      handleRemoveReplaceLine();
    }
  }

  /**
   * Appends a replace element and scrolls the builder to it.
   */
  class AddReplaceListener implements ActionListener {

    public void actionPerformed(ActionEvent action) {
      handleAddReplaceLine();
    }
  }

  /**
   * Removes an element from the container bean carried by the clicked button.
   */
  class RemoveListener implements ActionListener {
    public void actionPerformed(ActionEvent action) {
      ImageButton b = (ImageButton) action.getSource();

      RegExElementBean container = (RegExElementBean) b.getUserObject();
      handleRemoveLine(container);
    }
  }

  /**
   * Adds an element to the container bean carried by the clicked button.
   */
  class AddListener implements ActionListener {

    public void actionPerformed(ActionEvent action) {
      ImageButton b = (ImageButton) action.getSource();

      RegExElementBean container = (RegExElementBean) b.getUserObject();
      handleAddLine(container);
    }
  }

  /**
   * Borderless button drawn only by its icons: normal, hover and pressed. A toggle keeps the
   * pressed icon while clicked and flips that state on each click.
   */
  class ImageButton extends JButton implements MouseListener {
    private Icon mouseNotOverIcon;

    private Icon mouseOverIcon;

    private Icon mouseClickedIcon;

    private Object userObject;

    private boolean isToggle;

    private boolean isClicked;

    /**
     * Creates button without specifying image icons for different states.
     * 
     * @param f the source icon file
     */
    public ImageButton(String f) throws IOException {
      super(null, null);
      super.setIcon(new ImageIcon(f));
      super.setBorder(null);
      super.setFocusPainted(false);
      super.setBorderPainted(false);
      super.setContentAreaFilled(false);

    }

    /**
     * Creates button with specific image and icons for different states.
     * 
     * @param notOverIcon the icon of the button when mouse is not over the
     *        button.
     * 
     * @param overIcon the icon for when the mouse is over the button.
     * 
     * @param clickedIcon the icon for when the button is clicked.
     * 
     */
    public ImageButton(String notOverIcon, String overIcon, String clickedIcon) throws IOException {
      this(notOverIcon, overIcon, clickedIcon, false);
    }

    /**
     * Create button with with specific image and icons for differest states.
     * 
     * @param notOverIcon the icon of the button when the mouse is not over
     *        the button.
     * @param overIcon icon for when the mouse is over the button.
     * @param clickedIcon the icon for when the button is clicked.
     * @param toggle Specifies whether this instance works like a toggle button.
     */
    public ImageButton(String notOverIcon, String overIcon, String clickedIcon, boolean toggle)
        throws IOException {
      super(null, null);

      mouseNotOverIcon = new ImageIcon(notOverIcon);
      mouseOverIcon = new ImageIcon(overIcon);
      mouseClickedIcon = new ImageIcon(clickedIcon);
      super.setIcon(mouseNotOverIcon);
      super.setBorder(null);
      super.setFocusPainted(false);
      super.setBorderPainted(false);
      super.setContentAreaFilled(false);
      isToggle = toggle;
      isClicked = false;
      addMouseListener(this);
    }

    /**
     * Sets both the initial state and the clicked state of this instance.
     * 
     * @param val the new state of this instance.
     */
    public void setClicked(boolean val) {
      // Only toggle buttons change icon here; plain buttons just record the flag.
      isClicked = val;

      if (isToggle) {
        if (isClicked) {
          super.setIcon(mouseClickedIcon);
        } else {
          super.setIcon(mouseNotOverIcon);
        }
        super.repaint();
      }
    }

    /**
     * Object to associate with this button.
     * 
     * @param o the object to be associated with this button.
     */
    public void setUserObject(Object o) {
      userObject = o;
    }

    /**
     * Returns the user-defined object associated with this button.
     * 
     * @return the user-defined object of this button.
     */
    public Object getUserObject() {
      return userObject;
    }

    /**
     * Implementation of the MouseListener interface. Switches to the image for
     * when the mouse is over the button.
     * 
     * @param e event information.
     */
    public void mouseEntered(MouseEvent e) {
      super.setIcon(mouseOverIcon);
      super.repaint();
    }

    /**
     * Implementation of the MouseListener interface. Switches to the image for
     * when the mouse is not over the button.
     * 
     * @param e event information.
     */
    public void mouseExited(MouseEvent e) {
      if (isToggle) {
        if (isClicked) {
          super.setIcon(mouseClickedIcon);
        } else {
          super.setIcon(mouseNotOverIcon);
        }
      } else {
        super.setIcon(mouseNotOverIcon);
      }
      super.repaint();
    }

    /**
     * Implementation of the MouseListener interface. Does nothing.
     * 
     * @param e event information.
     */
    public void mouseReleased(MouseEvent e) {

    }

    /**
     * Implementation of the MouseListener interface. Switches to the icon for
     * when the button is clicked.
     */
    public void mousePressed(MouseEvent e) {
      super.setIcon(mouseClickedIcon);
      super.repaint();
    }

    /**
     * Implementation of the MouseListener interface. Flips the state of a
     * toogle button, otherwise switches to the mouse-over icon.
     * 
     * @param e event information.
     */
    public void mouseClicked(MouseEvent e) {
      // A toggle flips its state and shows the matching icon; a plain button goes back to the
      // hover icon, since the pointer is still over it.
      if (isToggle) {
        if (isClicked) {
          super.setIcon(mouseNotOverIcon);
        } else {
          super.setIcon(mouseClickedIcon);
        }
        isClicked = !isClicked;
      } else {
        super.setIcon(mouseOverIcon);
      }
      super.repaint();
    }
  }

  /**
   * Copies the literal text into its replace element on every insert or removal and regenerates
   * the replace expression; it also marks the pattern modified.
   */
  class ReplaceDocListener implements DocumentListener {
    private Object m_userObject = null;

    public void setUserObject(Object o) {
      m_userObject = o;
    }

    public void changedUpdate(DocumentEvent event) {

    }

    public void insertUpdate(DocumentEvent event) {
      updateReplaceComponent(event);
    }

    public void removeUpdate(DocumentEvent event) {
      updateReplaceComponent(event);
    }

    private void updateReplaceComponent(DocumentEvent event) {
      m_patternModified = true;
      ReplaceElement element = (ReplaceElement) m_userObject;
      if (element != null) {
        try {
          element.setLiteral(event.getDocument().getText(0, event.getDocument().getLength()));
        } catch (Exception e) {
        }
        updateReplace();
      }
    }
  }

  /**
   * Enter is consumed and clicks the Next button when one is offered, otherwise the primary
   * button; the flag picks the replace pair over the find pair.
   */
  class LiteralFieldKeyListener extends KeyAdapter implements KeyListener {
    boolean m_isReplace;

    public LiteralFieldKeyListener(boolean isReplace) {
      m_isReplace = isReplace;
    }

    public void keyPressed(KeyEvent e) {
      int keyCode = e.getKeyCode();

      if (keyCode == KeyEvent.VK_ENTER) {
        e.consume();
        if (m_isReplace ? m_showReplaceAgain : m_showFindAgain) {
          if (m_isReplace) {
            m_replaceNextButton.doClick();
          } else {
            m_findNextButton.doClick();
          }
        } else {
          if (m_isReplace) {
            m_replaceButton.doClick();
          } else {
            m_findButton.doClick();
          }
        }
      }
    }
  }

  /**
   * Starts a keystroke search on each user edit of the native field when that option is on; edits
   * made by updateExpression are skipped through m_isUpdateExpressionEvent.
   */
  class ExpressionDocListener implements DocumentListener {
    public void changedUpdate(DocumentEvent event) {

    }

    public void insertUpdate(DocumentEvent event) {
      if (!m_isUpdateExpressionEvent
          && Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES) {
        doSearch(m_expressionField.getText(), true, false);
      }
    }

    public void removeUpdate(DocumentEvent event) {
      if (!m_isUpdateExpressionEvent
          && Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES) {
        doSearch(m_expressionField.getText(), true, false);
      }
    }
  }

  /**
   * Copies the literal text into its element bean on every insert or removal, marks the pattern
   * modified and regenerates the expression.
   */
  class LiteralFieldDocListener implements DocumentListener {
    private Object m_userObject = null;

    public void setUserObject(Object o) {
      m_userObject = o;
    }

    public void changedUpdate(DocumentEvent event) {

    }

    public void insertUpdate(DocumentEvent event) {
      updateExpressionComponent(event);
    }

    public void removeUpdate(DocumentEvent event) {
      updateExpressionComponent(event);
    }

    private void updateExpressionComponent(DocumentEvent event) {
      m_patternModified = true;
      RegExElementBean element = (RegExElementBean) m_userObject;
      if (element != null) {
        try {
          element.setLiteralValue(event.getDocument().getText(0, event.getDocument().getLength()));
        } catch (Exception e) {
        }
        updateExpression();
      }
    }
  }

  /**
   * Any insert or removal marks the text as unsaved and forces the next search to reload the
   * engine input.
   */
  class TextEditorListener implements DocumentListener {
    public void changedUpdate(DocumentEvent event) {

    }

    public void insertUpdate(DocumentEvent event) {
      m_fileModifiedSinceLastSearch = true;
      m_fileModified = true;
    }

    public void removeUpdate(DocumentEvent event) {
      m_fileModifiedSinceLastSearch = true;
      m_fileModified = true;
    }
  }

  /**
   * Same Enter handling as LiteralFieldKeyListener, used on the two native expression fields.
   */
  class ExpressionFieldListener extends KeyAdapter implements KeyListener {
    boolean m_isReplace;

    public ExpressionFieldListener(boolean isReplace) {
      m_isReplace = isReplace;
    }

    public void keyPressed(KeyEvent e) {
      int keyCode = e.getKeyCode();

      if (keyCode == KeyEvent.VK_ENTER) {
        e.consume();
        if (m_isReplace ? m_showReplaceAgain : m_showFindAgain) {
          if (m_isReplace) {
            m_replaceNextButton.doClick();
          } else {
            m_findNextButton.doClick();
          }
        } else {
          if (m_isReplace) {
            m_replaceButton.doClick();
          } else {
            m_findButton.doClick();
          }
        }
      }
    }
  }

  /**
   * Endless loop: run one pass, mark it finished, wake any waiter in stopProcessing, then sleep
   * until startProcessing posts a request.
   */
  class RegExSearcher implements Runnable {
    public void run() {
      while (true) {
        m_threadIsProcessing = true;
        m_threadIsFinished = false;
        // Progress minimum and value are reset at the start and end of each pass.
        updateProgressBar(0, 0, -1);
        m_lastProgressValue = 0;
        try {
          startSearch();
        } catch (Throwable t) {
          t.printStackTrace();
        } finally {
          m_threadIsProcessing = false;
          m_threadIsFinished = true;
          updateProgressBar(0, 0, -1);
        }
        // Wakes stopProcessing as soon as the pass has finished.
        synchronized (m_searchMonitor) {
          m_searchMonitor.notifyAll();
        }
        try {
          synchronized (m_searchMonitor) {
            // Waits until a request is posted, then clears it so the next pass runs exactly once
            // per request.
            while (!m_searchRequested) {
              m_searchMonitor.wait();
            }
            m_searchRequested = false;
          }
        } catch (Exception ex) {
        }
      }
    }
  }
}
