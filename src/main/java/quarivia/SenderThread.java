package quarivia;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends a socket's queued packets on its own thread, so a slow stream does not hold the caller.
 */
public class SenderThread extends Thread {

  TClientSock sock = null;
  final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
  volatile boolean stopped = false;
  volatile long sendStart = 0L;

  public SenderThread(TClientSock sock) {
    super();
    this.sock = sock;
    setName("SenderThread");
    setDaemon(true);
  }

  public boolean enqueue(Packet packet) {
    if ( stopped ) {
      return false;
    }
    return queue.offer(packet);
  }

  /**
   * 0 empty, 1 sending, 2 backlog, 3 stalled.
   */
  public int queueState() {
    if ( sendStart != 0L && PhoneCore.currentTime() - sendStart > 3000L ) {
      return 3;
    }
    if ( queue.size() > 20 ) {
      return 2;
    }
    if ( sendStart != 0L || queue.size() > 0 ) {
      return 1;
    }
    return 0;
  }

  /**
   * Takes no more packets; what is already queued is still sent (a bounded wait) before the
   * caller closes the socket.
   */
  public void shutdown() {
    stopped = true;
    try {
      if ( currentThread() != this ) {
        join(2000);
      }
    } catch (InterruptedException myt) {
    }
    interrupt();
  }

  @Override
  public void run() {
    try {
      ThreadSetup.prepareThread();
      while ( !stopped || !queue.isEmpty() ) {
        Packet packet = queue.poll(100, TimeUnit.MILLISECONDS);
        if ( packet == null ) {
          continue;
        }
        sendStart = PhoneCore.currentTime();
        sock.sendPacket(sock.getRemoteHost(), sock.getRemotePort(), packet.data, 0, packet.length, packet.msgType);
        sendStart = 0L;
      }
    } catch (InterruptedException myt) {
    } catch (Throwable myt) {
      PhoneCore.printFatal("FATALCATCH: senderthread");
    }
  }
}
