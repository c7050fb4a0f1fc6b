/*
 * Reads the allowed time spans for each weekday from config keys such as "allow-mon", given as
 * comma-separated TimeSpan texts. It reports how many minutes remain in the span that covers the
 * current local time. The parallel arrays days, dayNames and calendarWeekdays share one
 * Monday-first index.
 */
package com.solvora.blocker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

class Times
   {
   Times(Config config)
      {
      for(String day:days)
         {
         // A missing key reaches parse as null and yields an empty list, so the constructor stores
         // a list for every day.
         String values=config.getString("allow-"+day);
         List<TimeSpan> times=parse(values);
         spans.put(day,times);
         }
      }

   static List<TimeSpan> parse(String times)
      {
      List<TimeSpan> timeList=new ArrayList<>();
      if (times!=null)
         {
         for(StringTokenizer t=new StringTokenizer(times,",");(t.hasMoreTokens());)
            {
            // Invalid tokens are dropped silently. For example, "0900..1200,x,1300..1700" yields
            // two spans.
            TimeSpan span=TimeSpan.parse(t.nextToken());
            if (span!=null)
               timeList.add(span);
            }
         }
      return timeList;
      }

   int minutesRemaining()
      {
      Calendar calendar = Calendar.getInstance();
      final int dayOfWeek=calendar.get(Calendar.DAY_OF_WEEK);
      for(int i=0;i<calendarWeekdays.length;i++)
         {
         if (calendarWeekdays[i]==dayOfWeek)
            {
            List<TimeSpan> times = spans.get(days[i]);
            final int hour=calendar.get(Calendar.HOUR_OF_DAY);
            final int minute=calendar.get(Calendar.MINUTE);
            final int time=hour*60+minute;
            // The first listed span containing the current time wins. Its end is inclusive, so at
            // 10:00 with "0900..1200" the result is 120, while at 12:00 it is 0, the same as when
            // no span covers the time.
            for(TimeSpan span:times)
               {
               int start=span.start();
               int end=span.end();
               if (start<=time && time<=end)
                  return end-time;
               }
            break;
            }
         }
      return 0;
      }

   static String dayName(int i)
      {
      // Index 0 is Monday. An index outside 0–6 throws ArrayIndexOutOfBoundsException.
      return dayNames[i];
      }

   /**
    * This returns the shared array itself rather than a copy.
    */
   static String[] days() { return days; }

   private final Map<String,List<TimeSpan>> spans=new HashMap<>();
   private static final String[] dayNames=
      {"Monday","Tuesday","Wednesday","Thursday","Friday","Saturday","Sunday"};
   private static final String[] days={"mon","tue","wed","thu","fri","sat","sun"};
   // Calendar weekday constants in the same order as days
   private static final int[] calendarWeekdays=
      {Calendar.MONDAY,Calendar.TUESDAY,Calendar.WEDNESDAY,Calendar.THURSDAY,Calendar.FRIDAY,Calendar.SATURDAY,Calendar.SUNDAY};
   }
