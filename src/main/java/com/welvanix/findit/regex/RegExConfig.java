package com.welvanix.findit.regex;

/**
 * Each row of REGEX_ENGINES is indexed by the constants below and must hold exactly 43 entries, 0
 * through LAST_MC_INDEX.
 */
public class RegExConfig
{
    public static final int ENGINE_NAME = 0;
    public static final int ENGINE_CLASS = 1;
    public static final int ENGINE_DESCRIPTION = 2;

    // META CHARACTERS
    public static final int MC_DOT = 3; // .
    public static final int MC_ZERO_OR_MORE = 4; // *
    public static final int MC_ONE_ORMORE = 5; // +
    public static final int MC_OPTIONAL = 6; // ?
    public static final int MC_START_OF_LINE = 7; // ^
    public static final int MC_END_OF_LINE = 8; // $
    public static final int MC_WORD_START = 9;
    public static final int MC_WORD_END = 10;
    public static final int MC_GROUPING_BEGIN = 11;// (?:
    public static final int MC_GROUPING_END = 12; // )
    public static final int MC_ALTERNATION = 13; // |
    public static final int MC_ESCAPE = 14; // \
    public static final int MC_CHAR_CLASS_BEGIN = 15; // [
    public static final int MC_CHAR_CLASS_END = 16; // ]
    public static final int MC_NEGATED_CHAR_CLASS_BEGIN = 17; // [^
    public static final int MC_NEGATED_CHAR_CLASS_END = 18; // ]
    /**
     * In Perl5 substitutions a group is referenced as $ followed by its number, e.g. $2.
     */
    public static final int MC_BACK_REFERENCE_PREFIX = 19; // $

    public static final int MC_LAZY_ZERO_OR_MORE = 20; // *?
    public static final int MC_LAZY_ONE_OR_MORE = 21; // +?
    public static final int MC_LAZY_OPTIONAL = 22; // ??
    public static final int MC_SPECIFIED_RANGE_BEGIN = 23; // {
    public static final int MC_SPECIFIED_RANGE_END = 24; // }
    public static final int MC_CAPTURE_BEGIN = 25; // (
    public static final int MC_CAPTURE_END = 26; // )
    public static final int MC_POSITIVE_LOOKAHEAD_BEGIN = 27; // (?=
    public static final int MC_POSITIVE_LOOKAHEAD_END = 28; // )
    public static final int MC_NEGATIVE_LOOKAHEAD_BEGIN = 29; // (?!
    public static final int MC_NEGATIVE_LOOKAHEAD_END = 30; // )
    public static final int MC_REGEX_BEGIN = 31;
    public static final int MC_REGEX_END = 32;
    /**
     * Placeholders keep the range slots at 41 and 42 fixed. A new meta character must take a
     * reserved slot rather than be inserted.
     */
    public static final int MC_RESERVED1 = 33;
    public static final int MC_RESERVED2 = 34;
    public static final int MC_RESERVED3 = 35;
    public static final int MC_RESERVED4 = 36;
    public static final int MC_RESERVED5 = 37;
    public static final int MC_RESERVED6 = 38;
    public static final int MC_RESERVED7 = 39;
    public static final int MC_RESERVED8 = 40;

    // first and last for quick verification a meta character
    public static final int FIRST_MC_INDEX = 41;
    public static final int LAST_MC_INDEX = 42;


    // MAIN CONFIG
    public static final String[][] REGEX_ENGINES =
            {
             {   // 0: JAKARTA-ORO
                "Jakarta ORO",
                "com.welvanix.findit.regex.JakartaOROEngine",
                "The Jakarta-ORO Java classes are a set of text-processing Java classes that " +
                "provide Perl5 compatible regular expressions, AWK-like regular expressions, glob " +
                "expressions, and utility classes for performing substitutions, splits, filtering " +
                "filenames, etc. This library is the successor to the OROMatcher, AwkTools, " +
                "PerlTools, and TextTools libraries from ORO, Inc. (www.oroinc.com). They have " +
                "been donated to the Jakarta Project by Alex Sample (www.sample-author.example), the " +
                "copyright holder of the ORO libraries. Alex will continue to participate in " +
                "their development under the Jakarta Project.",
                ".",    // META CHARACTERS
                "*",
                "+",
                "?",
                "^",
                "$",
                "\\b",
                "\\b",
                "(?:",
                ")",
                "|",
                "\\",
                "[",
                "]",
                "[^",
                "]",
                "$",
                "*?",   // LAZY              0 or more
                "+?",   // LAZY              1 or more
                "??",   // LAZY              0 or 1
                "{",    // SPEC RANGE BEGIN  {,3}, {3,10}, {3,}, {3}
                "}",    // SPEC RANGE END
                "(",    // CAPTURE BEGIN
                ")",    // CAPTURE END
                "(?=",  // POS LOOK AHEAD BEGIN
                ")",    // POS LOOK AHEAD END
                "(?!",  // NEG LOOK AHEAD BEGIN
                ")",    // NEG LOOK AHEAD END
                "",     // REGEX BEGIN
                "",     // REGEX END
                "",     // RESERVED          reserved for future use
                "",     // RESERVED          reserved for future use
                "",     // RESERVED          reserved for future use
                "",     // RESERVED          reserved for future use
                "",     // RESERVED          reserved for future use
                "",     // RESERVED          reserved for future use
                "",     // RESERVED          reserved for future use
                "",     // RESERVED          reserved for future use
                "3",    // REGEX INDEX       index of first meta character
                "30",   // REGEX INDEX       index of last meta character
             }
    };

}
