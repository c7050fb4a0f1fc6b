/*
 * Drives the blocker end to end through its real frame, GUI, Config and Monitor, one test per job
 * a user or administrator performs. Each test builds its state either with start(), which runs
 * Main against a temporary home folder, or with open(), which writes a config file and wraps a GUI
 * around a fresh JFrame. The tests then click icons, type into fields or call the GUI's window and
 * focus handlers directly. They check the visible cards, the footer message and the values re-read
 * from the config file on disk. The frame, config, file and gui fields are shared between the
 * helpers, and close() disposes the frame after each test.
 */
package com.solvora.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test for each job of the program, driving the real components as a user would. */
public class JobsTest
{
    /**
     * Each test gets a fresh folder, which serves as the fake home directory for start() and holds
     * the config file written by open().
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by open() and read back by saved(), so saved() only works in tests that call open().
     */
    private File file;
    private Config config;
    /**
     * Set by start(), by open() or directly by a test, and disposed in close().
     */
    private JFrame frame;
    private GUI gui;

    @After
    public void close()
    {
        // Null only if a test fails before it builds a frame.
        if ( frame != null )
            frame.dispose();
    }

    @Test
    public void startOpensUndecoratedFrameOnTopAndCreatesFolder() throws Exception
    {
        start();
        assertTrue( frame.isUndecorated() );
        assertTrue( frame.isAlwaysOnTop() );
        // A fresh home with no config gets the .blocker folder created at start-up.
        assertTrue( new File( tmp.getRoot(), ".blocker" ).isDirectory() );
        // No time-remaining is stored, and GUI.millisToText shows "None" for anything under one
        // minute.
        assertEquals( "None", label( "timeRemaining" ) );
    }

    @Test
    public void startMovesOldPlainFileIntoFolder() throws Exception
    {
        // A plain file named .blocker holds the old keys, and start-up must replace it with a
        // folder whose config file keeps them.
        final File old = new File( tmp.getRoot(), ".blocker" );
        Files.write( old.toPath(), Arrays.asList( "time-remaining=120000", "allow-mon=0900..1000" ) );
        start();
        final Config moved = new Config( new File( old, "config" ) );
        assertEquals( "120000", moved.getString( "time-remaining" ) );
        assertEquals( "0900..1000", moved.getString( "allow-mon" ) );
        // 120000 ms is exactly two minutes.
        assertEquals( "2 minutes", label( "timeRemaining" ) );
    }

    @Test
    public void statusCardShowsTimeRemaining() throws Exception
    {
        // 5460000 ms is 91 minutes, shown as 1 hour and 31 minutes.
        open( "time-remaining=5460000" );
        assertTrue( showing( "timeRemaining" ) );
        assertEquals( "1 hour, 31 minutes", label( "timeRemaining" ) );
    }

    @Test
    public void administratorLogsInAndLogoGoesBack() throws Exception
    {
        // Wednesday is index 2 of the times fields because the days run from Monday at index 0,
        // which the test below checks.
        open( "allow-wed=0900..1000" );
        click( "iconLogo" );
        assertTrue( showing( "password" ) );
        final JLabel footer = get( "footer" );
        // Gives the footer's message thread time to begin waiting before it is woken.
        Thread.sleep( 200 );
        // notifyAll needs the footer's monitor to be held, otherwise it throws
        // IllegalMonitorStateException.
        synchronized ( footer ) {
            footer.notifyAll();   // ends the message's 10 seconds early: it starts to fade
        }
        Thread.sleep( 300 );
        final long clicked = System.currentTimeMillis();
        click( "iconLogo" );
        // The second click must return quickly while the fade is still running, rather than block
        // until the fade ends.
        assertTrue( "a new message waits for the fade", System.currentTimeMillis() - clicked < 1000 );
        Thread.sleep( 300 );
        // Running an empty task on the event thread flushes the queued updates so the footer text
        // and colour can be read.
        SwingUtilities.invokeAndWait( new Runnable() { public void run() {} } );
        assertEquals( "Phew, that was close, eh?", message() );
        assertEquals( Color.white, footer.getForeground() );
        click( "iconLogo" );
        // No password-hash is stored, so the default password is accepted.
        enter( "password", "ChangeMe!" );
        assertTrue( showing( "timeCredited" ) );
        assertEquals( "0900..1000", this.<JTextField[]>get( "times" )[2].getText() );
        assertEquals( "Click on the Mammoth again to exit Administrator mode.", message() );
        // A click on the logo in administrator mode goes back to the status card.
        click( "iconLogo" );
        assertTrue( showing( "timeRemaining" ) );
    }

