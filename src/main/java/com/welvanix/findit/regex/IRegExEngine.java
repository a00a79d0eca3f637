package com.welvanix.findit.regex;

/**
 * Engines are created by RegExEngineManager through a public constructor taking the String[]
 * config row. Pattern, substitution and input set by setRegEx, setSubstitution and setInput carry
 * over between calls.
 */
public interface IRegExEngine
{
    /**
     * Each ENGINE_TYPE value is the index of its label in ENGINE_TYPE_STR, so both must stay in
     * the same order.
     */
    public static final int ENGINE_TYPE_SPECIFIC = 0; // unknown or engine specific
    public static final int ENGINE_TYPE_NFA = 1; // formal definition
    public static final int ENGINE_TYPE_DFA = 2; // formal definition
    public static final int ENGINE_TYPE_TRADITIONAL_NFA = 3;
    public static final int ENGINE_TYPE_POSIX_NFA = 4; // POSIX specification

    public static final String[] ENGINE_TYPE_STR = { "Implementation Specific",
                                               "Nondeterministic Finite Automation (NFA) ",
                                               "Deterministic Finite Automation (DFA)",
                                               "Traditional Nondeterministic Finite Automation (NFA)",
                                               "POSIX NFA" };

    /**
     * Each REGEX_TYPE value indexes REGEX_TYPE_STR the same way.
     */
    public static final int REGEX_TYPE_SPECIFIC = 0;
    public static final int REGEX_TYPE_BRE = 1; // POSIX BRE
    public static final int REGEX_TYPE_EBRE = 2; // POSIX ERE

    public static final String[] REGEX_TYPE_STR = { "Implementation Specific",
                                                    "Basic Regular Expressions (BRE)",
                                                    "Extended Regular Expressions (ERE)" };


    //-------------------------
    // REGEX VALIDATION ROUTINES
    //-------------------------

    /**
     * Validate that the given expression is a proper regular expression
     * for this regular expression engine. Used to compile expression (prior
     * to any match or substitution calls)
     * @param regEx
     * @throws RegExException
     */
    public void setRegEx( String regEx ) throws RegExException;
    /**
     * Stored for substitute(StringBuffer, boolean), which takes no substitution of its own.
     */
    public void setSubstitution( String substitution );

    //-------------------------
    // MATCH ROUTINES
    //-------------------------

    /**
     * Test whether the given regular expression matches the subject string
     * @param string the string to evaluate
     * @param regEx the regular expression to evaluate against subject string
     * @return TRUE if string matches, otherwise FALSE
     * @throws RegExException     */
    public boolean matches( String string, String regEx ) throws RegExException;

    /*
     * Test whether the current regular expression matches the given string
     * @param string the string to evaluate
     * @return TRUE if string matches, otherwise FALSE
     */
    public boolean matches( String string );

    /*
     * Test whether the current regular expression matches the current
     * input string
     * @return TRUE if regex matches at current position, otherwise FALSE
     */
    public boolean matches( );

    /**
     * Run substitution with given input string, regular expression, and
     * substitution string and return result
     * @param text
     * @param regEx
     * @param substitution
     * @return
     * @throws RegExException
     */
    public String substitute( String text, String regEx, String substitution ) throws RegExException;
    /**
     * Uses the expression last given to setRegEx; only the substitution is replaced.
     */
    public String substitute( String inputString, String substitution );

    /**
     * Apply substitution to current "INPUT" to produce result provided.
     * @param result
     * @param executeAll
     * @return
     */
    public int substitute( StringBuffer result, boolean executeAll );

    //-------------------------
    // REGEX MATCH RESULT ROUTINES
    //-------------------------

    /**
     * Get string of whole regular expression match
     * @return
     */
    public String getMatchString();

    /**
     * Get subgroup results of a regular expression match, or
     * an empty array if there are none.
     * @return
     */
    public String[] getResults();
    /**
     * Offsets of the last match, counted from the start of the input.
     */
    public int matchBegin();
    public int matchEnd();
    /**
     * Group offsets use the same scale as matchBegin, not offsets within the match.
     */
    public int groupBegin( int group );
    public int groupEnd( int group );

    //-------------------------
    // LEXICAL STREAM SCANNING ROUTINES
    //-------------------------
    public void setInput( String input );
    /**
     * These act on the text given to setInput, which must be called first.
     */
    public boolean isEndOfInput();
    public void resetInput();
    public int getCurrentInputPos();
    public void setCurrentInputPos( int pos );
    public int getBeginInputPos();
    public void setBeginInputPos( int pos );
    public int getEndInputPos();
    public void setEndInputPos( int pos );

    //-------------------------
    // MISC ROUTINES
    //-------------------------
    public RegExProperties getRegExProperties();
    public boolean isMultiline();
    public void setMultiline( boolean value );
    /**
     * Read when the expression is compiled, so it must be set before setRegEx to take effect.
     */
    public void setCaseInsensitive( boolean value );
    public int getEngineType();
    public int getRegExType();

}
