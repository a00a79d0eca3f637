/*
 * Builds and runs a Swing find-and-replace panel for regular expressions. It has a pattern builder
 * that draws a RegExBuilder model as rows of combos and fields, the generated native expression, a
 * text editor with an optional replace preview, and panes that list matches and extracted groups.
 * User edits flow from listeners into persistValues, then into the model, refreshBuilder and
 * updateExpression. The Find and Replace buttons call doSearch, which hands the expression to one
 * background RegExSearcher thread through volatile fields and m_searchMonitor; there startSearch
 * drives the engine over the text, adds highlights and result nodes, and applies replacements.
 * Flags such as m_showFindAgain, m_findFromTop and m_fileModifiedSinceLastSearch carry state from
 * one search to the next, and the constructor checks a license key file before building anything.
 */
package com.welvanix.findit;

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
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.TreePath;

/**
 * Not a component itself: callers embed the panel returned by getPanel. The outer class owns the
 * state that all the inner listener classes read and write.
 */
public class FindComponent {

	/**
	 * Class name given to RegExEngineManager for both the search engine and the preview engine. If
	 * getting either instance throws, the constructor ends the process.
	 */
	private static final String DEFAULT_ENGINE = "com.welvanix.findit.regex.JakartaOROEngine";

	/**
	 * View modes passed to setView. m_mode also switches startSearch between the stop rules for
	 * find and for replace.
	 */
	public static final int VIEW_FIND = 0;

	public static final int VIEW_REPLACE = 2;

	/**
	 * Current view mode. setView reads the old value first, so it can save that mode's divider
	 * position before switching.
	 */
	private int m_mode = VIEW_FIND;

	private static final Dimension PANEL_PREFERRED_SIZE = new Dimension(800, 600);
	
	private static final Dimension MIN_DIMENSION = new Dimension(100, 100);

	/**
	 * Size of the activation dialog's main panel. Its white header uses the same width with a
	 * fixed height of 72.
	 */
	private static final Dimension REG_DIALOG_SIZE = new Dimension(400, 400);

	/**
	 * Shown by FileActionListener before New or Open would discard edited text.
	 */
	private static final String CLEAR_CONFIRM_MSG = "The content of the text window has changed.\n\nDo you " + "want to save the changes?";

	/**
	 * Shown by PatternActionListener before New or Open would discard an edited pattern.
	 */
	private static final String CLEAR_PAT_CONFIRM_MSG = "The content of the pattern window has changed." + "\n\nDo you want to save the changes?";
	
	/**
	 * Shown when a Find Next or Replace Next finds nothing, chosen by whether the search scope is
	 * the whole file or the current line.
	 */
	private static final String REACHED_END_OF_FILE_MSG = "Reached the end of file.";
	
	private static final String REACHED_END_OF_LINE_MSG = "Reached the end of line.";

	/**
	 * Shown when a search from the top finds nothing, except for keystroke searches, which stay
	 * silent.
	 */
	private static final String NO_MATCH_MSG = "The search resulted in no matches.";

	/**
	 * Prefix of the total message. startSearch shows it only when the find-all or replace-all
	 * option let the loop run to the end.
	 */
	private static final String TOTAL_FOUND = "Total number of matches: ";

	/**
	 * Shown when the engine rejects the expression during a non-keystroke search.
	 */
	private static final String INVALID_EXPRESSION = "The native expression could not be understood";

	private static final String FAILED_TO_LOAD_PATTERN = "Could not load pattern file";

	private static final String FAILED_TO_SAVE_PATTERN = "Could not save pattern file";

	/**
	 * Button labels double as action commands, since a JButton's default action command is its
	 * text. FindComponentListener compares against these strings, so renaming a label changes the
	 * dispatch too.
	 */
	private static final String FIND_BUTTON = "Find";

	private static final String FIND_NEXT_BUTTON = "Find Next";

	private static final String REPLACE_BUTTON = "Replace";

	private static final String REPLACE_NEXT_BUTTON = "Replace Next";

	private static final String STOP_BUTTON = "Stop";

	/**
	 * Equals the action command that JComboBox sends by default. Every builder combo lands in the
	 * same branch of FindComponentListener, and the branch tells them apart by component name.
	 */
	private static final String ACTION_COMMAND_COMBO_CHANGED = "comboBoxChanged";

	/**
	 * Action command set on capture check boxes, so that a toggle rebuilds the builder and
	 * renumbers the captures.
	 */
	private static final String ACTION_CAPTURE_CBOX_CHANGED = "cCboxChanged";

	/**
	 * Pixels of indent per nesting level, used for builder rows and for the position of
	 * alternation brackets.
	 */
	private static final int INDENT_MULTIPLIER = 15;
	
	private static JLabel BUILDER_LABEL = new JLabel("Use the pattern builder to define the elements that you want to find in the text panel.");

	/**
	 * Running capture number handed out while rows are built. createRegExElementComponents resets
	 * it to 0, so numbering restarts at 1 on every rebuild.
	 */
	private int m_lastCaptureId = 0;

	/**
	 * Counter of rendered element rows, also reset on each rebuild. Its value picks the default
	 * color of a new ColorPanel.
	 */
	private int m_lastId = 0;

	/**
	 * Maps a capture number to its RegExElementBean. It is filled while rows are built, and
	 * getPainterForGroup reads it to color each engine group.
	 */
	private HashMap m_captureMap;

	/**
	 * Builder scroll position that refreshBuilder saves before replacing the scroll pane and
	 * restores on the new one.
	 */
	private Point m_lastViewPosition = null;

	/**
	 * Set by handleAddReplaceLine so that the next refreshBuilder scrolls the builder to its
	 * bottom, where the new replacement row appears.
	 */
	private boolean m_moveViewport = false;

	private static Color DEFAULT_HIGHLIGHT_COLOR = new Color(250, 198, 198);

	/**
	 * Color of the whole-match highlight, and the fallback for groups whose element has no color
	 * panel.
	 */
	private static Color DEFAULT_NON_CAPTURE_COLOR = new Color(158, 198, 210);

	/**
	 * Default capture colors as RGB triples. ColorPanel takes the row id modulo the table length:
	 * row id 12 takes entry 2, and row id 10 takes entry 0.
	 */
	private static final int[][] HIGHLIGHT_COLORS =
	{
		{255, 204, 204},
		{204, 204, 255},
		{204, 255, 204},
		{255, 255, 204},
		{204, 255, 255},
		{204, 204, 0},
		{0, 204, 204},
		{153, 153, 255},
		{255, 153, 153},
		{153, 255, 153}
	};

	/** Component name for element type combo */
	private static final String COMP_ELEMENT_TYPE = "elementTypeCombo";

	/** Component name for character class combo */
	private static final String COMP_CHAR_CLASS = "charClassCombo";

	/** Component name for quantifier combo */
	private static final String COMP_QUANTIFIER = "quantifierCombo";

	/** Component name for quantifier exactly panel */
	private static final String COMP_EXACTLY = "quantExactly";

	/** Component name for quantifier min/max length panel */
	private static final String COMP_MINMAX = "quantMinMax";

	/** Component name for literal value text field */
	private static final String COMP_LITERAL = "literalValueTextField";

	/** Component name for color panel */
	private static final String COMP_COLOR_PANEL = "colorPanel";

	/** Component name for capture box */
	private static final String COMP_CAPTURE_BOX = "captureBox";

	/** Component name for replace type combo */
	private static final String COMP_REPLACE_TYPE = "replaceTypeCombo";

	/** Component name for replace literal value text field */
	private static final String COMP_REPLACE_LITERAL = "replaceLiteral";

	/** Component name for extractions value for replace combo */
	private static final String COMP_EXTRACTIONS = "extractionsCombo";

	/** Component name for "new" toolbar button */
	private static final String COMP_FILE_BUTTON_NEW = "new";

	/** Component name for "open" toolbar button */
	private static final String COMP_FILE_BUTTON_OPEN = "open";

	/** Component name for "save" toolbar button */
	private static final String COMP_FILE_BUTTON_SAVE = "save";

	/** Action command for "native" regex expression toolbar button */
	private static final String COMP_VIEW_BUTTON_NATIVE = "native";

	/** Action command for "preview" toolbar button */
	private static final String COMP_VIEW_BUTTON_PREVIEW = "preview";

	/** Action command for "extractions" toolbar button */
	private static final String COMP_VIEW_BUTTON_EXTRACTIONS = "extract";

	/** Action command for "matches" toolbar button */
	private static final String COMP_VIEW_BUTTON_MATCHES = "matches";

	/**
	 * Preview toggle, kept as a field so refreshIcons can show it only in replace mode. It stays
	 * null if the toolbar's try block failed before creating it.
	 */
	private ImageButton m_previewViewButton;

	/**
	 * Handles the view toggle buttons and the option combos. getOptionListener creates it lazily,
	 * and the constructor calls that before the toolbars are built, so the toggles get a non-null
	 * listener.
	 */
	private ActionListener m_optionListener;

	/**
	 * Shared handler for the action buttons, the capture check boxes and every builder and replace
	 * combo.
	 */
	private ActionListener m_findComponentListener;

	private JPanel m_panel;

	/**
	 * True in replace mode. createRegExElementComponents adds replacement rows, and persistValues
	 * saves them, only while this is set.
	 */
	private boolean m_replaceEnabled = false;

	/**
	 * Listeners called by notifyListeners. The list starts empty, and addListener is the only
	 * method that adds to it.
	 */
	private Vector m_actionListeners;

	/**
	 * File names given to the constructor. Each is loaded at the end of construction when it is
	 * non-null.
	 */
	private String m_fileName = null;

	private String m_patternFile = null;

	/**
	 * Border title of the builder scroll pane. It is reapplied each time refreshBuilder replaces
	 * the pane, so an error title persists until a later load or save.
	 */
	private String m_builderTitle = "Pattern Builder";

	/**
	 * Entries of {indent in pixels, first alternative panel, last alternative panel}, recorded
	 * while rows are built. BuilderPanel.paint draws one bracket per entry.
	 */
	private Vector m_alternations;
	
	private JSplitPane m_splitPane = null;
	
	private JSplitPane m_filePreviewSplitPane = null;
	
	private JSplitPane m_contentExtractionsSplitPane = null;
	
	private JSplitPane m_matchResultSplitPane = null;
	
	/**
	 * Divider positions and shown flags used by updateVisibleFlags. A pane's saved divider is
	 * restored only when the pane goes from hidden to shown.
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
	 * Top split divider per view mode, saved and restored by setView. A value of 0 means nothing
	 * has been saved for that mode yet.
	 */
	private int m_findModePos = 0;
	
	private int m_replaceModePos = 0;

	private JEditorPane m_editorPane = null;

	private JEditorPane m_previewPane = null;

	private JEditorPane m_extractTextPane = null;

	private TreeTable m_matchResultTree = null;

	private MatchResultTreeModel m_matchResultModel;

	private MatchResultNode m_matchRoot;

	private JTextField m_expressionField = null;

	private JTextField m_replaceExpressionField = null;

	/**
	 * Set by edits to the text and by loading or clearing it. startSearch then reloads the engine
	 * input from the editor and clears results before matching.
	 */
	private boolean m_fileModifiedSinceLastSearch = false;

	/**
	 * Unsaved-text flag, checked before New or Open. A successful load, save or New clears it.
	 */
	private boolean m_fileModified = false;

	/**
	 * Unsaved-pattern flag. Builder edits set it; loadPattern and a successful savePattern clear
	 * it.
	 */
	private boolean m_patternModified = false;

	/**
	 * Column indexes answered by MatchResultNode.getColValue.
	 */
	private static final int COL_GROUP = 0;

	private static final int COL_RANGE = 1;

	private static final int COL_TEXT = 2;

	private static final int COL_REPLACE = 3;

	/**
	 * Pattern model. loadPattern replaces it with a newly loaded instance, so other code must not
	 * hold on to the old one.
	 */
	private RegExBuilder m_regexBuilder;

	private RegExEngineManager m_regexMgr;

	/**
	 * Two engines run the same expression: this one scans the editor text, and m_previewEngine
	 * scans the preview pane text. Replacements in the preview shift its offsets without affecting
	 * the editor engine.
	 */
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


	/**
	 * Replaced by a new scroll pane on every refreshBuilder, so any reference kept to the old one
	 * goes stale.
	 */
	private JScrollPane m_builderPanel;

	private JPanel m_buttonPanel;

	private JButton m_findButton;

	private JButton m_replaceButton;

	private JButton m_findNextButton;

	private JButton m_replaceNextButton;

	private JButton m_stopButton;

	private JProgressBar m_progressBar;

	/**
	 * matchEnd at the last progress update. startSearch moves the bar only after more than a tenth
	 * of its maximum has passed since then.
	 */
	private int m_lastProgressValue;

	/**
	 * The open and save dialogs are reused across calls. getFileName reads the chosen directory
	 * and file from them.
	 */
	private FileDialog m_openDialog;

	private FileDialog m_saveDialog;

	/**
	 * Highlighters that are installed again on the editor and the preview at the start of every
	 * search.
	 */
	private DefaultHighlighter m_highlighter;

	private DefaultHighlighter m_previewHighlighter;

	private LayeredHighlighter.LayerPainter m_extractionHighlight;

	/**
	 * Painter for whole matches and for replaced text.
	 */
	private LayeredHighlighter.LayerPainter m_defaultHighlight;

	/**
	 * The single background searcher. It runs RegExSearcher for the life of the component.
	 */
	private Thread m_thread;

	// monitor object for thread
	private Object m_searchMonitor = new Object();
	
	/**
	 * Request parameters written by doSearch on the calling thread and read once by startSearch on
	 * the searcher thread. They are volatile so the searcher sees the latest values.
	 */
	private volatile boolean m_threadIsKeyStrokeSearch;

	private volatile String m_threadExpression;

	private volatile boolean m_threadIsReplace;

	/**
	 * Set by startProcessing under m_searchMonitor, so a request made before the searcher waits
	 * again is not lost.
	 */
	private boolean m_searchRequested = false;

	/**
	 * Cleared to ask a running search to stop. The match loop tests it on every pass, and
	 * stopProcessing clears it again while it waits.
	 */
	private volatile boolean m_threadIsProcessing = false;

	/**
	 * True while the searcher is idle. stopProcessing polls until it becomes true.
	 */
	private volatile boolean m_threadIsFinished = true;

	/**
	 * When true, a search that reaches the end of input restarts once from the beginning and stops
	 * when it passes the caret.
	 */
	private boolean m_optionWrap = false;

	/**
	 * True for Find and Replace, false for the Next variants, which keep results and the engine
	 * position. A search that finds nothing sets it back to true.
	 */
	private boolean m_findFromTop = true;

	/**
	 * Set when a search stops after one match, so that refreshButtons shows the matching Next
	 * button. The Enter key handlers read these flags too.
	 */
	private boolean m_showFindAgain = false;

	private boolean m_showReplaceAgain = false;

	/** Total number of matches in a given search */
	private int m_totalFound;

	/** Variable used to see if an update request was programmatic or not */
	boolean m_isUpdateExpressionEvent = false;

	/**
	 * Total heap at class load. printMemoryUsage prints it next to the current figures.
	 */
	private static final long s_totalMemoryOnStart = Runtime.getRuntime().totalMemory();

	/**
	 * Shared by the toolbar link label and the activation dialog's link label.
	 */
	private MouseListener m_urlListener = new URLListener();

	private Cursor m_handCursor = new Cursor(Cursor.HAND_CURSOR);

	private Cursor m_defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	private static Color s_orangeColor = new Color(255, 153, 0);

	private static Color s_blueColor = new Color(0, 0, 238);

	/**
	 * Length a stored key line must have after trimming, and the layout the key parsers assume:
	 * three digits, a dash, four digits.
	 */
	private static final int KEY_LEN = 8;
	
	/**
	 * Whether a valid key was found or entered. While it is false, the main toolbar shows the
	 * trial notice.
	 */
	private boolean m_isReg = false;

	/**
	 * Prints, in bytes: heap at start, current total, used (total minus free) and free memory.
	 */
	private static void printMemoryUsage(String tag)
	{
		System.out.println(" ================ " + tag + " ================ ");
		System.out.println("Start: " + s_totalMemoryOnStart + ", Current Total: " + Runtime.getRuntime().totalMemory() + ", Used: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + ", Free: " + Runtime.getRuntime().freeMemory());
	}

	/**
	 * The order of steps matters. The license check comes first so the toolbar knows whether to
	 * show the trial notice. The option listener must exist before createMainToolbar attaches it.
	 * Both engines must exist before the panels and the searcher thread use them. The pattern is
	 * loaded before the text file.
	 */
	public FindComponent(String patternFile, String fileName, RegExBuilder regex)
	{

		// Reads the key file. If the file is missing or its key is invalid, a modal activation
		// dialog runs before any UI is built.
		m_isReg = checkReg(new File(Globals.FINDIT_ROOT_DIR + Globals.REG_FILE));
		if (!m_isReg)
		{
			showRegDialog();
		}

		m_panel = new JPanel();

		// Listener
		m_findComponentListener = new FindComponentListener();

		// Listener
		getOptionListener();

		// createRegExElementComponents resets this again on every builder build.
		m_alternations = new Vector(5);

		// init builder model
		m_regexBuilder = regex;

		// init engine
		m_regexMgr = RegExEngineManager.getInstance();
		m_regexEngine = null;
		m_previewEngine = null;

		// init file name, if any
		m_fileName = fileName;

		// init pattern file name, if any
		m_patternFile = patternFile;

		// init highlighter
		m_extractionHighlight = new DefaultHighlighter.DefaultHighlightPainter(DEFAULT_HIGHLIGHT_COLOR);
		m_defaultHighlight = new DefaultHighlighter.DefaultHighlightPainter(DEFAULT_NON_CAPTURE_COLOR);
		m_highlighter = new DefaultHighlighter();
		m_previewHighlighter = new DefaultHighlighter();

		// The same class name yields two separate engine instances. Any failure prints the
		// exception and exits with status 0.
		try
		{
			m_regexEngine = m_regexMgr.getEngineInstance(DEFAULT_ENGINE);
			// separate engine for the replace preview
			m_previewEngine = m_regexMgr.getEngineInstance(DEFAULT_ENGINE);
		}
		catch (Exception e)
		{
			System.err.println(e);
			System.exit(0);
		}

		m_panel.setLayout(new BoxLayout(m_panel, BoxLayout.Y_AXIS));

		m_actionListeners = new Vector();

		// build top panel
		m_topPanel = createTopPanel();
		m_topPanel.setMinimumSize(MIN_DIMENSION);

		// build bottom panel
		m_bottomPanel = createBottomPanel();
		m_bottomPanel.setMinimumSize(MIN_DIMENSION);

		// insert top and bottom into splitpane
		m_splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_topPanel, m_bottomPanel);
		m_splitPane.setContinuousLayout(false);
		// The top pane receives 40% of any extra height when the window is resized.
		m_splitPane.setResizeWeight(.4);
		m_splitPane.resetToPreferredSizes();

		// insert split panel into component
		m_panel.add(m_splitPane);

		m_panel.setPreferredSize(PANEL_PREFERRED_SIZE);
		m_panel.setMinimumSize(PANEL_PREFERRED_SIZE);
		// File dialogs
		m_openDialog = new FileDialog(Globals.MAIN_FRAME, "Open File", FileDialog.LOAD);
		m_saveDialog = new FileDialog(Globals.MAIN_FRAME, "Save File", FileDialog.SAVE);

		// Create the regular expression searcher thread
		m_thread = new Thread(new RegExSearcher());
		// The thread starts before its priority is lowered. Its first pass runs a search with
		// whatever request fields are set at that moment; with no expression set, that pass only
		// resets the search state.
		m_thread.start();
		m_thread.setPriority(Thread.MIN_PRIORITY);

		if (null != m_patternFile)
		{
			// Loading a pattern rebuilds the builder. With search-after-keystroke on, it can also
			// start a search.
			loadPattern(m_patternFile);
		}
		else
		{
			m_builderTitle = "Pattern Builder";
		}

		if (null != m_fileName)
		{
			// Loaded after the pattern. An unreadable file leaves an error text in the editor
			// instead of throwing.
			loadFile(m_fileName);
		}
	}