    @Test
    public void wrongPasswordCostsFiveMinutesAndStoredHashIsChecked() throws Exception
    {
        open( "time-remaining=600000", "password-hash=a9d6c8324dd7c13bf798e82164c14c0bfe27f39f" );
        click( "iconLogo" );
        // A hash is stored, so the default password is now wrong.
        enter( "password", "ChangeMe!" );
        assertTrue( showing( "timeRemaining" ) );
        assertEquals( "Bad password entry has cost you 5 minutes of time!", message() );
        // 600000 ms minus the five-minute penalty of 300000 ms leaves 300000.
        assertEquals( "300000", saved( "time-remaining" ) );
        click( "iconLogo" );
        enter( "password", "wrong" );
        // Only five minutes remain, so the penalty takes all of it and leaves 0.
        assertEquals( "Bad password entry has cost you all your remaining time!", message() );
        assertEquals( "0", saved( "time-remaining" ) );
        click( "iconLogo" );
        // An empty entry cancels without a penalty.
        enter( "password", "" );
        assertEquals( "Phew, that was close, eh?", message() );
        click( "iconLogo" );
        // The second click leaves the password card without entering anything.
        click( "iconLogo" );
        assertTrue( showing( "timeRemaining" ) );
        click( "iconLogo" );
        // abc matches the stored hash, as the new-password test shows by saving that same hash for
        // abc.
        enter( "password", "abc" );
        assertTrue( showing( "timeCredited" ) );
    }

    @Test
    public void addMinutesCreditsTheNumberInTheField() throws Exception
    {
        open( "time-remaining=600000", "time-credited=5" );
        login();
        // The leading number is read and any words after it are ignored.
        this.<JTextField>get( "timeCredited" ).setText( "30 minutes" );
        this.<JButton>get( "addCredit" ).doClick();
        // 600000 ms plus 30 minutes (1800000 ms) gives 2400000, and the pending time-credited is
        // cleared.
        assertEquals( "2400000", saved( "time-remaining" ) );
        assertEquals( "0", saved( "time-credited" ) );
        assertEquals( "40 minutes", label( "settingsTimeRemaining" ) );
        assertEquals( "0 minutes", this.<JTextField>get( "timeCredited" ).getText() );
        this.<JTextField>get( "timeCredited" ).setText( "-15" );
        this.<JButton>get( "addCredit" ).doClick();
        // A negative number subtracts: 2400000 minus 15 minutes (900000 ms) gives 1500000.
        assertEquals( "1500000", saved( "time-remaining" ) );
    }

    @Test
    public void allowedTimesAreRewrittenAndSaved() throws Exception
    {
        open();
        login();
        final JTextField[] times = get( "times" );
        // 900 is padded to 0900, junk is dropped, and 2300..0100 is dropped because it ends before
        // it starts.
        times[0].setText( "900..1730, junk,2300..0100" );
        times[0].postActionEvent();
        assertEquals( "0900..1730", times[0].getText() );
        assertEquals( "0900..1730", saved( "allow-mon" ) );
        times[6].setText( "1200..1300, 1800..2000" );
        // The handler is called directly because no real focus change happens; the saved text
        // joins spans with a bare comma.
        gui.focusLost( new FocusEvent( times[6], FocusEvent.FOCUS_LOST ) );
        assertEquals( "1200..1300,1800..2000", saved( "allow-sun" ) );
    }

    @Test
    public void newPasswordIsSavedOnlyWhenBothFieldsMatch() throws Exception
    {
        open();
        login();
        this.<JTextField>get( "newPassword1" ).setText( "abc" );
        this.<JTextField>get( "newPassword2" ).setText( "abd" );
        // A logo click in administrator mode saves the new password before leaving, and stays put
        // when the two fields differ.
        click( "iconLogo" );
        assertEquals( "Your two passwords did not match. Try again!", message() );
        assertTrue( showing( "timeCredited" ) );
        this.<JTextField>get( "newPassword2" ).setText( "abc" );
        click( "iconLogo" );
        assertEquals( "a9d6c8324dd7c13bf798e82164c14c0bfe27f39f", saved( "password-hash" ) );
        assertTrue( showing( "timeRemaining" ) );
        click( "iconLogo" );
        enter( "password", "abc" );
        click( "iconLogo" );
        assertTrue( showing( "timeRemaining" ) );
    }

