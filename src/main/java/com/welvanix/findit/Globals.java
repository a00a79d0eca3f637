package com.welvanix.findit;

import java.awt.Font;
import java.io.File;

import javax.swing.JFrame;

/**
 * The Globals class collects the constants and shared settings of the FindIt product.
 */

public class Globals
{
  /**
   * Compile-time constant, so code guarded by it is left out when false.
   */
  public static final boolean DEBUG        = false;
  
  // the frame used as main frame; set on startup.
  public static JFrame MAIN_FRAME    = null;

  // Sets the root installation directory for the binaries (icons)
  public static String FINDIT_ROOT_DIR = "";

  // program name FindIt
  public static final String    PRODUCT_NAME        = "FindIt";

  // program version
  public static final String    VERSION             = "2.0";

  // numeric version for comparisons
  public static final int    VERSION_COMPARE     = 200;

  // minimum frame values
  public static final int    MIN_WIDTH           = 500;
  /**
   * The resize listener in FindIt snaps the frame back to at least these values.
   */
  public static final int    MIN_HEIGHT          = 600;

  // system property naming the root directory
  public static final String    PARAM_ROOT_DIR      = "FINDIT_HOME"; // contains where the program files are located.
  
  // misc global resources
  public static final String    ICON_DIR            = "icons" + File.separatorChar;
  /**
   * Relative to FINDIT_ROOT_DIR. ICON_DIR ends with a separator so file names can be appended
   * directly, e.g. ROOT + ICON_DIR + "plus.gif".
   */
  public static final String    REG_FILE            = "conf" + File.separatorChar + "reg.dat";

  // Fonts.
  public static final Font FONT_PLAIN  = new Font("SansSerif", Font.PLAIN, 12);
  /**
   * Shared instances; Font is immutable, so one object serves all components.
   */
  public static final Font FONT_BOLD   = new Font("SansSerif", Font.BOLD, 12);
  
  // Operating system inferred from the os.name system property.
  public static boolean    IS_WINDOWS          = false;
          
}
