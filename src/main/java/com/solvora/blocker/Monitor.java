/*
 * Counts down to a fixed wall-clock time in reblockTime while the frame is iconified, then
 * restores the frame and brings it forward. Each cycle shows the remaining time in the frame
 * title, beeps during the last minute, sleeps, and adds the measured cycle time to a total that
 * getTotalTime returns. die ends the countdown early by clearing the loop flag and waking the
 * sleep. The loop also stops once the deadline passes, after an unusually long cycle, or on any
 * Throwable, and every one of these exits reaches the deiconify step.
 */
package com.solvora.blocker;

import java.awt.Frame;

import javax.swing.JFrame;

// Sleep each cycle until reblockTime, or 10 seconds, whichever is sooner.
class Monitor extends Thread
   {
   Monitor(JFrame frame,Config config,long reblockTime)
      {
      super("Monitor");
      this.frame=frame;
      this.config=config;
      this.reblockTime=reblockTime;
      }

   public long getTotalTime() { return totalTimeMonitored; }

   public void die()
      {
      // The flag is cleared before the interrupt so that the loop condition fails as soon as the
      // interrupted sleep returns.
      isReady=false;
      interrupt();
      }

   public void run()
      {
      forceIconify();
      try
         {
         isReady=true;
         for(long start=0L,remaining,total;(isReady);)
            {
            start=System.currentTimeMillis();
            try
               {
               // Example: with 25000 ms left, this cycle beeps, passes true to millisToText and
               // sleeps the full 10000 ms, because only a remainder under SLEEP_PERIOD shortens
               // the sleep.
               remaining=reblockTime-start;
               if (remaining<=0L)
                  break;
               if (remaining<60000L)
                  frame.getToolkit().beep();
               if (remaining<120000L)
                  frame.setTitle(GUI.millisToText(remaining,true));
               else
                  frame.setTitle(GUI.millisToText(remaining,false));
               if (remaining<SLEEP_PERIOD)
                  sleep(remaining);
               else
                  sleep(SLEEP_PERIOD);
               }
            catch(InterruptedException x)
               {
               }
            // The measured time includes interrupted sleeps. With SLEEP_PERIOD at 10000, any cycle
            // longer than 15000 ms ends the countdown and is not added to the total.
            total=System.currentTimeMillis()-start;
            // If an unexpectedly long amount of time has elapsed since the
            // top of the loop, stop the timer loop.
            if (total>SLEEP_PERIOD+5000L)
               {
               break;
               }
            totalTimeMonitored+=total;
            }
         }
      catch(Throwable x)
         {
         }
      // This is reached after the deadline, after die, after a long cycle, or after a swallowed
      // Throwable.
      forceDeiconify();
      }

   private void forceDeiconify()
      {
      int extendedState = frame.getExtendedState();
      if ((extendedState&Frame.ICONIFIED)!=0)
         {
         // The bit is known to be set, so XOR clears only ICONIFIED and keeps other state bits
         // such as maximized.
         extendedState^=Frame.ICONIFIED;
         frame.setExtendedState(extendedState);
         }
      frame.toFront();
      }

   private void forceIconify()
      {
      int extendedState = frame.getExtendedState();
      if ((extendedState&Frame.ICONIFIED)!=Frame.ICONIFIED)
         {
         extendedState|=Frame.ICONIFIED;
         frame.setExtendedState(extendedState);
         }
      }

   private final JFrame frame;
   private final Config config;
   private final long reblockTime;
   private boolean isReady;
   private long totalTimeMonitored;
   public static final long SLEEP_PERIOD=10L*1000L;
   }
