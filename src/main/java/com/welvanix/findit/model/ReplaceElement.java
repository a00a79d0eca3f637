/*
 * Holds one piece of a replacement: either literal text or a reference to a capture group by id,
 * with a type code telling which applies, plus a string-keyed attribute map. A new instance is a
 * literal with empty text and capture id -1. The setters do not keep the type, literal and id
 * consistent with each other.
 */
package com.welvanix.findit.model;

import java.util.HashMap;

/**
 * Class containing bean information used to represent a literal or captured element of a replacement routine.
 */
public class ReplaceElement {
    public static final int TYPE_CAPTURE = 1;
    public static final int TYPE_LITERAL = 2;

    int m_type = TYPE_LITERAL;
    int m_captureId = -1;

    String m_literal = "";
    HashMap m_attributes = new HashMap();

    public int getType() {
        return m_type;
    }

    public String getLiteral() {
        return m_literal;
    }

    public int getCaptureId() {
        return m_captureId;
    }

    public Object getAttribute(String key) {
        return m_attributes.get(key);
    }

    public void setLiteral(String val) {
        m_literal = val;
    }

    public void setCaptureId(int val) {
        m_captureId = val;
    }

    public void setType(int val) {
        m_type = val;
    }

    public void setAttribute(String key, Object val) {
        m_attributes.put(key,val);
    }
}
