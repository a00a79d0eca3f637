package com.welvanix.findit;

import com.welvanix.findit.model.OptionResetListener;

/**
 * All option state is static, so every FindIt instance in the JVM shares the same values and the
 * same single reset listener.
 */
public class Options {

	// the action command for resetting the options
	public static final String     ACTION_RESET_OPTIONS         = "reset";

	// our central reset callback instance
	private static OptionResetListener s_resetListener;
	
	// one and all integer encoded option values
	public static final int        OPT_VALUE_YES                 = 1; 
	/**
	 * Options are stored as integers; most are yes/no flags of 1 or 0.
	 */
	public static final int        OPT_VALUE_NO                  = 0;
	/**
	 * Search scope reuses the 0/1 encoding: 0 is anywhere in file, 1 is anywhere in line.
	 */
	public static final int        OPT_VALUE_ANYWHERE_IN_FILE    = OPT_VALUE_NO;
  public static final int        OPT_VALUE_ANYWHERE_IN_LINE    = OPT_VALUE_YES;
	
	// current index values
	public static final int        OPT_SEARCH_SCOPE              = 0;
	/**
	 * Each index must match the position in OPTION_STRINGS and DEFAULT_OPTION_VALUES. A new option
	 * needs an entry in both and a new index here.
	 */
	public static final int        OPT_FIND_ALL                  = 1;
	public static final int        OPT_REPLACE_ALL               = 2;
	public static final int        OPT_SINGLE_LINE               = 3;
	public static final int        OPT_SEARCH_AFTER_KEYSTROKE    = 4;
	public static final int        OPT_IGNORE_SPACE              = 5;
	public static final int        OPT_IGNORE_CASE       	      = 6;
	public static final int        OPT_SHOW_NATIVE               = 7;
	public static final int        OPT_SHOW_PREVIEW              = 8;
	public static final int        OPT_SHOW_MATCH_RESULT         = 9;
  public static final int        OPT_SHOW_EXTRACTIONS          = 10;
  
  // curent extent of our options: Holds Strings
	public static final String[]   OPTION_STRINGS               = {
		"Search scope",                   // 0
	 	"Find all occurrences",           // 1
    "Replace all occurrences",        // 2                                                                                       
	 	"Treat entire text as one line",  // 3
	 	"Search after each keystroke",    // 4
		"Ignore white space between elements",  // 5
	 	"Ignore case when searching",           // 6
		"Show native expressions",        // 7
		"Show replace preview",           // 8
		"Show match groups",              // 9
	  "Show extractions"                // 10
	 	};
  
  // default values
  private static final int[] DEFAULT_OPTION_VALUES = {
    OPT_VALUE_NO, // OPT_SEARCH_SCOPE
    OPT_VALUE_NO, // OPT_FIND_ALL
    OPT_VALUE_NO, // OPT_REPLACE_ALL
    OPT_VALUE_NO, // OPT_SINGLE_LINE
    OPT_VALUE_YES, // OPT_SEARCH_AFTER_KEYSTROKE
    OPT_VALUE_NO, // OPT_IGNORE_SPACE
    OPT_VALUE_NO, // OPT_IGNORE_CASE
    OPT_VALUE_YES, // OPT_SHOW_NATIVE
    OPT_VALUE_YES, // OPT_SHOW_PREVIEW
    OPT_VALUE_YES, // OPT_SHOW_MATCH_RESULT
    OPT_VALUE_YES // OPT_SHOW_EXTRACTIONS
  };

  // our flag values
  public static int[]            OPTION_VALUES                = new int[DEFAULT_OPTION_VALUES.length];
	
	// the options used by the find component
	public static final int[]       FIND_LONG_OPTIONS            = {
              OPT_SEARCH_SCOPE,
	 		      OPT_FIND_ALL,
              OPT_REPLACE_ALL,
              OPT_SINGLE_LINE,
	 		      OPT_SEARCH_AFTER_KEYSTROKE,	
		          OPT_IGNORE_SPACE,
	 		      OPT_IGNORE_CASE,
		          OPT_SHOW_NATIVE,
		          OPT_SHOW_PREVIEW,
		          OPT_SHOW_MATCH_RESULT,
              OPT_SHOW_EXTRACTIONS
		          };
    
	// on class initialization
	static {
    // Static initializers run in textual order, so OPTION_VALUES is already allocated when this
    // fills it with the defaults.
    initOptions();
  }
	
  /********************
   * Public methods.  *
   ********************/
  /**
   * Register the listener notified when options are reset or updated
   */
  public static void setResetListener(OptionResetListener listener) {
    // Only one listener is kept; a later call replaces the earlier one.
    s_resetListener = listener;
  }

  /**
   * Restore the default option values and notify the listener
   */
  public static void resetOptions() {
    initOptions();
    // Throws NullPointerException if no listener has been registered.
    s_resetListener.handleReset();
  }

  /**
   * Notify the listener of changed option values
   */
  public static void updateOptions() {
    // Same precondition as resetOptions: a listener must be registered first.
    s_resetListener.handleReset();
  }
    
	/**
	 * Initalize our options 
	 */
	public static void initOptions() {
		// Copies element by element, so the OPTION_VALUES array keeps its identity for any code
		// holding a reference to it.
		for (int idx=0; idx<DEFAULT_OPTION_VALUES.length; idx++)
      OPTION_VALUES[idx] = DEFAULT_OPTION_VALUES[idx];
	}
}
