/*
 * Builds a full-screen, borderless window that cannot be closed from its title bar, loads the
 * configuration and hands both to GUI as the window's only content. The configuration lives under
 * ~/.blocker. If that path is a plain file, it is read, replaced by a directory of the same name
 * and saved again as ~/.blocker/config; otherwise the directory is created and the configuration
 * is read from it. If setAlwaysOnTop throws, a static flag records this and a low-priority thread
 * raises the window periodically instead.
 */
package com.solvora.blocker;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
class Main extends JFrame implements Runnable
   {
   public static void main(String[] args)
      {
      // The frame is constructed here, but run, which builds and shows the window, executes later
      // on the Swing event thread.
      SwingUtilities.invokeLater(new Main(args));
      }

   private Main(String[] args)
      {
      super("Blocker 1.0");
      this.args=args;
      }

   public void run()
      {
      setUndecorated(true);
      try
         {
         setAlwaysOnTop(true);
         }
      catch(Throwable x)
         {
         // Any Throwable from setAlwaysOnTop lands here, including an error for an unavailable
         // method, and the flag later starts ForceToFront.
         isArchaicJava=true;
         }
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      Dimension screenSize=getToolkit().getScreenSize();
      File oldFile=new File(new File(System.getProperty("user.home")),".blocker");
      File newFile=new File(oldFile,"config");
      Config config;
      // The order matters because the file and the new directory share one path: the old file must
      // be read before it is deleted, and deleted before mkdir can succeed.
      if (oldFile.exists() && oldFile.isFile())
         {
         config=new Config(oldFile);
         oldFile.delete();
         oldFile.mkdir();
         config.setFile(newFile);
         try
            {
            config.save();
            }
         catch(IOException x)
            {
            System.err.println("Failed to save config after transforming file "+oldFile+" to "+newFile);
            x.printStackTrace();
            }
         }
      else
         {
         oldFile.mkdirs();
         config=new Config(newFile);
         }
      getContentPane().add(new GUI(this,config));
      pack();
      // This comes after pack so that the screen size replaces the packed preferred size.
      setSize(screenSize);
      setVisible(true);
      if (isArchaicJava)
         {
         new ForceToFront(this).start();
         }
      }

   private class ForceToFront extends Thread
      {
      private final JFrame frame;

      ForceToFront(JFrame frame)
         {
         super("toFront");
         this.frame=frame;
         setPriority(MIN_PRIORITY);
         }

      public void run()
         {
         // The loop never ends, and interrupts are swallowed, so this thread raises the frame
         // every 2.5 seconds for as long as the program runs.
         for(;;)
            {
            try { sleep(2500L); }
            catch(InterruptedException x) { }
            frame.toFront();
            }
         }
      }

   static boolean isArchaicJava=false;
   private final String[] args;
   }