	/**
	 * Access to pattern model.
	 * 
	 * @return regex builder model instance
	 */
	public RegExBuilder getRegExBuilder()
	{
		return m_regexBuilder;
	}

	/**
	 * Returns the swing component to show in another component
	 * 
	 * @return panel of swing component
	 */
	public JPanel getPanel()
	{
		return m_panel;
	}

	/**
	 * Sets the view mode of the component. Modes other than VIEW_FIND and
	 * VIEW_REPLACE leave the split pane and replace state unchanged.
	 * 
	 * @param mode -
	 *            the mode. Must be one of VIEW_FIND, VIEW_REPLACE
	 */
	public void setView(int mode)
	{

		// Saves the divider position of the mode being left, so returning to that mode later
		// restores the same split.
		switch (m_mode)
		{
			case VIEW_FIND:
				m_findModePos = m_splitPane.getDividerLocation();
				break;
			case VIEW_REPLACE:
				m_replaceModePos = m_splitPane.getDividerLocation();
				break;
			default:
				break;
		}

		m_mode = mode;
		// A mode with no saved position (0) gets the default 40% split instead.
		switch (m_mode)
		{
			case VIEW_FIND:
				m_replaceEnabled = false;

				if (m_findModePos > 0) { 
					m_splitPane.setDividerLocation(m_findModePos);
				} else {
					m_splitPane.setResizeWeight(.4);
					m_splitPane.resetToPreferredSizes();
				}

				break;
			case VIEW_REPLACE:
				m_replaceEnabled = true;
				
				if (m_replaceModePos > 0) { 
					m_splitPane.setDividerLocation(m_replaceModePos);
				} else {
					m_splitPane.setResizeWeight(.4);
					m_splitPane.resetToPreferredSizes();
				}
				break;
			default:
				break;
		}

		// Rebuilding the builder adds or removes the replacement rows, because
		// createRegExElementComponents checks m_replaceEnabled.
		refreshBuilder();
		refreshIcons();

		refreshButtons();
		
		// Re-evaluates the preview pane, which may be shown only in replace mode.
		updateVisibleFlags();
	}

	/**
	 * Hides the preview toggle in VIEW_FIND and shows it for any other mode value.
	 */
	private void refreshIcons()
	{
		if (m_mode == VIEW_FIND)
		{
			m_previewViewButton.setVisible(false);
		}
		else
		{
			m_previewViewButton.setVisible(true);
		}
	}

	/**
	 * Toolbar above the builder. The builder scroll pane is kept in m_builderPanel because
	 * refreshBuilder swaps it in place under BorderLayout.CENTER.
	 */
	private JPanel createTopPanel()
	{

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(createMainToolbar(new PatternActionListener()), BorderLayout.NORTH);

		m_builderPanel = createBuilderPanel();
		topPanel.add(m_builderPanel, BorderLayout.CENTER);

		return topPanel;
	}

	/**
	 * Nesting, top to bottom: native expression fields and action buttons, then the text/preview
	 * split above the matches/extractions split, then a progress row. createFilePanel must run
	 * before createPreviewPanel and createExtractionPanel, because both touch m_editorPane.
	 */
	private JPanel createBottomPanel()
	{

		JPanel bottomPanel = new JPanel(new BorderLayout());
		JPanel bottomUpPanel = new JPanel(new BorderLayout());

		m_nativePanel = new JPanel(new BorderLayout());

		m_nativePanel.add(createExpressionPanel(), BorderLayout.NORTH);
		m_nativePanel.add(createReplaceExpressionPanel(), BorderLayout.SOUTH);
		
		// option 7: show native regex
		m_nativePanel.setVisible((Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES));
		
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
		
		// Only one button of each pair (Find/Find Next, Replace/Replace Next) is visible at a
		// time. refreshButtons flips them after each search.
		m_findNextButton.setVisible(false);
		m_replaceNextButton.setVisible(false);
		
		m_stopButton = new JButton(STOP_BUTTON);
		m_stopButton.addActionListener(m_findComponentListener);

		buttonPanel.add(m_findNextButton);
		buttonPanel.add(m_findButton);
		buttonPanel.add(m_replaceNextButton);
		buttonPanel.add(m_replaceButton);
		buttonPanel.add(m_stopButton);

		bottomUpPanel.add(buttonPanel, BorderLayout.SOUTH);

		bottomPanel.add(bottomUpPanel, BorderLayout.NORTH);

		// Make text window
		m_filePanel = createFilePanel();
		// Replace preview
		m_previewPanel = createPreviewPanel();
	
		
		m_contentPanel = new JPanel(new BorderLayout());
		m_contentAndExtractPanel = new JPanel(new BorderLayout());
		m_filePreviewSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_filePanel, m_previewPanel);
		m_filePreviewSplitPane.setResizeWeight(.5);
		m_contentPanel.add(m_filePreviewSplitPane, BorderLayout.CENTER);

		// Make match and extraction container panel
		m_matchAndExtractPanel = new JPanel(new BorderLayout());
		
