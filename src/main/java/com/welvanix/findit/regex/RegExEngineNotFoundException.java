/*
 * Signals that getEngineInstance could not resolve or construct an engine.
 */
package com.welvanix.findit.regex;

public class RegExEngineNotFoundException extends Exception
{
}
