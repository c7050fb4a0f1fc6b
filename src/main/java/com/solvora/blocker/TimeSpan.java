/*
 * Parses and holds a same-day interval written as "HHMM..HHMM", and exposes both ends as minutes
 * since midnight. The constructor enforces hours 0–23, minutes 0–59 and a start no later than the
 * end. parse turns every failure into null.
 */
package com.solvora.blocker;

class TimeSpan
   {
   static TimeSpan parse(String s)
      {
      try
         {
         int dotdotPos = s.indexOf("..");
         if (dotdotPos<0)
            return null;
         // Left-padding and keeping the last four characters normalises short input. Example:
         // "930..1715" becomes "0930" and "1715", which is 9:30 to 17:15, so start() is 570 and
         // end() is 1035. Longer input keeps only its last four characters.
         String start = "0000"+s.substring(0,dotdotPos).trim();
         String end = "0000"+s.substring(dotdotPos+2).trim();
         start=start.substring(start.length()-4);
         end=end.substring(end.length()-4);
         return
            new TimeSpan(
               Integer.parseInt(start.substring(0,2)),
               Integer.parseInt(start.substring(2)),
               Integer.parseInt(end.substring(0,2)),
               Integer.parseInt(end.substring(2))
               );
         }
      catch(Exception x)
         {
         // This covers a missing side, non-numeric digits, and range failures thrown by the
         // constructor.
         return null;
         }
      }

   int start() { return startHour*60+startMinute; }
   int end() { return endHour*60+endMinute; }

   @Override
   public String toString()
      {
      // The output uses the same format that parse accepts, so the text survives a round trip.
      return String.format("%02d%02d..%02d%02d",startHour,startMinute,endHour,endMinute);
      }

   private TimeSpan(int startHour,int startMinute,int endHour,int endMinute)
      {
      this.startHour=startHour;
      this.startMinute=startMinute;
      this.endHour=endHour;
      this.endMinute=endMinute;
      long sMin=startHour*60+startMinute;
      long eMin=endHour*60+endMinute;
      // Spans cannot cross midnight: "2200..0100" fails because the start is after the end.
      if (!(
         startHour>=0 && startHour<=23 && endHour>=0 && endHour<=23
         && startMinute>=0 && startMinute<=59
         && endMinute>=0 && endMinute<=59
         &&sMin<=eMin
         ))
         {
         throw new IllegalArgumentException("Bad time span: "+startHour+":"+startMinute+".."+endHour+":"+endMinute);
         }
      }

   private int startHour;
   private int startMinute;
   private int endHour;
   private int endMinute;
   }
