/*
 * Serializes a RegExBuilder to an XML file. A pattern root holds an expressions section with one
 * nested element per RegExElementBean and a replace section with one replaceElement per
 * ReplaceElement. write builds the DOM and hands it to a Transformer, and createElement turns one
 * bean and, recursively, its children into attributes and child tags. The constants are
 * package-visible so that PatternLoader reads exactly the names written here. Failures are kept in
 * m_error and rethrown as IOException.
 */
package com.welvanix.findit.model.io;

import com.welvanix.findit.model.RegExBuilder;
import com.welvanix.findit.model.RegExElementBean;
import com.welvanix.findit.model.ReplaceElement;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a pattern file: the builder's expression tree and replace list as XML. PatternLoader
 * reads it back.
 */
public class PatternWriter {

    // tags
    static final String TAG_PATTERN = "pattern";
    /**
     * Tags nest as pattern, expressions, element, where an element may hold further element tags,
     * and as pattern, replace, replaceElement.
     */
    static final String TAG_EXPRESSIONS = "expressions";
    static final String TAG_ELEMENT = "element";
    static final String TAG_REPLACE = "replace";
    static final String TAG_REPLACE_ELEMENT = "replaceElement";

    // attributes of an element
    static final String ATTR_TYPE = "type";
    static final String ATTR_TYPE_INDEX = "typeIndex";
    /**
     * Holds all element types the bean offers, as comma-separated ints, not only the selected one
     * stored under type.
     */
    static final String ATTR_TYPES = "types";
    static final String ATTR_QUANTIFIER = "quantifier";
    static final String ATTR_QUANTIFIER_INDEX = "quantifierIndex";
    static final String ATTR_CHAR_CLASS = "charClass";
    static final String ATTR_CHAR_CLASS_INDEX = "charClassIndex";
    /**
     * Like type, this name is also used for the attributes of replaceElement tags.
     */
    static final String ATTR_LITERAL = "literal";
    static final String ATTR_SUPPORTS_LITERAL = "supportsLiteral";
    static final String ATTR_TYPE_EDITABLE = "typeEditable";
    static final String ATTR_COMPOSITE = "composite";
    static final String ATTR_SHOW_AS_COMPOSITE = "showAsComposite";
    static final String ATTR_CAPTURED = "captured";
    static final String ATTR_COMPOSITE_TAG = "compositeTag";
    static final String ATTR_SHOW_EXACTLY = "showExactly";
    static final String ATTR_SHOW_MIN_MAX = "showMinMax";
    static final String ATTR_EXACTLY = "exactly";
    static final String ATTR_MIN = "min";
    static final String ATTR_MAX = "max";
    /**
     * A "#rrggbb" hex color, written only when the bean has a color.
     */
    static final String ATTR_COLOR = "color";

    // attributes of a replace element
    static final String ATTR_CAPTURE_ID = "captureId";

    /**
     * Cleared at the start of each write, so it is empty after a write that succeeds.
     */
    private String m_error = "";

    /**
     * The reason of the last failure, or "" when there is nothing to say.
     */
    public String getError() {
        return m_error;
    }

    public void write(String fileName, RegExBuilder builder) throws IOException {
        m_error = "";
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element pattern = doc.createElement(TAG_PATTERN);
            doc.appendChild(pattern);

            // Both sections are written even when their lists are empty, because PatternLoader's
            // getChild fails when either tag is missing.
            Element expressions = doc.createElement(TAG_EXPRESSIONS);
            pattern.appendChild(expressions);
            Vector beans = builder.getExpressions();
            for (int i = 0; i < beans.size(); i++) {
                // Expressions are written in Vector order, and the loader rebuilds its list in
                // that same order.
                expressions.appendChild(createElement(doc, (RegExElementBean) beans.elementAt(i)));
            }

            Element replace = doc.createElement(TAG_REPLACE);
            pattern.appendChild(replace);
            Vector replaceElements = builder.getReplaceElements();
            for (int i = 0; i < replaceElements.size(); i++) {
                ReplaceElement replaceElement = (ReplaceElement) replaceElements.elementAt(i);
                Element el = doc.createElement(TAG_REPLACE_ELEMENT);
                el.setAttribute(ATTR_TYPE, String.valueOf(replaceElement.getType()));
                el.setAttribute(ATTR_CAPTURE_ID, String.valueOf(replaceElement.getCaptureId()));
                el.setAttribute(ATTR_LITERAL, replaceElement.getLiteral());
                replace.appendChild(el);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Indenting adds whitespace text nodes to the file; the loader skips non-element
            // nodes, so they do not change what is read back.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The file is opened only here, after the whole DOM is built, so an exception while
            // building leaves an existing file as it was.
            transformer.transform(new DOMSource(doc), new StreamResult(new File(fileName)));
        }
        catch (Exception e) {
            // An exception without a message falls back to toString, so the error text is never
            // null.
            m_error = e.getMessage() != null ? e.getMessage() : e.toString();
            throw new IOException(m_error, e);
        }
    }

