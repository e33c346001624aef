package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays queued packets on its own thread. Producers call enqueue; the run loop takes packets one
 * at a time. All waiting and notifying use the queue object's monitor.
 */
public class AudioPlayQueue extends Thread {

  public List queue = null;
  boolean stopped = false;
  PhoneCore phone = null;
  boolean running = false;
  AudioPlayer player = null;
  int queueCount = 0;
  boolean clearRequested = false;
  boolean skipNext = false;

  public AudioPlayQueue(AudioPlayer player) {
    super();
    this.player = player;
    phone = this.player.phone;
    queue = Collections.synchronizedList(new LinkedList());
    queueCount++;
    phone.log(5,"EVENT, create new audio queue " + PhoneCore.intToString(queueCount));
  }

  /**
   * stopped must be set before waking, so a dequeue blocked in wait sees it and returns.
   */
  public void shutdown() {
    try {
      stopped = true;
      wake();
    } catch (Throwable myt) {
    }
  }

  public void requestClear() {
    try {
      clearRequested = true;
      synchronized (queue) {
        queue.notifyAll();
      }
    } catch (Throwable myt) {
    }
  }

  public void skip() {
    try {
      skipNext = true;
    } catch (Throwable myt) {
    }
  }

  public int size() {
    try {
      return queue.size();
    } catch (Throwable myt) {
      // Returns 1 on any failure, so callers never see a false empty queue.
      return 1;
    }
  }

  public void wake() {
    try {
      if ( queue != null ) {
        synchronized (queue) {
          queue.notifyAll();
        }
      }
    } catch (Throwable myt) {
    }
  }

  boolean playData(AudioPacket packet) {
    try {
      if ( player == null || stopped ) {
        return false;
      }
      long startTime = PhoneCore.currentTime();
      boolean isPlayed = player.play(packet.data, packet.length, packet.codec, packet.sampleRate, packet.channels, packet.timestamp);
      if ( phone.logLevel > 3 ) {
        // Slow plays over 800 ms are only reported when logLevel is above 3.
        if ( PhoneCore.currentTime() - startTime > 800 ) {
          phone.log(4,"WARNING, AudioPlayQueue send took " + PhoneCore.longToString(PhoneCore.currentTime() - startTime) + " msec for " + PhoneCore.intToString(packet.length) + " bytes");
        }
      }
      return isPlayed;
    } catch (Throwable myt) {
      phone.logException(3,"AudioPlayQueuePlay",myt);
    }    
    return false;
  }
  
  /**
   * The queue has no size limit. This returns false only when the queue was never created.
   */
  public boolean enqueue(AudioPacket packet) {
    if ( queue == null ) {
      return false;
    }
    synchronized (queue) {
      queue.add(packet);
      queue.notifyAll();
    }
    return true;
  }

  public AudioPacket dequeue() {
    try {
      if ( queue == null ) {
        return null;
      }
      AudioPacket packet = null;
      synchronized (queue) {
        // Blocks while the queue is empty and not stopped. Returns null once stopped on an empty
        // queue, or when wait throws.
        while ( queue != null && queue.isEmpty() && !stopped ) {
          queue.wait();
        }
        if ( queue != null ) {
          if ( !queue.isEmpty() ) {
            packet = (AudioPacket)queue.remove(0);
          }
        }
      }
      return packet;
    } catch (Throwable myt) {
      if ( !phone.closing ) {
        phone.logException(3,"AudioPlayQueueGetData",myt);
      }
      return null;
    }    
  }
  
  @Override
  public void run() {
    
    int step = 2;
    try {
      
      phone.log(5,"EVENT, start audio playback queue");
      ThreadSetup.prepareThread();
      setName("AudioPlayQueue");
      phone.trace("playerqueue1");
      boolean firstPacket = true;
      running = true;
      AudioPacket packet = null;
      // step records the last step reached, so the exception log shows where a failure
      // happened.
      while ( !stopped ) {
        try {
          step = 17;
          if ( clearRequested ) {
            clearRequested = false;
            step = 101;
            if ( !queue.isEmpty() ) {
              step = 102;
              synchronized (queue) {
                queue.clear();
              }
            }
            if ( stopped ) {
              break;
            }
          }
          packet = dequeue();
          step = 18;
          // A skip or clear flagged while dequeue was blocked drops the packet just taken,
          // unplayed.
          if ( skipNext || clearRequested ) {
            skipNext = false;
            continue;
          }
          if ( packet != null ) {
            if ( stopped ) {
              packet = null;
              break;
            }
            if ( firstPacket ) {
              if ( player != null ) {
                if ( player.output != null ) {
                  // The trace point is reached once, and only after output state enters 12..14.
                  if ( player.output.state >= 12 && player.output.state < 15 ) {
                    firstPacket = false;
                    step = 104;
                    phone.trace("playerqueue2");
                  }
                }
              }
            }
            step = 19;
            playData(packet);
          }
          step = 20;
        } catch (Throwable myt) {
          phone.logException(3,"AudioPlayQueuethread " + PhoneCore.intToString(step),myt);
          if ( !stopped ) {
            // The short pause stops a repeating exception from spinning the loop at full speed.
            PhoneCore.sleepMs(20);
          }
        }
      }  // end while
      if ( !phone.closing ) {
        phone.log(5,"EVENT, stop audio playback queue " + PhoneCore.intToString(queueCount));
      }
      shutdown();
    } catch (Throwable myt) {
      PhoneCore.printFatal("FATALCATCH: gh45fff");
    }
    
    running = false;
    
  }  // end thread

}
