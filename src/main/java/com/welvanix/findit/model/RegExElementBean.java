/*
 * Holds the state of one node in a regular-expression tree. It records the node's child nodes and
 * the choices offered for element type, quantifier and character class, each as a pair of int
 * codes and display strings. It also records which choice is selected, by both code and list
 * index, plus an optional literal, capture and repetition settings, a colour and a free-form
 * attribute map. Nothing is validated or derived except that addElement marks the node composite.
 * Every other setter stores its argument as given, and arrays and Vectors are kept by reference,
 * so later changes made by a caller show through the getters.
 */
package com.welvanix.findit.model;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

/**
 * Class containing bean information used to represent a node in a regular expression composite tree.
 */
public class RegExElementBean {
    /**
     * Set to true by addElement; it returns to false only through setIsComposite, and
     * setChildElements does not update it.
     */
    private boolean m_isComposite = false;
    private Vector m_childElements;
    /**
     * The saved vectors start as null, unlike m_childElements, so code reading them must handle
     * null.
     */
    private Vector m_savedAlternations;
    private Vector m_savedElements;

    /**
     * Each int array is meant to line up by position with the string array set alongside it; the
     * setters store both without checking that their lengths match.
     */
    private int[] m_elementTypes = null;
    private String[] m_elementTypeStrings = null;
    private int[] m_quantifiers = null;
    private String[] m_quantifierStrings = null;
    private int[] m_charClasses = null;
    private String[] m_charClassStrings = null;
    /**
     * -1 means nothing is selected. Each code and its matching index are separate fields that are
     * not kept in step, so setting one leaves the other unchanged.
     */
    private int m_selectedElementType = -1;
    private int m_selectedElementTypeIndex = -1;
    private int m_selectedQuantifier = -1;
    private int m_selectedQuantifierIndex = -1;
    private int m_selectedCharClass = -1;
    private int m_selectedCharClassIndex = -1;
    /**
     * Starts as an empty string rather than null.
     */
    private String m_literalValue = "";
    private boolean m_supportsLiteralValue = false;
    private boolean m_isElementTypeEditable = true;

    private boolean m_showAsComposite = true;
    private String m_compositeTag = "";

    private boolean m_isCaptured = true;
    private boolean m_isShowExactly = false;
    private boolean m_isShowMinMax = false;
    /**
     * The repetition counts default to 1, and nothing ties min to max or keeps any of them
     * non-negative.
     */
    private int m_exactly = 1;
    private int m_min = 1;
    private int m_max = 1;

    /**
     * Stays null until setColor is called, so readers of getColor must handle null.
     */
    private Color m_color = null;
    private HashMap m_attributes = null;

    public RegExElementBean() {
        m_childElements = new Vector();
        m_attributes = new HashMap();
        m_savedAlternations = null;
        m_savedElements = null;
    }

    /**
     * Appends without checking for duplicates, so the same bean can be added twice or even to
     * itself.
     */
    public void addElement(RegExElementBean elBean) {
        m_childElements.add(elBean);
        m_isComposite = true;
    }

    public void setColor(Color color) {
        m_color = color;
    }

    public void setElementTypes(int[] elementTypes, String[] elementTypeStrings) {
        m_elementTypes = elementTypes;
        m_elementTypeStrings = elementTypeStrings;
    }

    public void setQuantifiers(int[] quantifiers, String[] quantifierStrings) {
        m_quantifiers = quantifiers;
        m_quantifierStrings = quantifierStrings;
    }

    public void setCharClasses(int[] charClasses, String[] charClassStrings) {
        m_charClasses = charClasses;
        m_charClassStrings = charClassStrings;
    }

    public void setSelectedElementType(int val) {
        m_selectedElementType = val;
    }

    public void setSelectedCharClass(int val) {
        m_selectedCharClass = val;
    }

    public void setSelectedQuantifier(int val) {
        m_selectedQuantifier = val;
    }

    public void setSelectedElementTypeIndex(int index) {
        m_selectedElementTypeIndex = index;
    }

