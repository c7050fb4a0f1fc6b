/*
 * Checks, one rule at a time and without the GUI, the rules the jobs depend on. These are parsing
 * one HHMM..HHMM span, parsing a comma-separated list of spans, counting the minutes left in
 * today's spans, turning milliseconds into text, and reading key=value config files. The span
 * tests build their times around the current minute through JobsTest's helpers, and skip
 * themselves if the minute changes during the test.
 */
package com.solvora.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on: spans, allowed times, time texts and the config file. */
public class RulesTest
{
    /**
     * Holds the config files written by each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timeSpanParsesPaddedSidesAndRejectsBadSpans()
    {
        // Spaces are trimmed and 900 is padded, giving a start of 540 and an end of 1050 minutes.
        final TimeSpan span = TimeSpan.parse( " 900 ..1730" );
        assertEquals( "0900..1730", span.toString() );
        assertEquals( 9 * 60, span.start() );
        assertEquals( 17 * 60 + 30, span.end() );
        // Sides longer than four digits keep only their last four: 120900 becomes 0900 and 11730
        // becomes 1730.
        assertEquals( "0900..1730", TimeSpan.parse( "120900..11730" ).toString() );
        // Rejected in turn: hour 24, minute 60, end before start, wrong separator, and no digits.
        assertNull( TimeSpan.parse( "0900..2400" ) );
        assertNull( TimeSpan.parse( "0960..1000" ) );
        assertNull( TimeSpan.parse( "1730..0900" ) );
        assertNull( TimeSpan.parse( "0900-1730" ) );
        assertNull( TimeSpan.parse( "ab..cd" ) );
    }

    @Test
    public void timesParseDropsBadTokens()
    {
        // The junk token and the reversed 1300..1200 are dropped, and the order of the valid spans
        // is kept.
        assertEquals( "[0900..1000, 1100..1200]", Times.parse( "0900..1000,junk,1100..1200,1300..1200" ).toString() );
        assertTrue( Times.parse( null ).isEmpty() );
    }

    @Test
    public void minutesRemainingInsideAtEndAndOutsideTodaysSpans() throws Exception
    {
        final int now = JobsTest.minuteOfDay();
        final String day = JobsTest.today();
        // Capped at 23:59 (1439) so the span can be written for today.
        final int end = Math.min( now + 10, 24 * 60 - 1 );
        // A span lying wholly after now in the morning, or wholly before now in the afternoon, so
        // it never contains now.
        final String outside = now < 12 * 60 ? JobsTest.hhmm( now + 1 ) + "..2359" : "0000.." + JobsTest.hhmm( now - 1 );
        final String other = Times.days()[( Arrays.asList( Times.days() ).indexOf( day ) + 1 ) % 7];
        // Now falls inside 0000..end; for example now = 600 gives end = 610 and 10 minutes left.
        final int inside = remaining( "allow-" + day + "=" + outside + ",0000.." + JobsTest.hhmm( end ) );
        final int atEnd = remaining( "allow-" + day + "=0000.." + JobsTest.hhmm( now ) );
        // Tomorrow's full-day span must not count toward today.
        final int outsideOnly = remaining( "allow-" + day + "=" + outside, "allow-" + other + "=0000..2359" );
        // Skips the test if the minute changed while the three counts were taken.
        assumeTrue( now == JobsTest.minuteOfDay() );
        assertEquals( end - now, inside );
        assertEquals( 0, atEnd );
        assertEquals( 0, outsideOnly );
    }

    @Test
    public void millisToTextShowsHoursMinutesAndSeconds()
    {
        // Under a minute is "None" even with seconds shown.
        assertEquals( "None", GUI.millisToText( 59999, true ) );
        assertEquals( "1 minute", GUI.millisToText( 60000, true ) );
        // 3659000 ms is 1 hour, 0 minutes and 59 seconds; with seconds off, the zero minutes are
        // left out too.
        assertEquals( "1 hour", GUI.millisToText( 3659000, false ) );
        // 7265000 ms = 7200000 + 60000 + 5000.
        assertEquals( "2 hours, 1 minute, 5 seconds", GUI.millisToText( 7265000, true ) );
    }

    @Test
    public void configSkipsCommentsAndLinesWithoutEqualsAndReadsNumbers() throws Exception
    {
        final File file = tmp.newFile();
        Files.write( file.toPath(), Arrays.asList( "#c=1", "noequals", "a=b=c", "long=42", "double=2.5", "word=x" ) );
        final Config config = new Config( file );
        // A line starting with # is a comment.
        assertNull( config.getString( "#c" ) );
        assertNull( config.getString( "noequals" ) );
        // Only the first = splits key from value.
        assertEquals( "b=c", config.getString( "a" ) );
        // A whole number comes back as a Long and a decimal as a Double.
        assertEquals( 42L, config.getNumber( "long" ) );
        assertEquals( 2.5, config.getNumber( "double" ) );
        assertNull( config.getNumber( "word" ) );
        assertNull( config.getNumber( "missing" ) );
        // A missing file reads as empty.
        assertNull( new Config( new File( tmp.getRoot(), "none" ) ).getString( "a" ) );
    }

    private int remaining( String... lines ) throws Exception
    {
        final File file = tmp.newFile();
        Files.write( file.toPath(), Arrays.asList( lines ) );
        // Each call writes a new file, so the counts above do not share state.
        return new Times( new Config( file ) ).minutesRemaining();
    }
}
