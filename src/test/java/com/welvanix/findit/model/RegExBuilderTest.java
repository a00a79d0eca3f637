/*
 * Builds element trees directly on a RegExBuilder, with no GUI, and renders them with the
 * JakartaOROEngine's properties. Each check compares the exact native string: anchors,
 * alternation, blocks, quantifiers, escaping, white space, group numbers and XML elements. Replace
 * expressions are checked the same way. JUnit creates a new instance for each test method, so each
 * test starts from a fresh builder whose root already holds one row.
 */
package com.welvanix.findit.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvanix.findit.regex.RegExEngineManager;
import com.welvanix.findit.regex.RegExProperties;

import org.junit.Test;

/**
 * The rules by which the pattern builder writes native expressions and replace expressions.
 */
public class RegExBuilderTest {

    private final RegExBuilder m_builder = new RegExBuilder();
    /**
     * The root is element 0 of the builder's expressions; the pattern rows are its children.
     */
    private final RegExElementBean m_root = (RegExElementBean) m_builder.getExpressions().elementAt(0);

    private RegExElementBean row(int index) {
        return child(m_root, index);
    }

    private static RegExElementBean child(RegExElementBean bean, int index) {
        // Elements are held as untyped vector entries, hence the cast.
        return (RegExElementBean) bean.getChildElements().elementAt(index);
    }

    /** The literal of alternative index of a "one of" row. */
    private static void alternative(RegExElementBean oneOf, int index, String literal) {
        // An alternative is itself an element, and its literal lives on its own first child.
        child(child(oneOf, index), 0).setLiteralValue(literal);
    }

    private String expression() throws Exception {
        // The engine is looked up by class name, and its properties give the syntax the builder
        // writes.
        RegExProperties props = RegExEngineManager.getInstance().getEngineInstance("com.welvanix.findit.regex.JakartaOROEngine").getRegExProperties();
        return m_builder.createExpression(m_root, props);
    }

    private RegExElementBean literalRow(String literal) {
        // Reuses the row that every new builder already has.
        RegExElementBean row = row(0);
        row.setLiteralValue(literal);
        return row;
    }

    @Test
    public void anchorsBeginAndEndTheLine() throws Exception {
        m_builder.changeRegExElementType(literalRow("a"), RegExBuilder.BEGINS_WITH_ELEM);
        // A newly added row defaults to THEN_CONTAINS.
        RegExElementBean last = m_builder.addRegExElement(m_root);
        assertEquals(RegExBuilder.THEN_CONTAINS_ELEM, last.getSelectedElementType());
        m_builder.changeRegExElementType(last, RegExBuilder.ENDS_WITH_ELEM);
        last.setLiteralValue("z");
        // Both rows capture by default, giving ^(a)(z)$.
        assertEquals("^(a)(z)$", expression());
        // After an ends-with row, addRegExElement returns null instead of a row.
        assertEquals("nothing follows an end", null, m_builder.addRegExElement(m_root));
        m_builder.changeRegExElementType(last, RegExBuilder.ENDS_WITH_ONE_OF_ELEM);
        assertEquals("nothing follows an end with one of", null, m_builder.addRegExElement(m_root));
    }

    @Test
    public void oneOfIsOneGroupWhoseAlternativesNeverCapture() throws Exception {
        RegExElementBean oneOf = row(0);
        // Two alternatives exist as soon as the type is set, so children 0 and 1 are used without
        // adding any.
        m_builder.changeRegExElementType(oneOf, RegExBuilder.CONTAINS_ONE_OF_ELEM);
        alternative(oneOf, 0, "a");
        alternative(oneOf, 1, "b");
        assertEquals("(a|b)", expression());
        oneOf.setIsCaptured(false);
        // An uncaptured one-of keeps its parentheses as a non-capturing group.
        assertEquals("(?:a|b)", expression());
        m_builder.changeRegExElementType(oneOf, RegExBuilder.BEGINS_WITH_ONE_OF_ELEM);
        assertEquals("^(?:a|b)", expression());
    }

    @Test
    public void blockGroupsItsChildrenUnderOneQuantifierAndCapture() throws Exception {
        RegExElementBean block = row(0);
        // A block starts with two children.
        m_builder.changeRegExCharClass(block, RegExBuilder.BLOCK_ELEM, false);
        child(block, 0).setLiteralValue("a");
        child(block, 1).setLiteralValue("b");
        assertEquals("(ab)", expression());
        m_builder.changeRegExQuantifierType(block, RegExBuilder.ONE_OR_MORE_ELEM);
        // The quantifier goes on an inner non-capturing group, which the outer capturing group
        // then encloses: ((?:ab)+).
        assertEquals("((?:ab)+)", expression());
        block.setIsCaptured(false);
        assertEquals("(?:ab)+", expression());
    }

    @Test
    public void nothingBelowTheTopTwoLevelsCaptures() throws Exception {
        RegExElementBean block = row(0);
        m_builder.changeRegExCharClass(block, RegExBuilder.BLOCK_ELEM, false);
        RegExElementBean inner = child(block, 0);
        m_builder.changeRegExElementType(inner, RegExBuilder.CONTAINS_ONE_OF_ELEM);
        alternative(inner, 0, "x");
        alternative(inner, 1, "y");
        child(block, 1).setLiteralValue("b");
        // The inner one-of was never marked uncaptured, yet it renders as (?:x|y), since only the
        // block itself captures.
        assertEquals("((?:x|y)b)", expression());
    }

