package quarivia;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone's link to its server: opens the tunnel sockets, sends through the best of them, and
 * queues what they receive.
 */
public class TunnelThread extends Thread {

  PhoneCore phone = null;
  public TransportManager transports = null;
  public ConnectionState connectionState = null;
  final List<TClientSock> sockets = new CopyOnWriteArrayList<TClientSock>();
  final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();
  final Map<TClientSock, byte[]> httpCut = new ConcurrentHashMap<TClientSock, byte[]>();
  public StringBuilder logBuffer = new StringBuilder();
  public String socksProxy = "";
  public String proxyHost = "";
  public String proxyKey = "";
  public String httpProxyIp = "";
  public String certPath = "";
  public int cipherMode = 0;
  public byte[] quickInitData = new byte[0];
  public int headerLength = 0;
  public int connectMode = 0;
  public int enableTricks = 0;
  public int publicIndex = 0;
  public int errorCount = 0;
  public int retryCount = 0;
  public int initCount = 0;
  public int totalInitCount = 0;
  public int startedSockets = 0;
  public int socketStarts = 0;
  public long lastStatsTime = 0L;
  public int linkSpeedKbps = 2000;

  public TunnelThread(PhoneCore phone) {
    super();
    this.phone = phone;
    setName("TunnelThread");
    transports = new TransportManager(phone, this);
    connectionState = phone.connectionState;
  }

  /**
   * Opens a tunnel socket to the server over the given transport and starts it.
   */
  public TClientSock open(String host, int port, int transportType) {
    TClientSock sock = new TClientSock(phone);
    sock.transportType = transportType;
    sock.tunnelConfig = transports.findServer(host);
    sockets.add(sock);
    sock.initTunnel(0, host, port, false);
    sock.start();
    return sock;
  }

  /**
   * Sends through the open socket with the best send score among those that can send now.
   */
  public boolean send(byte[] data, int length) {
    TClientSock best = null;
    int bestScore = 0;
    for (TClientSock sock : sockets) {
      if ( sock.canSendNow() > 0 ) {
        int score = sock.getSendScore();
        if ( best == null || score > bestScore ) {
          best = sock;
          bestScore = score;
        }
      }
    }
    if ( best == null ) {
      return false;
    }
    Packet packet = new Packet(best, 15, data, length);
    return best.sendBytes(packet.data, packet.length);
  }

  /**
   * The next received payload, or null after the timeout.
   */
  public Packet receive(long timeoutMs) {
    try {
      return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException myt) {
      return null;
    }
  }

  public void onReceive(TClientSock sock, String host, int port, byte[] data, int length, int localPort) {
    try {
      int offset = 0;
      if ( !sock.isAcked ) {
        sock.isAcked = true;
        sock.lastAckTime = PhoneCore.currentTime();
        phone.log(5, "EVENT, tunnel socket acked " + sock.describe());
      }
      if ( sock.transportType == 8 ) {
        byte[] cut = httpCut.remove(sock);
        if ( cut != null ) {
          // the response cut at the end of the last read goes on in this one
          byte[] joined = Arrays.copyOf(cut, cut.length + length);
          System.arraycopy(data, 0, joined, cut.length, length);
          data = joined;
          length = joined.length;
        }
        String text = PhoneCore.bytesToString(data, 0, length);
        while ( text.startsWith("HTTP/1.", offset) || (offset < length && "HTTP/1.".startsWith(text.substring(offset))) ) {
          // each response's body, by its Content-Length, is one payload; a cut response waits for the rest
          int end = text.indexOf("\r\n\r\n", offset);
          String head = end < 0 ? "" : text.substring(offset, end + 2).toLowerCase();
          int at = head.indexOf("\ncontent-length:");
          int bodyEnd = at < 0 ? length : end + 4 + PhoneCore.stringToInt(head.substring(at + 16, head.indexOf('\r', at)));
          if ( end < 0 || bodyEnd > length ) {
            httpCut.put(sock, Arrays.copyOfRange(data, offset, length));
            return;
          }
          sock.httpAnswered = true;
          sock.lastHttpCode = PhoneCore.stringToInt(text.substring(offset + 9, Math.min(offset + 12, length)));
          sock.receivedHttpCount++;
          queuePayload(sock, data, end + 4, bodyEnd);
          offset = bodyEnd;
        }
      }
      queuePayload(sock, data, offset, length);
    } catch (Throwable myt) {
      phone.logException(3, "tunnel onreceive", myt);
    }
  }