    @Test
    public void hourGlassStartsMonitorForTheSmallerOfTimeLeftAndSpan() throws Exception
    {
        final int now = minuteOfDay();
        // The allowed span must end before midnight, or it could not be written for today.
        assumeTrue( now + 2 < 24 * 60 );
        // Sixty minutes of credit against a span of only two minutes, so the span should set the
        // monitor's length.
        open( "time-remaining=3600000", "allow-" + today() + "=" + hhmm( now ) + ".." + hhmm( now + 2 ) );
        click( "iconTime" );
        // Skips the test if the minute changed during the click, because part of the span would
        // already have passed.
        assumeTrue( now == minuteOfDay() );
        assertEquals( "0", saved( "time-remaining" ) );
        // Starting the monitor moves the remaining time into time-credited.
        assertEquals( "3600000", saved( "time-credited" ) );
        assertNotNull( saved( "time-begin" ) );
        final String title = awaitTitle();
        // Shows "2 minutes", or "1 minute, N seconds" once some time has elapsed, which proves the
        // shorter span was chosen over the hour.
        assertTrue( title, title.equals( "2 minutes" ) || title.startsWith( "1 minute, " ) );
        assertTrue( iconified() );
        // Restoring the frame ends the monitor so it does not outlive the test.
        gui.windowDeiconified( new WindowEvent( frame, WindowEvent.WINDOW_DEICONIFIED ) );
    }

    @Test
    public void hourGlassRefusesWithoutTimeOrOutsideAllowedHours() throws Exception
    {
        // 59999 ms is just under a minute, which counts as no time.
        open( "time-remaining=59999", "allow-" + today() + "=0000..2359" );
        click( "iconTime" );
        assertEquals( "Sorry, but you have no time remaining!", message() );
        // The GUI holds this same Config object, so the changes apply to the next click.
        config.set( "time-remaining", 600000 );
        config.remove( "allow-" + today() );
        click( "iconTime" );
        assertEquals( "Although you have time remaining, you're not supposed to be using your computer at this time.",
            message() );
        // No monitor started, so the title was never set.
        assertEquals( "", frame.getTitle() );
    }

    @Test
    public void restoringTheFrameEndsMonitorAndKeepsUnusedTime() throws Exception
    {
        // Leaves two minutes before midnight so the full-day span still covers the whole run.
        assumeTrue( minuteOfDay() < 24 * 60 - 2 );
        open( "time-remaining=120000", "allow-" + today() + "=0000..2359" );
        final long clicked = System.currentTimeMillis();
        click( "iconTime" );
        awaitTitle();
        // Makes at least 300 ms of the two minutes get used.
        Thread.sleep( 300 );
        // While a monitor runs, iconifying is left in place.
        gui.windowIconified( new WindowEvent( frame, WindowEvent.WINDOW_ICONIFIED ) );
        assertTrue( iconified() );
        gui.windowDeiconified( new WindowEvent( frame, WindowEvent.WINDOW_DEICONIFIED ) );
        assertFalse( iconified() );
        final long left = Long.parseLong( saved( "time-remaining" ) );
        // The time returned is the two minutes less the time actually used, which is between the
        // 300 ms slept and the whole time since the click.
        assertTrue( String.valueOf( left ), left >= 120000 - ( System.currentTimeMillis() - clicked ) && left <= 119700 );
        assertEquals( "0", saved( "time-credited" ) );
        // Just under two minutes is shown as one whole minute.
        assertEquals( "You have 1 minute remaining.", message() );

        // Clears the title so awaitTitle waits for the new monitor rather than returning at once.
        frame.setTitle( "" );
        click( "iconTime" );
        awaitTitle();
        // With the credit set to zero, nothing comes back when the frame is restored.
        config.set( "time-credited", 0 );
        gui.windowDeiconified( new WindowEvent( frame, WindowEvent.WINDOW_DEICONIFIED ) );
        assertEquals( "0", saved( "time-remaining" ) );
        assertEquals( "You are out of time!", message() );
    }

    @Test
    public void monitorRestoresFrameAtReblockTime() throws Exception
    {
        frame = new JFrame();
        // The monitor's end is 300 ms from now.
        final Monitor monitor = new Monitor( frame, null, System.currentTimeMillis() + 300 );
        monitor.start();
        // Waits at most three seconds so a hung monitor fails the test instead of blocking it.
        monitor.join( 3000 );
        assertFalse( monitor.isAlive() );
        assertFalse( iconified() );
        // Allows a little timer slack below the 300 ms.
        assertTrue( monitor.getTotalTime() >= 250 );
    }

