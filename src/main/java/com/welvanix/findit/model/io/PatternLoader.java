/*
 * Rebuilds a RegExBuilder from the XML that PatternWriter produces, using its tag and attribute
 * constants. load parses the file and checks the root tag. Each top-level element under the
 * expressions section becomes a RegExElementBean through createBean, which recurses into nested
 * elements, and each replace entry becomes a ReplaceElement. A parser error, a missing section or
 * an unparsable number is recorded in m_error and rethrown as an IOException.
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

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a pattern file written by PatternWriter into a new RegExBuilder.
 */
public class PatternLoader {

    /**
     * Message of the last failed load; load clears it first, so it is empty again after a load
     * that succeeds.
     */
    private String m_error = "";

    /**
     * The reason of the last failure, or "" when there is nothing to say.
     */
    public String getError() {
        return m_error;
    }

    public RegExBuilder load(String fileName) throws IOException {
        m_error = "";
        try {
            Element pattern = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
            if (!PatternWriter.TAG_PATTERN.equals(pattern.getTagName())) {
                throw new IOException(fileName + " is not a pattern file");
            }

            Vector expressions = new Vector();
            // Only direct children tagged element count here; deeper ones are read by createBean
            // as children of their parent bean. Both sections must exist, even if empty, or
            // getChild throws.
            Element[] beans = getChildren(getChild(pattern, PatternWriter.TAG_EXPRESSIONS), PatternWriter.TAG_ELEMENT);
            for (int i = 0; i < beans.length; i++) {
                expressions.add(createBean(beans[i]));
            }

            Vector replaceElements = new Vector();
            Element[] replaces = getChildren(getChild(pattern, PatternWriter.TAG_REPLACE), PatternWriter.TAG_REPLACE_ELEMENT);
            for (int i = 0; i < replaces.length; i++) {
                ReplaceElement replaceElement = new ReplaceElement();
                // The replace entry reuses the type and literal attribute names of expression
                // elements; the writer sets the same three attributes on each entry.
                replaceElement.setType(getInt(replaces[i], PatternWriter.ATTR_TYPE));
                replaceElement.setCaptureId(getInt(replaces[i], PatternWriter.ATTR_CAPTURE_ID));
                replaceElement.setLiteral(replaces[i].getAttribute(PatternWriter.ATTR_LITERAL));
                replaceElements.add(replaceElement);
            }

            return new RegExBuilder(expressions, replaceElements);
        }
        catch (Exception e) {
            // Every exception lands here, including the IOExceptions thrown above; one with no
            // message is described by its toString, which gives at least the class name.
            m_error = e.getMessage() != null ? e.getMessage() : e.toString();
            throw new IOException(m_error, e);
        }
    }

    private RegExElementBean createBean(Element el) {
        RegExElementBean bean = new RegExElementBean();

        // The types attribute is a comma list: "3,5,7" splits into three strings and becomes {3,
        // 5, 7}, while a non-number makes parseInt throw and the load fail.
        String[] typeValues = el.getAttribute(PatternWriter.ATTR_TYPES).split(",");
        int[] types = new int[typeValues.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = Integer.parseInt(typeValues[i]);
        }
        bean.setElementTypes(types, RegExBuilder.getStringsForElems(types));
        // The quantifier and character class lists are not stored in the file, so every loaded
        // bean gets the full lists from RegExBuilder, and only the selections below come from the
        // file.
        bean.setQuantifiers(RegExBuilder.QUANTIFIER_LIST, RegExBuilder.getStringsForElems(RegExBuilder.QUANTIFIER_LIST));
        bean.setCharClasses(RegExBuilder.CHAR_CLASS, RegExBuilder.getStringsForElems(RegExBuilder.CHAR_CLASS));

        bean.setSelectedElementType(getInt(el, PatternWriter.ATTR_TYPE));
        bean.setSelectedElementTypeIndex(getInt(el, PatternWriter.ATTR_TYPE_INDEX));
        bean.setSelectedQuantifier(getInt(el, PatternWriter.ATTR_QUANTIFIER));
        bean.setSelectedQuantifierIndex(getInt(el, PatternWriter.ATTR_QUANTIFIER_INDEX));
        bean.setSelectedCharClass(getInt(el, PatternWriter.ATTR_CHAR_CLASS));
        bean.setSelectedCharClassIndex(getInt(el, PatternWriter.ATTR_CHAR_CLASS_INDEX));
        bean.setLiteralValue(el.getAttribute(PatternWriter.ATTR_LITERAL));
        bean.setSupportsLiteralValue(getBoolean(el, PatternWriter.ATTR_SUPPORTS_LITERAL));
        bean.setIsElementTypeEditable(getBoolean(el, PatternWriter.ATTR_TYPE_EDITABLE));
        bean.setShowAsComposite(getBoolean(el, PatternWriter.ATTR_SHOW_AS_COMPOSITE));
        bean.setIsCaptured(getBoolean(el, PatternWriter.ATTR_CAPTURED));
        bean.setCompositeTag(el.getAttribute(PatternWriter.ATTR_COMPOSITE_TAG));
        bean.setIsShowExactly(getBoolean(el, PatternWriter.ATTR_SHOW_EXACTLY));
        bean.setIsShowMinMax(getBoolean(el, PatternWriter.ATTR_SHOW_MIN_MAX));
        bean.setExactly(getInt(el, PatternWriter.ATTR_EXACTLY));
        bean.setMin(getInt(el, PatternWriter.ATTR_MIN));
        bean.setMax(getInt(el, PatternWriter.ATTR_MAX));
        // The color attribute is optional: the writer leaves it out for a bean without a color,
        // and then setColor is not called. Color.decode reads the "#rrggbb" form, so "#ff0000"
        // gives opaque red.
        if (el.hasAttribute(PatternWriter.ATTR_COLOR)) {
            bean.setColor(Color.decode(el.getAttribute(PatternWriter.ATTR_COLOR)));
        }

        Element[] children = getChildren(el, PatternWriter.TAG_ELEMENT);
        for (int i = 0; i < children.length; i++) {
            bean.addElement(createBean(children[i]));
        }
        // set after the children, since adding a child marks the bean composite
        bean.setIsComposite(getBoolean(el, PatternWriter.ATTR_COMPOSITE));

        return bean;
    }

    private Element getChild(Element parent, String tag) throws IOException {
        Element[] children = getChildren(parent, tag);
        if (children.length == 0) {
            throw new IOException("missing <" + tag + ">");
        }
        return children[0];
    }

    private Element[] getChildren(Element parent, String tag) {
        Vector children = new Vector();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text nodes, such as the indentation whitespace added by the writer's transformer,
            // and elements with other tags are skipped.
            if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
                children.add(node);
            }
        }
        return (Element[]) children.toArray(new Element[children.size()]);
    }

    private int getInt(Element el, String attribute) {
        // DOM getAttribute returns "" for an absent attribute, and parseInt then throws
        // NumberFormatException, so every numeric attribute is required.
        return Integer.parseInt(el.getAttribute(attribute));
    }

    private boolean getBoolean(Element el, String attribute) {
        // Only the text "true", in any case, gives true; an absent attribute reads as "" and so as
        // false.
        return Boolean.valueOf(el.getAttribute(attribute)).booleanValue();
    }
}