  void queuePayload(TClientSock sock, byte[] data, int from, int to) {
    if ( to > from ) {
      received.offer(new Packet(sock, 0, Arrays.copyOfRange(data, from, to), to - from));
    }
  }

  /**
   * Sends a three-letter control command through the socket.
   */
  public boolean sendControl(TClientSock sock, String command, boolean urgent, boolean logIt) {
    if ( logIt ) {
      phone.log(5, "EVENT, tunnel control " + command + " " + sock.describe());
    }
    byte[] text = PhoneCore.toBytes(command);
    Packet packet = new Packet(sock, urgent ? 5 : 15, text, text.length);
    return sock.sendBytesRange(packet.data, packet.length, packet.msgType);
  }

  /**
   * Ends and closes the socket and, unless the phone is stopping, opens a replacement after a
   * pause of one second for each replacement in a row (at most 30 s); a socket that received data
   * starts the count again.
   */
  public void onSocketDisconnected(TClientSock sock) {
    sock.terminate();
    sock.closeSockets();
    sockets.remove(sock);
    errorCount++;
    phone.lastDisconnectTime = PhoneCore.currentTime();
    if ( !phone.exiting ) {
      retryCount = sock.recvCount > 0L ? 1 : retryCount + 1;
      long pause = Math.min(retryCount, 30) * 1000L;
      phone.log(3, "EVENT, tunnel reopens " + sock.remoteHost + ":" + PhoneCore.intToString(sock.remotePort) + " in " + PhoneCore.longToString(pause) + " ms");
      Thread reopen = new Thread(() -> {
        PhoneCore.sleepMs(pause);
        if ( !phone.exiting ) {
          open(sock.remoteHost, sock.remotePort, sock.transportType);
        }
      }, "TunnelReopen");
      reopen.setDaemon(true);
      reopen.start();
    }
  }

  boolean hasOpenSocket() {
    for (TClientSock sock : sockets) {
      if ( sock.initialized && !sock.terminated ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Terminates and closes every socket (the phone is stopping), then gives their threads a few
   * seconds to end, since each writes its server statistics as it ends.
   */
  void closeAll() {
    for (TClientSock sock : sockets) {
      sock.terminate();
      sock.closeSockets();
    }
    long deadline = PhoneCore.currentTime() + 3000L;
    for (TClientSock sock : sockets) {
      try {
        sock.join(Math.max(1L, deadline - PhoneCore.currentTime()));
      } catch (InterruptedException myt) {
      }
    }
  }

  public int linkSpeed() {
    return linkSpeedKbps;
  }

  public void printSockStats() {
    lastStatsTime = PhoneCore.currentTime();
    for (TClientSock sock : sockets) {
      phone.writeLog(5, "EVENT, sockstat " + sock.describe());
    }
    if ( logBuffer.length() > 0 ) {
      phone.writeLog(5, "EVENT, socklog " + logBuffer);
    }
  }

  @Override
  public void run() {
    try {
      ThreadSetup.prepareThread();
      while ( !phone.exiting ) {
        phone.lastTickTime = PhoneCore.currentTime();
        if ( transports.httpMode != 0 ) {
          for (TClientSock sock : sockets) {
            if ( sock.transportType == 8 ) {
              sock.pollHttp();
            }
          }
        }
        if ( phone.logLevel >= 5 && PhoneCore.currentTime() - lastStatsTime > 60000L ) {
          printSockStats();
        }
        PhoneCore.sleepMs(200);
      }
      phone.log(5, "EVENT, tunnel thread finished");
    } catch (Throwable myt) {
      PhoneCore.printFatal("FATALCATCH: tunnelthread");
    }
  }
}
