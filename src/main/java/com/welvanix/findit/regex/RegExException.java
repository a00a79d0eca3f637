/*
 * Checked regex failure that carries either a wrapped exception or a reason text.
 */
package com.welvanix.findit.regex;

public class RegExException extends Exception
{
    Exception m_wrappedException;
    String m_reason = "";

    public RegExException( Exception e ) {
        m_wrappedException = e;
    }

    public RegExException( String reason ) {
        m_reason = reason;
    }

    /**
     * Prefers the wrapped exception's text and falls back to the reason, which defaults to an
     * empty string.
     */
    public String toString() {
        if( m_wrappedException != null) {
            return m_wrappedException.toString();
        }
        else {
            return m_reason;
        }
    }
}