    /**
     * One bean with its children in order. The Swing widgets kept as bean attributes are not
     * written.
     */
    private Element createElement(Document doc, RegExElementBean bean) {
        Element el = doc.createElement(TAG_ELEMENT);
        el.setAttribute(ATTR_TYPE, String.valueOf(bean.getSelectedElementType()));
        el.setAttribute(ATTR_TYPE_INDEX, String.valueOf(bean.getSelectedElementTypeIndex()));
        // Joins the type ids with commas and no spaces, so {3, 5, 7} gives "3,5,7", the form the
        // loader splits on ','.
        StringBuffer types = new StringBuffer();
        int[] elementTypes = bean.getElementTypes();
        for (int i = 0; i < elementTypes.length; i++) {
            if (i > 0) {
                types.append(',');
            }
            types.append(elementTypes[i]);
        }
        el.setAttribute(ATTR_TYPES, types.toString());
        el.setAttribute(ATTR_QUANTIFIER, String.valueOf(bean.getSelectedQuantifier()));
        el.setAttribute(ATTR_QUANTIFIER_INDEX, String.valueOf(bean.getSelectedQuantifierIndex()));
        el.setAttribute(ATTR_CHAR_CLASS, String.valueOf(bean.getSelectedCharClass()));
        el.setAttribute(ATTR_CHAR_CLASS_INDEX, String.valueOf(bean.getSelectedCharClassIndex()));
        el.setAttribute(ATTR_LITERAL, bean.getLiteralValue());
        el.setAttribute(ATTR_SUPPORTS_LITERAL, String.valueOf(bean.supportsLiteralValue()));
        el.setAttribute(ATTR_TYPE_EDITABLE, String.valueOf(bean.isElementTypeEditable()));
        // This flag is written before the children, but the loader applies it after adding them,
        // since adding a child changes it.
        el.setAttribute(ATTR_COMPOSITE, String.valueOf(bean.isComposite()));
        el.setAttribute(ATTR_SHOW_AS_COMPOSITE, String.valueOf(bean.showAsComposite()));
        el.setAttribute(ATTR_CAPTURED, String.valueOf(bean.isCaptured()));
        el.setAttribute(ATTR_COMPOSITE_TAG, bean.getCompositeTag());
        el.setAttribute(ATTR_SHOW_EXACTLY, String.valueOf(bean.isShowExactly()));
        el.setAttribute(ATTR_SHOW_MIN_MAX, String.valueOf(bean.isShowMinMax()));
        el.setAttribute(ATTR_EXACTLY, String.valueOf(bean.getExactly()));
        el.setAttribute(ATTR_MIN, String.valueOf(bean.getMin()));
        el.setAttribute(ATTR_MAX, String.valueOf(bean.getMax()));
        Color color = bean.getColor();
        if (color != null) {
            // Masking with 0xffffff drops the alpha byte so that six hex digits remain: opaque
            // red, RGB 0xffff0000, becomes "#ff0000".
            el.setAttribute(ATTR_COLOR, String.format("#%06x", color.getRGB() & 0xffffff));
        }

        Vector children = bean.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            // Recursion writes the children depth first as nested tags, in the bean's child order.
            el.appendChild(createElement(doc, (RegExElementBean) children.elementAt(i)));
        }
        return el;
    }
}
