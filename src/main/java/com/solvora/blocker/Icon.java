package com.solvora.blocker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 *  Class {@code Icon} simply retrieves an icon from within the JAR.
 */
class Icon
{
    /** Loads and returns the named icon  */
    static synchronized ImageIcon get( final String name )
    {
        ImageIcon icon = icons.get( name );

        if ( icon == null ) {
            // Not loaded yet, so try loading it:
            if ( ( icon = load( "img/" + name + ".png" ) ) != null )
                icons.put( name, icon );
            else if ( ( icon = load( "img/" + name + ".jpeg" ) ) != null )
                icons.put( name, icon );
            else if ( ( icon = load( "img/" + name + ".gif" ) ) != null )
                icons.put( name, icon );
            else
                System.err.println( "No file (.png .jpeg .gif) for requested icon: '"
                    + name + "'" );
        }

        return icon;
    }

    /**
     *  Loads an {@link ImageIcon} from within a JAR.
     *
     *  @return {@code null} if the resource is missing or in case of
     *      {@link IOException}
     */
    private static ImageIcon load( final String filename )
    {
        InputStream   f = null;
        final ByteArrayOutputStream b;
        //
        // Read the entirety of the image within the JAR:
        //
        try {
            // Pick the classloader that loaded _me_ (Icon class)
            if (   ( f = Icon.class.getClassLoader(  ).getResourceAsStream( filename ) )
                != null ) {
                b = new ByteArrayOutputStream(  );

                for ( int n; ( n = f.read( buf ) ) > -1; )
                    b.write( buf, 0, n );

                // OK, data are loaded, now return them as an image
                return new ImageIcon( b.toByteArray(  ) );
            }

            return null;
        } catch ( final IOException x ) {
            return null;
        } finally {

            if ( f != null )
                try {
                    f.close(  );
                } catch ( final IOException x ) {
                }
        }
    }

    private static final Map<String,ImageIcon>      icons = new HashMap<String,ImageIcon>(  );
    private static final byte[]     buf = new byte[256];
}
