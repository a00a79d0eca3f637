/*
 * Keeps one eagerly created registry of regex engines whose names, class names and descriptions
 * are copied from RegExConfig.REGEX_ENGINES at class initialization. getEngineInstance accepts
 * only a class name found in that table. It then loads the class by reflection and calls its
 * constructor that takes a String[], passing the matching configuration row, so every listed
 * engine class needs such a public constructor. Any lookup or construction failure is reported as
 * RegExEngineNotFoundException.
 */
package com.welvanix.findit.regex;

import java.lang.reflect.Constructor;

public class RegExEngineManager
{
    private static RegExEngineManager s_managerInstance = new RegExEngineManager();

    private String[] m_engineNames = null;       // list of all supported regex engines
    private String[] m_engineClasses = null;     // list of supported engine classes
    private String[] m_engineDescriptions = null;// list of supported engine descriptions

    public static RegExEngineManager getInstance() {
        return s_managerInstance;
    }

    /**
     * Calls the lazy getters while every array is still null, so each array is built once here and
     * afterward the getters just return it.
     */
    private RegExEngineManager()
    {
        m_engineNames = getAllEngineNames();
        m_engineClasses = getAllEngineClasses();
        m_engineDescriptions = getAllEngineDescriptions();
    }

    /**
     * Get list of all supported regular expression engines
     * @return
     */
    public String[] getAllEngineNames() {
        if( m_engineNames == null )
        {
            m_engineNames = new String[RegExConfig.REGEX_ENGINES.length];
            for( int i = 0; i < RegExConfig.REGEX_ENGINES.length; i++ ) {
                m_engineNames[i] = RegExConfig.REGEX_ENGINES[i][RegExConfig.ENGINE_NAME];
            }
        }

        // The array returned is the manager's own, so a caller that writes into it changes what
        // every later caller sees.
        return( m_engineNames != null ) ? m_engineNames : new String[0];
    }

    /**
     * Get descriptions for all supported regular expression engines
     * @return
     */
    public String[] getAllEngineDescriptions() {
        if( m_engineDescriptions == null )
        {
            m_engineDescriptions = new String[RegExConfig.REGEX_ENGINES.length];
            for( int i = 0; i < RegExConfig.REGEX_ENGINES.length; i++ ) {
                m_engineDescriptions[i] = RegExConfig.REGEX_ENGINES[i][RegExConfig.ENGINE_DESCRIPTION];
            }
        }
        return ( m_engineDescriptions != null ) ? m_engineDescriptions : new String[0];
    }

    /**
     * Get the full class names for all supported regular expression engines
     * @return
     */
    public String[] getAllEngineClasses() {
        if( m_engineClasses == null )
        {
            m_engineClasses = new String[RegExConfig.REGEX_ENGINES.length];
            for( int i = 0; i < RegExConfig.REGEX_ENGINES.length; i++ ) {
                m_engineClasses[i] = RegExConfig.REGEX_ENGINES[i][RegExConfig.ENGINE_CLASS];
            }
        }
        return m_engineClasses != null ? m_engineClasses : new String[0];
    }


    /**
     * Matching is exact string equality against a configured class name. For example,
     * "com.welvanix.findit.regex.JakartaOROEngine" resolves to row 0 and to the
     * JakartaOROEngine(String[]) constructor.
     */
    public IRegExEngine getEngineInstance( String className )
            throws RegExEngineNotFoundException
    {
        IRegExEngine engine = null;
        int configIndex = -1;

        // Verify we support the regular expression class
        for( int i = 0; i < m_engineClasses.length; i++ ) {
            if( m_engineClasses[i].equals( className )) {
                configIndex = i;
                break;
            }
        }
        if( configIndex == -1 ) {
            throw new RegExEngineNotFoundException();
        }

        // Create instance of the requested regular expression engine
        try {
            // The row's runtime class is String[], which selects the one-argument constructor the
            // engines declare.
            Class configClass = RegExConfig.REGEX_ENGINES[configIndex].getClass();
            Class engineClass = Class.forName( className );
            Class[] parameterTypes = { configClass };
            Object[] initargs = { RegExConfig.REGEX_ENGINES[ configIndex ] };
            Constructor constructor = engineClass.getConstructor( parameterTypes );
            engine = (IRegExEngine)constructor.newInstance( initargs );
        } catch( Exception e ) {
            // Reflection errors, including exceptions thrown by the engine constructor, are
            // printed and then turned into the not-found exception without their cause.
            System.err.println( e );
            throw new RegExEngineNotFoundException();
        }

        return engine;
    }


}