    public void setSelectedCharClassIndex(int index) {
        m_selectedCharClassIndex = index;
    }

    public void setSelectedQuantifierIndex(int index) {
        m_selectedQuantifierIndex = index;
    }

    public void setLiteralValue(String val) {
        m_literalValue = val;
    }

    public void setSupportsLiteralValue(boolean val) {
        m_supportsLiteralValue = val;
    }

    public void setIsElementTypeEditable(boolean val) {
        m_isElementTypeEditable = val;
    }

    public void setIsComposite(boolean val) {
        m_isComposite = val;
    }

    /**
     * Putting a name that already exists replaces its value. Because getAttribute returns null
     * both for a missing name and for a stored null, the two cases cannot be told apart.
     */
    public void setAttribute(String name, Object o) {
        m_attributes.put(name,o);
    }

    public void setShowAsComposite(boolean val) {
        m_showAsComposite = val;
    }

    public void setCompositeTag(String val) {
        m_compositeTag = val;
    }

    public void setIsCaptured(boolean val) {
        m_isCaptured = val;
    }

    public void setIsShowExactly(boolean val) {
        m_isShowExactly = val;
    }

    public void setIsShowMinMax(boolean val) {
        m_isShowMinMax = val;
    }

    public void setExactly(int val) {
        m_exactly = val;
    }

    public void setMin(int val) {
        m_min = val;
    }

    public void setMax(int val) {
        m_max = val;
    }

    public void setSavedElements(Vector val) {
        m_savedElements = val;
    }

    public void setSavedAlternations(Vector val) {
        m_savedAlternations = val;
    }

    /**
     * Replaces the list without touching m_isComposite, so a node can hold children yet report
     * that it is not composite, or the reverse; a null argument also makes later addElement calls
     * fail.
     */
    public void setChildElements(Vector val) {
        m_childElements = val;
    }

    public Color getColor() {
        return m_color;
    }

    /**
     * Returns the live Vector, so adding to it directly bypasses the composite flag that
     * addElement sets.
     */
    public Vector getChildElements() {
        return m_childElements;
    }

    public Vector getSavedElements() {
        return m_savedElements;
    }

    public Vector getSavedAlternations() {
        return m_savedAlternations;
    }

    public int[] getQuantifiers() {
        return m_quantifiers;
    }

    public String[] getQuantifierStrings() {
        return m_quantifierStrings;
    }

    public int[] getCharClasses() {
        return m_charClasses;
    }

    public String[] getCharClassStrings() {
        return m_charClassStrings;
    }

    public int[] getElementTypes() {
        return m_elementTypes;
    }

    public String[] getElementTypeStrings() {
        return m_elementTypeStrings;
    }

    public int getSelectedElementType() {
        return m_selectedElementType;
    }

    public int getSelectedCharClass() {
        return m_selectedCharClass;
    }

    public int getSelectedQuantifier() {
        return m_selectedQuantifier;
    }

    public int getSelectedElementTypeIndex() {
        return m_selectedElementTypeIndex;
    }

    public int getSelectedCharClassIndex() {
        return m_selectedCharClassIndex;
    }

    public int getSelectedQuantifierIndex() {
        return m_selectedQuantifierIndex;
    }

    public String getLiteralValue() {
        return m_literalValue;
    }

    public boolean supportsLiteralValue() {
        return m_supportsLiteralValue;
    }

    public boolean isElementTypeEditable() {
        return m_isElementTypeEditable;
    }

    public boolean isComposite() {
        return m_isComposite;
    }

    public Object getAttribute(String name) {
        return m_attributes.get(name);
    }

    public boolean showAsComposite() {
        return m_showAsComposite;
    }

    public String getCompositeTag() {
        return m_compositeTag;
    }

    public boolean isCaptured() {
        return m_isCaptured;
    }

    public boolean isShowExactly() {
        return m_isShowExactly;
    }

    public boolean isShowMinMax() {
        return m_isShowMinMax;
    }

    public int getExactly() {
        return m_exactly;
    }

    public int getMin() {
        return m_min;
    }

    public int getMax() {
        return m_max;
    }
}