    @Test
    public void frameComesBackWhileNoMonitorRuns() throws Exception
    {
        open();
        // With no monitor running, each of the iconify, deactivate and close handlers must bring
        // the frame back.
        frame.setExtendedState( Frame.ICONIFIED );
        gui.windowIconified( new WindowEvent( frame, WindowEvent.WINDOW_ICONIFIED ) );
        assertFalse( iconified() );
        frame.setExtendedState( Frame.ICONIFIED );
        gui.windowDeactivated( new WindowEvent( frame, WindowEvent.WINDOW_DEACTIVATED ) );
        assertFalse( iconified() );
        frame.setExtendedState( Frame.ICONIFIED );
        gui.windowClosing( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) );
        assertFalse( iconified() );
    }

    /** Key suffix of today's weekday, as in {@code allow-mon}. */
    static String today()
    {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so adding 5 modulo 7 maps Monday (2)
        // to 0 and Sunday (1) to 6, matching days that start on Monday.
        return Times.days()[( Calendar.getInstance().get( Calendar.DAY_OF_WEEK ) + 5 ) % 7];
    }

    static int minuteOfDay()
    {
        final Calendar c = Calendar.getInstance();
        // For example 17:30 gives 17 * 60 + 30 = 1050.
        return c.get( Calendar.HOUR_OF_DAY ) * 60 + c.get( Calendar.MINUTE );
    }

    static String hhmm( int minuteOfDay )
    {
        // For example 545 gives "0905".
        return String.format( "%02d%02d", minuteOfDay / 60, minuteOfDay % 60 );
    }

    /** Starts the program as its users do, with its home in the temporary folder. */
    private void start() throws Exception
    {
        // The home must point at the temporary folder while Main starts, and it is restored in
        // finally so later tests see the real home even if start-up throws.
        final String home = System.getProperty( "user.home" );
        System.setProperty( "user.home", tmp.getRoot().getPath() );
        try {
            Main.main( new String[0] );
            // Waits until the start-up work queued on the event thread has run, so the frame
            // exists.
            SwingUtilities.invokeAndWait( new Runnable() { public void run() {} } );
        } finally {
            System.setProperty( "user.home", home );
        }
        // Frames from earlier tests have been disposed and are no longer displayable, so only this
        // run's Main frame matches.
        for ( Frame f : Frame.getFrames() )
            if ( f instanceof Main && f.isDisplayable() )
                frame = (JFrame) f;
        gui = (GUI) frame.getContentPane().getComponent( 0 );
    }

    /** Builds the GUI on a frame and a config file holding the given lines, as {@code Main.run} does. */
    private void open( String... lines ) throws Exception
    {
        // TemporaryFolder.newFile fails if the file already exists, so open() can run only once
        // per test.
        file = tmp.newFile( "config" );
        Files.write( file.toPath(), Arrays.asList( lines ) );
        config = new Config( file );
        frame = new JFrame();
        gui = new GUI( frame, config );
        frame.getContentPane().add( gui );
    }

    private void login() throws Exception
    {
        click( "iconLogo" );
        enter( "password", "ChangeMe!" );
    }

    @SuppressWarnings( "unchecked" )
    private <T> T get( String name ) throws Exception
    {
        // Reads GUI's private fields by name; the unchecked cast means a wrong type only fails,
        // with ClassCastException, where the caller uses the result.
        final Field f = GUI.class.getDeclaredField( name );
        f.setAccessible( true );
        return (T) f.get( gui );
    }

    private void click( String icon ) throws Exception
    {
        final JLabel l = get( icon );
        // A single click at (1, 1), dispatched on the test thread, so its handlers have run by the
        // time this returns.
        l.dispatchEvent( new MouseEvent( l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false ) );
    }

    private void enter( String field, String text ) throws Exception
    {
        final JTextField f = get( field );
        f.setText( text );
        // Fires the field's action listeners as pressing Enter would.
        f.postActionEvent();
    }

    private boolean showing( String field ) throws Exception
    {
        // A field counts as showing when its enclosing Form card is visible.
        return SwingUtilities.getAncestorOfClass( Form.class, this.<JComponent>get( field ) ).isVisible();
    }

    private String label( String name ) throws Exception
    {
        return this.<JLabel>get( name ).getText();
    }

    private String message() throws Exception
    {
        return label( "footer" );
    }

    private String saved( String key )
    {
        // Re-reads the file from disk, so the value is checked as saved rather than only held in
        // memory.
        return new Config( file ).getString( key );
    }

    private boolean iconified()
    {
        // Masks the flag because the extended state can combine several flags.
        return ( frame.getExtendedState() & Frame.ICONIFIED ) != 0;
    }

    private String awaitTitle() throws InterruptedException
    {
        // Polls for up to 100 × 20 ms = 2 s for the monitor to set the title, and returns an empty
        // string if it never does.
        for ( int i = 0; i < 100 && frame.getTitle().isEmpty(); i++ )
            Thread.sleep( 20 );
        return frame.getTitle();
    }
}
