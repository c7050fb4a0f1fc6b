package com.solvora.blocker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Class {@code Config} provides key-value configuration data; data
 *  files look a lot like normal <i>.ini</i> files.
 */
class Config
{
    /**
     *  Creates a {@code Config} instance, loading any configuration data
     *  found in the given file; a missing or unreadable file leaves it empty.
     */
    Config( File configFile )
    {
        this.configFile = configFile;
        
        try {
            load();
        } catch ( IOException x ) {
        }
    }

    /**
     * Sets the underlying file for method {@code save()}.
     */
    void setFile( File configFile )
    {
        this.configFile = configFile;
    }

    /**
     *  Removes the property and its value.
     */
    void remove( String key )
    {
        config.remove( key );
    }

    /**
     *  Updates the value of a property.
     */
    void set( String key, String value )
    {
        config.put( key, value );
    }

    /**
     *  Updates the value of a property.
     */
    void set( String key, Number value )
    {
        config.put( key, String.valueOf( value ) );
    }

    /**
     *  Updates the value of a property.
     */
    void set( String key, Boolean value )
    {
        config.put( key, String.valueOf( value ) );
    }

    /**
     *  Saves the current configuration to the configured file. May
     *  throw {@link IOException}.
     */
    void save() throws IOException
    {
        final StringBuilder sb = new StringBuilder();

        for ( String key : config.keySet() )
            sb.append( key ).append( '=' ).append( config.get( key ) ).append( EOLN );

        final OutputStream o = new FileOutputStream( configFile );

        try {
            o.write( sb.toString().getBytes() );
        } finally {
            try { o.flush(); } catch ( IOException x ) {}
            try { o.close(); } catch ( IOException x ) {}
        }
    }

    /**
     *  Gets a string property, if any is provided. May return
     *  {@code null} if the key is unknown.
     */
    String getString( String key )
    { 
        return config.get( key );
    }

    /**
     *  Gets a numeric property, if any is provided, in either
     *  long or double form. May return <tt>null</tt> if the key 
     *  is unknown or the value is not a number.
     */
    Number getNumber( String key )
    {
        String value = config.get( key );

        if ( value != null ) {
            try {
                return Long.parseLong( value );
            } catch ( NumberFormatException x ) {
                try {
                    return Double.parseDouble( value ); 
                } catch ( NumberFormatException x1 ) {
                    return null;
                }
            }
        }
            
        return null;
    }

    /**
     *  Read the configuration file and populate the configuration instance
     */
    private void load() throws IOException
    {
        final BufferedReader f = new BufferedReader( new FileReader( configFile ) );
        
        try {
            String s;
            
            while ( ( s = f.readLine() ) != null ) {
                if ( s.length() > 0 && s.charAt( 0 ) == '#' )
                    continue;
                final int eqPos = s.indexOf( "=" );
                if ( eqPos >= 0 )
                    config.put( s.substring( 0, eqPos ), s.substring( eqPos + 1 ) );
            }

        }
        finally {
            try {
                f.close();
            } catch ( IOException x ) {
            }
        }
    }

    private File configFile;
    private final Map<String,String> config = new LinkedHashMap<String,String>();
    private static final String EOLN = System.getProperty( "line.separator" );
}
