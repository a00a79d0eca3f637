package com.welvanix.findit.regex;

/**
 * Wraps one REGEX_ENGINES row by reference, without copying it.
 */
public class RegExProperties
{
    private String[] m_config;
    private int m_firstMcIndex;
    private int m_lastMcIndex;

    public RegExProperties( String[] config ) {
        m_config = config;
        // Parse out the last and first metacharacter index
        try {
            m_firstMcIndex = Integer.parseInt( m_config[ RegExConfig.FIRST_MC_INDEX ] );
            m_lastMcIndex = Integer.parseInt( m_config[ RegExConfig.LAST_MC_INDEX ] );
        } catch( Exception ignore ) {}
    }

    public String getMetaCharacter( int mcIndex ) {
        // Indices outside the configured range give "" rather than null; for the ORO row that is
        // anything outside 3 to 30.
        String ret = "";
        if( mcIndex >= m_firstMcIndex && mcIndex <= m_lastMcIndex ) {
            ret = m_config[ mcIndex ];
        }
        return ret;
    }

    /**
     * No range check; an index beyond the row throws ArrayIndexOutOfBoundsException.
     */
    public String getProperty( int property ) {
        return m_config[ property ];
    }

    /**
     * This routine returns META CHARACTERS in escaped format.
     * For example, asking for the MC_DOT would return '\.'.
     * Meta characters longer than one character are returned as is.
     *
     * @param mcIndex
     * @return
     */
    public String getEscapedMetaCharacter( int mcIndex ) {
        String mc = getMetaCharacter( mcIndex );
        // if the Meta Character is only 1 character,
        // then it's most likely escaped ( \. \? \* etc).
        // However, if it's a more complex meta character,
        // such as '(?' then it can't be escaped so we
        // return it as is
        if( mc.length() == 1 ) {
            return new StringBuffer().append( getMetaCharacter( RegExConfig.MC_ESCAPE ) )
                                     .append( mc ).toString();
        }
        else {
            return mc;
        }
    }
}
