/*
 * Adapts the Jakarta ORO Perl5 compiler and matcher to IRegExEngine. setRegEx compiles a pattern
 * that later matches and substitute calls reuse. The match-result accessors read whatever match
 * the shared matcher last recorded, so they only make sense after a successful matches call. The
 * scanning methods work on a PatternMatcherInput created by setInput, which must come before any
 * of them, before matches() and before the StringBuffer substitute. Case folding is read at
 * compile time, so setCaseInsensitive only takes effect on the next setRegEx.
 */
package com.welvanix.findit.regex;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Substitution;
import org.apache.oro.text.regex.Util;

public class JakartaOROEngine implements IRegExEngine
{
    private static final boolean DEBUG = false;

    /**
     * Engine's configuration row, wrapped for meta-character lookup; only the public constructor
     * sets it.
     */
    private RegExProperties m_properties = null;
    private PatternMatcherInput m_input = null;
    private PatternMatcher m_oroMatcher = null;
    private PatternCompiler m_oroCompiler = null;
    /**
     * Last compiled pattern, shared by every matches and substitute variant that takes no regex
     * argument; it is null until setRegEx succeeds.
     */
    private Pattern m_oroPattern = null;
    private Substitution m_oroSubstitution = null;
    /**
     * Read only inside setRegEx, so changing it does not alter a pattern that is already compiled.
     */
    private boolean m_isCaseInsensitive = false;

    /**
     * Always builds Perl5 implementations, which is what lets isMultiline and setMultiline cast
     * the matcher.
     */
    private JakartaOROEngine() {
        m_oroCompiler = new Perl5Compiler();
        m_oroMatcher = new Perl5Matcher();
    }

    /**
     * Expects a row laid out as in RegExConfig.REGEX_ENGINES; RegExEngineManager calls this
     * constructor reflectively with a String[] argument.
     */
    public JakartaOROEngine( String[] config ) {
        this();
        m_properties = new RegExProperties( config );
    }


    //-------------------------
    // MISC ROUTINES
    //-------------------------

    public int getRegExType() {
        return REGEX_TYPE_SPECIFIC;
    }

    public int getEngineType() {
        return ENGINE_TYPE_TRADITIONAL_NFA;
    }


    public RegExProperties getRegExProperties() {
        return m_properties;
    }

    //-------------------------
    // LEXICAL STREAM SCANNING ROUTINES
    //-------------------------
    public void setInput( String input ) {
        m_input = new PatternMatcherInput( input );
    }


    public boolean isMultiline() {
        return ((Perl5Matcher)m_oroMatcher).isMultiline();
    }

    public void setMultiline( boolean isMultiline ) {
        ((Perl5Matcher)m_oroMatcher).setMultiline( isMultiline );
    }

    public void setCaseInsensitive( boolean val ) {
        m_isCaseInsensitive = val;
    }

    public int matchBegin() {
        MatchResult result = m_oroMatcher.getMatch();
        return result.beginOffset( 0 );
    }
    public int matchEnd() {
        MatchResult result = m_oroMatcher.getMatch();
        return result.endOffset( 0 );
    }

    /**
     * ORO reports group offsets relative to the start of the match, so the match's offset in the
     * input is added. For example, rob(.*) matched in "xxrobert" starts at 2, and group 1 begins 3
     * into the match, giving 5.
     */
    public int groupBegin( int group ) {
        MatchResult result = m_oroMatcher.getMatch();
        return result.begin(group) + result.beginOffset( 0 );
    }

    public int groupEnd( int group ) {
        MatchResult result = m_oroMatcher.getMatch();
        return result.end(group) + result.beginOffset( 0 );
    }

    public String getMatchString() {
        MatchResult result = m_oroMatcher.getMatch();
        return result.group(0);
    }

    /**
     * Returns groups 1 to n-1 and skips group 0; a group that took no part in the match stays null
     * in its slot. For example, rob(.*) on "robert" gives ["ert"], while a pattern without groups
     * gives an empty array.
     */
    public String[] getResults() {
        String[] ret = null;
        MatchResult result = m_oroMatcher.getMatch();
        int groups = result.groups();
        if( groups > 1 ) {
            ret = new String[ groups -1 ];
            // skip the 0th group, it is the entire match
            for( int i = 1; i < groups; i++ ) {
                String val = result.group( i );
                if( val != null ) {
                    ret[i-1] = val;
                }
            }
        }
        return ( ret != null ) ? ret : new String[0];
    }

    public void setRegEx(String regex) throws RegExException {
        try {
            if( m_isCaseInsensitive ) {
                m_oroPattern = m_oroCompiler.compile( regex, Perl5Compiler.CASE_INSENSITIVE_MASK );
            }
            else {
                m_oroPattern = m_oroCompiler.compile( regex );
            }
        } catch (MalformedPatternException e) {
            // Only the exception text is kept; the MalformedPatternException itself is not passed
            // on.
            throw new RegExException( e.toString() );
        }
    }

    public void setSubstitution(String substitution) {
        m_oroSubstitution = new Perl5Substitution( substitution );
    }

    public boolean matches( String string ) {
        // contains searches for the pattern anywhere in the string instead of requiring the whole
        // string to match.
        return m_oroMatcher.contains( string, m_oroPattern );
    }

    public boolean matches( String string, String regex ) throws RegExException {
        setRegEx( regex );
        return m_oroMatcher.contains( string, m_oroPattern );
    }

    public boolean isEndOfInput() {
        return m_input.endOfInput();
    }

    public void resetInput() {
        m_input.setCurrentOffset( m_input.getBeginOffset() );
    }

    public int getCurrentInputPos() {
        return m_input.getCurrentOffset();
    }

    public void setCurrentInputPos( int pos ) {
        m_input.setCurrentOffset( pos );
    }

    public int getBeginInputPos() {
        return m_input.getBeginOffset();
    }

    public void setBeginInputPos( int pos ) {
        m_input.setBeginOffset( pos );
    }

    public int getEndInputPos() {
        return m_input.getEndOffset();
    }

    public void setEndInputPos( int pos ) {
        m_input.setEndOffset( pos );
    }

    /**
     * Searches from the input's current offset; on success ORO moves that offset past the match,
     * so repeated calls step through successive matches.
     */
    public boolean matches() {
        return m_oroMatcher.contains( m_input, m_oroPattern );
    }

    /**
     * Appends to result and returns how many substitutions were made; Util.SUBSTITUTE_ALL replaces
     * every match in m_input, otherwise only one. Requires setRegEx, setSubstitution and setInput
     * to have been called first.
     */
    public int substitute(StringBuffer result, boolean isGlobal) {
        // The return value is the number of substitutions made.
        int numOfSubs = isGlobal ? Util.SUBSTITUTE_ALL : 1;
        return Util.substitute( result, m_oroMatcher, m_oroPattern, m_oroSubstitution,
                                m_input, numOfSubs );
    }

    /**
     * Replaces the stored pattern and substitution, so later no-argument matches and two-argument
     * substitute calls use these.
     */
    public String substitute( String text, String regex, String substitution ) throws RegExException {
        setRegEx( regex );
        setSubstitution( substitution );
        return Util.substitute( m_oroMatcher, m_oroPattern, m_oroSubstitution, text );
    }


    /**
     * Reuses the pattern from the last setRegEx; only the substitution text is replaced.
     */
    public String substitute( String inputString, String substitution ) {
        setSubstitution( substitution );
        return Util.substitute( m_oroMatcher, m_oroPattern, m_oroSubstitution, inputString );
    }

}
