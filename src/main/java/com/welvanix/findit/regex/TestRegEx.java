/*
 * Console smoke test that obtains the Jakarta ORO engine through RegExEngineManager, prints its
 * configured name and description, and runs two match cases and two substitution cases, printing
 * the inputs and results. runTests must run first, because the exec methods use the engine it
 * stores in m_engine. The match tests print captured groups taken from the engine's last match.
 */
package com.welvanix.findit.regex;

public class TestRegEx
{
    IRegExEngine m_engine = null;

    public void runTests() throws RegExException
    {
        RegExEngineManager regExMgr = RegExEngineManager.getInstance();

        m_engine = null;
        try {
            m_engine = regExMgr.getEngineInstance( "com.welvanix.findit.regex.JakartaOROEngine" );
        } catch( Exception e ) {
            System.err.println( e );
            // Any failure to obtain the engine ends the process here, so the lines after it can
            // assume m_engine is set.
            System.exit( 0 );
        }
        System.out.println( "Got Engine." );
        System.out.println( "    Name: " + m_engine.getRegExProperties().getProperty( RegExConfig.ENGINE_NAME ));
        System.out.println( "    Desc: " + m_engine.getRegExProperties().getProperty( RegExConfig.ENGINE_DESCRIPTION ));

        execMatchTest( "TEST1", "robert", "rob(.*)" );
        // The greedy first group consumes everything up to the last slash, so $2 is "file" and the
        // whole match is replaced by "file".
        execSubTest( "TEST2", "/one/two/three/four/file", "(.*)/(.*)", "$2" );
        // rob(.*) matches the whole word and captures "ert", so the result is "ert".
        execSubTest( "TEST3", "robert", "rob(.*)", "$1" );
        execMatchTest( "TEST4", "line1\nline 2", "^(.*)$" );
    }

    public void execSubTest( String testName, String text, String regex, String sub )
        throws RegExException
    {
        // Recompiles the pattern on every call, replacing whatever pattern and substitution the
        // engine held.
        String modified = m_engine.substitute( text, regex, sub );

        System.out.println( "===========================================" );
        System.out.println( "Executing Substitution Test: " + testName );
        System.out.println( "----------------------------------" );
        System.out.println( "    Regex: " + regex );
        System.out.println( "    Substitution: " + sub );
        System.out.println( "    Text: \"" + text + "\"" );
        System.out.println( "    -------------------------------------" );
        System.out.println( "    Modified Text: " + modified );
    }

    public void execMatchTest( String testName, String text, String regex )
        throws RegExException
    {
        boolean matched = m_engine.matches( text, regex );

        System.out.println( "===========================================" );
        System.out.println( "Executing Match Test: " + testName );
        System.out.println( "----------------------------------" );
        System.out.println( "    Regex: " + regex );
        System.out.println( "    Text: \"" + text + "\"" );
        System.out.println( "    Multiline: " + m_engine.isMultiline() );
        System.out.println( "    -------------------------------------" );
        System.out.println( "    Matched: " + matched );

        if( matched ) {
            // Read right after matches, so the groups belong to this test's match; entries may be
            // null for groups that did not take part.
            String[] results = m_engine.getResults();
            System.out.println( "     Captured:" );
            for( int i = 0; i < results.length; i++ ) {
                System.out.println( "          $" + ( i + 1 ) + ": (" + results[i] + ")" );
            }
        }
    }

    public static final void main( String[] argv )
        throws RegExException
    {
        TestRegEx test = new TestRegEx();

        test.runTests();
    }
}
