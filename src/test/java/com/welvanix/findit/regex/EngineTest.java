/*
 * Exercises the Jakarta ORO engine, looked up by class name through RegExEngineManager. The tests
 * cover the output of the TestRegEx command, the failure for an unknown name, stepwise matching
 * with offsets, group results, when the case flag takes effect, substitution, and errors for
 * malformed patterns. The engine keeps state between calls. setRegEx compiles, setInput and
 * setEndInputPos fix the text and its range, and each matches() call resumes after the previous
 * match.
 */
package com.welvanix.findit.regex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Job 10, the engine check command, and the engine rules that finding and replacing rest on.
 */
public class EngineTest {

    private static final String ORO = "com.welvanix.findit.regex.JakartaOROEngine";

    @Test
    public void engineCheckPrintsNameAndFourResults() throws Exception {
        // Standard output is redirected into a buffer and restored in finally, so a failing main
        // cannot leave later output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TestRegEx.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Splitting on "Executing " gives a header part holding the engine name, then one part per
        // check; five parts means exactly four checks ran.
        String[] parts = printed.toString().split("Executing ");
        assertTrue(parts[0].contains("Name: Jakarta ORO"));
        assertEquals(5, parts.length);
        assertTrue(parts[1], parts[1].contains("TEST1") && parts[1].contains("Matched: true") && parts[1].contains("$1: (ert)"));
        // The trailing newline pins the whole modified text, so a longer result would not pass.
        assertTrue(parts[2], parts[2].contains("TEST2") && parts[2].contains("Modified Text: file\n"));
        assertTrue(parts[3], parts[3].contains("TEST3") && parts[3].contains("Modified Text: ert\n"));
        assertTrue(parts[4], parts[4].contains("TEST4") && parts[4].contains("Matched: false"));
    }

    @Test(expected = RegExEngineNotFoundException.class)
    public void unknownEngineIsNotFound() throws Exception {
        RegExEngineManager.getInstance().getEngineInstance("no.such.Engine");
    }

    @Test
    public void matchesWalkTheInputWithOffsetsFromItsStart() throws Exception {
        IRegExEngine engine = RegExEngineManager.getInstance().getEngineInstance(ORO);
        // In "-- cat 12 dog 34" the first match "cat 12" spans offsets 3 to 9 with an exclusive
        // end, and group 2 "12" spans 7 to 9.
        engine.setRegEx("([a-z]+) ([0-9]+)");
        engine.setInput("-- cat 12 dog 34");
        assertTrue(engine.matches());
        assertEquals(3, engine.matchBegin());
        assertEquals(9, engine.matchEnd());
        assertEquals(7, engine.groupBegin(2));
        assertEquals(9, engine.groupEnd(2));
        // The second call resumes after offset 9 and finds "dog 34"; the third finds nothing more.
        assertTrue(engine.matches());
        assertArrayEquals(new String[] { "dog", "34" }, engine.getResults());
        assertEquals("dog 34", engine.getMatchString());
        assertFalse(engine.matches());

        // an end position limits the search, as the line scope does
        engine.setInput("cat 12 dog 34");
        // With an end at 8 in "cat 12 dog 34", only "cat 12" (0 to 6) fits, while "dog 34" would
        // end at 13, so the second call fails.
        engine.setEndInputPos(8);
        assertTrue(engine.matches());
        assertFalse(engine.matches());
    }

    @Test
    public void resultsHoldNullForGroupsOutsideTheMatch() throws Exception {
        IRegExEngine engine = RegExEngineManager.getInstance().getEngineInstance(ORO);
        // Results hold one entry per group, excluding the whole match: an optional group that took
        // no part gives null, and a pattern without groups gives an empty array.
        assertTrue(engine.matches("ab", "a(x)?b"));
        assertArrayEquals(new String[] { null }, engine.getResults());
        assertTrue(engine.matches("ab", "ab"));
        assertEquals(0, engine.getResults().length);
    }

    @Test
    public void caseAndSubstitutionFollowTheCompiledPattern() throws Exception {
        IRegExEngine engine = RegExEngineManager.getInstance().getEngineInstance(ORO);
        engine.setRegEx("cat");
        engine.setCaseInsensitive(true);
        // The case flag is applied when a pattern is compiled, so it takes effect only with the
        // next setRegEx.
        assertFalse("the flag counts from the next compile", engine.matches("CAT"));
        engine.setRegEx("cat");
        assertTrue(engine.matches("CAT"));
        engine.setRegEx("(\\w+)=(\\w+)");
        // "$2:$1" swaps the two groups, so "k=v" becomes "v:k" and the unmatched ";" is kept.
        assertEquals("v:k;", engine.substitute("k=v;", "$2:$1"));
    }

    @Test
    public void malformedPatternThrows() throws Exception {
        IRegExEngine engine = RegExEngineManager.getInstance().getEngineInstance(ORO);
        try {
            // The unbalanced parenthesis is refused when the pattern is compiled, not when it is
            // matched.
            engine.setRegEx("(ab");
            fail("accepted (ab");
        } catch (RegExException e) {
            assertTrue(e.toString().length() > 0);
        }
    }
}
