package unnamed;

import com.ayuku.mobile.rss.AyukuRssMIDlet;

import java.util.Vector;

public final class TaskQueue implements Runnable {
   
   private boolean running = true;
   /** The queue */
   private Vector queue = new Vector();

   
   public AyukuRssMIDlet midlet;
   
   private boolean paused = false;

   public TaskQueue() {
      Thread th = new Thread(this);
      th.start();
   }

   public final synchronized void run() {

      while (running) {
         
       // Waits for a notify when the queue is empty; the element at the head is removed but not
       // run. A wake-up that finds the queue still empty waits again.
       if(queue.size() == 0 ) {
             try {
                wait();
             } catch( InterruptedException ie ) {
                }
          }

            if(running && queue.size() > 0) {
                queue.elementAt(0);
                  queue.removeElementAt(0);     
                }
          }

   }
}