		// Make extraction panel
		m_extractionPanel = createExtractionPanel();
		// The text area receives 70% of extra vertical space and the results area the rest.
		m_contentExtractionsSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_contentPanel, m_matchAndExtractPanel);
		m_contentExtractionsSplitPane.setResizeWeight(0.7);

		
		m_matchResultPanel = createMatchResultPanel();
		
		m_matchResultSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_matchResultPanel, m_extractionPanel);
		m_matchResultSplitPane.setResizeWeight(.5);

		
		m_matchAndExtractPanel.add(m_matchResultSplitPane, BorderLayout.CENTER);
		
		m_contentAndExtractPanel.add(m_contentExtractionsSplitPane, BorderLayout.CENTER);

		bottomPanel.add(m_contentAndExtractPanel, BorderLayout.CENTER);

		// Progress Bar
		JPanel progressRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		m_progressBar = new JProgressBar();
		m_progressBar.setMinimum(0);
		// Each search sets the bar's range: the document length, or the bounds of the current
		// line.
		m_progressBar.setIndeterminate(false);
		
		JLabel progLabel = new JLabel("Progress");
		progLabel.setFont(Globals.FONT_BOLD);
		progressRow.add(progLabel);
		progressRow.add(m_progressBar);
		bottomPanel.add(progressRow, BorderLayout.SOUTH);

		return bottomPanel;
	}

	/**
	 * Builds a fresh BuilderPanel from the current model on every call. BuilderPanel paints the
	 * alternation brackets over the rows after normal painting.
	 */
	private JScrollPane createBuilderPanel()
	{

		// create pattern builder panel
		JPanel builderPanel = new BuilderPanel(new BorderLayout());
		JPanel newRegExElementComponents = createRegExElementComponents();
		newRegExElementComponents.setBorder(new CompoundBorder(new TitledBorder(""), new EmptyBorder(5, 5, 5, 5)));

		// Add to panel
		builderPanel.add(newRegExElementComponents, BorderLayout.CENTER);

		return new JScrollPane(builderPanel);
	}

	/**
	 * The key listener maps Enter to Find or Find Next. The document listener runs incremental
	 * searches on hand edits.
	 */
	private JComponent createExpressionPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Native Regular Expression"));

		m_expressionField = new JTextField();
		m_expressionField.addKeyListener(new ExpressionFieldListener(false));

		m_expressionField.getDocument().addDocumentListener(new ExpressionDocListener());

		panel.add(m_expressionField, BorderLayout.NORTH);

		return panel;
	}

	/**
	 * The replace field has a key listener but no document listener, so typing in it starts no
	 * search. startSearch reads its text when a replace runs.
	 */
	private JComponent createReplaceExpressionPanel()
	{
		m_nativeReplacePanel = new JPanel(new BorderLayout());
		m_nativeReplacePanel.setBorder(new TitledBorder("Native Replace Expression"));

		m_replaceExpressionField = new JTextField();
		m_replaceExpressionField.addKeyListener(new ExpressionFieldListener(true));

		m_nativeReplacePanel.add(m_replaceExpressionField, BorderLayout.NORTH);

		return m_nativeReplacePanel;
	}

	/**
	 * Three rows: an engine-name combo filled from RegExEngineManager, then labels for the current
	 * engine's engine type and regex type. The labels are looked up by the engine's type index in
	 * the IRegExEngine string arrays.
	 */
	private JComponent createEnginePanel()
	{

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

		// ********************** ROW TWO **********************//

		JPanel row2 = new JPanel();
		row2.setLayout(new BoxLayout(row2, BoxLayout.X_AXIS));
		row2.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel space = new JLabel("        ");
		JLabel engineTypePrompt = new JLabel("Engine Type: ");

		JLabel engineType = new JLabel(IRegExEngine.ENGINE_TYPE_STR[m_regexEngine.getEngineType()]);

		row2.add(space);
		row2.add(engineTypePrompt);
		row2.add(engineType);

		// ********************** ROW THREE **********************//

		JLabel space1 = new JLabel("        ");

		JPanel row3 = new JPanel();
		row3.setLayout(new BoxLayout(row3, BoxLayout.X_AXIS));
		row3.setAlignmentX(Component.LEFT_ALIGNMENT);

		JLabel regexTypePrompt = new JLabel("RegEx Type: ");

		JLabel regexType = new JLabel(IRegExEngine.REGEX_TYPE_STR[m_regexEngine.getRegExType()]);
		row3.add(space1);
		row3.add(regexTypePrompt);
		row3.add(regexType);

		// ********************** STACK ROWS **********************//

		stackPanel.add(row1);
		stackPanel.add(row2);
		stackPanel.add(row3);

		return stackPanel;
	}

	/**
	 * The end-of-line property of "\n" fixes the line separator the document uses when it is
	 * written out.
	 */
	private JPanel createFilePanel()
	{

		JPanel panel = new JPanel(new BorderLayout());
		JPanel fileToolbarPanel = createFileToolbar(new FileActionListener());
		panel.add(fileToolbarPanel, BorderLayout.NORTH);
		panel.setBorder(new TitledBorder("Text"));
		m_editorPane = new JEditorPane();
		m_editorPane.setBackground(Color.WHITE);
		m_editorPane.setEditorKit(new StyledEditorKit());
		m_editorPane.setContentType("text/plain");
		m_editorPane.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
		m_editorPane.getDocument().addDocumentListener(new TextEditorListener());
		// Forces the first search to load the engine input from the editor.
		m_fileModifiedSinceLastSearch = true;
		
		JScrollPane scrollPane = new JScrollPane(m_editorPane);
		scrollPane.setAutoscrolls(true);
		panel.add(scrollPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Each button's role is carried in its component name, which FileActionListener reads. If any
	 * of the three icon buttons fails to construct, none of them is added, because the adds come
	 * after all three constructions.
	 */
	private JPanel createFileToolbar(ActionListener listener)
	{

		JPanel fileToolbarPanel = new JPanel(new BorderLayout());
		fileToolbarPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		JPanel fileToolbarLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));

		fileToolbarPanel.add(fileToolbarLeft, BorderLayout.WEST);

		// Toolbar buttons
		try
		{
			ImageButton newButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new_clicked.gif");
			newButton.setToolTipText("New Text");
			newButton.addActionListener(listener);
			newButton.setName(COMP_FILE_BUTTON_NEW);

			ImageButton openButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_clicked.gif");
			openButton.setToolTipText("Open");
			openButton.addActionListener(listener);
			openButton.setName(COMP_FILE_BUTTON_OPEN);

			ImageButton saveButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_clicked.gif");
			saveButton.setToolTipText("Save");
			saveButton.addActionListener(listener);
			saveButton.setName(COMP_FILE_BUTTON_SAVE);

			fileToolbarLeft.add(newButton);
			fileToolbarLeft.add(openButton);
			fileToolbarLeft.add(saveButton);
		}
		catch (Exception e)
		{
			// on error, just don't add buttons
		}

		return fileToolbarPanel;
	}

	/**
	 * Pattern file buttons go to the given listener by name. The view toggles go to
	 * m_optionListener by action command, and each starts in the clicked state that matches its
	 * current option value.
	 */
	private JPanel createMainToolbar(ActionListener listener)
	{

		JPanel fileToolbarPanel = new JPanel(new BorderLayout());
		fileToolbarPanel.setBorder(new EtchedBorder(EtchedBorder.RAISED));
		JPanel fileToolbarLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));

		fileToolbarPanel.add(fileToolbarLeft, BorderLayout.WEST);

		// Toolbar buttons
		try
		{
			ImageButton newButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "new_clicked.gif");
			newButton.setToolTipText("New Pattern");
			newButton.addActionListener(listener);
			newButton.setName(COMP_FILE_BUTTON_NEW);

			ImageButton openButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "open_clicked.gif");
			openButton.setToolTipText("Open");
			openButton.addActionListener(listener);
			openButton.setName(COMP_FILE_BUTTON_OPEN);

			ImageButton saveButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "save_clicked.gif");
			saveButton.setToolTipText("Save");
			saveButton.addActionListener(listener);
			saveButton.setName(COMP_FILE_BUTTON_SAVE);

			fileToolbarLeft.add(newButton);
			fileToolbarLeft.add(openButton);
			fileToolbarLeft.add(saveButton);

			fileToolbarLeft.add(new JLabel(new ImageIcon(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "divider.gif")));

			ImageButton nativeViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "native.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "native_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "native_clicked.gif", true);
			nativeViewButton.setToolTipText("Show/Hide Perl RegEx");
			
			nativeViewButton.setClicked(Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES);
			nativeViewButton.addActionListener(m_optionListener);
			nativeViewButton.setActionCommand(COMP_VIEW_BUTTON_NATIVE);

			ImageButton matchesViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "matches.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "matches_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "matches_clicked.gif", true);
			matchesViewButton.setToolTipText("Show/Hide Matches");
			matchesViewButton.setClicked(Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] == Options.OPT_VALUE_YES);
			matchesViewButton.addActionListener(m_optionListener);
			matchesViewButton.setActionCommand(COMP_VIEW_BUTTON_MATCHES);

			ImageButton extractionsViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "extractions.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "extractions_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "extractions_clicked.gif", true);
			extractionsViewButton.setToolTipText("Show/Hide Extractions");
			extractionsViewButton.setClicked(Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] == Options.OPT_VALUE_YES);
			extractionsViewButton.addActionListener(m_optionListener);
			extractionsViewButton.setActionCommand(COMP_VIEW_BUTTON_EXTRACTIONS);

			m_previewViewButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "preview.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "preview_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "preview_clicked.gif", true);
			m_previewViewButton.setToolTipText("Show/Hide Preview");
			m_previewViewButton.setClicked(Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES);
			m_previewViewButton.addActionListener(m_optionListener);
			m_previewViewButton.setActionCommand(COMP_VIEW_BUTTON_PREVIEW);
			// Hidden until setView enters replace mode.
			m_previewViewButton.setVisible(false);


			fileToolbarLeft.add(nativeViewButton);

			fileToolbarLeft.add(matchesViewButton);
			fileToolbarLeft.add(extractionsViewButton);
			fileToolbarLeft.add(m_previewViewButton);
			// The trial notice and link are added only while no valid key is registered.
			if (!m_isReg)
			{
				JLabel regLabel = new JLabel("<html>Running in trial mode. To purchase a license please visit </html>");
				JLabel biziLabel = new JLabel("http://vendor.example/findit");
				biziLabel.setFont(Globals.FONT_PLAIN);
				biziLabel.setForeground(s_blueColor);
				biziLabel.addMouseListener(m_urlListener);
				fileToolbarLeft.add(Box.createHorizontalStrut(15));
				fileToolbarLeft.add(regLabel);
				fileToolbarLeft.add(biziLabel);
			}
				
		}
		catch (Exception e)
		{
			// on error, just don't add buttons
		}

		return fileToolbarPanel;
	}

	/**
	 * Read-only pane that receives a copy of the editor text plus the preview replacements.
	 * startSearch makes it editable around each replaceSelection, because a non-editable text
	 * component ignores that call.
	 */
	private JPanel createPreviewPanel()
	{

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Replace Preview"));
		m_previewPane = new JEditorPane();
		m_previewPane.setBackground(Color.WHITE);
		m_previewPane.setEditorKit(new StyledEditorKit());
		m_editorPane.setContentType("text/plain");
		m_previewPane.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
		m_previewPane.getDocument().addDocumentListener(new TextEditorListener());
		
		m_previewPane.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane(m_previewPane);
		scrollPane.setAutoscrolls(true);
		panel.add(scrollPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Read-only pane; startSearch appends one line of concatenated group texts per match.
	 */
	private JPanel createExtractionPanel()
	{

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Extractions"));
		m_extractTextPane = new JEditorPane();
		m_extractTextPane.setBackground(Color.WHITE);
		
		m_editorPane.setContentType("text/plain");
		
		m_extractTextPane.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane(m_extractTextPane);

		panel.add(scrollPane, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Tree-table over a fresh MatchResultTreeModel. createMatchResultModel also sets m_matchRoot,
	 * which resetMatchResults and startSearch use.
	 */
	private JPanel createMatchResultPanel()
	{

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(new TitledBorder("Matches"));

		m_matchResultTree = new TreeTable(createMatchResultModel());

		JScrollPane scrollPane = new JScrollPane(m_matchResultTree);
		scrollPane.getViewport().setBackground(Color.WHITE);
		panel.add(scrollPane, BorderLayout.CENTER);


		return panel;
	}

	private AbstractTreeTableModel createMatchResultModel()
	{

		// The root is not a leaf, so it owns a child list that receives one node per match.
		m_matchRoot = new MatchResultNode("Matches", "", "", "", false);

		m_matchResultModel = new MatchResultTreeModel(m_matchRoot);

		return m_matchResultModel;
	}

	/**
	 * Clears the root's children and fires a structure change on the root, so the tree drops every
	 * match row.
	 */
	private void resetMatchResults()
	{

		m_matchRoot.removeChildren();
		m_matchResultModel.fireTreeStructureChanged(m_matchRoot, new MatchResultNode[]
		{
			m_matchRoot
		}, null, null);

	}

	/**
	 * Returns null when the dialog is cancelled. Otherwise it joins directory and file with
	 * exactly one separator: on a system whose separator is /, directory /tmp or /tmp/ with file
	 * a.txt both give /tmp/a.txt. With no directory, the bare file name is returned.
	 */
	private String getFileName(FileDialog dialog)
	{

		String fileName = null;

		dialog.setVisible(true);

		// FileDialog is modal, so we will block here until the user has
		// selected a file, or didn't make a selection

		String file = dialog.getFile();

		dialog.setVisible(false);

		if (file != null)
		{ // user made a selection
			fileName = "";
			String dir = dialog.getDirectory();
			if (dir != null)
			{
				if (dir.endsWith(File.separator))
				{
					fileName = dir;
				}
				else
				{
					fileName = dir + File.separator;
				}
			}

			fileName = fileName + file;
		}

		return fileName;
	}

	/**
	 * Null is ignored. If reading fails, the editor shows an error text while its border and
	 * modified flags stay unchanged. On success the text counts as unmodified but due for a fresh
	 * search.
	 */
	public void loadFile(String fileName)
	{

		if (fileName != null)
		{
			BufferedReader in = null;
			try
			{
				in = new BufferedReader(new FileReader(fileName));
				// JTextComponent.read installs a new document created by the editor kit. That is
				// why the end-of-line property and the text listener are set again below.
				m_editorPane.read(in, "");
			}
			catch (Exception e)
			{
				m_editorPane.setText("Unable to open " + fileName);
				return;
			}
			finally
			{
				try
				{
					if (in != null) in.close();
				}
				catch (IOException e)
				{
				}
			}

			m_filePanel.setBorder(new TitledBorder("Text (" + fileName + ")"));

			m_editorPane.getDocument().putProperty(DefaultEditorKit.EndOfLineStringProperty, "\n");
			m_editorPane.getDocument().addDocumentListener(new TextEditorListener());

			m_editorPane.repaint();
			m_fileModifiedSinceLastSearch = true;
			m_fileModified = false;
		}
	}

	/**
	 * A successful load swaps in the new model, rebuilds the builder and regenerates both native
	 * expressions. A failure keeps the old model, retitles the builder with the error, and shows a
	 * dialog that uses the loader's own message when it has one.
	 */
	public void loadPattern(String fileName)
	{

		if (fileName != null)
		{
			PatternLoader loader = new PatternLoader();

			try
			{
				m_regexBuilder = loader.load(fileName);
				m_patternModified = false;
				refreshBuilder();
				updateExpression();
				updateReplace();
			}
			catch (Exception ex)
			{
				m_builderTitle = "Unable to open " + fileName;
				m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
				String err = loader.getError();
				// An empty loader message falls back to the generic text.
				if (err.length() > 0)
				{
					err = "Could not load pattern file: " + err;
				}
				else
				{
					err = FAILED_TO_LOAD_PATTERN;
				}
				JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, err, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				return;
			}

			m_builderTitle = "Pattern Builder (" + fileName + ")";
			m_builderPanel.setBorder(new TitledBorder(m_builderTitle));

		}
	}

	/**
	 * Null, as from a cancelled dialog, does nothing. Only a successful write clears
	 * m_patternModified; the New and Open handlers check that flag to abort after a failed save.
	 */
	public void savePattern(String fileName)
	{

		if (fileName != null)
		{
			PatternWriter writer = new PatternWriter();

			try
			{
				writer.write(fileName, m_regexBuilder);
				m_patternModified = false;
			}
			catch (Exception ex)
			{
				String err = writer.getError();
				if (err.length() > 0)
				{
					err = "Could not save pattern file: " + err;
				}
				else
				{
					err = FAILED_TO_SAVE_PATTERN;
				}
				JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, err, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// Saving under a new name retitles the builder with that path.
			m_builderTitle = "Pattern Builder (" + fileName + ")";
			m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
		}
	}

	/**
	 * Null is ignored. On failure an error message is shown and the editor keeps its text.
	 */
	public void saveFile(String fileName)
	{

		if (fileName != null)
		{
			BufferedWriter out = null;
			try
			{
				out = new BufferedWriter(new FileWriter(fileName));
				m_editorPane.write(out);
				out.flush();
				out.close();
				// The text border and the unsaved flag change only after the write and close
				// succeed.
				m_filePanel.setBorder(new TitledBorder("Text (" + fileName + ")"));
				m_fileModified = false;
			}
			catch (Exception e)
			{
				JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, "Unable to write to file " + fileName + ": " + e, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				return;
			}
			finally
			{
				try
				{
					if (out != null) out.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Rebuilds every builder row from the model. It first resets capture numbering, the row
	 * counter, the capture map and the alternation list, because all four are filled while rows
	 * are added. Top-level expressions are passed indent -1, so a composite top-level expression's
	 * children render at indent 0, the level that gets capture numbers, colors and capture boxes.
	 */
	private JPanel createRegExElementComponents()
	{

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		m_alternations = new Vector(5);

		m_lastCaptureId = 0;
		m_lastId = 0;
		m_captureMap = new HashMap();

		// Regular expression
		Vector regexElements = m_regexBuilder.getExpressions();

		// for each expression element, add components
		int numOfElements = regexElements.size();
		for (int i = 0; i < numOfElements; i++)
		{
			addRegExElementComponent(panel, (RegExElementBean) regexElements.elementAt(i), -1, 0, null);
		}

		// Replace
		if (m_replaceEnabled)
		{
			JPanel rPanel = new JPanel();
			rPanel.setLayout(new BoxLayout(rPanel, BoxLayout.Y_AXIS));
			rPanel.setBorder(new CompoundBorder(new TitledBorder(""), new EmptyBorder(5, 5, 5, 5)));

			Vector replaceElements = m_regexBuilder.getReplaceElements();
			// for each replace element, add components
			int numOfReplaceElements = replaceElements.size();
			// Requires at least one replace element. Element 0 gets the leading label at indent 0;
			// the others get indent 1 and the "followed by" label.
			addReplaceComponent(rPanel, (ReplaceElement) replaceElements.elementAt(0), 0);
			for (int i = 1; i < numOfReplaceElements; i++)
			{
				addReplaceComponent(rPanel, (ReplaceElement) replaceElements.elementAt(i), 1);
			}

			JPanel replacePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

			ImageButton plusButton = null;
			ImageButton minusButton = null;

			try
			{
				// add plus/minus buttons
				plusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus_clicked.gif");
				minusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus_clicked.gif");
			}
			catch (Exception e)
			{
				// on error, just don't add buttons
			}

			plusButton.addActionListener(new AddReplaceListener());
			minusButton.addActionListener(new RemoveReplaceListener());

			replacePanel.add(plusButton);
			replacePanel.add(new JLabel("Add another replacement element"));

			// The minus button appears only when there is more than one replace element, so the
			// first one cannot be removed from here.
			if (numOfReplaceElements > 1)
			{
				replacePanel.add(minusButton);
				replacePanel.add(new JLabel("Remove last replacement element"));
			}

			rPanel.add(replacePanel);

			panel.add(rPanel);
		}

		// Placing the rows at BorderLayout.NORTH keeps them at their preferred height at the top,
		// instead of stretching them over the whole scroll pane.
		JPanel panelTop = new JPanel(new BorderLayout());
		panelTop.add(panel, BorderLayout.NORTH);
		JPanel panelCenter = new JPanel(new BorderLayout());
		panelCenter.add(panelTop);

		return panelCenter;
	}

	/**
	 * One-row GridBag constraints. gridy 0 with a RELATIVE gridx places each added component to
	 * the right of the previous one, left-aligned with 5-pixel insets.
	 */
	private GridBagConstraints getDefaultConstraints()
	{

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
	 * Renders a non-composite element as one row and adds it to panel; composites go to
	 * addCompositeRegExElementComponent. Widgets are cached on the bean as attributes, so a
	 * rebuild reuses the same combos and fields, with their current selections and listeners,
	 * instead of recreating them from the model.
	 */
	private JPanel addRegExElementComponent(JPanel panel, RegExElementBean regexElement, int indent, int index, String parentId)
	{

		if (regexElement.isComposite())
		{
			return addCompositeRegExElementComponent(panel, regexElement, indent, index, parentId);
		}

		// Counts this row. The value seeds the default color of a new ColorPanel.
		m_lastId++;

		JPanel elementPanel = new JPanel();
		Component indentSpace = Box.createHorizontalStrut(indent * INDENT_MULTIPLIER);

		GridBagLayout gbag = new GridBagLayout();
		GridBagConstraints cons = getDefaultConstraints();

		elementPanel.setLayout(gbag);

		elementPanel.add(indentSpace);

		if (indent == 0)
		{

			JCheckBox captureBox = (JCheckBox) regexElement.getAttribute(COMP_CAPTURE_BOX);

			// An existing check box wins over the model, so a toggle that has not been persisted
			// already counts here.
			boolean isCaptured = captureBox != null ? captureBox.isSelected() : regexElement.isCaptured();

			if (isCaptured)
			{
				// Capture numbers go only to checked rows at indent 0, in build order. Three such
				// rows with the middle one unchecked get numbers 1 and 2.
				JLabel idLabel = new JLabel(Integer.toString(++m_lastCaptureId));
				idLabel.setFont(Globals.FONT_BOLD);
				m_captureMap.put(new Integer(m_lastCaptureId), regexElement);
				elementPanel.add(idLabel);

				elementPanel.add(Box.createHorizontalStrut(5));

				ColorPanel colorPanel = (ColorPanel) regexElement.getAttribute(COMP_COLOR_PANEL);

				// The color panel is created once per bean and keeps its color across rebuilds. A
				// color stored on the bean overrides the default taken from the table.
				if (colorPanel == null)
				{
					colorPanel = new ColorPanel(regexElement, m_lastId);
					regexElement.setAttribute(COMP_COLOR_PANEL, colorPanel);

					if (regexElement.getColor() != null)
					{
						colorPanel.setColor(regexElement.getColor());
					}
				}

				elementPanel.add(colorPanel);

			}
			else
			{

				// add padding
				JLabel idLabel = new JLabel("");
				// Padding in place of the number and swatch keeps unchecked rows aligned with
				// checked ones.
				elementPanel.add(Box.createHorizontalStrut(10));
				elementPanel.add(idLabel);
				elementPanel.add(Box.createHorizontalStrut(18));
			}

			if (captureBox == null)
			{
				// New check boxes start checked, then take the resolved capture state.
				captureBox = new JCheckBox("", true);
				captureBox.setToolTipText("Capture Element");
				regexElement.setAttribute(COMP_CAPTURE_BOX, captureBox);
				captureBox.setActionCommand(ACTION_CAPTURE_CBOX_CHANGED);
				captureBox.addActionListener(m_findComponentListener);
				captureBox.setSelected(isCaptured);
			}

			// Writes the state back so the model agrees with the check box.
			regexElement.setIsCaptured(isCaptured);
			elementPanel.add(Box.createHorizontalStrut(5));
			elementPanel.add(captureBox);
		}

		JComboBox elementTypeCombo = (JComboBox) regexElement.getAttribute(COMP_ELEMENT_TYPE);

		if (elementTypeCombo == null)
		{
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
		// The enabled state is refreshed on every rebuild, unlike the cached selection.
		elementTypeCombo.setEnabled(regexElement.isElementTypeEditable());

		JComboBox quantifierCombo = (JComboBox) regexElement.getAttribute(COMP_QUANTIFIER);

		if (quantifierCombo == null)
		{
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

		// At most one count editor is shown. The exact-count panel takes precedence over the
		// min/max panel.
		if (regexElement.isShowExactly())
		{

			ExactlyPanel exactlyPanel = (ExactlyPanel) regexElement.getAttribute(COMP_EXACTLY);

			if (exactlyPanel == null)
			{
				// The model value is read first and then set into the new panel, whose field
				// starts at 1. setExactly fires the panel's edit listener, which writes the value
				// back to the bean and regenerates the expression.
				int oldEx = regexElement.getExactly();
				exactlyPanel = new ExactlyPanel(regexElement);
				regexElement.setAttribute(COMP_EXACTLY, exactlyPanel);
				exactlyPanel.setExactly(oldEx);
			}

			cons.fill = GridBagConstraints.NONE;
			gbag.setConstraints(exactlyPanel, cons);
			elementPanel.add(exactlyPanel);
		}
		else if (regexElement.isShowMinMax())
		{

			MinMaxPanel minmaxPanel = (MinMaxPanel) regexElement.getAttribute(COMP_MINMAX);

			if (minmaxPanel == null)
			{
				// Same order for min and max: both are read before the panel exists, then set into
				// it.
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

		if (charClassCombo == null)
		{
			// Char-class choices come from the builder, while the element type and quantifier
			// lists come from the bean.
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

		// if the element supports it, add a literal value field...
		JTextField textField = (JTextField) regexElement.getAttribute(COMP_LITERAL);

		// Elements without a literal value get a weighted strut instead, so the row still fills
		// its width.
		if (regexElement.supportsLiteralValue())
		{

			if (textField == null)
			{
				textField = new JTextField(regexElement.getLiteralValue());

				// Add keylistener
				KeyListener keyListener = new LiteralFieldKeyListener(false);
				textField.addKeyListener(keyListener);

				LiteralFieldDocListener docListener = new LiteralFieldDocListener();
				docListener.setUserObject(regexElement);
				textField.getDocument().addDocumentListener(docListener);

				regexElement.setAttribute(COMP_LITERAL, textField);

			}

			// A weight of 1 lets the literal field take all spare width in the row.
			cons.weightx = 1.0;
			cons.fill = GridBagConstraints.HORIZONTAL;
			gbag.setConstraints(textField, cons);
			elementPanel.add(textField);
		}
		else
		{
			// add padding
			cons.weightx = 1.0;
			Component padSpace = Box.createHorizontalStrut(10);
			gbag.setConstraints(padSpace, cons);
			elementPanel.add(padSpace);
		}

		panel.add(elementPanel);

		return elementPanel;
	}

	/**
	 * Renders a composite element: an optional header row, then its children one indent deeper,
	 * then a plus/minus row bound to this element. It returns the header for a first child and the
	 * plus/minus row otherwise. The enclosing alternation uses these as the top and bottom anchors
	 * of its bracket.
	 */
	private JPanel addCompositeRegExElementComponent(JPanel panel, RegExElementBean regexElement, int indent, int index, String parentId)
	{

		JPanel elementPanel = new JPanel();
		Component indentSpace = Box.createHorizontalStrut(indent * INDENT_MULTIPLIER);

		GridBagLayout gbag = new GridBagLayout();
		GridBagConstraints cons = getDefaultConstraints();

		elementPanel.setLayout(gbag);

		elementPanel.add(indentSpace);

		// Create plus/minus image buttons
		ImageButton plusButton = null;
		ImageButton minusButton = null;

		try
		{
			// add plus/minus buttons
			plusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "plus_clicked.gif");
			minusButton = new ImageButton(Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus_over.gif", Globals.FINDIT_ROOT_DIR + Globals.ICON_DIR + "minus_clicked.gif");
		}
		catch (Exception e)
		{
			// on error, just don't add buttons
		}

		plusButton.addActionListener(new AddListener());
		minusButton.addActionListener(new RemoveListener());

		// Both buttons carry the bean, so AddListener and RemoveListener know which container to
		// change.
		plusButton.setUserObject(regexElement);
		minusButton.setUserObject(regexElement);

		// Name passed to children for their "Alternative" or "Element Block" labels. Below it is
		// replaced by this element's capture number or by its own dotted name.
		String alternativeName = parentId;

		boolean isCaptured = true;
		boolean isAlternation = false;
		boolean isAlternationGroup = false;
		boolean addRemoveButton = false;

		// One-of types are alternations that keep at least two alternatives, so the remove button
		// needs more than two children. Alternation groups and the other composites allow removal
		// from two children on.
		switch (regexElement.getSelectedElementType())
		{
			case RegExBuilder.CONTAINS_ONE_OF_ELEM:
			case RegExBuilder.THEN_CONTAINS_ONE_OF_ELEM:
			case RegExBuilder.BEGINS_WITH_ONE_OF_ELEM:
			case RegExBuilder.ENDS_WITH_ONE_OF_ELEM:
			case RegExBuilder.NOT_FOLLOWED_BY_ONE_OF_ELEM:
			{
				isAlternation = true;
				if (regexElement.getChildElements().size() > 2)
					addRemoveButton = true;
				break;
			}
			case RegExBuilder.CONTAINS_ALTERNATION_ELEM:
			case RegExBuilder.BEGIN_ALTERNATION_ELEM:
			case RegExBuilder.END_ALTERNATION_ELEM:
			{
				isAlternationGroup = true;
				if (regexElement.getChildElements().size() > 1)
					addRemoveButton = true;
				break;
			}
			default:
			{
				if (regexElement.getChildElements().size() > 1)
					addRemoveButton = true;
				break;
			}
		}

		// Only elements flagged showAsComposite get a header row with controls. Otherwise a nested
		// composite gets just a label row.
		if (regexElement.showAsComposite())
		{

			m_lastId++;

			if (indent == 0)
			{

				JCheckBox captureBox = (JCheckBox) regexElement.getAttribute(COMP_CAPTURE_BOX);
				isCaptured = captureBox != null ? captureBox.isSelected() : regexElement.isCaptured();

				if (isCaptured)
				{
					JLabel idLabel = new JLabel(Integer.toString(++m_lastCaptureId));
					idLabel.setFont(Globals.FONT_BOLD);
					m_captureMap.put(new Integer(m_lastCaptureId), regexElement);
					// Children of a captured element are labeled from its capture number, e.g. 3.1
					// and 3.2.
					alternativeName = Integer.toString(m_lastCaptureId);
					elementPanel.add(idLabel);
					elementPanel.add(Box.createHorizontalStrut(5));

					// add color panel
					JPanel colorPanel = (JPanel) regexElement.getAttribute(COMP_COLOR_PANEL);

					if (colorPanel == null)
					{
						colorPanel = new ColorPanel(regexElement, m_lastId);
						regexElement.setAttribute(COMP_COLOR_PANEL, colorPanel);
					}
					elementPanel.add(colorPanel);

				}
				else
				{

					// add padding
					JLabel idLabel = new JLabel("");
					elementPanel.add(Box.createHorizontalStrut(10));
					// For an uncaptured element, the children fall back to the 0.n naming.
					alternativeName = null;
					elementPanel.add(idLabel);
					elementPanel.add(Box.createHorizontalStrut(18));
				}

				if (captureBox == null)
				{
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

			if (elementTypeCombo == null)
			{
				elementTypeCombo = new JComboBox(regexElement.getElementTypeStrings());
				elementTypeCombo.setMaximumRowCount(20);
				elementTypeCombo.setName(COMP_ELEMENT_TYPE);
				elementTypeCombo.setSelectedIndex(regexElement.getSelectedElementTypeIndex());
				elementTypeCombo.addActionListener(m_findComponentListener);
				regexElement.setAttribute(COMP_ELEMENT_TYPE, elementTypeCombo);
			}

			// A block gets a full element row here, and its children are laid out by the
			// alternation branch below.
			if (!isAlternation && regexElement.getSelectedCharClass() == RegExBuilder.BLOCK_ELEM)
			{

				// A block row shows the remove button only with more than two children, overriding
				// what the type switch chose.
				if (regexElement.getChildElements().size() > 2)
				{
					addRemoveButton = true;
				}
				else
				{
					addRemoveButton = false;
				}

				cons.fill = GridBagConstraints.NONE;
				gbag.setConstraints(elementTypeCombo, cons);
				elementPanel.add(elementTypeCombo);

				elementTypeCombo.setEnabled(regexElement.isElementTypeEditable());

				// Show quantifier combo
				JComboBox quantifierCombo = (JComboBox) regexElement.getAttribute(COMP_QUANTIFIER);

				if (quantifierCombo == null)
				{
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

				// Show exactly panel
				if (regexElement.isShowExactly())
				{

					ExactlyPanel exactlyPanel = (ExactlyPanel) regexElement.getAttribute(COMP_EXACTLY);

					if (exactlyPanel == null)
					{
						int oldEx = regexElement.getExactly();
						exactlyPanel = new ExactlyPanel(regexElement);
						regexElement.setAttribute(COMP_EXACTLY, exactlyPanel);
						exactlyPanel.setExactly(oldEx);
					}

					cons.fill = GridBagConstraints.NONE;
					gbag.setConstraints(exactlyPanel, cons);
					elementPanel.add(exactlyPanel);
				}
				else if (regexElement.isShowMinMax())
				{ // Show min/max panel

					MinMaxPanel minmaxPanel = (MinMaxPanel) regexElement.getAttribute(COMP_MINMAX);

					if (minmaxPanel == null)
					{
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

				if (charClassCombo == null)
				{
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

				// if the element supports it, add a literal value field...
				JTextField textField = (JTextField) regexElement.getAttribute(COMP_LITERAL);

				if (regexElement.supportsLiteralValue())
				{

					if (textField == null)
					{
						textField = new JTextField(regexElement.getLiteralValue());

						// Add keylistener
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
				}
				else
				{
					// add padding
					cons.weightx = 1.0;
					Component padSpace = Box.createHorizontalStrut(10);
					gbag.setConstraints(padSpace, cons);
					elementPanel.add(padSpace);
				}

				panel.add(elementPanel);
			}
			else
			{
				// Other shown composites display only the element type combo; their children
				// follow as separate rows.
				cons.fill = GridBagConstraints.NONE;
				gbag.setConstraints(elementTypeCombo, cons);
				elementPanel.add(elementTypeCombo);

				// add padding
				cons.weightx = 1.0;
				Component padSpace = Box.createHorizontalStrut(10);
				gbag.setConstraints(padSpace, cons);
				elementPanel.add(padSpace);

				panel.add(elementPanel);
			}
		}
		else if (indent > 0)
		{
			// Dotted name from the parent and the 1-based position: parent 2 with index 1 gives
			// 2.2, and with no parent it gives 0.2.
			alternativeName = parentId != null ? parentId + "." + (index + 1) : "0." + (index + 1);

			JLabel compLabel = null;

			if (isAlternationGroup)
			{
				compLabel = new JLabel("Alternative " + alternativeName);
			}
			else
			{
				compLabel = new JLabel("Element Block " + alternativeName);
			}

			compLabel.setFont(Globals.FONT_BOLD);

			elementPanel.add(compLabel);

			// add padding
			cons.weightx = 1.0;
			Component padSpace = Box.createHorizontalStrut(10);
			gbag.setConstraints(padSpace, cons);
			elementPanel.add(padSpace);

			panel.add(elementPanel);
		}

		// Add child elements
		if (!isAlternation && regexElement.getSelectedCharClass() != RegExBuilder.BLOCK_ELEM)
		{

			// for each child element, add components
			Vector childElements = regexElement.getChildElements();
			int num = childElements.size();
			for (int i = 0; i < num; i++)
			{
				addRegExElementComponent(panel, (RegExElementBean) childElements.elementAt(i), indent + 1, i, alternativeName);
			}
		}
		else
		{
			// Alternation: remember first and last alternative for drawing the bracket
			Vector childElements = regexElement.getChildElements();
			int num = childElements.size();
			JPanel firstAlternation = null;
			JPanel lastAlternation = null;

			// The first child's panel is kept as the top anchor, and lastAlternation ends up
			// holding the panel returned for the final child.
			for (int i = 0; i < num; i++)
			{
				if (i == 0)
					firstAlternation = addRegExElementComponent(panel, (RegExElementBean) childElements.elementAt(i), indent + 1, i, alternativeName);
				else
					lastAlternation = addRegExElementComponent(panel, (RegExElementBean) childElements.elementAt(i), indent + 1, i, alternativeName);
			}

			// The indent is stored in pixels; BuilderPanel adds one more indent step to place the
			// bracket.
			m_alternations.add(new Object[]
			{
				new Integer(INDENT_MULTIPLIER * indent), firstAlternation, lastAlternation
			});
		}

		// The gbag already set on elementPanel is reused as the layout of the new row, with fresh
		// constraints.
		JPanel newPanel = new JPanel();
		cons = getDefaultConstraints();
		newPanel.setLayout(gbag);

		// Add plus/minus row
		newPanel.add(Box.createHorizontalStrut((indent + 1) * INDENT_MULTIPLIER));
		// The plus/minus row is indented one level past this element, under its children.
		gbag.setConstraints(plusButton, cons);
		newPanel.add(plusButton);

		JLabel addLabel = null;

		if (isAlternation)
		{
			if (!isCaptured)
			{
				addLabel = new JLabel("Add another alternative to this element");
			}
			else
			{
				addLabel = new JLabel("Add another alternative to element " + m_lastCaptureId);
			}
		}
		else
		{
			addLabel = new JLabel("Add another element");
		}

		gbag.setConstraints(addLabel, cons);
		addLabel.setFont(Globals.FONT_PLAIN);
		newPanel.add(addLabel);

		if (addRemoveButton)
		{

			newPanel.add(Box.createHorizontalStrut(INDENT_MULTIPLIER));
			newPanel.add(minusButton);

			JLabel removeLabel = null;

			if (isAlternation)
			{
				if (!isCaptured)
				{
					removeLabel = new JLabel("Remove last alternative from this element " + m_lastCaptureId);
				}
				else
				{
					removeLabel = new JLabel("Remove last alternative from element " + m_lastCaptureId);
				}
			}
			else
			{
				removeLabel = new JLabel("Remove last element");
			}

			gbag.setConstraints(removeLabel, cons);
			removeLabel.setFont(Globals.FONT_PLAIN);
			newPanel.add(removeLabel);
		}
		// add padding
		cons.weightx = 1.0;
		Component padSpace = Box.createHorizontalStrut(10);
		gbag.setConstraints(padSpace, cons);
		newPanel.add(padSpace);

		panel.add(newPanel);

		return (index > 0 ? newPanel : elementPanel);
	}

	/**
	 * Renders one replacement row, reusing the widgets cached on the element: a label, a type
	 * combo, then either an extraction combo or a literal field.
	 */
	private void addReplaceComponent(JPanel panel, ReplaceElement replaceElement, int indent)
	{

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

		JLabel label = null;
		if (indent == 0)
		{
			label = new JLabel("Replace matched text with");
		}
		else
		{
			label = new JLabel("followed by");
		}

		label.setFont(Globals.FONT_BOLD);
		cons.fill = GridBagConstraints.NONE;
		gbag.setConstraints(label, cons);
		replacePanel.add(label);

		JComboBox replaceTypeCombo = (JComboBox) replaceElement.getAttribute(COMP_REPLACE_TYPE);

		if (replaceTypeCombo == null)
		{
			replaceTypeCombo = new JComboBox(m_regexBuilder.getReplaceTypes());
			replaceTypeCombo.setMaximumRowCount(20);
			replaceTypeCombo.setName(COMP_REPLACE_TYPE);
			// Shows the element's own type: index 1 for an extraction, else index 0 for literal.
			// persistReplaceValues maps index 0 to type 2 and any other index to type 1.
			replaceTypeCombo.setSelectedIndex(replaceElement.getType() == ReplaceElement.TYPE_CAPTURE ? RegExBuilder.REPLACE_TYPE_EXTRACTION : RegExBuilder.REPLACE_TYPE_CHAR);
			replaceTypeCombo.addActionListener(m_findComponentListener);
			replaceTypeCombo.setAlignmentY(JComboBox.TOP_ALIGNMENT);
			replaceElement.setAttribute(COMP_REPLACE_TYPE, replaceTypeCombo);
		}

		cons.fill = GridBagConstraints.NONE;
		gbag.setConstraints(replaceTypeCombo, cons);
		replacePanel.add(replaceTypeCombo);

		// The editor shown follows the element's stored type. A change in the type combo takes
		// effect only after persistValues and refreshBuilder run.
		switch (replaceElement.getType())
		{

			case ReplaceElement.TYPE_CAPTURE:

				JComboBox extractionCombo = (JComboBox) replaceElement.getAttribute(COMP_EXTRACTIONS);

				if (extractionCombo == null)
				{
					extractionCombo = new JComboBox(m_regexBuilder.getExtractionGroups());
					extractionCombo.setMaximumRowCount(20);
					extractionCombo.setName(COMP_EXTRACTIONS);
					// An empty extraction list leaves the combo blank and the capture id
					// untouched.
					if (extractionCombo.getItemCount() > 0)
					{
						// Index 0 is selected first as a fallback. setSelectedItem ignores an item
						// that is not in a non-editable combo's list.
						extractionCombo.setSelectedIndex(0);
						extractionCombo.setSelectedItem(String.valueOf(replaceElement.getCaptureId()));
						// The id is read back from the selection, so it becomes the first group's
						// id when the stored id was missing from the list.
						replaceElement.setCaptureId(Integer.parseInt((String) extractionCombo.getSelectedItem()));
					}
					extractionCombo.addActionListener(m_findComponentListener);
					replaceElement.setAttribute(COMP_EXTRACTIONS, extractionCombo);
					// Refreshes the native replace field, since the id may just have changed.
					updateReplace();
				}

				cons.weightx = 0.25;
				cons.fill = GridBagConstraints.HORIZONTAL;
				gbag.setConstraints(extractionCombo, cons);
				replacePanel.add(extractionCombo);

				break;

			case ReplaceElement.TYPE_LITERAL:

				JTextField textField = (JTextField) replaceElement.getAttribute(COMP_REPLACE_LITERAL);

				if (textField == null)
				{
					textField = new JTextField(replaceElement.getLiteral());
					// Add keylistener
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

			default:
				break;

		}

		// add padding
		cons.weightx = 1.0;
		Component padSpace = Box.createHorizontalStrut(10);
		gbag.setConstraints(padSpace, cons);
		replacePanel.add(padSpace);

		panel.add(replacePanel);
	}

	private void addListener(ActionListener listener)
	{
		m_actionListeners.add(listener);
	}

	/**
	 * Calls each registered listener, in registration order, on the calling thread.
	 */
	private void notifyListeners(ActionEvent action)
	{
		int numOfListeners = m_actionListeners.size();
		for (int i = 0; i < numOfListeners; i++)
		{
			((ActionListener) m_actionListeners.elementAt(i)).actionPerformed(action);
		}
	}

	/**
	 * Regenerates the native expression from the first top-level expression, using the engine's
	 * regex properties, and writes it to the field. It then runs one incremental search when
	 * search-after-keystroke is on. The flag around setText stops ExpressionDocListener from
	 * starting extra searches for this programmatic change.
	 */
	private void updateExpression()
	{
		// Null only while the bottom panel has not yet been built.
		if (null != m_expressionField)
		{
			// create expression
			String expression = m_regexBuilder.createExpression((RegExElementBean) m_regexBuilder.getExpressions().elementAt(0), m_regexEngine.getRegExProperties());
			// mark the following text change as programmatic
			m_isUpdateExpressionEvent = true;
			// update UI
			m_expressionField.setText(expression);
			m_isUpdateExpressionEvent = false;

			if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
			{ // incremental search
				doSearch(m_expressionField.getText(), true, false);
			}
		}
	}

	/**
	 * Writes the builder's replace expression into the replace field. Setting the text starts no
	 * search, because that field has no document listener.
	 */
	private void updateReplace()
	{

		if (null != m_replaceExpressionField)
		{
			// create replace expression
			String expression = m_regexBuilder.createReplaceExpression();
			// update UI
			m_replaceExpressionField.setText(expression);
		}
	}

	/**
	 * Refills every existing extraction combo with the current group list after captures change.
	 * The old position is kept when still in range: old index 2 with a new list of 2 items falls
	 * back to index 0. The bean's capture id is parsed again from the selected item, or set to -1
	 * when no groups remain.
	 */
	private void updateExtractionGroups()
	{

		Vector replaceElements = m_regexBuilder.getReplaceElements();
		JComboBox extractionCombo;
		int numOfElements = replaceElements.size();
		for (int i = 0; i < numOfElements; i++)
		{
			ReplaceElement ex = (ReplaceElement) replaceElements.elementAt(i);
			extractionCombo = (JComboBox) ex.getAttribute(COMP_EXTRACTIONS);
			if (extractionCombo != null)
			{
				int oldIndex = extractionCombo.getSelectedIndex();
				extractionCombo.removeAllItems();
				String[] newItems = m_regexBuilder.getExtractionGroups();
				for (int g = 0; g < newItems.length; g++)
				{
					extractionCombo.addItem(newItems[g]);
				}
				int num = extractionCombo.getItemCount();
				if (num > 0)
				{
					if (oldIndex >= 0 && oldIndex < num)
					{

						extractionCombo.setSelectedIndex(oldIndex);
						ex.setCaptureId(Integer.parseInt((String) extractionCombo.getSelectedItem()));
					}
					else
					{
						extractionCombo.setSelectedIndex(0);
						ex.setCaptureId(Integer.parseInt((String) extractionCombo.getSelectedItem()));
					}
				}
				else
				{
					ex.setCaptureId(-1);
				}
			}
		}
	}

	/**
	 * Scans backward from the character before the caret to the previous newline and returns the
	 * offset just after it, or 0 at the top. In "ab\ncd" with the caret at 4, the scan stops at
	 * the newline at 2 and returns 3.
	 */
	private int getLineBegin(JEditorPane editorPane)
	{

		Document doc = editorPane.getDocument();
		int begin = editorPane.getCaret().getDot() - 1;

		try
		{
			while (begin >= 0)
			{
				// Reads one character at a time; a read error ends the scan where it stands.
				char ch = doc.getText(begin, 1).charAt(0);
				if (ch == '\n')
				{
					begin++;
					break;
				}
				begin--;
			}
		}
		catch (Exception e)
		{
		}

		return begin >= 0 ? begin : 0;
	}

	/**
	 * Scans forward from the caret to the next newline and returns its offset. With no newline
	 * before the end, it returns len - 1. In "ab\ncd", a caret at 1 gives 2 and a caret at 4 gives
	 * 4; callers add 1 for an exclusive end. An empty document gives -1, so that exclusive end is
	 * 0.
	 */
	private int getLineEnd(JEditorPane editorPane)
	{

		Document doc = editorPane.getDocument();
		int len = doc.getLength();
		int end = editorPane.getCaret().getDot();

		try
		{
			while (end < len)
			{
				char ch = doc.getText(end, 1).charAt(0);
				if (ch == '\n')
				{
					break;
				}
				end++;
			}
		}
		catch (Exception e)
		{
		}

		return end < len ? end : len - 1;
	}

	/**
	 * Public entry point for a full, non-keystroke find with the given expression.
	 */
	public void doSearch(String expression)
	{
		doSearch(expression, false, false);
	}

	/**
	 * Stops any running search, blocking the caller until the searcher is idle, then writes the
	 * request fields and wakes the searcher. The order matters: the fields must not change while
	 * startSearch is reading them.
	 */
	private void doSearch(String expression, boolean keyStrokeSearch, boolean replace)
	{

		// ensure we are not busy
		stopProcessing();
		// set request parameters
		m_threadIsKeyStrokeSearch = keyStrokeSearch;
		m_threadExpression = expression;
		m_threadIsReplace = replace;
		// wake up the searcher thread
		startProcessing();
	}

	/**
	 * Clears the processing flag, then polls until the searcher reports finished, waiting on the
	 * monitor at most 150 ms per round. The searcher's notifyAll after each search ends a wait
	 * early. Exceptions from wait are ignored, and the loop just continues.
	 */
	private void stopProcessing()
	{
		m_threadIsProcessing = false;

		while (!m_threadIsFinished)
		{ // thread is busy
			// turn off search
			m_threadIsProcessing = false;
			// give thread CPU cycles
			try
			{
				synchronized (m_searchMonitor)
				{
					m_searchMonitor.wait(150L);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * The request flag is set under the monitor before notifyAll. A searcher that has not yet
	 * reached wait still sees it, so the request is not slept through.
	 */
	private synchronized void startProcessing()
	{
		synchronized (m_searchMonitor)
		{
			m_searchRequested = true;
			m_searchMonitor.notifyAll();
		}
	}

	/**
	 * Posts the change to the event thread. A negative argument leaves that property unchanged, so
	 * (0, 0, -1) resets value and minimum but keeps the maximum.
	 */
	private void updateProgressBar(int value, int min, int max)
	{

		Runnable modifyProgressBar = new Runnable()
		{
			public void run()
			{

				if (min >= 0)
					m_progressBar.setMinimum(min);
				if (max >= 0)
					m_progressBar.setMaximum(max);
				if (value >= 0)
					m_progressBar.setValue(value);

			}
		};
		SwingUtilities.invokeLater(modifyProgressBar);
	}

	/**
	 * Runs one search on the searcher thread from the request fields. It installs highlighters,
	 * compiles the expression into both engines, and restarts or continues the input. It then
	 * loops over matches, adding highlights, result nodes, extraction lines and replacements,
	 * until input ends, a single-match stop applies, or stopProcessing clears
	 * m_threadIsProcessing. Final messages and the button refresh run only if the search was not
	 * stopped.
	 */
	private synchronized void startSearch()
	{
		boolean keystrokeSearch = m_threadIsKeyStrokeSearch;
		// option 8: show replace preview
		boolean isPreview = !keystrokeSearch && Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES && m_threadIsReplace;
		// Preview needs a full, non-keystroke replace with the preview option on. In that case
		// replacements go to the preview pane and the editor text is left as it is.
		String expression = m_threadExpression;

		try
		{
			// Installing a DefaultHighlighter removes all of its existing highlights. Each search,
			// including a Next, therefore starts with no marks from earlier runs.
			m_editorPane.setHighlighter(m_highlighter);
			if (isPreview)
			{
				m_previewPane.setHighlighter(m_previewHighlighter);
			}
		}
		catch (Throwable t)
		{
		}

		m_editorPane.repaint();
		if (isPreview)
		{
			m_previewPane.repaint();
		}

		// An empty expression or "()" only resets results and engine input.
		if (expression == null || "".equals(expression) || "()".equals(expression))
		{
			resetSearch(m_threadIsReplace, isPreview);
			return;
		}

		try
		{
			// option 3: multi line
			m_regexEngine.setMultiline(Options.OPTION_VALUES[Options.OPT_SINGLE_LINE] == Options.OPT_VALUE_NO);
			m_previewEngine.setMultiline(Options.OPTION_VALUES[Options.OPT_SINGLE_LINE] == Options.OPT_VALUE_NO);

			// Both engines get the same expression and multiline setting, so their matches line up
			// in the editor and in the preview.
			m_regexEngine.setRegEx(expression);
			m_previewEngine.setRegEx(expression);

		}
		catch (Exception e)
		{ // invalid pattern
			if (!keystrokeSearch)
			{
				JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, INVALID_EXPRESSION, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
			}
			return;
		}

		// Results and engine input restart when the text changed, the search starts from the
		// top or it is a keystroke search. "Next" otherwise keeps both.
		if (m_fileModifiedSinceLastSearch || m_findFromTop || keystrokeSearch)
		{
			// Start with fresh content...
			resetSearch(m_threadIsReplace, isPreview);
			// Cleared after the reset. Any later edit sets it again and makes the next search
			// start over, even a Next.
			m_fileModifiedSinceLastSearch = false;
		}

		// Line scope bounds the engine to the caret's line. The end is lineEnd + 1, so the
		// newline, or the line's last character, is included.
		if (Options.OPTION_VALUES[Options.OPT_SEARCH_SCOPE] == Options.OPT_VALUE_ANYWHERE_IN_LINE)
		{ // find in current line
			int lineBegin = getLineBegin(m_editorPane);
			int lineEnd = getLineEnd(m_editorPane);
			m_regexEngine.setBeginInputPos(lineBegin);
			// end position is exclusive
			m_regexEngine.setEndInputPos(lineEnd + 1);

			updateProgressBar(-1, lineBegin, lineEnd + 1);

			if (isPreview)
			{
				// A Replace from the top bounds the preview engine by the editor's line. A Next
				// uses the preview pane's own caret line, since earlier replacements may have
				// shifted it.
				if (m_findFromTop)
				{
					m_previewEngine.setBeginInputPos(lineBegin);
					m_previewEngine.setEndInputPos(lineEnd + 1);
					m_previewEngine.setCurrentInputPos(lineBegin);
				}
				else
				{
					m_previewEngine.setBeginInputPos(getLineBegin(m_previewPane));
					m_previewEngine.setEndInputPos(getLineEnd(m_previewPane) + 1);
				}
			}

			// Keystroke searches always restart at the line's beginning, even after a "Next".
			if (m_findFromTop || keystrokeSearch)
			{
				m_regexEngine.setCurrentInputPos(lineBegin);
			}

		}
		else
		{ // find in file

			updateProgressBar(-1, 0, m_editorPane.getDocument().getLength());

			if (isPreview)
			{
				m_previewEngine.setBeginInputPos(0);
			}

			// File scope sets only the beginning. The current position moves to 0 only for a
			// search from the top or a keystroke search, so a Next continues from where the last
			// match left the engine.
			m_regexEngine.setBeginInputPos(0);

			if (m_findFromTop || keystrokeSearch)
			{
				m_regexEngine.setCurrentInputPos(0);
				if (isPreview)
				{
					m_previewEngine.setCurrentInputPos(0);
				}
			}
		}

		boolean wrapped = false; // Reset search mode (wrap test)

		// Caret of the pane being searched. After a wrap, the loop stops once the engine passes
		// this position, so the text after it is not scanned twice.
		int currentDot = isPreview ? m_previewPane.getCaret().getDot() : m_editorPane.getCaret().getDot();
		int firstFoundPos = -1;

		String replaceExpression = "";
		if (m_threadIsReplace)
		{
			replaceExpression = m_replaceExpressionField.getText();
		}

		// Is set to true when a total message needs to be displayed
		boolean showTotal = false;

		// Ends on a stop request, or, after wrapping, once the engine is back at the starting
		// caret.
		while (m_threadIsProcessing && (!wrapped || m_regexEngine.getCurrentInputPos() < currentDot))
		{
			// Check if pointer is at end of entry
			if (m_regexEngine.isEndOfInput())
			{
				// Without wrap, the end of input ends the search. With wrap, the input restarts
				// once from the beginning.
				if (wrapped || !m_optionWrap)
				{ // Pointer is at end of file or wrap is not on
					break;
				}
				else
				{
					// Pointer is at end of file && wrap is on
					m_regexEngine.resetInput();
					wrapped = true;
				}
			}

			// Each matches call finds the next match and advances the engine. In preview, both
			// engines must match for the hit to count.
			boolean matched = m_regexEngine.matches();

			boolean previewMatched = true;
			if (isPreview)
			{
				previewMatched = m_previewEngine.matches();
			}

			if (matched && previewMatched)
			{
				// Increment total found
				m_totalFound++;

				String extractedLine = "";

				// Get the array of capture groups
				String[] results = m_regexEngine.getResults();

				// Get the beginning and end of the entire pattern
				int matchBegin = m_regexEngine.matchBegin();
				int matchEnd = m_regexEngine.matchEnd();

				int previewMatchBegin = 0;
				int previewMatchEnd = 0;
				if (isPreview)
				{
					previewMatchBegin = m_previewEngine.matchBegin();
					previewMatchEnd = m_previewEngine.matchEnd();
				}

				// Progress moves in steps of more than 10% of the maximum. With a maximum of 1000
				// and a last value of 0, a match ending at 150 updates the bar; a following one
				// ending at 200 does not.
				double percIncrease = 0;
				if (m_progressBar.getMaximum() > 0)
				{
					percIncrease = (matchEnd - m_lastProgressValue) / (double) m_progressBar.getMaximum();
				}

				if (percIncrease > 0.1)
				{
					m_lastProgressValue = matchEnd;
					updateProgressBar(matchEnd, -1, -1);
				}

				// Maintain reference to the position of the first pattern found
				if (firstFoundPos == -1)
				{
					firstFoundPos = matchBegin;
				}

				// Add highlight
				try
				{
					// The whole match is highlighted first in the default color. Group highlights
					// then split it in setExtractionHighlight.
					m_highlighter.addHighlight(matchBegin, matchEnd, m_defaultHighlight);
				}
				catch (Exception e)
				{
				}

				// Create and append result
				MatchResultNode node = new MatchResultNode("Match " + m_totalFound, "" + (matchBegin + 1) + "-" + matchEnd, m_regexEngine.getMatchString(), "", false);

				// One child row per group, numbered from 1 like the engine's groups. Ranges print
				// 1-based with an inclusive end, so offsets 4 to 9 show as 5-9. Non-null group
				// texts are concatenated into the extraction line.
				for (int i = 0; i < results.length; i++)
				{
					if (results[i] != null)
					{
						extractedLine = extractedLine + results[i];
					}

					// Get begin/end
					int begin = m_regexEngine.groupBegin(i + 1);
					int end = m_regexEngine.groupEnd(i + 1);

					// Change highlight
					setExtractionHighlight(begin, end, getPainterForGroup(i + 1));

					node.addChild(new MatchResultNode("Element " + (i + 1), "" + (begin + 1) + "-" + end, results[i], "", true));
				}

				// The whole root is reported as changed for each match, and the new match node is
				// expanded, so the tree shows every group as results arrive.
				m_matchRoot.addChild(node);
				m_matchResultModel.fireTreeStructureChanged(m_matchRoot, new MatchResultNode[]
				{
					m_matchRoot
				}, null, null);
				m_matchResultTree.getTree().expandPath(new TreePath(new MatchResultNode[]
				{
					m_matchRoot, node
				}));

				boolean replaced = false;

				if (m_threadIsReplace)
				{
					// The following code calculates the right character position
					// taking replace strings of different length than the
					// original string into account.
					int matchLength = matchEnd - matchBegin;
					int previewMatchLength = previewMatchEnd - previewMatchBegin;
					if (isPreview)
					{
						m_previewEngine.setCurrentInputPos(previewMatchBegin);
					}
					else
					{
						m_regexEngine.setCurrentInputPos(matchBegin);
					}

					// The matched text is read back from the pane being changed. If the read
					// fails, the substitution runs on an empty string.
					String inputString;
					try
					{
						if (isPreview)
						{
							inputString = m_previewPane.getDocument().getText(previewMatchBegin, previewMatchLength);
						}
						else
						{
							inputString = m_editorPane.getDocument().getText(matchBegin, matchLength);
						}
					}
					catch (Exception e)
					{
						inputString = "";
					}

					String replacedStr;

					if (isPreview)
					{
						replacedStr = m_previewEngine.substitute(inputString, replaceExpression);
					}
					else
					{
						replacedStr = m_regexEngine.substitute(inputString, replaceExpression);
					}

					// A null substitution leaves the text as it was and does not count as a
					// replacement.
					if (null != replacedStr)
					{
						replaced = true;

						if (isPreview)
						{
							m_previewPane.setEditable(true);
							// Selects the match in the preview and replaces the selection. The
							// pane is editable only for the moment of the replace.
							m_previewPane.getCaret().setDot(previewMatchBegin);
							m_previewPane.getCaret().moveDot(previewMatchEnd);
							m_previewPane.replaceSelection(replacedStr);
							m_previewPane.setEditable(false);
							

							try
							{
								// The highlight covers the new text: a 3-character match from 5 to
								// 8 replaced by 4 characters is marked from 5 to 9.
								m_previewHighlighter.addHighlight(previewMatchBegin, previewMatchEnd + (replacedStr.length() - previewMatchLength), m_defaultHighlight);
							}
							catch (Exception e)
							{
							}

							m_previewPane.repaint();
						}
						else
						{
							m_editorPane.getCaret().setDot(matchBegin);
							m_editorPane.getCaret().moveDot(matchEnd);
							m_editorPane.replaceSelection(replacedStr);

							try
							{
								m_highlighter.addHighlight(matchBegin, matchEnd + (replacedStr.length() - matchLength), m_defaultHighlight);
							}
							catch (Exception e)
							{
							}

							m_editorPane.repaint();
						}
					}

					// We need to update the input if it has been changed
					if (isPreview)
					{
						// The pane text changed, so the engine input is reloaded and the position
						// is set past the replacement: matchEnd 8 plus 4 - 3 gives 9. Without
						// this, the next match would be searched at stale offsets.
						m_previewEngine.setInput(m_previewPane.getText());
						m_previewEngine.setCurrentInputPos(previewMatchEnd + (replacedStr == null ? 0 : replacedStr.length() - previewMatchLength));
					}
					else
					{
						m_regexEngine.setInput(m_editorPane.getText());
						m_regexEngine.setCurrentInputPos(matchEnd + (replacedStr == null ? 0 : replacedStr.length() - matchLength));
					}

					// The document listener set this flag during the replace. Clearing it keeps
					// the next Replace Next from treating its own edit as a text change and
					// restarting from the top.
					m_fileModifiedSinceLastSearch = false;
				}

				// Extractions get one line per match; a trailing newline is added only if missing.
				if (extractedLine.length() > 0)
				{
					if (!extractedLine.endsWith("\n"))
					{
						extractedLine = extractedLine + "\n";
					}

					if (m_extractTextPane != null)
					{
						try
						{
							int lastPos = m_extractTextPane.getDocument().getLength();

							m_extractTextPane.getDocument().insertString(lastPos, extractedLine, null);
						}
						catch (Exception e)
						{
						}
					}
				}

				// Decide whether to stop for "find/replace next" or to continue
				// and display the total.

				switch (m_mode)
				{

					// In find mode with find-all off, the loop stops after this match and Find
					// Next is offered. With find-all on, it continues, and the total is shown at
					// the end.
					case VIEW_FIND:

						// ONLY FIND OPTIONS APPLY IN THIS CASE

						if (Options.OPTION_VALUES[Options.OPT_FIND_ALL] == Options.OPT_VALUE_NO)
						{
							m_showFindAgain = true;
							m_showReplaceAgain = false;
						}
						else
						{
							showTotal = true;
						}

						break;

					case VIEW_REPLACE:

						// In replace mode with replace-all off, the loop stops after one match.
						// Replace Next is offered only if the substitution happened; otherwise
						// Find Next is.
						if (Options.OPTION_VALUES[Options.OPT_REPLACE_ALL] == Options.OPT_VALUE_NO)
						{
							if (replaced)
							{
								m_showReplaceAgain = true;
								m_showFindAgain = false;
							}
							else
							{
								m_showFindAgain = true;
								m_showReplaceAgain = false;
							}
						}
						else {
							showTotal = true;
						}

						break;

					default:
						break;
				}

				
				if (m_showFindAgain || m_showReplaceAgain)
				{ // stop after a single match
					break;
				}

			}
		}

		// Skipped when stopProcessing cleared the flag, so a stopped or superseded search shows no
		// message and leaves the buttons to its caller.
		if (m_threadIsProcessing)
		{ // thread is done
			// Fills the bar on completion. The searcher's finally block posts a reset to 0 right
			// afterwards.
			updateProgressBar(m_progressBar.getMaximum(), -1, -1);

			if (firstFoundPos != -1)
			{ // something was found

				// Set caret position to pattern start
				if (isPreview)
				{
					// moveDot extends the selection from the current mark to the first match,
					// rather than placing a bare caret.
					m_previewPane.getCaret().moveDot(firstFoundPos);
				}
				else
				{
					m_editorPane.getCaret().moveDot(firstFoundPos);
				}

				if (!keystrokeSearch && showTotal)
				{
					JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, TOTAL_FOUND + m_totalFound, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
				}

			}
			else
			{ // nothing was found

				// A Next that finds nothing reports the end of the line or the file. A fresh
				// search reports no match. Keystroke searches report nothing.
				if (!m_findFromTop && !keystrokeSearch)
				{

					if (Options.OPTION_VALUES[Options.OPT_SEARCH_SCOPE] == Options.OPT_VALUE_ANYWHERE_IN_LINE) {
						JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, REACHED_END_OF_LINE_MSG, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, REACHED_END_OF_FILE_MSG, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
					}
					
				}
				else if (!keystrokeSearch)
				{ // show message

					JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, NO_MATCH_MSG, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);

				}

				// reset display mode booleans
				m_findFromTop = true;
				// Back to the fresh-search state, so the next Enter or button press starts from
				// the top.
				m_showFindAgain = false;
				m_showReplaceAgain = false;
			}

			// refresh search type buttons
			refreshButtons();
		}

	}

	/**
	 * Runs refreshButtons on the event thread, for callers on the searcher thread.
	 */
	private void refreshButtonsSafe()
	{
		Runnable refresh = new Runnable()
		{
			public void run()
			{
				refreshButtons();
			}
		};
		SwingUtilities.invokeLater(refresh);
	}

	/**
	 * Restarts from the current editor text: reloads the engine input, clears extractions, match
	 * rows and the total, and hides the Next buttons. In preview mode the preview first receives a
	 * copy of the editor text, and any replace reloads the preview engine from the preview pane.
	 */
	private void resetSearch(boolean isReplace, boolean isPreview)
	{
		// Start with fresh content...
		m_regexEngine.setInput(m_editorPane.getText());
		m_extractTextPane.setText("");
		resetMatchResults();
		// reset total found
		m_totalFound = 0;
		// reset booleans
		m_showFindAgain = false;
		m_showReplaceAgain = false;
		// refresh
		refreshButtonsSafe();

		if (isPreview)
		{
			m_previewPane.setText(m_editorPane.getText());
		}

		if (isReplace)
		{
			m_previewEngine.setInput(m_previewPane.getText());
		}
	}

	/**
	 * The painter for engine group g is the ColorPanel painter of the element that received
	 * capture number g while the builder was built. Missing entries and elements without a color
	 * panel fall back to the default highlight.
	 */
	private DefaultHighlighter.DefaultHighlightPainter getPainterForGroup(int g)
	{

		RegExElementBean element = null;
		DefaultHighlighter.DefaultHighlightPainter painter = null;

		try
		{
			element = (RegExElementBean) m_captureMap.get(new Integer(g));
		}
		catch (Throwable t)
		{
			element = null;
		}

		if (element != null)
		{
			ColorPanel colorPanel = (ColorPanel) element.getAttribute(COMP_COLOR_PANEL);

			if (colorPanel != null)
			{
				painter = colorPanel.getPainter();
			}
		}

		return painter != null ? painter : (DefaultHighlighter.DefaultHighlightPainter) m_defaultHighlight;
	}

	/**
	 * Lays a group highlight over existing ones. Any highlight that starts at or before begin and
	 * reaches it is trimmed or split, then the new range is added. For an old 10-20 and a new
	 * 12-15, the old becomes 10-12, a piece with the old painter covers 15-20, and 12-15 gets the
	 * new painter. Errors are ignored.
	 */
	private void setExtractionHighlight(int begin, int end, DefaultHighlighter.DefaultHighlightPainter newPainter)
	{

		try
		{
			Highlighter.Highlight[] highlights = m_highlighter.getHighlights();

			for (int h = 0; h < highlights.length; h++)
			{
				int hBegin = highlights[h].getStartOffset();
				int hEnd = highlights[h].getEndOffset();

				if (begin >= hBegin && hEnd >= begin)
				{ // potential overlap detected!
					// keep the old painter for the remaining tail
					DefaultHighlighter.DefaultHighlightPainter painter = (DefaultHighlighter.DefaultHighlightPainter) highlights[h].getPainter();
					if (begin > hBegin)
					{ // new begin is after old begin

						if (end < hEnd)
						{ // new end is before old end
							// split old highlight around the new one
							m_highlighter.changeHighlight(highlights[h], hBegin, begin);
							m_highlighter.addHighlight(end, hEnd, painter);
						}
						else
						{
							m_highlighter.changeHighlight(highlights[h], hBegin, begin);
						}
					}
					else
					{
						// Same start: the old highlight keeps only the part after end, or is
						// removed when the new range covers all of it.
						if (end < hEnd)
						{
							m_highlighter.changeHighlight(highlights[h], end, hEnd);
						}
						else
						{
							m_highlighter.removeHighlight(highlights[h]);
						}
					}
				}
			}

			m_highlighter.addHighlight(begin, end, newPainter);
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Resets the model to its initial state, then rebuilds the builder and both native
	 * expressions. There is no persistValues call first.
	 */
	private void handleReset()
	{
		// Update builder model
		m_regexBuilder.reset();
		// reset alternations stack
		m_alternations = new Vector(5);
		// refresh builder pane
		refreshBuilder();
		// update expression
		updateExpression();
		// update replace expression
		updateReplace();
	}

	/**
	 * Widget state is persisted into the model before the change, so values typed or selected
	 * since the last rebuild survive it. Afterwards the replace combos are refilled, because
	 * capture numbers may have shifted.
	 */
	private void handleAddLine(RegExElementBean containerElement)
	{
		// Persist current state of view
		persistValues();
		// update builder model
		m_regexBuilder.addRegExElement(containerElement);
		// refresh builder pane
		refreshBuilder();
		// update expression
		updateExpression();
		// update extractions combos of the replace elements
		updateExtractionGroups();
		// mark pattern as modified
		m_patternModified = true;
	}

	/**
	 * Mirror of handleAddLine: removes an element from the given container through the model.
	 */
	private void handleRemoveLine(RegExElementBean containerElement)
	{
		// Persist current state of view
		persistValues();
		// update builder model
		m_regexBuilder.removeRegExElement(containerElement);
		// refresh builder pane
		refreshBuilder();
		// update expression
		updateExpression();
		// update extractions combos of the replace elements
		updateExtractionGroups();
		// mark pattern as modified
		m_patternModified = true;
	}

	/**
	 * Same steps for a replacement row. It also flags the viewport to scroll to the bottom, so the
	 * new row is visible.
	 */
	private void handleAddReplaceLine()
	{
		// flag to move viewport
		m_moveViewport = true;
		// Persist current state of view
		persistValues();
		// update builder model
		m_regexBuilder.addReplaceElement();
		// refresh builder pane
		refreshBuilder();
		// update replace expression
		updateReplace();
		// mark pattern as modified
		m_patternModified = true;
	}

	/**
	 * Removes a replacement element through the model after persisting the view. Only the replace
	 * expression is regenerated.
	 */
	private void handleRemoveReplaceLine()
	{
		// Persist current state of view
		persistValues();
		// update builder model
		m_regexBuilder.removeReplaceElement();
		// refresh builder pane
		refreshBuilder();
		// update replace expression
		updateReplace();
		// mark pattern as modified
		m_patternModified = true;
	}

	/**
	 * Copies widget state into the model: every expression tree, plus the replacement rows in
	 * replace mode only, since only then are those rows shown.
	 */
	private void persistValues()
	{
		Vector expressions = m_regexBuilder.getExpressions();
		int numOfElements = expressions.size();

		// persist values for expressions tree
		for (int i = 0; i < numOfElements; i++)
		{
			RegExElementBean expression = (RegExElementBean) expressions.elementAt(i);
			persistValues(expression);
		}

		// persist values for replace tree
		if (m_replaceEnabled)
		{
			Vector replaces = m_regexBuilder.getReplaceElements();
			int numOfReplaces = replaces.size();

			for (int i = 0; i < numOfReplaces; i++)
			{
				persistReplaceValues((ReplaceElement) replaces.elementAt(i));
			}
		}

	}

	/**
	 * Saves the value of the element's current editor first, then its type from the type combo. A
	 * type switch therefore keeps the old type's value and shows the new editor on the next
	 * rebuild. An unparsable extraction item saves id 0, and no selection saves -1.
	 */
	private void persistReplaceValues(ReplaceElement replaceElement)
	{
		switch (replaceElement.getType())
		{

			case ReplaceElement.TYPE_CAPTURE:

				JComboBox extractionCombo = (JComboBox) replaceElement.getAttribute(COMP_EXTRACTIONS);

				if (extractionCombo != null)
				{
					int index = extractionCombo.getSelectedIndex();
					if (index >= 0)
					{
						int val = 0;
						try
						{
							val = Integer.parseInt((String) extractionCombo.getSelectedItem());
						}
						catch (Exception ee)
						{
						}
						replaceElement.setCaptureId(val);
					}
					else
					{
						replaceElement.setCaptureId(-1);
					}

				}

				break;

			case ReplaceElement.TYPE_LITERAL:

				JTextField textField = (JTextField) replaceElement.getAttribute(COMP_REPLACE_LITERAL);

				if (textField != null)
				{
					replaceElement.setLiteral(textField.getText());
				}

				break;

			default:
				break;
		}

		JComboBox replaceTypeCombo = (JComboBox) replaceElement.getAttribute(COMP_REPLACE_TYPE);

		if (replaceTypeCombo != null)
		{
			if (replaceTypeCombo.getSelectedIndex() == RegExBuilder.REPLACE_TYPE_CHAR)
			{ // literal
				replaceElement.setType(ReplaceElement.TYPE_LITERAL);
			}
			else
			{ // extraction
				replaceElement.setType(ReplaceElement.TYPE_CAPTURE);
			}
		}
	}

	/**
	 * Depth-first: children are saved before their parent. Each combo's selected index is mapped
	 * through the bean's own option arrays, and a negative index, meaning no selection, leaves
	 * that property untouched.
	 */
	private void persistValues(RegExElementBean expression)
	{
		// first persist the values from the bottom up
		int numOfChildren = expression.getChildElements().size();

		for (int i = 0; i < numOfChildren; i++)
		{
			// persist values of child
			persistValues((RegExElementBean) expression.getChildElements().elementAt(i));
		}

		// persist values of element
		if (expression.getAttribute(COMP_ELEMENT_TYPE) != null)
		{
			int index = ((JComboBox) expression.getAttribute(COMP_ELEMENT_TYPE)).getSelectedIndex();

			if (index >= 0)
			{
				m_regexBuilder.changeRegExElementType(expression, expression.getElementTypes()[index]);
				expression.setSelectedElementTypeIndex(index);

				// unset the capture box for these element types
				switch (expression.getElementTypes()[index])
				{
					case RegExBuilder.NOT_FOLLOWED_BY_ELEM:
					case RegExBuilder.NOT_FOLLOWED_BY_ONE_OF_ELEM:

						JCheckBox captureBox = (JCheckBox) expression.getAttribute(COMP_CAPTURE_BOX);

						if (captureBox != null)
						{
							captureBox.setSelected(false);
						}

						break;

					default:
						break;
				}
			}
		}

		if (expression.getAttribute(COMP_QUANTIFIER) != null)
		{
			int index = ((JComboBox) expression.getAttribute(COMP_QUANTIFIER)).getSelectedIndex();
			if (index >= 0)
			{
				m_regexBuilder.changeRegExQuantifierType(expression, expression.getQuantifiers()[index]);
				expression.setSelectedQuantifierIndex(index);
			}
		}

		if (expression.getAttribute(COMP_CHAR_CLASS) != null)
		{
			int index = ((JComboBox) expression.getAttribute(COMP_CHAR_CLASS)).getSelectedIndex();
			if (index >= 0)
			{
				m_regexBuilder.changeRegExCharClass(expression, expression.getCharClasses()[index], false);
				expression.setSelectedCharClassIndex(index);
			}
		}

		if (expression.getAttribute(COMP_LITERAL) != null)
		{
			expression.setLiteralValue(((JTextField) expression.getAttribute(COMP_LITERAL)).getText());
		}
	}

	/**
	 * Replaces the builder scroll pane with a freshly built one, keeping the top divider and the
	 * scroll position. When m_moveViewport is set, y becomes the full view height (y + (height -
	 * y)), which scrolls to the bottom.
	 */
	private void refreshBuilder()
	{

		m_lastViewPosition = m_builderPanel.getViewport().getViewPosition();

		// the location of divider needs to be backed up here or
		// otherwise the view will jump around
		int dividerLocation = m_splitPane.getDividerLocation();

		m_topPanel.remove(m_builderPanel);
		m_builderPanel = createBuilderPanel();
		m_builderPanel.setBorder(new TitledBorder(m_builderTitle));
		m_topPanel.add(m_builderPanel, BorderLayout.CENTER);

		m_splitPane.setTopComponent(m_topPanel);
		m_splitPane.setDividerLocation(dividerLocation);

		if (m_lastViewPosition != null)
		{

			if (m_moveViewport)
			{

				m_moveViewport = false;

				m_lastViewPosition.y = m_lastViewPosition.y + (m_builderPanel.getViewport().getViewSize().height - m_lastViewPosition.y);

			}

			m_builderPanel.getViewport().setViewPosition(m_lastViewPosition);

		}

		m_splitPane.repaint();
	}

	/**
	 * Rebuilds both halves of the main split from scratch and keeps the divider position. Fields
	 * such as m_editorPane then point to the new widgets, and the new panes start empty.
	 */
	private void refreshView()
	{

		// the location of divider needs to be backed up here or
		// otherwise the view will jump around
		int dividerLocation = m_splitPane.getDividerLocation();

		m_topPanel = createTopPanel();
		m_bottomPanel = createBottomPanel();

		m_splitPane.setTopComponent(m_topPanel);
		m_splitPane.setBottomComponent(m_bottomPanel);
		m_splitPane.setDividerLocation(dividerLocation);

		m_splitPane.repaint();
	}

	/**
	 * Shows exactly one button of the active pair: the Next variant when the last search stopped
	 * after a single match, else the plain one. The other pair is hidden.
	 */
	private void refreshButtons()
	{

		if (this.m_replaceEnabled)
		{
			m_findButton.setVisible(false);
			m_findNextButton.setVisible(false);
			m_replaceNextButton.setVisible(m_showReplaceAgain);
			m_replaceButton.setVisible(!m_showReplaceAgain);
		}
		else
		{
			m_replaceButton.setVisible(false);
			m_replaceNextButton.setVisible(false);
			m_findNextButton.setVisible(m_showFindAgain);
			m_findButton.setVisible(!m_showFindAgain);
		}

		m_buttonPanel.repaint();

	}

	/**
	 * Brings pane visibility in line with the option values. Each pane's shown flag makes sure its
	 * saved divider is restored only on a change from hidden to shown. Positions are captured only
	 * while both result panes are visible, so hiding the second pane does not overwrite a good
	 * position.
	 */
	protected void updateVisibleFlags()
	{
		// option 7: native regex
		if (Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES)
		{
			m_nativePanel.setVisible(true);
			// The native replace field is shown only in replace mode.
			m_nativeReplacePanel.setVisible(m_replaceEnabled);
		}
		else
		{
			m_nativePanel.setVisible(false);
		}

		// option 10: extractions
		if (Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] == Options.OPT_VALUE_YES)
		{

			if (!m_extractionsIsVisible)
			{
				m_extractionsIsVisible = true;
				
				m_extractionPanel.setVisible(true);
				m_matchAndExtractPanel.setVisible(true);
				
				m_contentExtractionsSplitPane.setDividerLocation(m_contentExtractionsSplitPanePos);
				
				m_contentExtractionsSplitPane.repaint();
				
				m_matchResultSplitPane.setDividerLocation(m_matchResultSplitPanePos);

				m_matchResultSplitPane.repaint();
			}

		}
		else
		{

			if (m_extractionsIsVisible && m_matchResultIsVisible)
			{
				m_contentExtractionsSplitPanePos = m_contentExtractionsSplitPane.getDividerLocation();
				m_matchResultSplitPanePos = m_matchResultSplitPane.getDividerLocation();
			}
			
			m_extractionPanel.setVisible(false);
			m_extractionsIsVisible = false;
			
			// The shared results container hides only when both matches and extractions are
			// hidden.
			if (!m_matchResultIsVisible)
				m_matchAndExtractPanel.setVisible(false);
		}

		// option 9: matches
		if (Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] == Options.OPT_VALUE_YES)
		{

			if (!m_matchResultIsVisible)
			{
				m_matchResultIsVisible = true;

				m_matchResultPanel.setVisible(true);
				m_matchAndExtractPanel.setVisible(true);

				m_contentExtractionsSplitPane.setDividerLocation(m_contentExtractionsSplitPanePos);
				
				m_contentExtractionsSplitPane.repaint();
				
				m_matchResultSplitPane.setDividerLocation(m_matchResultSplitPanePos);

				m_matchResultSplitPane.repaint();
			}

		}
		else
		{

			if (m_matchResultIsVisible && m_extractionsIsVisible)
			{
				m_contentExtractionsSplitPanePos = m_contentExtractionsSplitPane.getDividerLocation();
				m_matchResultSplitPanePos = m_matchResultSplitPane.getDividerLocation();
			}
			
			m_matchResultPanel.setVisible(false);
			m_matchResultIsVisible = false;
			
			
			if (!m_extractionsIsVisible)
				m_matchAndExtractPanel.setVisible(false);
		}

		// option 8: replace preview
		if (Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES && m_mode== VIEW_REPLACE)
		{
			if (!m_previewIsVisible)
			{
				m_previewPanel.setVisible(true);
				
				m_previewIsVisible = true;
				
				// restore divider position
				m_filePreviewSplitPane.setDividerLocation(m_filePreviewSplitPanePos);
				m_filePreviewSplitPane.repaint();
			} else if (m_mode == VIEW_FIND) {
				m_filePreviewSplitPanePos = m_filePreviewSplitPane.getDividerLocation();
				m_previewPanel.setVisible(false);
				
				m_previewIsVisible = false;
			}

		}
		else
		{
			if (m_previewIsVisible)
			{
				m_filePreviewSplitPanePos = m_filePreviewSplitPane.getDividerLocation();
			}
			
			m_previewPanel.setVisible(false);
			m_previewIsVisible = false;
		}
		
		if (!m_builderIsVisible)
		{
			m_builderIsVisible = true;
			m_builderPanel.setVisible(true);
			m_splitPane.setDividerLocation(m_splitPanePos);
			
			m_splitPane.repaint();
		}

	}

	/**
	 * Opens a modal dialog that renders the tip as HTML.
	 */
	private void showTip(String tip)
	{
		new TipDialog(tip).setVisible(true);
	}

	/**
	 * Lazily creates the single OptionListener. It is public, so other code can attach the same
	 * instance to option combos.
	 */
	public ActionListener getOptionListener()
	{
		if (m_optionListener == null)
		{
			m_optionListener = new OptionListener();
		}
		return m_optionListener;
	}
	
	

	/**
	 * A key file is valid only when it exists, its first line trims to exactly KEY_LEN characters,
	 * and checkKey accepts it. A missing file, a read error or an empty file gives false.
	 */
	private boolean checkReg(File regFile)
	{
		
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
		
		if (str == null || str.trim().length() != KEY_LEN)
			return false;
		
		return checkKey(str.trim());
	}
	
	

	/**
	 * Derives display info from a key without validating it. A first part of 500 or more is
	 * Commercial, lower is Personal. Its last digit picks the user count: 0 unlimited, 1 to 3 give
	 * 15, 10 and 5, any other digit 1, so 123 gives Personal with 5 users. A malformed key gives
	 * Unknown with 0 users.
	 */
	private LicenseInfo getLicenseInfo(String key)
	{
		LicenseInfo ret = new LicenseInfo();
		ret.USERS = "0";
		ret.TYPE = "Unknown";
		
		int idx = key.indexOf("-");
		if (idx != 3 || key.length() < KEY_LEN)
			return ret;
		
		String pre = key.substring(0,3);
		String post = key.substring(4,8);
				
		int preInt = 0;
		try
		{
			preInt = Integer.parseInt(pre);
			Integer.parseInt(post);
		} catch (Exception ex) {
			return ret;
		}
				
		int lastDigit = preInt%10;
		
		if (preInt >= 500) {
			ret.TYPE = "Commercial";
		} else {
			ret.TYPE = "Personal";
		}
		
		if (lastDigit == 0) {
			ret.USERS = "Unlimited";
		} else if (lastDigit == 1) {
			ret.USERS = "15";
		} else if (lastDigit == 2) {
			ret.USERS = "10";
		} else if (lastDigit == 3) {
			ret.USERS = "5";
		} else {
			ret.USERS = "1";
		}
		
		return ret;
	}
	
	/**
	 * Requires the dash at index 3, at least KEY_LEN characters and both parts numeric. The last
	 * four characters must equal a value derived from the first three digits, written with
	 * leading zeros to four digits (42 becomes "0042").
	 */
	private boolean checkKey(String key)
	{
		
		int idx = key.indexOf("-");
		if (idx != 3 || key.length() < KEY_LEN)
			return false;
		
		String pre = key.substring(0,3);
		String post = key.substring(4,8);
				
		int preInt = 0;
		try
		{
			preInt = Integer.parseInt(pre);
			Integer.parseInt(post);
		} catch (Exception ex) {
			return false;
		}
		
		
		double calc = preInt*7%1000;
		calc = calc/3;
		calc = calc*13%1000;
		calc = calc + 69;
		calc = (calc*19 + 113)%1000.;
		calc = (Math.abs(calc-513)%1000);
		
		String calcStr = new Integer((int)calc).toString();
		int num = calcStr.length();
		int diff = 4 - num;
		StringBuffer out = new StringBuffer(KEY_LEN);
		for (int i = 0; i < diff; i++)
		{
			out.append("0");
		}
		for (int i = 0; i < num; i++)
		{
			out.append(calcStr.charAt(i));
		}
		
		if (out.toString().equals(post))
			return true;
		
		return false;
	}
	
	/**
	 * Stores the key as the only content of the file that checkReg reads. A write failure shows an
	 * error, but the caller still marks the session registered.
	 */
	private void writeKey(String key) {
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(Globals.FINDIT_ROOT_DIR + Globals.REG_FILE));
			out.write(key);
			out.close();
		} catch (Exception ex)
		{
			JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, "Failed to store registration info.\nPlease make sure that you have write permission for file " + Globals.REG_FILE, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Blocks in the modal dialog. Only a key that passed checkKey yields OK, after which the
	 * license details are shown, the key is stored and the session counts as registered. Continue
	 * Trial, or closing the window, changes nothing.
	 */
	private void showRegDialog()
	{
		RegDialog regDialog = new RegDialog();
		// show on a modal dialog blocks until the dialog is hidden. dispose then frees it, and the
		// result fields stay readable.
		regDialog.show();
		regDialog.dispose();
		
		// store license key
		if (regDialog.getResult() == regDialog.OK) {
			
			LicenseInfo lic = getLicenseInfo(regDialog.getLicenseKey()); 
			
			
			JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, "Thank you for activating FindIt. \n\nLicense Type: " + lic.TYPE + " \nUsers: " + lic.USERS, "FindIt", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
			
			writeKey(regDialog.getLicenseKey());
			
			m_isReg = true;
		}
	}
	
	/**
	 * Display strings for the activation message.
	 */
	private class LicenseInfo {
		public String TYPE;
		public String USERS;
	}
	
	/**
	 * Modal activation dialog. Enter checks the typed key in place, closing only on success and
	 * showing the error label otherwise. Continue Trial closes with CONTINUE.
	 */
	class RegDialog extends JDialog {
		
		public final int CONTINUE = 0;
		
		public final int OK= 1;
		
		private final String continueKey = "cont";
		
		private final String okKey = "ok";
		
		// OK only after a valid key was entered
		private int m_result = CONTINUE;
		
		private String m_licenseKey;
		
		private JTextField m_keyField;
		
		private JLabel m_errorLabel;
		
		private ActionListener m_listener = new RegDialogListener();
		
		private RegDialog m_regDialog = this;
		
		public int getResult()
		{
			return m_result;
		}

		public String getLicenseKey()
		{
			return m_licenseKey;
		}
		
		class RegDialogListener implements ActionListener {
			
			public void actionPerformed(ActionEvent e) {
				
				String command = e.getActionCommand();
				
				if (okKey.equals(command))
				{
					m_licenseKey = m_keyField.getText().trim();
					
					// An empty field does nothing: the dialog stays open without an error.
					if (m_licenseKey.length() > 0) {
						if (!checkKey(m_licenseKey)) {
							m_errorLabel.setVisible(true);
							m_regDialog.repaint();
						} else {
							m_result = OK;
							m_regDialog.setVisible(false);
						}
					}
				} 
				else 
				{
					// Any command other than the Enter button's, which here means Continue Trial,
					// closes with CONTINUE.
					m_result = CONTINUE;
					m_regDialog.setVisible(false);
				}
				
			}
		}
		

		public RegDialog()
		{
			super();
			
			setTitle("FindIt 2.0");
			
			getContentPane().setLayout(new BorderLayout());
			// Set modality
			setModal(true);
			
			setResizable(false);

			setLocationRelativeTo(Globals.MAIN_FRAME);
			
			// When look-and-feel decorated dialogs are on and supported, the look and feel draws a
			// plain dialog frame in place of the native one.
			if (JDialog.isDefaultLookAndFeelDecorated())
			{
				boolean supportsWindowDecorations = UIManager.getLookAndFeel().getSupportsWindowDecorations();
				if (supportsWindowDecorations)
				{
					setUndecorated(true);
					getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
				}
			}
		    
		    JPanel mainPanel = new JPanel(new BorderLayout());
		    mainPanel.setPreferredSize(REG_DIALOG_SIZE);
		    mainPanel.setMinimumSize(REG_DIALOG_SIZE);
		    
		    // White label
		    JPanel whitePanel = new JPanel(new BorderLayout());
		    whitePanel.setBorder(new TitledBorder(""));
		    whitePanel.setOpaque(true);
		    whitePanel.setBackground(Color.WHITE);
		    
		    whitePanel.setPreferredSize(new Dimension(REG_DIALOG_SIZE.width, 72));
		    whitePanel.setMinimumSize(new Dimension(REG_DIALOG_SIZE.width, 72));
		    
		    JPanel whiteContent = new JPanel(new BorderLayout());
		    whiteContent.setOpaque(true);
		    whiteContent.setBackground(Color.WHITE);
		    whiteContent.setBorder(new EmptyBorder(10,10,10,10));
		    JLabel mainLabel = new JLabel("FindIt 2.0 License Activation");
		    mainLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
		    
		    whiteContent.add(mainLabel, BorderLayout.NORTH);
		   
		    whitePanel.add(whiteContent, BorderLayout.CENTER);
		    
		    mainPanel.add(whitePanel, BorderLayout.NORTH); 
		    
		    JPanel bottomPanel = new JPanel(new BorderLayout());
		    bottomPanel.setBorder(new TitledBorder(""));
		    
		    mainPanel.add(bottomPanel, BorderLayout.CENTER);
		    
		    JPanel contentPanel = new JPanel(new BorderLayout());
		    contentPanel.setBorder(new EmptyBorder(5,5,5,5));
		    
		    bottomPanel.add(contentPanel, BorderLayout.CENTER);
		    
		    JPanel text1 = new JPanel(new BorderLayout());
		    
		    JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		    JLabel label1 = new JLabel("<html>Thank you for evaluating FindIt.<br><br> To purchase a license for this product, please visit</html>");
		    row1.add(label1);
		    text1.add(row1, BorderLayout.NORTH);
		    
		    JPanel text2 = new JPanel(new BorderLayout());
			JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		    JLabel biziLabel = new JLabel("http://vendor.example/findit");
		    biziLabel.setForeground(s_blueColor);
		    biziLabel.addMouseListener(m_urlListener);
		    row2.add(biziLabel);
		    text2.add(row2, BorderLayout.NORTH);
		    text1.add(text2, BorderLayout.CENTER);
		    
		    JPanel text3 = new JPanel(new BorderLayout());
			JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		    JLabel label3 = new JLabel("<html>If you already have a license number, please type it <br>in the place provided.</html>");
		    row3.add(label3);
		    text3.add(row3, BorderLayout.NORTH);
		    text2.add(text3, BorderLayout.CENTER);
		    
		    
		    label1.setFont(Globals.FONT_PLAIN);
		    biziLabel.setFont(Globals.FONT_PLAIN);
		    label3.setFont(Globals.FONT_PLAIN);
		    
		    contentPanel.add(text1, BorderLayout.NORTH);
		    
		    JPanel keyWrap = new JPanel(new BorderLayout());
		    keyWrap.setBorder(new EmptyBorder(15,15,15,15));
		    contentPanel.add(keyWrap, BorderLayout.CENTER);
		    
		    JPanel keyPanel = new JPanel();
		    keyPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		    keyPanel.setBorder(new TitledBorder("Example: 123-4567"));
		    
		    // Register button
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
			
		    m_errorLabel = new JLabel("<html>The entered license is not recognized. <br><br>Make sure to type the key in the format 123-4567.");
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
		    
		    pack();
		}

	}
	
	/**
	 * Makes a label behave like a link: orange with a hand cursor on hover, blue otherwise. On
	 * Windows, a click asks the shell's start command to open the label text, prefixed with
	 * mailto: in mail mode. On other systems a click does nothing, and launch errors are ignored.
	 */
	class URLListener implements MouseListener {
		
		boolean m_isMail = false;
		
		public URLListener()
		{
			m_isMail = false;
		}
		
		public URLListener(boolean isMail)
		{
			m_isMail = isMail;
		}

		public void mouseEntered( MouseEvent e )
		{
			JLabel l = (JLabel)e.getSource();
			l.setForeground(s_orangeColor);
			l.setCursor( m_handCursor );
		}
		public void mouseExited( MouseEvent e )
		{
			JLabel l = (JLabel)e.getSource();
			l.setCursor( m_defaultCursor );
			l.setForeground(s_blueColor);
		}
		public void mouseReleased( MouseEvent e ) {}
		public void mousePressed( MouseEvent e ) {}
		public void mouseClicked( MouseEvent e )
		{
			JLabel l = (JLabel)e.getSource();
			
			if ( Globals.IS_WINDOWS )
			{
				try 
				{
					if (m_isMail) {
						Runtime.getRuntime().exec( new String[] { "cmd.exe", "/c", "start", "mailto:" + l.getText() } );
					} else {
						Runtime.getRuntime().exec( new String[] { "cmd.exe", "/c", "start", l.getText() } );
					}
				}
				catch ( Exception ex ) {}
			}
		}
	}

	/**
	 * Row of the matches tree. A non-leaf owns a child list and starts expanded; a leaf has no
	 * list, so addChild and removeChildren work only on non-leaves.
	 */
	class MatchResultNode
	{

		String m_name;

		String m_range;

		String m_text;

		String m_replace;

		boolean m_isLeaf;

		boolean m_isExpanded;

		ArrayList m_children;

		public MatchResultNode(String name, String range, String text, String replace, boolean isLeaf)
		{

			m_name = name;
			m_range = range;
			m_text = text;
			m_replace = replace;
			m_isLeaf = isLeaf;

			if (!m_isLeaf)
			{
				m_children = new ArrayList();
				m_isExpanded = true;
			}
			else
			{
				m_children = null;
			}

		}

		/**
		 * Returns null for an unknown column.
		 */
		public Object getColValue(int col)
		{
			switch (col)
			{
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

		public String toString()
		{
			return m_name;
		}

		public int getChildCount()
		{
			return m_children != null ? m_children.size() : 0;
		}

		public boolean isLeaf()
		{
			return m_isLeaf;
		}

		public MatchResultNode getChild(int n)
		{
			return (MatchResultNode) m_children.get(n);
		}

		public void addChild(MatchResultNode node)
		{
			m_children.add(node);
		}

		public void removeChildren()
		{
			m_children.clear();
		}

	}

	/**
	 * Adapts MatchResultNode to the tree-table. It reports three columns, so the table asks nodes
	 * only for group, range and text.
	 */
	class MatchResultTreeModel extends AbstractTreeTableModel
	{

		public MatchResultTreeModel(Object root)
		{
			super(root);
		}

		LinkedList nodes = new LinkedList();

		private String[] colNames =
		{
			"Group", "Range", "Text"
		};

		private Class[] colTypes =
		{
			TreeTableModel.class, String.class, String.class
		};

		public int getColumnCount()
		{
			return colNames.length;
		}

		public Object getValueAt(Object o, int col)
		{
			return ((MatchResultNode) o).getColValue(col);
		}

		public String getColumnName(int n)
		{
			return colNames[n];
		}

		public Class getColumnClass(int column)
		{
			return colTypes[column];
		}

		public int getChildCount(Object o)
		{
			return ((MatchResultNode) o).getChildCount();
		}

		public Object getChild(Object o, int n)
		{
			return ((MatchResultNode) o).getChild(n);
		}

		public boolean isLeaf(Object o)
		{
			return ((MatchResultNode) o).isLeaf();
		}

	}

	/**
	 * Marks the text both unsaved and changed since the last search on any insert or removal.
	 * Attribute changes are ignored.
	 */
	class TextEditorListener implements DocumentListener
	{

		public void changedUpdate(DocumentEvent event)
		{
		}

		public void insertUpdate(DocumentEvent event)
		{
			m_fileModifiedSinceLastSearch = true;
			m_fileModified = true;
		}

		public void removeUpdate(DocumentEvent event)
		{
			m_fileModifiedSinceLastSearch = true;
			m_fileModified = true;
		}

	}

	/**
	 * Runs an incremental search on hand edits of the native expression when
	 * search-after-keystroke is on. Programmatic updates from updateExpression are skipped through
	 * m_isUpdateExpressionEvent.
	 */
	class ExpressionDocListener implements DocumentListener
	{

		public void changedUpdate(DocumentEvent event)
		{
		}

		public void insertUpdate(DocumentEvent event)
		{
			if (!m_isUpdateExpressionEvent && Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
			{ // manual update, incremental search
				doSearch(m_expressionField.getText(), true, false);
			}
		}

		public void removeUpdate(DocumentEvent event)
		{
			if (!m_isUpdateExpressionEvent && Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
			{ // manual update, incremental search
				doSearch(m_expressionField.getText(), true, false);
			}
		}

	}

	/**
	 * Keeps the bean's literal equal to the field's whole text on every change and regenerates the
	 * expression, so the bean holds the typed literal without waiting for persistValues.
	 */
	class LiteralFieldDocListener implements DocumentListener
	{

		private Object m_userObject = null;

		public void setUserObject(Object o)
		{
			m_userObject = o;
		}

		public void changedUpdate(DocumentEvent event)
		{
		}

		public void insertUpdate(DocumentEvent event)
		{
			updateExpressionComponent(event);
		}

		public void removeUpdate(DocumentEvent event)
		{
			updateExpressionComponent(event);
		}

		private void updateExpressionComponent(DocumentEvent event)
		{
			// mark pattern as modified
			m_patternModified = true;

			RegExElementBean element = (RegExElementBean) m_userObject;
			if (element != null)
			{
				try
				{
					element.setLiteralValue(event.getDocument().getText(0, event.getDocument().getLength()));
				}
				catch (Exception e)
				{
				}

				updateExpression();
			}
		}
	}

	/**
	 * Same for replacement literals, but regenerates only the replace expression.
	 */
	class ReplaceDocListener implements DocumentListener
	{

		private Object m_userObject = null;

		public void setUserObject(Object o)
		{
			m_userObject = o;
		}

		public void changedUpdate(DocumentEvent event)
		{
		}

		public void insertUpdate(DocumentEvent event)
		{
			updateReplaceComponent(event);
		}

		public void removeUpdate(DocumentEvent event)
		{
			updateReplaceComponent(event);
		}

		private void updateReplaceComponent(DocumentEvent event)
		{
			m_patternModified = true;

			ReplaceElement element = (ReplaceElement) m_userObject;
			if (element != null)
			{
				try
				{
					element.setLiteral(event.getDocument().getText(0, event.getDocument().getLength()));
				}
				catch (Exception e)
				{
				}

				updateReplace();
			}
		}
	}

	/**
	 * Enter clicks the button for the current state: the "Next" variant when m_showFindAgain is
	 * set (m_showReplaceAgain for the replace field), else the plain one.
	 */
	class ExpressionFieldListener extends KeyAdapter implements KeyListener
	{

		boolean m_isReplace;

		public ExpressionFieldListener(boolean isReplace)
		{
			m_isReplace = isReplace;
		}

		public void keyPressed(KeyEvent e)
		{
			int keyCode = e.getKeyCode();

			if (keyCode == KeyEvent.VK_ENTER)
			{

				// consume the event not to ding
				e.consume();

				if (m_isReplace ? m_showReplaceAgain : m_showFindAgain)
				{
					if (m_isReplace)
					{
						m_replaceNextButton.doClick();
					}
					else
					{
						m_findNextButton.doClick();
					}
				}
				else
				{
					if (m_isReplace)
					{
						m_replaceButton.doClick();
					}
					else
					{
						m_findButton.doClick();
					}
				}

			}
		}

	}

	/**
	 * Same Enter mapping as ExpressionFieldListener, for literal fields and count editors, so
	 * Enter in a builder row starts the search.
	 */
	class LiteralFieldKeyListener extends KeyAdapter implements KeyListener
	{

		boolean m_isReplace;

		public LiteralFieldKeyListener(boolean isReplace)
		{
			m_isReplace = isReplace;
		}

		public void keyPressed(KeyEvent e)
		{
			int keyCode = e.getKeyCode();

			if (keyCode == KeyEvent.VK_ENTER)
			{

				// consume the event not to ding
				e.consume();

				if (m_isReplace ? m_showReplaceAgain : m_showFindAgain)
				{
					if (m_isReplace)
					{
						m_replaceNextButton.doClick();
					}
					else
					{
						m_findNextButton.doClick();
					}
				}
				else
				{
					if (m_isReplace)
					{
						m_replaceButton.doClick();
					}
					else
					{
						m_findButton.doClick();
					}
				}

			}
		}

	}

	/**
	 * Modal HTML text dialog, 300 by 300 pixels, that only hides when Close is pressed.
	 */
	class TipDialog extends JDialog implements ActionListener
	{

		JEditorPane textPane = new JEditorPane();

		public TipDialog(String tip)
		{
			super(Globals.MAIN_FRAME, "Suggestion Dialog", true);

			// Basic stuff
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

		public void setTip(String tip)
		{

			textPane.setText(tip);
			setSize(new Dimension(300, 300));

		}

		public void actionPerformed(ActionEvent event)
		{
			setVisible(false);
		}

	}

	/**
	 * Pattern New/Open/Save, told apart by button name. With unsaved changes, Yes saves first,
	 * while Cancel, a cancelled save dialog or a failed save aborts.
	 */
	class PatternActionListener implements ActionListener
	{

		public void actionPerformed(ActionEvent action)
		{

			// The source is cast to JButton. The three toolbar buttons are told apart by the names
			// set in createMainToolbar.
			String actionName = ((JButton) action.getSource()).getName();

			if (COMP_FILE_BUTTON_NEW.equals(actionName))
			{

				if (m_patternModified)
				{

					int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_PAT_CONFIRM_MSG, "FindIt", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

					if (opt == JOptionPane.YES_OPTION)
					{

						String fileName = getFileName(m_saveDialog);

						if (fileName == null)
						{
							return;
						}

						savePattern(fileName);
						// a failed save keeps the pattern
						if (m_patternModified) return;

					}
					else if (opt == JOptionPane.CANCEL_OPTION)
					{
						return;
					}
				}

				// Reached only after No or a successful save.
				m_patternModified = false;

				// clear builder
				handleReset();
				m_builderTitle = "Pattern Builder";
				m_builderPanel.setBorder(new TitledBorder(m_builderTitle));

			}
			else if (COMP_FILE_BUTTON_OPEN.equals(actionName))
			{

				if (m_patternModified)
				{

					int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_PAT_CONFIRM_MSG, "FindIt", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

					if (opt == JOptionPane.YES_OPTION)
					{

						String fileName = getFileName(m_saveDialog);

						if (fileName == null)
						{
							return;
						}

						savePattern(fileName);
						// a failed save keeps the pattern
						if (m_patternModified) return;

					}
					else if (opt == JOptionPane.CANCEL_OPTION)
					{
						return;
					}
				}

				// open pattern file
				loadPattern(getFileName(m_openDialog));

			}
			else if (COMP_FILE_BUTTON_SAVE.equals(actionName))
			{

				// Saving to file!
				savePattern(getFileName(m_saveDialog));
			}

		}

	}

	/**
	 * New/Open/Save for the text, with the same names as the pattern buttons. With unsaved text,
	 * Yes saves first, and a cancelled dialog, Cancel or a failed save aborts. New then empties
	 * the editor and Open loads the chosen file; both reset the Next buttons.
	 */
	class FileActionListener implements ActionListener
	{

		public void actionPerformed(ActionEvent action)
		{

			String actionName = ((JButton) action.getSource()).getName();

			if (COMP_FILE_BUTTON_NEW.equals(actionName))
			{

				if (m_fileModified)
				{
					// Ask to save file

					int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_CONFIRM_MSG, "FindIt", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

					if (opt == JOptionPane.YES_OPTION)
					{

						String fileName = getFileName(m_saveDialog);

						if (fileName == null)
						{
							return;
						}

						saveFile(fileName);
						// a failed save keeps the text
						if (m_fileModified) return;

					}
					else if (opt == JOptionPane.CANCEL_OPTION)
					{
						return;
					}

				}

				// clear editor
				m_editorPane.setText("");
				m_filePanel.setBorder(new TitledBorder("Text"));
				// Clearing the editor fired the text listener, so the flags are set here, after
				// it: due for a fresh search, but not unsaved.
				m_fileModifiedSinceLastSearch = true;
				m_fileModified = false;
				m_showFindAgain = false;
				m_showReplaceAgain = false;

				//refresh buttons
				refreshButtons();

			}
			else if (COMP_FILE_BUTTON_OPEN.equals(actionName))
			{

				if (m_fileModified)
				{
					// Ask to save file
					int opt = JOptionPane.showConfirmDialog(Globals.MAIN_FRAME, CLEAR_CONFIRM_MSG, "FindIt", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

					if (opt == JOptionPane.YES_OPTION)
					{
						// Saving to file!
						String fileName = getFileName(m_saveDialog);

						if (fileName == null)
						{
							return;
						}

						saveFile(fileName);
						// a failed save keeps the text
						if (m_fileModified) return;

					}
					else if (opt == JOptionPane.CANCEL_OPTION)
					{
						return;
					}
				}

				// open new file
				loadFile(getFileName(m_openDialog));

				// A cancelled open dialog passes null, which loadFile ignores, but the Next state
				// is still reset.
				m_showFindAgain = false;
				m_showReplaceAgain = false;

				//refresh buttons
				refreshButtons();

			}
			else if (COMP_FILE_BUTTON_SAVE.equals(actionName))
			{

				// Saving to file!
				saveFile(getFileName(m_saveDialog));
			}

		}

	}

	class RemoveReplaceListener implements ActionListener
	{

		public void actionPerformed(ActionEvent action)
		{
			handleRemoveReplaceLine();

		}
	}

	class AddReplaceListener implements ActionListener
	{

		public void actionPerformed(ActionEvent action)
		{
			handleAddReplaceLine();

		}
	}

	/**
	 * Builder minus button. The bean that addCompositeRegExElementComponent stored on the button
	 * names the container to shrink.
	 */
	class RemoveListener implements ActionListener
	{

		public void actionPerformed(ActionEvent action)
		{
			ImageButton b = (ImageButton) action.getSource();
			RegExElementBean container = (RegExElementBean) b.getUserObject();
			handleRemoveLine(container);
		}
	}

	/**
	 * Builder plus button. It adds to the container bean stored on the button.
	 */
	class AddListener implements ActionListener
	{

		public void actionPerformed(ActionEvent action)
		{
			ImageButton b = (ImageButton) action.getSource();
			RegExElementBean container = (RegExElementBean) b.getUserObject();
			handleAddLine(container);
		}
	}

	/**
	 * Borderless icon button with normal, hover and pressed images. A toggle keeps the pressed
	 * image while clicked and flips its clicked state on each mouse click. A plain button returns
	 * to the hover image after a click.
	 */
	class ImageButton extends JButton implements MouseListener
	{

		private Icon mouseNotOverIcon;

		private Icon mouseOverIcon;

		private Icon mouseClickedIcon;

		private Object userObject;

		private boolean isToggle;

		private boolean isClicked;

		/**
		 * Single-icon variant with no hover or pressed images and no mouse listener.
		 */
		public ImageButton(String f) throws IOException
		{
			super(null, null);
			super.setIcon(new ImageIcon(f));
			super.setBorder(null);
			super.setFocusPainted(false);
			super.setBorderPainted(false);
			super.setContentAreaFilled(false);
		}

		public ImageButton(String notOverIcon, String overIcon, String clickedIcon) throws IOException
		{
			this(notOverIcon, overIcon, clickedIcon, false);
		}

		public ImageButton(String notOverIcon, String overIcon, String clickedIcon, boolean toggle) throws IOException
		{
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
			// The button listens to its own mouse events to swap icons.
			addMouseListener(this);
		}

		/**
		 * Sets the toggle state without firing an action. A non-toggle button only records the
		 * value.
		 */
		public void setClicked(boolean val)
		{
			isClicked = val;
			if (isToggle)
			{
				if (isClicked)
				{
					super.setIcon(mouseClickedIcon);
				}
				else
				{
					super.setIcon(mouseNotOverIcon);
				}
				super.repaint();
			}
		}

		public void setUserObject(Object o)
		{
			userObject = o;
		}

		public Object getUserObject()
		{
			return userObject;
		}

		public void mouseEntered(MouseEvent e)
		{
			super.setIcon(mouseOverIcon);
			super.repaint();
		}

		/**
		 * On exit a toggle shows the image for its clicked state; a plain button returns to the
		 * normal image.
		 */
		public void mouseExited(MouseEvent e)
		{
			if (isToggle)
			{
				if (isClicked)
				{
					super.setIcon(mouseClickedIcon);
				}
				else
				{
					super.setIcon(mouseNotOverIcon);
				}
			}
			else
			{
				super.setIcon(mouseNotOverIcon);
			}
			super.repaint();
		}

		public void mouseReleased(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{
			super.setIcon(mouseClickedIcon);
			super.repaint();
		}

		/**
		 * Mouse clicks flip the toggle state apart from the action event the button also fires.
		 * doClick and keyboard presses send no mouse events, so they do not flip it.
		 */
		public void mouseClicked(MouseEvent e)
		{
			if (isToggle)
			{
				if (isClicked)
				{
					super.setIcon(mouseNotOverIcon);
				}
				else
				{
					super.setIcon(mouseClickedIcon);
				}
				isClicked = !isClicked;
			}
			else
			{
				super.setIcon(mouseOverIcon);
			}
			super.repaint();
		}
	}

	/**
	 * Routes actions from buttons, capture boxes and builder combos. Find and Replace search from
	 * the top, the Next variants continue, and Stop halts the searcher and resets the Next
	 * buttons. Combos persist the view, then rebuild and regenerate only what the changed widget
	 * affects.
	 */
	private class FindComponentListener implements ActionListener
	{

		public void actionPerformed(ActionEvent action)
		{

			String actionCommand = action.getActionCommand();

			if (actionCommand != null)
			{

				if (actionCommand.equals(STOP_BUTTON))
				{
					stopProcessing();
					m_showFindAgain = false;
					m_showReplaceAgain = false;
					refreshButtons();
				}

				else if (actionCommand.equals(FIND_BUTTON))
				{
					m_findFromTop = true;
					doSearch(m_expressionField.getText(), false, false);
				}
				else if (actionCommand.equals(FIND_NEXT_BUTTON))
				{
					m_findFromTop = false;
					doSearch(m_expressionField.getText(), false, false);
				}
				else if (actionCommand.equals(REPLACE_BUTTON))
				{
					m_findFromTop = true;
					doSearch(m_expressionField.getText(), false, true);
				}
				else if (actionCommand.equals(REPLACE_NEXT_BUTTON))
				{
					m_findFromTop = false;
					doSearch(m_expressionField.getText(), false, true);
				}
				else if (actionCommand.equals(ACTION_CAPTURE_CBOX_CHANGED))
				{
					// A capture toggle renumbers captures, so the builder, the expression, the
					// extraction choices and the replace expression are all refreshed.
					persistValues();
					refreshBuilder();
					updateExpression();
					updateExtractionGroups();
					updateReplace();
					m_patternModified = true;

				}
				else if (actionCommand.equals(ACTION_COMMAND_COMBO_CHANGED))
				{
					JComboBox sourceCombo = (JComboBox) action.getSource();
					String sourceName = sourceCombo.getName();

					// Events with no selection are ignored.
					if (sourceCombo.getSelectedIndex() >= 0)
					{

						if (COMP_CHAR_CLASS.equals(sourceName))
						{
							persistValues();
							refreshBuilder();
							updateExpression();

						}
						else if (COMP_ELEMENT_TYPE.equals(sourceName))
						{
							persistValues();
							refreshBuilder();
							updateExpression();

						}

						else if (COMP_QUANTIFIER.equals(sourceName))
						{
							persistValues();
							refreshBuilder();
							updateExpression();

						}
						else if (COMP_REPLACE_TYPE.equals(sourceName))
						{
							persistValues();
							refreshBuilder();
							updateReplace();
						}
						else if (COMP_EXTRACTIONS.equals(sourceName))
						{
							// An extraction change needs no rebuild, only a new replace
							// expression.
							persistValues();
							updateReplace();
						}
						else
						{
							persistValues();
						}
					}

				}

			}
		}
	}

	/**
	 * Color swatch for a captured element. The default color comes from HIGHLIGHT_COLORS by row
	 * id. A click opens a color chooser, and the chosen color updates the painter for that
	 * element's group highlights and is stored on the bean.
	 */
	class ColorPanel extends JPanel implements MouseListener
	{

		int m_width = 50;

		int m_height = 50;

		int m_overWidth = 49;

		int m_overHeight = 49;

		Color m_color;

		DefaultHighlighter.DefaultHighlightPainter m_painter;

		EtchedBorder m_loweredBorder = new EtchedBorder(EtchedBorder.LOWERED);

		EtchedBorder m_raisedBorder = new EtchedBorder(EtchedBorder.RAISED);

		RegExElementBean m_elBean;

		public ColorPanel(RegExElementBean bean, int index)
		{
			setOpaque(true);
			m_elBean = bean;
			setToolTipText("Change color");
			int i = index % HIGHLIGHT_COLORS.length;
			m_color = new Color(HIGHLIGHT_COLORS[i][0], HIGHLIGHT_COLORS[i][1], HIGHLIGHT_COLORS[i][2]);
			m_painter = new DefaultHighlighter.DefaultHighlightPainter(m_color);
			setBackground(m_color);
			setBorder(m_loweredBorder);
			addMouseListener(this);
		}

		public ColorPanel(Color color)
		{
			setToolTipText("Change color");
			setSize(new Dimension(m_width, m_height));
			setBackground(color);
			setBorder(m_loweredBorder);

			m_color = color;

			m_painter = new DefaultHighlighter.DefaultHighlightPainter(color);

			addMouseListener(this);
		}

		public void setColor(Color color)
		{
			m_color = color;
			m_painter = new DefaultHighlighter.DefaultHighlightPainter(color);
			setBackground(color);
			setForeground(color);

			// Stored on the bean, so addRegExElementComponent can reapply it if a new panel is
			// ever created for this element.
			m_elBean.setColor(m_color);

			repaint();

			System.out.println("Color change: " + color);

		}

		public Color getColor()
		{
			return m_color;
		}

		public DefaultHighlighter.DefaultHighlightPainter getPainter()
		{
			return m_painter;
		}

		private void changeColor()
		{
			// Show color chooser
			Color c = JColorChooser.showDialog(Globals.MAIN_FRAME, "Choose Highlighter Color", m_color);
			if (c != null)
			{
				setColor(c);
				// Group colors show only after a new search, so one is started right away when
				// search-after-keystroke is on.
				if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
				{ // incremental search
					doSearch(m_expressionField.getText(), true, false);
				}
			}

		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		/**
		 * Pressing raises the border and releasing lowers it again, as press feedback.
		 */
		public void mouseReleased(MouseEvent e)
		{
			setBorder(m_loweredBorder);
		}

		public void mousePressed(MouseEvent e)
		{
			setBorder(m_raisedBorder);
		}

		public void mouseClicked(MouseEvent e)
		{
			changeColor();
		}
	}

	/**
	 * Min/max count editor that checks every edit. An empty field counts as 0, a negative number
	 * or non-number is undone, and a valid pair is written to the bean and the expression
	 * regenerated. Both fields start at 1.
	 */
	class MinMaxPanel extends JPanel implements UndoableEditListener
	{

		RegExElementBean m_bean;

		JTextField m_textMin;

		JTextField m_textMax;

		public MinMaxPanel(RegExElementBean bean)
		{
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

			// Add undoable edit listener, we need this to check if
			// data entry is actually a valid non-negative integer
			m_textMin.getDocument().addUndoableEditListener(this);
			m_textMin.addKeyListener(new LiteralFieldKeyListener(false));
			m_textMax.getDocument().addUndoableEditListener(this);
			m_textMax.addKeyListener(new LiteralFieldKeyListener(false));

		}

		public void setMin(int min)
		{
			m_textMin.setText(Integer.toString(min));
		}

		public void setMax(int max)
		{
			m_textMax.setText(Integer.toString(max));
		}

		/**
		 * Checks both fields together on any edit, so bad input in either is rolled back at once.
		 * A lone "-" fails Integer.parseInt and is undone like any other non-number.
		 */
		public void undoableEditHappened(UndoableEditEvent event)
		{

			int intValMin = 1;
			int intValMax = 1;

			try
			{
				String minVal = m_textMin.getText();
				String maxVal = m_textMax.getText();

				if ("".equals(minVal.trim()))
				{
					// A field cleared while retyping counts as 0 instead of being undone.
					intValMin = 0;
				}
				else
				{
					intValMin = Integer.parseInt(minVal.trim());
					if (intValMin < 0)
					{ // not a non-negative integer -> undo
						event.getEdit().undo();
						return;
					}
				}

				if ("".equals(maxVal.trim()))
				{
					intValMax = 0;
				}
				else
				{
					intValMax = Integer.parseInt(maxVal.trim());
					if (intValMax < 0)
					{ // not a non-negative integer -> undo
						event.getEdit().undo();
						return;
					}
				}

				// mark pattern as modified
				m_patternModified = true;
			}
			catch (Exception ex)
			{
				event.getEdit().undo();
				return;
			}

			m_bean.setMin(intValMin);
			m_bean.setMax(intValMax);
			updateExpression();

		}
	}

	/**
	 * Single-count editor with the same rules as MinMaxPanel: empty is 0, and negative or
	 * non-numeric input is undone.
	 */
	class ExactlyPanel extends JPanel implements UndoableEditListener
	{

		RegExElementBean m_bean;

		JTextField m_text;

		public ExactlyPanel(RegExElementBean bean)
		{
			m_bean = bean;
			m_text = new JTextField();

			m_text.setText("1");
			m_text.setColumns(3);

			add(m_text);
			JLabel ofLab = new JLabel(" of ");
			ofLab.setFont(Globals.FONT_BOLD);
			add(ofLab);

			// Add undoable edit listener, we need this to check if
			// data entry is actually a valid non-negative integer
			m_text.getDocument().addUndoableEditListener(this);
			m_text.addKeyListener(new LiteralFieldKeyListener(false));

		}

		public void setExactly(int val)
		{
			m_text.setText(Integer.toString(val));
		}

		public void undoableEditHappened(UndoableEditEvent event)
		{

			int intVal = 1;

			try
			{
				String val = m_text.getText();

				if ("".equals(val.trim()))
				{
					intVal = 0;
				}
				else
				{
					intVal = Integer.parseInt(val.trim());
					if (intVal < 0)
					{ // not a non-negative integer -> undo
						event.getEdit().undo();
						return;
					}
				}

				// mark pattern as modified
				m_patternModified = true;
			}
			catch (Exception ex)
			{
				event.getEdit().undo();
				return;
			}

			m_bean.setExactly(intVal);
			updateExpression();

		}
	}

	class BuilderPanel extends JPanel
	{

		public BuilderPanel(LayoutManager mgr)
		{
			super(mgr);
		}

		/**
		 * Draws a bracket for each recorded alternation on top of the rows: a vertical line at the
		 * recorded indent plus one step, with 5-pixel ticks at both ends. Both ends use the last
		 * anchor's height. With indent 15, a first anchor at y 100, a last at y 200 and height 30,
		 * the line runs at x 30 from y 140 to y 270.
		 */
		public void paint(Graphics gfx)
		{
			super.paint(gfx);

			// draw brackets around alternations
			int numOfAlts = m_alternations.size();
			if (numOfAlts > 0)
			{
				Graphics2D g = (Graphics2D) gfx;
				g.setPaint(Color.BLACK);
				g.setStroke(new BasicStroke(1f));

				for (int i = 0; i < numOfAlts; i++)
				{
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
	 * Handles view toggles by action command and option combos by name. A toggle flips its option
	 * between yes and no, reapplies visibility and calls Options.updateOptions. A combo stores its
	 * selected index as the option value and applies that option's effect, often followed by an
	 * incremental search when search-after-keystroke is on.
	 */
	class OptionListener implements ActionListener
	{

		public void actionPerformed(ActionEvent event)
		{
			String command = event.getActionCommand();

			if (Options.ACTION_RESET_OPTIONS.equals(command))
			{

				Options.resetOptions();
				return;

			}
			else if (COMP_VIEW_BUTTON_NATIVE.equals(command))
			{

				if (Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] == Options.OPT_VALUE_YES)
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] = Options.OPT_VALUE_NO;
				}
				else
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_NATIVE] = Options.OPT_VALUE_YES;
				}

				updateVisibleFlags();
				Options.updateOptions();

				return;
			}
			else if (COMP_VIEW_BUTTON_MATCHES.equals(command))
			{

				if (Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] == Options.OPT_VALUE_YES)
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] = Options.OPT_VALUE_NO;
				}
				else
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_MATCH_RESULT] = Options.OPT_VALUE_YES;
				}

				updateVisibleFlags();
				Options.updateOptions();

				return;
			}

			else if (COMP_VIEW_BUTTON_EXTRACTIONS.equals(command))
			{

				if (Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] == Options.OPT_VALUE_YES)
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] = Options.OPT_VALUE_NO;
				}
				else
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_EXTRACTIONS] = Options.OPT_VALUE_YES;
				}

				updateVisibleFlags();
				Options.updateOptions();

				return;

			}
			else if (COMP_VIEW_BUTTON_PREVIEW.equals(command))
			{

				if (Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] == Options.OPT_VALUE_YES)
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] = Options.OPT_VALUE_NO;
				}
				else
				{
					Options.OPTION_VALUES[Options.OPT_SHOW_PREVIEW] = Options.OPT_VALUE_YES;
				}

				updateVisibleFlags();
				Options.updateOptions();

				return;

			}

			// option combos carry the option index as their name
			int option;
			try
			{
				option = Integer.parseInt(((JComboBox) event.getSource()).getName());
			}
			catch (Exception e)
			{
				return;
			}

			int selectedIndex = ((JComboBox) event.getSource()).getSelectedIndex();
			Options.OPTION_VALUES[option] = selectedIndex;

			switch (option)
			{

				case Options.OPT_REPLACE_ALL:

					// Turning replace-all on hides Replace Next, because later replaces run to the
					// end of input.
					if (selectedIndex == Options.OPT_VALUE_YES)
					{
						m_showReplaceAgain = false;
						refreshButtons();
					}

					if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
					{ // incremental search
						doSearch(m_expressionField.getText(), true, false);
					}

					break;

				case Options.OPT_FIND_ALL:

					// Turning find-all on hides Find Next for the same reason.
					if (selectedIndex == Options.OPT_VALUE_YES)
					{
						m_showFindAgain = false;
						refreshButtons();
					}

					if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
					{ // incremental search
						doSearch(m_expressionField.getText(), true, false);
					}

					break;

				case Options.OPT_SINGLE_LINE:

					if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
					{ // incremental search
						doSearch(m_expressionField.getText(), true, false);
					}

					break;

				case Options.OPT_IGNORE_SPACE:

					// Ignore-space changes how the builder writes the expression, so the
					// expression is regenerated.
					m_regexBuilder.setIgnoreSpace((Options.OPTION_VALUES[Options.OPT_IGNORE_SPACE] == Options.OPT_VALUE_YES));

					updateExpression();

					if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
					{ // incremental search
						doSearch(m_expressionField.getText(), true, false);
					}

					break;

				case Options.OPT_IGNORE_CASE:

					// Case sensitivity is an engine setting, so both engines get it and the
					// expression text stays the same.
					m_regexEngine.setCaseInsensitive((Options.OPTION_VALUES[Options.OPT_IGNORE_CASE] == Options.OPT_VALUE_YES));
					m_previewEngine.setCaseInsensitive((Options.OPTION_VALUES[Options.OPT_IGNORE_CASE] == Options.OPT_VALUE_YES));

					if (Options.OPTION_VALUES[Options.OPT_SEARCH_AFTER_KEYSTROKE] == Options.OPT_VALUE_YES)
					{ // incremental search
						doSearch(m_expressionField.getText(), true, false);
					}
					break;

				case Options.OPT_SHOW_NATIVE:
					updateVisibleFlags();
					break;
					
				case Options.OPT_SHOW_PREVIEW:
					// force a fresh search
					updateVisibleFlags();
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

	/**
	 * Searcher loop: mark busy, run one search, mark finished, wake any stopProcessing waiter,
	 * then sleep until the next startProcessing. Any Throwable from a search is printed and the
	 * thread survives.
	 */
	class RegExSearcher implements Runnable
	{

		public void run()
		{
			while (true)
			{
				// reset flags, call search and reset states again
				m_threadIsProcessing = true;
				m_threadIsFinished = false;

				// Resets the value and minimum to 0; startSearch sets the maximum.
				updateProgressBar(0, 0, -1);

				// Written here on the searcher thread and read by startSearch on the same thread.
				m_lastProgressValue = 0;
				try
				{
					startSearch();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				finally
				{
					m_threadIsProcessing = false;
					m_threadIsFinished = true;

					updateProgressBar(0, 0, -1);

				}

				// Wakes any stopProcessing call waiting for this search to finish.
				synchronized (m_searchMonitor)
				{
					m_searchMonitor.notifyAll();
				}

				// wait for the next doSearch call
				try
				{
					synchronized (m_searchMonitor)
					{
						// The loop guards against spurious wakeups, and against notifyAll calls
						// that carry no request, such as the one just above.
						while (!m_searchRequested)
						{
							m_searchMonitor.wait();
						}
						// The request is consumed here, so one startProcessing call gives one
						// search.
						m_searchRequested = false;
					}
				}
				catch (Exception ex)
				{
				}

			}
		}

	}

}