    @Test
    public void quantifiersGreedyLazyExactlyAndMinMax() throws Exception {
        RegExElementBean row = literalRow("a");
        m_builder.changeRegExQuantifierType(row, RegExBuilder.ONE_OR_MORE_LAZY_ELEM);
        assertEquals("(a+?)", expression());
        m_builder.changeRegExQuantifierType(row, RegExBuilder.ANY_NUMBER_OF_LAZY_ELEM);
        assertEquals("(a*?)", expression());
        m_builder.changeRegExQuantifierType(row, RegExBuilder.EXACTLY_ELEM);
        // Exactly shows only the exactly field, and min-max below shows only the min and max
        // fields.
        assertTrue(row.isShowExactly() && !row.isShowMinMax());
        row.setExactly(3);
        assertEquals("(a{3})", expression());
        m_builder.changeRegExQuantifierType(row, RegExBuilder.MIN_MAX_TIMES_ELEM);
        assertTrue(row.isShowMinMax() && !row.isShowExactly());
        row.setMin(2);
        row.setMax(5);
        // Min 2 and max 5 give {2,5}; the lazy form adds ?.
        assertEquals("(a{2,5})", expression());
        m_builder.changeRegExQuantifierType(row, RegExBuilder.MIN_MAX_TIMES_LAZY_ELEM);
        assertEquals("(a{2,5}?)", expression());
    }

    @Test
    public void literalUnderAQuantifierIsGroupedByItsLength() throws Exception {
        RegExElementBean row = literalRow("ab");
        m_builder.changeRegExQuantifierType(row, RegExBuilder.ONE_OR_MORE_ELEM);
        // A two-character literal is wrapped in (?:) so that + applies to both characters, while a
        // single character takes + directly.
        assertEquals("((?:ab)+)", expression());
        row.setLiteralValue("a");
        assertEquals("(a+)", expression());
        row.setLiteralValue("");
        // An empty literal renders as nothing at all, group included.
        assertEquals("an empty literal drops its quantifier", "", expression());
    }

    @Test
    public void literalMetacharactersAreEscaped() throws Exception {
        // Uncaptured, so the output is only the literal, with each metacharacter preceded by a
        // backslash.
        literalRow("a.b*c?d+{e}(f)$[g]|^\\").setIsCaptured(false);
        assertEquals("a\\.b\\*c\\?d\\+\\{e\\}\\(f\\)\\$\\[g\\]\\|\\^\\\\", expression());
    }

    @Test
    public void ignoringWhiteSpaceKeepsItOutOfTheGroup() throws Exception {
        RegExElementBean row = literalRow("a");
        m_builder.setIgnoreSpace(true);
        // \s*? is placed outside the group on both sides.
        assertEquals("\\s*?(a)\\s*?", expression());
        row.setIsCaptured(false);
        assertEquals("\\s*?a\\s*?", expression());
    }

    @Test
    public void extractionGroupsCountAOneOfOrABlockOnceAndSkipUncaptured() throws Exception {
        // This adds three rows after row 0: a one-of, an uncaptured row and a block. Row 0 is
        // group 1, the one-of group 2 and the block group 3. The uncaptured row and the block's
        // children add no number.
        m_builder.changeRegExElementType(m_builder.addRegExElement(m_root), RegExBuilder.THEN_CONTAINS_ONE_OF_ELEM);
        m_builder.addRegExElement(m_root).setIsCaptured(false);
        m_builder.changeRegExCharClass(m_builder.addRegExElement(m_root), RegExBuilder.BLOCK_ELEM, false);
        assertArrayEquals(new String[] { "1", "2", "3" }, m_builder.getExtractionGroups());
    }

    @Test
    public void xmlElementAddsNoGroupBeforeTheNextRow() throws Exception {
        m_builder.changeRegExCharClass(literalRow("b"), RegExBuilder.XML_ELEM, false);
        m_builder.addRegExElement(m_root).setLiteralValue("x");
        // Tag b becomes an opening tag, a lazy body and a closing tag inside one group, and the
        // next row is still group 2.
        assertEquals("(<b[^>]*>(?:\\n|.)*?</b>)(x)", expression());
    }

    @Test
    public void removingAnAlternativeLeavesTheOthers() throws Exception {
        RegExElementBean oneOf = row(0);
        m_builder.changeRegExElementType(oneOf, RegExBuilder.CONTAINS_ONE_OF_ELEM);
        // Adding under a one-of adds a third alternative instead of a pattern row.
        RegExElementBean third = m_builder.addRegExElement(oneOf);
        assertTrue(m_builder.isAlternationGroup(third));
        alternative(oneOf, 0, "a");
        alternative(oneOf, 1, "b");
        alternative(oneOf, 2, "c");
        assertEquals("(a|b|c)", expression());
        // Removing on the one-of drops its last alternative.
        m_builder.removeRegExElement(oneOf);
        assertEquals("(a|b)", expression());
    }

    @Test
    public void replaceExpressionEscapesNewTextAndReferencesGroups() {
        // The builder starts with one replace element, used here as new text.
        ReplaceElement text = (ReplaceElement) m_builder.getReplaceElements().elementAt(0);
        // In new text, $ and \ are escaped so they stay literal.
        text.setLiteral("a$1\\b");
        ReplaceElement group = m_builder.addReplaceElement();
        group.setType(ReplaceElement.TYPE_CAPTURE);
        group.setCaptureId(2);
        // A capture row whose id was never set adds nothing, which leaves the expression at
        // a\$1\\b$2.
        ReplaceElement unset = m_builder.addReplaceElement();
        unset.setType(ReplaceElement.TYPE_CAPTURE);
        assertEquals("a\\$1\\\\b$2", m_builder.createReplaceExpression());
        // Three removals are attempted, but the first element is never removed.
        m_builder.removeReplaceElement();
        m_builder.removeReplaceElement();
        m_builder.removeReplaceElement();
        assertEquals("the first replace element stays", 1, m_builder.getReplaceElements().size());
    }
}
