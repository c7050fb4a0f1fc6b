/*
 * Builds the single window panel of a time-limiting blocker: a header with an hourglass and a logo
 * icon, a card area that switches among status, password and settings, and a footer whose messages
 * a background Status thread fades out. All persistent state lives in the shared Config under keys
 * such as time-remaining, time-credited, password-hash, time-begin and allow-<day>, and each
 * change is saved as it is made. Clicking the logo moves between the cards, and entering the right
 * password opens settings. Clicking the hourglass moves the balance into time-credited and starts
 * a Monitor. Restoring the window stops it and charges the time used. While no monitor runs,
 * window and mouse events keep forcing the frame back to the front.
 */
package com.solvora.blocker;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 *  The GUI is the top-level JPanel embedded in the JFrame, and it both
 *  displays and handles changes to the times when events occur.
 */
class GUI extends JPanel implements ActionListener, FocusListener,
MouseListener, WindowListener
{
    /**
     *  Creates the GUI inside the given frame, backed by the given
     *  configuration.
     */
    GUI( final JFrame frame, final Config config )
    {
        super( new BorderLayout() );

        this.frame = frame;
        this.config = config;

        // Registering here lets the window handlers below pull the frame back up whenever no
        // monitor is running.
        frame.addWindowListener( this );

        setBackground( Color.black );
        setOpaque( true );

        Dimension    dim = getToolkit().getScreenSize();
        // Outer padding is 15% of the smaller screen side less 320 pixels; for a 1920x1080 screen
        // that is (1080 - 320) * 0.15 = 114 pixels on every edge.
        border       = (int)( ( Math.min( dim.width, dim.height ) - 320 ) * 0.15 );

        int dd = 0;
        // One field per entry of Times.days(); the loop variable only counts, and the array has
        // seven slots, so Times.days() must not yield more than seven names.
        for ( final String day : Times.days() )
            times[dd++] = new JTextField();

        // The question marks are overwritten by fixStatusFields at the end of the constructor.
        timeRemaining   = mkLabel( "?" );
        settingsTimeRemaining = mkLabel( "?" );

        setFont( timeCredited = new JTextField() );

        // This initial text is replaced at once by the welcome message that the Status constructor
        // sets.
        footer  = mkLabel( "Ta-da!" );
        // The Status thread owns the footer from here on, setting and fading its text; it is
        // started right away so the welcome message fades too.
        status  = new Status( footer );

        status.start();

        // --- Header with the timer and logo icons:
        final JPanel header = new JPanel( new BorderLayout() );
        header.setOpaque( false );
        header.add( iconTime, BorderLayout.WEST );
        header.add( iconLogo, BorderLayout.EAST );
        header.setBorder( BorderFactory.createEmptyBorder( 0, 0, 32, 0 ) );
        iconTime.setToolTipText( "<html>If you have time remaining,<br>"
            + "then click this hour glass<br>"
            + "to access your computer.<br><br>"
            + "As time runs out you may<br>"
            + "hear some beepings sounds.<br><br>"
            + "<b>Important</b>: Click the icon<br>"
            + "when you are done, otherwise<br>"
            + "your time continues to run!" );

        // Main.isArchaicJava picks the grid-based form instead of the GroupLayout one; the
        // settings card below is chosen the same way.
        final Form       statusLayout = Main.isArchaicJava ? new Form14() : new Form15();
        statusLayout.add( mkLabel( "Time Remaining:" ), timeRemaining );

        final Form       passwordLayout = Main.isArchaicJava ? new Form14() : new Form15();
        passwordLayout.setOpaque( false );
        passwordLayout.add( mkLabel( "Password" ), password );

        // Place the "Add Minutes" button into the creditLayout
        final JPanel     creditLayout = new JPanel( new BorderLayout() );
        // Right-aligned flow with a blank label as a spacer before the Add Minutes button, which
        // sits east of the minutes field.
        final JPanel        creditButtonPane = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 0 ) );
        creditButtonPane.add( mkLabel( "  " ) );
        creditButtonPane.add( addCredit );
        final JPanel     creditPane = new JPanel( new BorderLayout() );
        creditPane.add( timeCredited, BorderLayout.CENTER );
        creditPane.add( creditButtonPane, BorderLayout.EAST );
        creditLayout.add( creditPane, BorderLayout.NORTH );
        creditPane.setOpaque( false );
        creditLayout.setOpaque( false );
        creditButtonPane.setOpaque( false );

        // Place the "Quit Blocker" button into the exitLayout
        final JPanel     exitPane = new JPanel( new BorderLayout() );
        exitPane.add( exit, BorderLayout.EAST );
        final JPanel     exitLayout = new JPanel( new BorderLayout() );
        exitLayout.add( exitPane, BorderLayout.NORTH );
        exitPane.setOpaque( false );
        exitLayout.setOpaque( false );

        final Form       settingsLayout = Main.isArchaicJava ? new Form14() : new Form15();
        // Use the same settings layout to hold the Credit layout
        settingsLayout.setOpaque( false );
        settingsLayout.add( mkLabel( "Time Remaining:" ), settingsTimeRemaining );
        settingsLayout.add( mkLabel( "Time Credited:" ), creditLayout );
        // dd runs alongside the field loop so each row's label names the day at the same index
        // Times.days() had when the fields were created.
        dd = 0;
        for ( final JTextField f : times ) {
            settingsLayout.add( mkLabel( "Times allowed on " + Times.dayName( dd ) + "s:" ), f );
            setFont( f );
            // Both Enter and leaving a day field run updateTime, which rewrites the text in
            // normalized form and saves it as allow-<day>.
            f.addActionListener( this );
            f.addFocusListener( this );
            dd++;
        }
        settingsLayout.add( mkLabel( "New Password #1:" ), newPassword1 );
        settingsLayout.add( mkLabel( "New Password #2:" ), newPassword2 );
        // An empty label keeps the Quit button in the field column, below the password rows.
        settingsLayout.add( "", exitLayout );

        // The card names here must match the strings stored in showing, which mouseClicked
        // compares against.
        cardsP = new JPanel( cards = new CardLayout() );
        cardsP.setOpaque( false );
        cardsP.add( statusLayout, "status" );
        cardsP.add( passwordLayout, "password" );
        cardsP.add( settingsLayout, "settings" );

        // Create a knock-off panel to contain the user choice panel
        // so that it can be positioned atop, flush against the header:
        final JPanel q = new JPanel( new BorderLayout(  ) );
        q.setOpaque( false );
        q.add( cardsP, BorderLayout.NORTH );

        add( header, BorderLayout.NORTH );
        add( q, BorderLayout.CENTER );
        add( footer, BorderLayout.SOUTH );
        setBorder( BorderFactory.createEmptyBorder( border, border, border, border ) );
        // Starting on the status card also sets showing, which mouseClicked reads on the first
        // click.
        showStatus();

        // Arm the listeners
        password.addActionListener( this );
        password.addFocusListener( this );
        // Clicks on the two icons drive every card change and session start; see mouseClicked.
        iconLogo.addMouseListener( this );
        iconTime.addMouseListener( this );
        addCredit.addActionListener( this );
        exit.addActionListener( this );

        // Runs last because it writes into labels and fields created above.
        fixStatusFields();
    }

    /**
     * Copies time-remaining and time-credited from config into the labels. A missing or
     * non-numeric key makes getNumber return null, and the NullPointerException from longValue is
     * caught to show None; for example time-credited 900000 shows as 15 minutes, and 0 shows as 0
     * minutes.
     */
    private void fixStatusFields()
    {
        // Set the main time remaining value:
        try {
            final long n = config.getNumber( "time-remaining" ).longValue();
            // The status card shows hours and minutes only; the settings card adds seconds.
            timeRemaining.setText( millisToText( n, false ) );
            settingsTimeRemaining.setText( millisToText( n, true ) );
        } catch ( Exception x ) {
            timeRemaining.setText( "None" );
            settingsTimeRemaining.setText( "None" );
        }

        // Set the time-credited value:
        try {
            final long n = config.getNumber( "time-credited" ).longValue();
            timeCredited.setText( ( n / 60000L ) + " minutes" );
        } catch ( Exception x ) {
            timeCredited.setText( "None" );
        }
    }

    /**
     *  Converts a millisecond value into a string representing the
     *  most meaningful chunks, being hours, minutes, and optionally
     *  seconds (see parameter <tt>toSeconds</tt>).
     */
    static String millisToText( long n, final boolean toSeconds )
    {
        // Anything under one minute, including negative values, reads None even when seconds are
        // requested, so for larger inputs at least one hour or minute part is written and the
        // result is never empty.
        if ( n < 60000L )
            return "None";

        boolean     needSep = false;
        final StringBuilder sb = new StringBuilder();

        // Example with seconds: 3,725,000 ms gives 1 hour and leaves 125,000, which gives 2
        // minutes and leaves 5,000, giving 1 hour, 2 minutes, 5 seconds.
        if ( n >= 3600000L ) {
            final long       h = n / 3600000L;
            sb.append( h ).append( " hour" + ( h == 1 ? "" : "s" ) );
            n %= 3600000L;
            needSep = true;
        }

        if ( n >= 60000L ) {

            // needSep adds a comma only between parts actually written; exactly 3,600,000 ms
            // yields just 1 hour because the zero-minute part is skipped.
            if ( needSep )
                sb.append( ", " );

            final long       m = n / 60000L;
            sb.append( m ).append( " minute" + ( m == 1 ? "" : "s" ) );
            n %= 60000L;
            needSep = true;

        }

        // Leftover milliseconds below one second are dropped, not rounded.
        if ( toSeconds && n >= 1000L ) {

            if ( needSep )
                sb.append( ", " );

            final long       s = n / 1000L;
            sb.append( s ).append( " second" + ( s == 1 ? "" : "s" ) );
            n %= 1000L;
            needSep = true;

        }

        return sb.toString();
    }

    /**
     *  Returns the hex-encoded SHA-1 digest of the given password
     *  string.
     */
    private String digest( final String password )
    {
        try {
            final MessageDigest sha1 = MessageDigest.getInstance( "SHA1" );
            final byte[] digest = sha1.digest( password.getBytes(  ) );
            final StringBuilder sb = new StringBuilder(  );
            // Each byte becomes two lowercase hex digits, so a SHA-1 digest gives 40 characters; a
            // negative byte such as -1 prints as its unsigned form ff.
            for ( int i = 0; i < digest.length; i++ )
                sb.append( String.format( "%02x", digest[i] ) );
            return sb.toString(  );
        } catch ( NoSuchAlgorithmException x ) {
            return password;
        }
    }

    private static void setFont( final JComponent c )
    {
        c.setFont( font );
    }

    /**
     * White bold text on a transparent label with 16 pixels of right padding, which separates each
     * label from its field.
     */
    private static JLabel mkLabel( final String text )
    {
        final JLabel l = new JLabel( text );
        l.setForeground( Color.white );
        l.setBackground( Color.black );
        l.setOpaque( false );
        l.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 16 ) );
        setFont( l );
        return l;
    }

    private static JLabel mkIcon( final String name )
    {
        // Icon.get returns null when no image file exists, which gives an empty label.
        final JLabel l = new JLabel( Icon.get( name ) );
        l.setOpaque( false );
        return l;
    }

    /**
     * Same null-to-exception pattern as fixStatusFields: a missing or non-numeric key reads as 0,
     * and a fractional value is truncated by longValue.
     */
    private long getNumber( final Config config, final String name )
    {
        try {
            return config.getNumber( name ).longValue(  );
        } catch ( final Exception x ) {
            return 0L;
        }
    }

    /* 
     *  Restores the window if it was minimized and brings it to the
     *  front; keeps the window up while no monitor is running.
     */
    void forceDeiconify()
    {
        int extendedState = frame.getExtendedState(  );

        if ( ( extendedState & Frame.ICONIFIED ) != 0 ) {
            // XOR clears only the ICONIFIED bit, so other extended-state bits such as maximized
            // are kept.
            extendedState ^= Frame.ICONIFIED;
            frame.setExtendedState( extendedState );
        }

        frame.toFront(  );
    }

    void showStatus()
    {
        // showing records the current card name, since the click handlers branch on it.
        cards.show( cardsP, showing = "status" );
    }

    void showPassword()
    {
        cards.show( cardsP, showing = "password" );
        // Focus goes straight to the field for typing; when it later loses focus, focusLost
        // returns to the status card.
        password.requestFocusInWindow(  );
    }

    void showSettings()
    {
        cards.show( cardsP, showing = "settings" );
        timeCredited.requestFocusInWindow(  );
        // Moving focus away from the password field fires a focusLost on it later; the flag makes
        // that one event be skipped, so the settings card stays up.
        ignoreLostFocus = true;
    }

    /**
     *  Called from <tt>focusLost()</tt> and <tt>actionPerformed()</tt>,
     *  this normalizes a day-of-week time entry and writes it out.
     *
     *  @param  o   The component; only the day-of-week
     *      <tt>JTextField</tt> time entries are handled.
     */
    private void updateTime( final Object o )
    {
        // The linear search maps the event source to its day index; a source that is not a day
        // field matches nothing, which is why actionPerformed and focusLost can pass any component
        // here.
        for ( int dd = 0; dd < times.length; dd++ )
            if ( o == times[dd] ) {
                final String day = Times.days(  )[dd];
                // The parsed spans are joined back with commas from their toString forms, so the
                // field shows and the config stores the same normalized text.
                final List<TimeSpan> t = Times.parse( times[dd].getText(  ) );

                // Now rewrite it according to the standard:
                boolean     isFirst = true;
                final StringBuilder sb = new StringBuilder(  );

                for ( final TimeSpan ts : t ) {
                    if ( isFirst )
                        isFirst = false;
                    else
                        sb.append( "," );
                    sb.append( ts.toString(  ) );
                }

                times[dd].setText( sb.toString(  ) );
                config.set( "allow-" + day, sb.toString(  ) );

                try {
                    // Each edit saves the whole config; a failed save keeps the in-memory value
                    // and only reports the error.
                    config.save(  );
                } catch ( IOException x ) {
                    status.setMessage( "Could not save the settings: " + x.getMessage(  ) );
                }
            }
    }

    /** Note that actions when in "settings" mode happen on click events. */
    public void actionPerformed( final ActionEvent e )
    {
        // Sources are Enter in the password field, the two buttons, and Enter in any day field.
        final Object o = e.getSource(  );

        if ( o == password ) {
            final String pwd = String.valueOf( password.getPassword(  ) );
            final String passwordHash = config.getString( "password-hash" );

            // With no stored hash a fixed default password unlocks settings; once password-hash
            // exists only the SHA-1 hex of the typed text is compared, and the default stops
            // working.
            if ( ( passwordHash == null && pwd.equals( "ChangeMe!" ) )
                || ( passwordHash != null && passwordHash.equals( digest( pwd ) ) ) ) {
                int dd = 0;
                // Reloads each day field from its allow-<day> key before settings appear, so
                // unsaved text from an earlier visit is discarded.
                for ( final String day : Times.days(  ) )
                    times[dd++].setText( config.getString( "allow-" + day ) );
                showSettings(  );
                status.setMessage( "Click on the Mammoth again to exit Administrator mode." );
            } else {
                // An empty entry costs nothing; any other wrong entry deducts five minutes from
                // the balance.
                if ( pwd.length(  ) > 0 ) {
                    try {
                        long   n = getNumber( config, "time-remaining" );

                        // Penalty example: 720,000 ms drops to 420,000; 330,000 drops to 30,000,
                        // which is under a minute and so becomes 0; a balance already under one
                        // minute also becomes 0.
                        if ( n >= 60 * 1000L ) {
                            n -= 5 * 60 * 1000L;

                            if ( n < 60 * 1000L ) {
                                status.setMessage( "Bad password entry has cost you all your remaining time!" );
                                n = 0;
                            } else
                                status.setMessage( "Bad password entry has cost you 5 minutes of time!" );
                        } else {
                            status.setMessage( "Oh, I'm gonna tell if you don't stop right now!" );
                            n = 0;
                        }

                        config.set( "time-remaining", n );
                        config.save(  );
                    } catch ( Exception x ) {
                        status.setMessage( "Could not save the settings: " + x.getMessage(  ) );
                    }

                    // Refreshes the labels even when saving failed, since the in-memory config
                    // already holds the new value.
                    fixStatusFields(  );
                } else
                    status.setMessage( "Phew, that was close, eh?" );

                showStatus(  );
            }
        } else if ( o == addCredit ) {
            // Translate time-credited field into minutes:
            try {
                // Reads an optional leading minus, then digits, stopping at the first other
                // character; so 15 minutes, the text fixStatusFields writes, reads as 15, and None
                // or empty text reads as 0.
                String s = timeCredited.getText().trim();
                int sLen = s.length();
                boolean isNegative = false;
                long n = 0;
        
                for ( int i = 0; i < sLen; i ++ ) {
                    char c = s.charAt( i );
                    if ( i == 0 && c == '-' )
                        isNegative = true;
                    else if ( c >= '0' && c <= '9' )
                        n = n * 10 + ( c - '0' );
                    else break;
                }
                
                if ( isNegative )
                    n = -n;
                    
                // Now add these minutes to the time-remaining value
                long r;
                try {
                    r = config.getNumber( "time-remaining" ).longValue();
                } catch ( Exception x ) {
                    r = 0L;
                }
                
                // Minutes become milliseconds and are added to the balance, so a negative entry
                // removes time; 30 adds 1,800,000. Zeroing time-credited makes the field show 0
                // minutes after the refresh.
                config.set( "time-remaining", r + ( n * 1000 * 60 ) );
                config.set( "time-credited", 0 );
                config.save();
                
            } catch ( Exception x ) {
                status.setMessage( "Could not save the settings: " + x.getMessage(  ) );
            }
            
            // Refresh the status fields
            fixStatusFields();

        } else if ( o == exit )
            System.exit( 0 ); // Here we exit
        else
            updateTime( o );
    }

    public void focusGained( FocusEvent e )
    {
    }

    public void focusLost( FocusEvent e )
    {
        // The password field and the day fields share this listener; leaving the password field
        // returns to the status card unless showSettings has just moved focus away after a correct
        // password.
        final Component c = e.getComponent(  );

        if ( c == password ) {
            if ( ignoreLostFocus )
                ignoreLostFocus = false;
            else
                showStatus(  );
        } else
            updateTime( c );

    }

    public void mouseEntered( MouseEvent e )
    {
    }

    public void mouseExited( MouseEvent e )
    {
        // Only the two icons carry this listener, so while no monitor runs, moving the pointer off
        // either one raises the frame again.
        if ( monitor == null )
            forceDeiconify(  );
    }

    public void mousePressed( MouseEvent e )
    {
    }

    public void mouseReleased( MouseEvent e )
    {
    }

    public void mouseClicked( MouseEvent e )
    {
        // The logo walks the cards: status to password, password back to status, and settings back
        // to status after saving any new password. The hourglass acts only on the status card.
        final Component o = e.getComponent(  );

        if ( o == iconLogo ) {
            // Config
            if ( "status".equals( showing ) ) {
                // Clears every password field so nothing typed on an earlier visit carries over,
                // and resets the flag so that leaving the field this time does return to status.
                ignoreLostFocus = false;
                password.setText( "" );
                newPassword1.setText( "" );
                newPassword2.setText( "" );
                showPassword(  );
                status.setMessage( "If you enter the password wrong, you will lose 5 minutes of time." );
            } else if ( "password".equals( showing ) ) {
                showStatus(  );
                status.setMessage( "Phew, that was close, eh?" );
            } else if ( "settings".equals( showing ) ) {
                // Ensure new passwords match and _then_ save them.
                if ( newPassword1.getPassword(  ).length > 0 ) {
                    // Only a non-empty first field triggers a change; an empty one leaves settings
                    // without saving. On a mismatch the settings card stays open for another try.
                    final String pwd1 = new String( newPassword1.getPassword(  ) );
                    final String pwd2 = new String( newPassword2.getPassword(  ) );

                    if ( pwd1.equals( pwd2 ) ) {
                        try {
                            // Only the digest is stored; actionPerformed compares the next
                            // password entry against it.
                            config.set( "password-hash", digest( pwd1 ) );
                            config.save(  );
                            status.setMessage( "Your password has been updated successfully." );
                        } catch ( IOException x ) {
                            status.setMessage( "Could not save the settings: " + x.getMessage(  ) );
                        }

                        showStatus(  );
                    } else
                        status.setMessage( "Your two passwords did not match. Try again!" );
                } else
                    showStatus(  );
            }
        } else if ( o == iconTime ) {

            if ( "status".equals( showing ) ) {
                showStatus(  );

                // First ensure that TIME is REMAINING
                final long   remain = getNumber( config, "time-remaining" );

                // At least one minute must remain, the same threshold below which millisToText
                // shows None.
                if ( remain >= 60 * 1000 ) {
                    // Then ensure that we're IN WINDOW
                    final Times  times = new Times( config );
                    final int   minutes = times.minutesRemaining(  );

                    // A non-positive minutesRemaining blocks the session even when time remains.
                    if ( minutes > 0 ) {
                        // The session length is the smaller of the balance and the allowed
                        // minutes: 5,400,000 ms remaining with 30 minutes allowed gives 1,800,000
                        // ms.
                        final long   time = Math.min( remain, minutes * 1000 * 60 );
                        // The whole balance, not the capped session length, moves into
                        // time-credited; windowDeiconified later subtracts the monitored time and
                        // returns the rest to time-remaining.
                        config.set( "time-credited", remain );
                        config.set( "time-remaining", 0 );
                        config.set( "time-begin", new Date(  ).toString(  ) );

                        try {
                            config.save(  );
                            System.err.println( "Monitor active for " + ( time / 60000 ) + " minutes" );
                            // Start running the systray shutdown monitor
                            monitor = new Monitor( frame, config, System.currentTimeMillis(  ) + time );
                            monitor.start(  );
                        } catch ( IOException x ) {
                            // A failed save puts both in-memory keys back, so no session starts
                            // and the next attempt begins from the same balance.
                            config.set( "time-remaining", remain );
                            config.set( "time-credited", 0 );
                            status.setMessage( "Could not save the settings, so your time was not started: " + x.getMessage(  ) );
                        }
                    } else
                        status.setMessage( "Although you have time remaining, you're not supposed to be using your computer at this time." );

                } else
                    status.setMessage( "Sorry, but you have no time remaining!" );
            } else if ( "password".equals( showing ) )
                status.setMessage( "Phew, that was close, eh?" );
        }
    }

    public void windowOpened( WindowEvent e )
    {
    }

    public void windowClosing( WindowEvent e )
    {
        // Without a running session a close request restores and raises the frame instead of
        // leaving it hidden.
        if ( monitor == null )
            forceDeiconify(  );
    }

    public void windowClosed( WindowEvent e )
    {
    }

    public void windowActivated( WindowEvent e )
    {
    }

    public void windowDeactivated( WindowEvent e )
    {
        // Switching to another window while locked brings the frame to the front again.
        if ( monitor == null )
            forceDeiconify(  );
    }

    public void windowIconified( WindowEvent e )
    {
        // Minimizing while locked is undone at once by clearing the iconified bit.
        if ( monitor == null )
            forceDeiconify(  );
    }

    public void windowDeiconified( WindowEvent e )
    {
        // Restoring the window ends a session: the monitor is told to stop, and the join makes
        // sure its total is final before getTotalTime is read.
        if ( monitor != null ) {
            monitor.die(  );

            try {
                // Wait for time calculation to complete
                monitor.join(  );
            } catch ( InterruptedException x ) {
            }

            showStatus(  );

            // Retrieve credited time
            long   credit = getNumber( config, "time-credited" );

            // Subtract monitored time
            credit -= monitor.getTotalTime(  );

            // Example: 5,400,000 credited minus 1,200,000 used stores 4,200,000 and reports 1
            // hour, 10 minutes remaining; a negative result is stored as 0, and the message checks
            // the unclamped value.
            try {
                // Write back out to config file
                config.set( "time-remaining", credit < 0 ? 0 : credit );
                config.set( "time-credited", 0 );
                config.save(  );

                // Show it in the status message if > 60 seconds remain
                if ( credit < 60 * 1000 )
                    status.setMessage( "You are out of time!" );
                else
                    status.setMessage( "You have " + millisToText( credit, false ) + " remaining." );

            } catch ( IOException x ) {
                status.setMessage( "Could not save the settings: " + x.getMessage(  ) );
            }

            // Clearing the reference ends the session, so the window handlers resume forcing the
            // frame to the front.
            monitor = null;
            fixStatusFields(  );
        }
    }

    /**
     *  Shows status messages in a JLabel; each message stays for up to
     *  10 seconds, then fades to black over about 2.5 seconds and is
     *  cleared. A new {@link Status#setMessage(String)} restarts this.
     */
    private class Status extends Thread
    {
        /** Initializes a {@code Status} daemon thread. */
        Status( final JLabel status )
        {
            // As a daemon, this endless loop does not keep the JVM alive after the window code
            // exits.
            setDaemon( true );
            this.status = status;
            setMessage( "Welcome!" );
        }

        /**
         *  Sets a new message, which initially displays in white but
         *  then fades to black.
         */
        void setMessage( final String text )
        {
            // The label serves as the shared lock: shown is read and changed only while holding
            // it, and the counter lets queued fade steps from an older message see that they are
            // out of date.
            synchronized ( status ) {
                status.setText( text );
                status.setForeground( colors[0] );
                shown++;
                // The interrupt wakes run from either wait, or makes its next wait throw at once,
                // so the loop restarts the 10-second hold for the new message.
                interrupt(  );
            }
        }

        /** {@inheritDoc} */
        @Override
        public void run(  )
        {
            for ( ; ; )
                try {
                    synchronized ( status ) {
                        // The message number captured here tags every step this cycle queues.
                        final int message = shown;
                        // After a full cycle the label is empty, and later cycles repeat the steps
                        // on that empty label until the next message arrives.
                        status.wait( 10000 );   // wait up to 10 seconds

                        // wait(), unlike sleep(), frees the lock for setMessage()
                        for ( int ii = 0; ii < colors.length; ii++ ) {
                            show( message, colors[ii], null );
                            // Twenty colors at 125 ms apiece give the 2.5 second fade from white
                            // to black.
                            status.wait( 125 );
                        }

                        // The text is blanked only after the label has reached black.
                        show( message, null, "" );
                    }
                } catch ( final InterruptedException x ) {
                    // a new message restarts the cycle
                }
        }

        /** Applies one fade step on the event thread, unless a newer message came since. */
        private void show( final int message, final Color color, final String text )
        {
            // Swing updates run on the event dispatch thread, so each step is queued there and
            // rechecks shown under the same lock before touching the label.
            SwingUtilities.invokeLater( new Runnable(  ) {
                public void run(  )
                {
                    synchronized ( status ) {
                        if ( message != shown )
                            return;
                        if ( color != null )
                            status.setForeground( color );
                        if ( text != null )
                            status.setText( text );
                    }
                }
            } );
        }

        /**
         * Gray levels from white down to black, applied in order; the first entry is the white
         * setMessage uses.
         */
        private final Color[]       colors = {
                new Color( 255, 255, 255 ),
                new Color( 250, 250, 250 ), new Color( 244, 244, 244 ),
                new Color( 237, 237, 237 ), new Color( 229, 229, 229 ),
                new Color( 220, 220, 220 ), new Color( 210, 210, 210 ),
                new Color( 199, 199, 199 ), new Color( 187, 187, 187 ),
                new Color( 174, 174, 174 ), new Color( 160, 160, 160 ),
                new Color( 155, 155, 155 ), new Color( 139, 139, 139 ),
                new Color( 121, 121, 121 ), new Color( 102, 102, 102 ),
                new Color( 82, 82, 82 ), new Color( 61, 61, 61 ),
                new Color( 39, 39, 39 ), new Color( 16, 16, 16 ),
                new Color( 0, 0, 0 )
        };

        private final JLabel status;
        private int shown;
    }

    /**
     * Set by showSettings to skip exactly one focusLost on the password field; cleared when used
     * or when the logo opens the password card.
     */
    private boolean ignoreLostFocus = false;
    /**
     * Non-null only from the hourglass click that starts a session until windowDeiconified ends
     * it; the window and mouse handlers check it before forcing the frame forward.
     */
    private Monitor monitor;
    /**
     * Holds status, password or settings from the end of the constructor on.
     */
    private String showing;

    private final JPanel cardsP;
    private final CardLayout cards;

    private final JLabel timeRemaining;
    private final JLabel settingsTimeRemaining;
    private final JTextField timeCredited;
    private final JButton exit = new JButton( "Quit Blocker" );
    private final JLabel footer;
    private final Status status;
    private final JButton addCredit = new JButton( "Add Minutes" );
    private final JPasswordField newPassword1 = new JPasswordField();
    private final JPasswordField newPassword2 = new JPasswordField();
    private final JPasswordField password = new JPasswordField();
    /**
     * Indexed like Times.days(); the same index selects the allow-<day> key in updateTime and
     * actionPerformed.
     */
    private final JTextField[] times = new JTextField[7];
    private final JLabel iconLogo = mkIcon( "logo" );
    private final JLabel iconTime = mkIcon( "timer" );

    private final JFrame frame;
    private final Config config;
    private final int border;

    /**
     * One shared bold 18-point font for all labels and text fields that setFont touches.
     */
    private static final Font font = new Font( "SansSerif", Font.BOLD, 18 );
}
