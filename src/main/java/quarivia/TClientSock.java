/*
 * Manages one tunnel transport for the phone core. It opens a UDP, TCP, TLS, HTTP-framed or
 * browser-tunnel connection, writes outgoing tunnel packets through it, and runs as a thread that
 * reads incoming data and hands it to the TunnelThread through onReceive. initTunnel, reached
 * through initSocket, must succeed before sending; it picks proxy, authenticator and socket
 * options partly at random, persists some of those choices in the TransportManager settings, and
 * sets initialized. sendTo either queues a packet on a SenderThread or calls sendPacket, which
 * frames, optionally scrambles and writes it, then updates the timing and run counters.
 * getUsableState, canSendNow and getScore turn those counters into health ranks and a preference
 * score, while run() watches for silence and errors, calls disconnect, and on exit grades the
 * remote host as good or bad.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each instance holds at most one live transport object, chosen by transportType: udpSocket,
 * tcpSocket, sslSocket or browserTunnel, plus inStream and outStream for the stream-based ones.
 * The thread started on the instance is its reader, while writes go through sendTo and sendPacket.
 */
public class TClientSock extends Thread {
   /**
    * Phone core that supplies logging, random draws, clock-related state, proxy lookup and
    * connection-failure reporting; almost every method dereferences it without a null check.
    */
   PhoneCore client = null;
   TunnelThread tunnel = null;
   /**
    * The tunnel's TransportManager, taken from tunnelThread.transports in the constructor. It
    * keeps persisted choices (proxy type, nagle, flush size, auth flags), builds HTTP request
    * heads, and records hosts as good or bad.
    */
   TransportManager tunnelCache = null;
   /**
    * When its state is STATE_JPROXY_BUILTIN or STATE_JPROXY_DYNAMIC, initTunnel connects to the
    * server it describes, and sendPacket redirects every packet there and scrambles it with
    * encryptOutgoing.
    */
   ServerInfo tunnelConfig = null;
   ConnectionState stats = null;
   /**
    * Created and started lazily by sendTo once senderEnabled is true. closeSockets shuts it down
    * and drops it, so the next send after a re-init starts a fresh one.
    */
   SenderThread sender = null;
   /**
    * Chosen at the end of a successful initTunnel: true only for transports 2 and up on a tunnel
    * link speed of at least 1600.
    */
   boolean senderEnabled = false;
   BrowserTunnel browserTunnel = null;
   ProxyAuthUi proxyAuthState = null;
   boolean isClosed = false;
   /**
    * Selects the transport. Values below 2 use a DatagramSocket, 7 uses TLS, 13 uses a
    * BrowserTunnel, and the other values above 2 use plain TCP. Transport 8 adds HTTP framing in
    * sendPacket, and transports 6 and 11 first open an HTTP proxy CONNECT tunnel.
    */
   int transportType = 0;
   /**
    * 0 by default. checkReadOnly logs mode 1 as read-only, and sendHttpGetWithDepth switches HTTP
    * readers to it. run() warns about data arriving on a mode 2 socket as reading on a send-only
    * socket. The mode shapes ranking, scoring and HTTP framing; which socket gets opened does not
    * depend on it.
    */
   int rwMode = 0;
   /**
    * Process-wide count of constructed instances. Each new instance takes the incremented value as
    * instanceId, which tags its log lines.
    */
   static int instanceCount = 0;
   int instanceId = 0;
   /**
    * Percentage chance that a qualifying write is split into two writes with a flush in between; 0
    * disables splitting. initTunnel draws it only for plain TCP.
    */
   int flushSize = 0;
   /**
    * A write may be split only after more than this many sends on the socket. initTunnel sets it
    * to 1 when the tunnel has errors and to 3 otherwise.
    */
   int minSplitSize = 4;
   /**
    * remoteHost and remotePort are the configured tunnel destination. lastHost and lastPort below
    * hold the address actually connected to, sent to or last received from, and getRemoteHost
    * prefers those.
    */
   String remoteHost = "";
   int remotePort = 0;
   String lastHost = "";
   int lastPort = 0;
   /**
    * Real local port after a successful init. closeSockets sets it to -1, which getUsableState and
    * getScore treat as degraded.
    */
   public int localPort = 0;
   /**
    * Local port asked for by the last initTunnel; run() passes it again when it re-initialises an
    * uninitialised socket.
    */
   int bindPort = 0;
   long firstRecvTime = 0L;
   long lastRecvTime = 0L;
   long startTime = 0L;
   /**
    * Streak of failures. Above 3 the socket ranks only 1 in getUsableState, and getScore subtracts
    * a penalty that grows in steps from 2 up to 1000.
    */
   int consecutiveFailures = 0;
   int initTimeout = 0;
   int initTimeoutSaved = 0;
   long lastConnectTime = 0L;
   long connectTimeout = 0L;
   boolean resetPending = false;
   boolean contentSent = false;
   boolean authNeeded = false;
   boolean isReading = false;
   /**
    * Until true, requestInit and requestRestart do nothing, the socket ranks at most 1, and
    * getScore subtracts 3800.
    */
   boolean isAcked = false;
   int pendingCount = 0;
   /**
    * More than 3 invalid packets rank the socket 1; getScore subtracts 10 for any and 200 more
    * above 6.
    */
   long invalidPackets = 0L;
   long lastAckTime = 0L;
   long lastRetryTime = 0L;
   long lastWriteTime = 0L;
   /**
    * Count of missing-packet problems: above 1 it ranks the socket 1, and getScore subtracts 1000
    * each for passing 0, 1 and 5.
    */
   int noPacketCount = 0;
   byte[] ipBuf = new byte[4];
   byte[] tsBuf = new byte[8];
   long tryStamp = 0L;
   byte[] ipAddrBuf = new byte[4];
   int retryIndex = 0;
   /**
    * Flags the socket as carrying the wrong media stream. It caps canSendNow and getUsableState at
    * 1 and costs 60 points in getScore.
    */
   boolean wrongRtp = false;
   boolean nagleDelayed = false;
   SSLSocket sslSocket = null;
   SSLSocketFactory sslFactory = null;
   public DatagramSocket udpSocket = null;
   Socket tcpSocket = null;
   InputStream inStream = null;
   OutputStream outStream = null;
   InetAddress remoteAddr = null;
   DatagramPacket udpSendPacket = null;
   DatagramPacket recvPacket = null;
   boolean initialized = false;
   boolean initFailed = false;
   boolean terminated = false;
   boolean isStopped = false;
   byte[] scratch = null;
   int pendingRead = 0;
   int localAddrTries = 0;
   /**
    * Base receive size. Most buffers here are bufferSize plus one or two extraBufSize, that is
    * 3200 or 4224 bytes, while stream reads are capped at bufferSize - 20 = 2156 bytes. The spare
    * room lets sendPacket and encryptOutgoing insert headers in front of a payload in place.
    */
   int bufferSize = 2176;
   int extraBufSize = 1024;
   /**
    * Authenticator decision of the last stream init: 1 installed, 2 cleared, 3 left as it was; -1
    * before any such init.
    */
   int authState = -1;
   byte[] buf1 = new byte[bufferSize + extraBufSize];
   int writeOffset = 0;
   byte[] buf2 = new byte[bufferSize + extraBufSize];
   int readOffset = 0;
   byte[] buf3 = new byte[bufferSize + extraBufSize * 2];
   int bufOffset = 0;
   int bytesQueued = 0;
   byte[] payloadBuf = null;
   int pendingBytes = 0;
   boolean isHttpMode = false;
   int pollCount = 1;
   byte[] bodyBuf = null;
   int sendErrors = 0;
   /**
    * HTTP body bookkeeping. In httpMode 2 this is the declared Content-Length of the open POST, a
    * random 3000 to 380000. In httpMode 3 it is set to 1 to mark an open chunked stream. getScore
    * subtracts one point once sentBytes exceeds it.
    */
   int contentLen = 0;
   int receivedHttpCount = 0;
   int lastHttpCode = 0;
   /**
    * Cleared by every HTTP send. While it stays false, httpMode 2 and 3 may append later packets
    * to the open request body instead of starting a new request.
    */
   boolean httpAnswered = false;
   /**
    * Compared in sendPacket with the current httpMode and with message type 1 to decide whether
    * the previous request opened a body that the next packet can continue.
    */
   int lastRequestMode = -1;
   int lastRequestMsgType = 0;
   /**
    * Nonzero once the HTTP side is seen disconnected. It caps canSendNow and getUsableState at 1
    * and costs 10000 in getScore, or 20000 once more than 1.9 s have passed.
    */
   long httpDisconnectTime = 0L;
   /**
    * Last value returned by canSendNow, kept only so a downgrade can be logged at trace level 8 or
    * above; usableState below does the same for getUsableState.
    */
   int canSendState = 0;
   long lastLinkCheck = 0L;
   /**
    * Together with lastLinkCheck: more than 1 retry with a link check older than 5 s ranks the
    * socket 1. In getScore that costs 500, or 2000 past 3 retries and 10 s.
    */
   int retryCount = 0;
   int usableState = 0;
   /**
    * Set once by disconnect. It blocks a second disconnect and stops run() and sendPacket from
    * re-initialising until initTunnel clears it.
    */
   boolean discAssigned = false;
   /**
    * reconnectRequested and restarting make requestInit and requestRestart one-shot: each method
    * clears the other's flag, and initTunnel clears reconnectRequested.
    */
   boolean reconnectRequested = false;
   boolean restarting = false;
   /**
    * Proxy-type memory for the choice in initTunnel, using the codes it logs: 0 no, 1 def, 2 yes,
    * 3 forceyes, and -1 for none. lastGoodProxy and lastSocksProxy are favoured on the next init,
    * lastFailedProxy is avoided, and forcedProxy overrides the random draw.
    */
   int lastGoodProxy = -1;
   int lastFailedProxy = -1;
   int proxyType = -1;
   int lastSocksProxy = -1;
   int forcedProxy = -1;
   /**
    * Start time of the running initTunnel. Another init within 90 s is refused, but every
    * completion path resets it to 0, so the refusal only hits a call made while an init on this
    * socket is still running.
    */
   long lastInitTime = 0L;
   /**
    * Comma-delimited list of ports handed out by pickPort. It starts and ends with a comma, so a
    * lookup of ",N," matches whole port numbers only.
    */
   String portHistory = ",";
   /**
    * Drop-test counters for writes: with client.dropTest, every sendEvery-th packet is reported as
    * sent without being written.
    */
   private int sendCounter = 0;
   private int sendEvery = 0;
   /**
    * Static, so it is shared by all instances: detailed send-error classification and
    * onConnectionFailure run at most once per 2 s for the whole process.
    */
   static long lastSendErrorTime = 0L;
   int tickCount = 1;
   boolean isOpen = false;
   String lastAddrString = "";
   long firstSentTime = 0L;
   /**
    * With burstCount: sendHttpInitPost counts sends that come within 2 s of the previous one and
    * restarts the burst after a gap over 5.5 s. getScore penalises long bursts that began long
    * ago.
    */
   long lastSendBurstTime = 0L;
   long lastSendTime = 0L;
   long lastErrorTime = 0L;
   int sendErrorCount = 0;
   long sentCount = 0L;
   long sentTotal = 0L;
   int arSleepStage = 0;
   long burstCount = 0L;
   long sentBytes = 0L;
   long recvBytes = 0L;
   /**
    * Number of initial UDP packets that carry the plain routing header in encryptOutgoing; drawn
    * once, between 5 and 15.
    */
   int encryptOffset = 0;
   /**
    * Single key byte chosen on the first stream packet in encryptOutgoing and XORed into every
    * payload sent afterwards on this socket.
    */
   byte xorKey = 0;
   /**
    * Time of the last HTTP GET; further GETs within 6 s are skipped.
    */
   long lastGetTime = 0L;
   DatagramPacket recvBufPacket = null;
   byte[] recvBuffer = null;
   long recvCount = 0L;
   long recvTotal = 0L;
   /**
    * Length of the current receive run, ended by a gap over 6 s. subsOut counts sends that come
    * within 1 s of the previous one and is reset by a gap over 6 s. Both feed checkReadOnly,
    * canSendNow and getScore.
    */
   int subsIn = 0;
   int subsOut = 0;
   String lastLocalAddr = "";
   /**
    * Drop-test counters for reads: every readEvery-th read is discarded before it is counted.
    */
   int readCounter = 0;
   int readEvery = 0;
   /**
    * Thread priority last applied: 1 low, 2 normal, 3 high. Keeping it means each priority call is
    * made only when the level changes.
    */
   int threadState = 0;
   /**
    * Raised by read errors, repeated read timeouts or repeated send errors; run() answers it by
    * calling disconnect.
    */
   boolean needReconnect = false;
   int readTimeouts = 0;
   int errorCount = 0;
   long lastRecvRaw = 0L;
   /**
    * Retry stage. At 4 or more the socket is unusable (rank 0), at 3 it ranks 1, and each stage
    * adds a larger penalty in getScore.
    */
   int arRetries = 0;
   long sleepStart = 0L;
   long lastWarnTime = 0L;
   /**
    * Last credential pair tried in proxyConnectTo, in user:password form; it keeps the same pair
    * from being offered again from the system properties.
    */
   String lastProxyAuth = "";
   boolean proxyConnected = false;

   /**
    * Writes only when level is within client.logLevel. Levels 0 and 1 are always written plain,
    * and at a logLevel above 7 a copy tagged with the instance id and describe() is written first.
    * Other levels get the instance id tag, plus describe() at a logLevel above 7. Because
    * describe() calls canSendNow and getUsableState, verbose logging also runs those checks.
    */
   void log(int level, String message) {
      if (this.client != null && level <= this.client.logLevel) {
         if (level < 2) {
            if (this.client.logLevel > 7) {
               this.client.writeLog(level, message + " [tclient" + PhoneCore.intToString(this.instanceId) + " " + this.describe() + "]");
            }

            this.client.writeLog(level, message);
         } else if (this.client.logLevel > 7) {
            this.client.writeLog(level, message + " [tclient" + PhoneCore.intToString(this.instanceId) + " " + this.describe() + "]");
         } else {
            this.client.writeLog(level, message + " [tclient" + PhoneCore.intToString(this.instanceId) + "]");
         }
      }
   }

   /**
    * Takes the tunnel thread, its TransportManager, the connection state and the main UI object
    * from the phone core. The UI object later serves as the flag holder for the proxy credential
    * prompt in proxyConnectTo. If the core has no tunnel thread yet, only an error is logged and
    * tunnelCache stays null.
    */
   public TClientSock(PhoneCore core) {
      ++instanceCount;
      this.instanceId = instanceCount;
      this.client = core;
      if (this.client.tunnelThread == null) {
         this.log(2, "ERROR, no tunnel for common");
      } else {
         this.tunnelCache = this.client.tunnelThread.transports;
      }

      this.tunnel = this.client.tunnelThread;
      this.stats = this.client.connectionState;
      this.proxyAuthState = this.client.mainUi;
   }

   /**
    * Switches a send-mode socket (rwMode 2) to rwMode 1 once receiving clearly dominates the
    * current run. Nothing happens before 10 packets in the receive run, while subsIn is below
    * subsOut, or while fewer packets have been received than sent overall. Example: subsIn 12 with
    * subsOut 3 switches by the first rule; subsIn 50 with subsOut 4 switches because 50 exceeds 4
    * × 10; subsIn 30 with subsOut 5 stays.
    */
   void checkReadOnly() {
      if (this.rwMode == 2 && this.subsIn >= 10) {
         if (this.subsIn < this.subsOut) {
            return;
         }

         if (this.recvCount < this.sentCount) {
            return;
         }

         if (this.subsIn > 11 && this.subsOut < 4 || this.subsIn > this.subsOut * 10) {
            this.rwMode = 1;
            this.log(5, "EVENT, switch socket to read-only mode " + PhoneCore.intToString(this.subsOut) + " " + PhoneCore.intToString(this.subsIn));
         }
      }
   }

   /**
    * Ranks whether a packet may be sent now: 0 means no, 1 means only as a last resort, and higher
    * values come from getUsableState. The first matching rule wins. Not ready, no transport, or
    * sender state 3 give 0. Sender state 2, rwMode 1, long receive runs, wrongRtp, long recent
    * send runs while the client is not busy, or an HTTP disconnect give 1. Any exception also
    * gives 1.
    */
   int canSendNow() {
      try {
         if (!this.initialized || this.isStopped || this.terminated) {
            // canSendState is only kept up to date at traceLevel 8 or above: a drop is logged,
            // while a rise or an equal value is stored silently. The state is updated before log()
            // runs, so the describe() inside the message, which calls this method again, sees no
            // change and does not log a second time.
            if (this.canSendState != 0 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 0) {
                  this.canSendState = 0;
                  return 0;
               }

               this.canSendState = 0;
               this.log(5, "EVENT, sock cansend switched a to 0 " + this.describe());
            }

            return 0;
         }

         // A transport counts as present with a UDP socket, a browser tunnel, or a TCP or TLS
         // socket whose isConnected() is true.
         if (this.udpSocket == null && this.browserTunnel == null && (this.tcpSocket == null || !this.tcpSocket.isConnected()) && (this.sslSocket == null || !this.sslSocket.isConnected())) {
            if (this.canSendState != 0 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 0) {
                  this.canSendState = 0;
                  return 0;
               }

               this.canSendState = 0;
               this.log(5, "EVENT, sock cansend switched b to 0 " + this.describe());
            }

            return 0;
         }

         // Queue state of the SenderThread: 3 blocks sending and 2 demotes the socket to 1; it is
         // always 0 for UDP or when no sender exists.
         int senderState = this.getSenderState();
         if (senderState == 3) {
            if (this.canSendState != 0 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 0) {
                  this.canSendState = 0;
                  return 0;
               }

               this.canSendState = 0;
               this.log(5, "EVENT, sock cansend switched w1 to 0 " + this.describe());
            }

            return 0;
         }

         if (senderState == 2) {
            if (this.canSendState != 1 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 1) {
                  this.canSendState = 1;
                  return 1;
               }

               this.canSendState = 1;
               this.log(5, "EVENT, sock cansend switched w2 to 1 " + this.describe());
            }

            return 1;
         }

         if (this.rwMode == 1) {
            if (this.canSendState != 1 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 1) {
                  this.canSendState = 1;
                  return 1;
               }

               this.canSendState = 1;
               this.log(5, "EVENT, sock cansend switched c to 1 " + this.describe());
            }

            return 1;
         }

         // Receive-run limits fall as tunnel errors rise: 200 packets in any case, 75 with at
         // least one tunnel error, 22 with two or more.
         if (this.subsIn > 200) {
            if (this.canSendState != 1 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 1) {
                  this.canSendState = 1;
                  return 1;
               }

               this.canSendState = 1;
               this.log(5, "EVENT, sock cansend switched d1 to 1 " + this.describe());
            }

            return 1;
         }

         if (this.subsIn > 75 && this.tunnel.errorCount > 0) {
            if (this.canSendState != 1 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 1) {
                  this.canSendState = 1;
                  return 1;
               }

               this.canSendState = 1;
               this.log(5, "EVENT, sock cansend switched d2 to 1 " + this.describe());
            }

            return 1;
         }

         if (this.subsIn > 22 && this.tunnel.errorCount > 1) {
            if (this.canSendState != 1 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 1) {
                  this.canSendState = 1;
                  return 1;
               }

               this.canSendState = 1;
               this.log(5, "EVENT, sock cansend switched d3 to 1 " + this.describe());
            }

            return 1;
         }

         if (this.wrongRtp) {
            if (this.canSendState != 1 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 1) {
                  this.canSendState = 1;
                  return 1;
               }

               this.canSendState = 1;
               this.log(5, "EVENT, sock cansend switched wd to 1 " + this.describe());
            }

            return 1;
         }

         // Applies only when the client is not busy. With more than one tunnel error, a send run
         // over 3000 within 8 s of the last send demotes to 1; with exactly one error, a run over
         // 7000 within 6 s does.
         if (this.client.busyCount <= 0) {
            if (this.tunnel.errorCount > 1) {
               if (this.subsOut > 3000 && PhoneCore.currentTime() - this.lastSendTime < 8000L) {
                  if (this.canSendState != 1 && this.client.traceLevel >= 8) {
                     if (this.canSendState <= 1) {
                        this.canSendState = 1;
                        return 1;
                     }

                     this.canSendState = 1;
                     this.log(5, "EVENT, sock cansend switched e to 1 " + this.describe());
                  }

                  return 1;
               }
            } else if (this.tunnel.errorCount > 0 && this.subsOut > 7000 && PhoneCore.currentTime() - this.lastSendTime < 6000L) {
               if (this.canSendState != 1 && this.client.traceLevel >= 8) {
                  if (this.canSendState <= 1) {
                     this.canSendState = 1;
                     return 1;
                  }

                  this.canSendState = 1;
                  this.log(5, "EVENT, sock cansend switched f to 1 " + this.describe());
               }

               return 1;
            }
         }

         if (this.httpDisconnectTime != 0L) {
            if (this.canSendState != 1 && this.client.traceLevel >= 8) {
               if (this.canSendState <= 1) {
                  this.canSendState = 1;
                  return 1;
               }

               this.canSendState = 1;
               this.log(5, "EVENT, sock cansend switched g to g " + this.describe());
            }

            return 1;
         }

         // No reason to restrict sending was found, so the answer is the usability rank, 0 to 3.
         int usable = this.getUsableState();
         if (this.canSendState != usable && this.client.traceLevel >= 8) {
            if (this.canSendState <= usable) {
               this.canSendState = usable;
            } else {
               this.canSendState = usable;
               this.log(5, "EVENT, sock cansend switched h to " + PhoneCore.intToString(usable) + " " + this.describe());
            }
         }

         return usable;
      } catch (Throwable e) {
         return 1;
      }
   }

   /**
    * Returns the explicit tunnel configuration when set, otherwise the TransportManager entry for
    * the last connected host; null when neither is available.
    */
   public ServerInfo getTunnelConfig() {
      if (this.tunnelConfig != null) {
         return this.tunnelConfig;
      }

      if (this.tunnelCache != null && this.lastHost != null && this.lastHost.length() > 0) {
         return this.tunnelCache.findServer(this.lastHost);
      }

      return null;
   }

   /**
    * Health rank of the socket: 0 unusable, 1 degraded, 2 usable with some doubt, 3 fully usable.
    * Rules are checked in order and the first match wins: rank-0 conditions come first, then the
    * rank-1 symptoms (errors, no ack, pending reconnect or disconnect, invalid packets, silence,
    * stale sends, failed link checks), then the rank-2 conditions. Downgrades are logged under the
    * same trace-level rule as canSendNow, and an exception yields 1.
    */
   int getUsableState() {
      try {
         if (!this.initialized || this.isStopped || this.terminated) {
            if (this.usableState != 0 && this.client.traceLevel >= 8) {
               if (this.usableState <= 0) {
                  this.usableState = 0;
                  return 0;
               }

               this.usableState = 0;
               this.log(5, "EVENT, sock isusable switched a to 0 " + this.describe());
            }

            return 0;
         }

         if (this.udpSocket == null && this.browserTunnel == null && (this.tcpSocket == null || !this.tcpSocket.isConnected()) && (this.sslSocket == null || !this.sslSocket.isConnected())) {
            if (this.usableState != 0 && this.client.traceLevel >= 8) {
               if (this.usableState <= 0) {
                  this.usableState = 0;
                  return 0;
               }

               this.usableState = 0;
               this.log(5, "EVENT, sock isusable switched b to 0 " + this.describe());
            }

            return 0;
         }

         // Four or more retry stages make the socket unusable outright, before any error counter
         // is consulted.
         if (this.arRetries >= 4) {
            if (this.usableState != 0 && this.client.traceLevel >= 8) {
               if (this.usableState <= 0) {
                  this.usableState = 0;
                  return 0;
               }

               this.usableState = 0;
               this.log(5, "EVENT, sock isusable switched b2 to 0 " + this.describe());
            }

            return 0;
         }

         // Read errors and send errors each tolerate one occurrence; the second one demotes the
         // socket to 1.
         if (this.errorCount > 1 || this.sendErrorCount > 1) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched c to 1 " + this.describe());
            }

            return 1;
         }

         // No acknowledgement yet, needReconnect, or a reconnect request still at retry stage 0
         // each give rank 1.
         if (this.needReconnect || this.reconnectRequested && this.arRetries < 1 || !this.isAcked) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched d to 1 " + this.describe());
            }

            return 1;
         }

         if (this.discAssigned) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched e to 1 " + this.describe());
            }

            return 1;
         }

         if (this.arRetries >= 3) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched f to 1 " + this.describe());
            }

            return 1;
         }

         if (this.httpDisconnectTime != 0L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched g to 1 " + this.describe());
            }

            return 1;
         }

         if (this.noPacketCount > 1) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched h to 1 " + this.describe());
            }

            return 1;
         }

         if (this.wrongRtp) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched hx to 1 " + this.describe());
            }

            return 1;
         }

         if (this.invalidPackets > 3L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched i to 1 " + this.describe());
            }

            return 1;
         }

         if (this.consecutiveFailures > 3) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched j to 1 " + this.describe());
            }

            return 1;
         }

         if (this.reconnectRequested && this.arRetries < 1) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched k to 1 " + this.describe());
            }

            return 1;
         }

         // An error within the last minute keeps the rank at 1; every successful send resets
         // lastErrorTime to 0.
         if (this.lastErrorTime != 0L && PhoneCore.currentTime() - this.lastErrorTime < 60000L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched l to 1 " + this.describe());
            }

            return 1;
         }

         // Silence rules, longest window first: 2900 s without receive once the socket is a minute
         // old; 90 s for transports below 8 after 20 s; 40 s in rwMode 1 after 10 s; 60 s for any
         // rwMode other than 2 after 10 s. A socket that has never received counts as silent once
         // its grace period is over. Example: a UDP socket started 25 s ago with nothing received
         // reaches the 90 s rule.
         if ((this.lastRecvTime == 0L || PhoneCore.currentTime() - this.lastRecvTime > 2900000L) && PhoneCore.currentTime() - this.startTime > 60000L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched m1 to 1 " + this.describe());
            }

            return 1;
         }

         if ((this.lastRecvTime == 0L || PhoneCore.currentTime() - this.lastRecvTime > 90000L) && this.transportType < 8 && PhoneCore.currentTime() - this.startTime > 20000L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched m2 to 1 " + this.describe());
            }

            return 1;
         }

         if ((this.lastRecvTime == 0L || PhoneCore.currentTime() - this.lastRecvTime > 40000L) && this.rwMode == 1 && PhoneCore.currentTime() - this.startTime > 10000L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched n1 to 1 " + this.describe());
            }

            return 1;
         }

         if ((this.lastRecvTime == 0L || PhoneCore.currentTime() - this.lastRecvTime > 60000L) && this.rwMode != 2 && PhoneCore.currentTime() - this.startTime > 10000L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched n2 to 1 " + this.describe());
            }

            return 1;
         }

         // No send for ten minutes ranks 1.
         if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime > 600000L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched o to 1 " + this.describe());
            }

            return 1;
         }

         // More than one retry plus a link check older than 5 s ranks 1.
         if (this.retryCount > 1 && PhoneCore.currentTime() - this.lastLinkCheck > 5000L) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched p to 1 " + this.describe());
            }

            return 1;
         }

         // lastRetryTime is stamped at init. Once it is 40 s old, on a socket older than 10 s, the
         // rank drops to 1 for every transport except 8.
         if (PhoneCore.currentTime() - this.lastRetryTime > 40000L && PhoneCore.currentTime() - this.startTime > 10000L && this.transportType != 8) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched r to 1 " + this.describe());
            }

            return 1;
         }

         // A negative localPort, the value closeSockets leaves, ranks 1.
         if (this.localPort < 0) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched s to 1 " + this.describe());
            }

            return 1;
         }

         if (this.terminated) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched t to 1 " + this.describe());
            }

            return 1;
         }

         int senderState = this.getSenderState();
         if (senderState == 3) {
            if (this.usableState != 1 && this.client.traceLevel >= 8) {
               if (this.usableState <= 1) {
                  this.usableState = 1;
                  return 1;
               }

               this.usableState = 1;
               this.log(5, "EVENT, sock isusable switched w1 to 1 " + this.describe());
            }

            return 1;
         }

         // For the browser tunnel, a link state below 2 is returned as the rank itself. From link
         // state 2 up, the rank is 3 with no retries, reconnect requests or errors and a sender
         // not at state 2; otherwise it is 2.
         if (this.browserTunnel != null) {
            int linkState = this.browserTunnel.linkState();
            if (linkState < 2) {
               if (this.usableState != linkState && this.client.traceLevel >= 8) {
                  if (this.usableState <= linkState) {
                     this.usableState = linkState;
                     return linkState;
                  }

                  this.usableState = linkState;
                  this.log(5, "EVENT, sock isusable switched v to " + PhoneCore.intToString(linkState) + " " + this.describe());
               }

               return linkState;
            }

            if (this.arRetries < 1 && !this.reconnectRequested && this.errorCount <= 0 && this.sendErrorCount <= 0) {
               if (senderState == 2) {
                  if (this.usableState != 2 && this.client.traceLevel >= 8) {
                     if (this.usableState <= 2) {
                        this.usableState = 2;
                        return 2;
                     }

                     this.usableState = 2;
                     this.log(5, "EVENT, sock isusable switched w5 to 2 " + this.describe());
                  }

                  return 2;
               }

               if (this.usableState != 3 && this.client.traceLevel >= 8) {
                  if (this.usableState <= 3) {
                     this.usableState = 3;
                     return 3;
                  }

                  this.usableState = 3;
                  this.log(5, "EVENT, sock isusable switched x to 3 " + this.describe());
               }

               return 3;
            }

            if (this.usableState != 2 && this.client.traceLevel >= 8) {
               if (this.usableState <= 2) {
                  this.usableState = 2;
                  return 2;
               }

               this.usableState = 2;
               this.log(5, "EVENT, sock isusable switched z to 2 " + this.describe());
            }

            return 2;
         }

         // Stream and UDP sockets rank 2 when the sender is at state 2 or when any retry stage,
         // reconnect request, read error or send error is present.
         if (senderState == 2) {
            if (this.usableState != 2 && this.client.traceLevel >= 8) {
               if (this.usableState <= 2) {
                  this.usableState = 2;
                  return 2;
               }

               this.usableState = 2;
               this.log(5, "EVENT, sock isusable switched w6 to 2 " + this.describe());
            }

            return 2;
         }

         if (this.arRetries >= 1 || this.reconnectRequested || this.errorCount > 0 || this.sendErrorCount > 0) {
            if (this.usableState != 2 && this.client.traceLevel >= 8) {
               if (this.usableState <= 2) {
                  this.usableState = 2;
                  return 2;
               }

               this.usableState = 2;
               this.log(5, "EVENT, sock isusable switched y to 2 " + this.describe());
            }

            return 2;
         }

         // Nothing is wrong, so the rank is 3.
         if (this.usableState != 3 && this.client.traceLevel >= 8) {
            if (this.usableState <= 3) {
               this.usableState = 3;
            } else {
               this.usableState = 3;
               this.log(5, "EVENT, sock isusable switched z to 3 " + this.describe());
            }
         }

         return 3;
      } catch (Throwable e) {
         return 1;
      }
   }

   /**
    * Score used when choosing a socket to send on; see getScore with forSending set.
    */
   int getSendScore() {
      return this.getScore(true);
   }

   /**
    * Builds a one-line diagnostic of the socket for log lines. It calls getUsableState, canSendNow
    * and getSendScore, so at trace level 8 it can update and log their cached states itself.
    * Durations are whole seconds, for example a last send 12.7 s ago prints "lastsent: 12", and
    * averages are printed only when their divisor is positive.
    */
   String describe() {
      String text = "id: " + PhoneCore.intToString(this.instanceId) + " ";
      text = text + "tp: " + TransportManager.transportName(this.transportType) + " ";
      text = text + "localport: " + PhoneCore.intToString(this.localPort) + " ";
      text = text + "remote: " + this.getRemoteHost() + ":" + PhoneCore.intToString(this.getRemotePort()) + " ";
      text = text + "rwmode: " + TransportManager.rwModeName(this.rwMode) + " ";
      text = text + "acked: " + (this.isAcked ? "yes" : "no") + " ";
      text = text + "usable: " + PhoneCore.intToString(this.getUsableState()) + " ";
      text = text + "cansend: " + PhoneCore.intToString(this.canSendNow()) + " ";
      text = text + "cansendex: " + PhoneCore.intToString(this.getSendScore()) + " ";
      if (!this.initialized) {
         text = text + "noinit ";
      }

      if (this.errorCount > 0) {
         text = text + "errors: " + PhoneCore.intToString(this.errorCount) + " ";
      }

      if (this.sendErrorCount > 0) {
         text = text + "senderrorcount: " + PhoneCore.intToString(this.sendErrorCount) + " ";
      }

      if (this.invalidPackets > 0L) {
         text = text + "subsinvalidpackets: " + PhoneCore.longToString(this.invalidPackets) + " ";
      }

      if (this.noPacketCount > 0) {
         text = text + "nopacketproblemcount: " + PhoneCore.longToString(this.noPacketCount) + " ";
      }

      if (this.arRetries > 0) {
         text = text + "ar_stage: " + PhoneCore.intToString(this.arRetries) + " ";
      }

      if (this.needReconnect) {
         text = text + "needreconnect ";
      }

      if (this.httpDisconnectTime != 0L) {
         text = text + "httpdisconnected ";
      }

      if (this.discAssigned) {
         text = text + "discwassignaled ";
      }

      if (this.firstSentTime != 0L) {
         text = text + "firstsent: " + PhoneCore.longToString((PhoneCore.currentTime() - this.firstSentTime) / 1000L) + " ";
      }

      if (this.lastSendTime != 0L) {
         text = text + "lastsent: " + PhoneCore.longToString((PhoneCore.currentTime() - this.lastSendTime) / 1000L) + " ";
      }

      if (this.firstSentTime != 0L && this.lastSendTime != 0L) {
         text = text + "senduration: " + PhoneCore.longToString((this.lastSendTime - this.firstSentTime) / 1000L) + " ";
      }

      text = text + "subsout: " + PhoneCore.intToString(this.subsOut) + " ";
      if (this.firstRecvTime != 0L) {
         text = text + "firstrec: " + PhoneCore.longToString((PhoneCore.currentTime() - this.firstRecvTime) / 1000L) + " ";
      }

      if (this.lastRecvTime != 0L) {
         text = text + "lastrec: " + PhoneCore.longToString((PhoneCore.currentTime() - this.lastRecvTime) / 1000L) + " ";
      }

      if (this.firstRecvTime != 0L && this.lastRecvTime != 0L) {
         text = text + "recuration: " + PhoneCore.longToString((this.lastRecvTime - this.firstRecvTime) / 1000L) + " ";
      }

      text = text + "subsin: " + PhoneCore.intToString(this.subsIn) + " ";
      text = text + "alldration: " + PhoneCore.longToString((PhoneCore.currentTime() - this.startTime) / 1000L) + " ";
      text = text + "sentcount: " + PhoneCore.longToString(this.sentCount) + " ";
      text = text + "sentbytes: " + PhoneCore.longToString(this.sentBytes) + " ";
      if (this.sentCount > 0L) {
         text = text + "avgsentsize: " + PhoneCore.longToString(this.sentBytes / this.sentCount) + " ";
      }

      text = text + "recvcount: " + PhoneCore.longToString(this.recvCount) + " ";
      text = text + "recbytes: " + PhoneCore.longToString(this.recvBytes) + " ";
      if (this.recvCount > 0L) {
         text = text + "avgrecsize: " + PhoneCore.longToString(this.recvBytes / this.recvCount) + " ";
      }

      text = text + (this.wrongRtp ? "wrongrtp " : "");
      if (this.transportType > 2) {
         text = text + (this.nagleDelayed ? "withnagledelay" : "disablednagle") + " ";
      }

      return text;
   }

   /**
    * Additive preference score for choosing among sockets; higher is better. Large fixed penalties
    * separate broken states (-1000000 not ready, -100000 no transport, -10000 or -20000 HTTP
    * disconnected) from degraded ones worth hundreds or thousands, and small terms break ties.
    * Example: an initialized, connected, acknowledged TCP socket with no errors, started 5 s ago,
    * that received 1 s ago and has short runs and an idle sender, scores only the +2 for sender
    * state 0. The same socket without an ack scores -3798.
    */
   int getScore(boolean forSending) {
      int score = 0;

      try {
         if (!this.initialized || this.isStopped || this.terminated) {
            score -= 1000000;
         }

         // Unlike the rankers, a browser tunnel alone does not count as a transport here, so such
         // a socket always carries the -100000 term.
         if (this.udpSocket == null && (this.tcpSocket == null || !this.tcpSocket.isConnected()) && (this.sslSocket == null || !this.sslSocket.isConnected())) {
            score -= 100000;
         }

         // Send-only adjustments. rwMode 1 sockets are pushed down by 1000, and rwMode 2 sockets
         // with short receive runs are pulled up by 80. With tunnel errors, or on transport 8 or
         // 13, a further 300 down or 100 up applies. Long receive runs cost up to 160 points.
         if (forSending) {
            if (this.rwMode == 1) {
               score -= 1000;
            } else if (this.rwMode == 2 && this.subsIn < 30) {
               score += 80;
            }

            if (this.tunnel.errorCount > 0 || this.transportType == 13 || this.transportType == 8) {
               if (this.rwMode == 1) {
                  score -= 300;
               } else if (this.rwMode == 2 && this.subsIn < 150) {
                  score += 100;
               }
            }

            if (this.subsIn > 600) {
               score -= 80;
               if (this.tunnel.errorCount > 0) {
                  score -= 80;
               }
            } else if (this.subsIn > 190) {
               score -= 60;
               if (this.tunnel.errorCount > 0) {
                  score -= 60;
               }
            } else if (this.subsIn > 150) {
               score -= 40;
               if (this.tunnel.errorCount > 0) {
                  score -= 40;
               }
            }

            // One point off once the bytes sent exceed the declared HTTP body length.
            if (this.sentBytes > this.contentLen && this.contentLen > 0) {
               --score;
            }
         }

         if (this.wrongRtp) {
            score -= 60;
         }

         // An HTTP disconnect costs 10000 at once and another 10000 once it is more than 1.9 s
         // old.
         if (this.httpDisconnectTime != 0L) {
            score -= 10000;
            if (PhoneCore.currentTime() - this.httpDisconnectTime > 1900L) {
               score -= 10000;
            }
         }

         // Error penalties stack in 1400-point steps: any read or send error; more than 1 read or
         // 2 send errors; more than 2 or 4; and a fourth step only when both pass 4 and 10.
         // Example: errorCount 2 with sendErrorCount 0 costs 2800.
         if (this.errorCount > 0 || this.sendErrorCount > 0) {
            score -= 1400;
            if (this.errorCount > 1 || this.sendErrorCount > 2) {
               score -= 1400;
            }

            if (this.errorCount > 2 || this.sendErrorCount > 4) {
               score -= 1400;
            }

            if (this.errorCount > 4 && this.sendErrorCount > 10) {
               score -= 1400;
            }
         }

         if (!this.isAcked) {
            score -= 3800;
         }

         // needReconnect, or a reconnect request still at retry stage 0, costs 3000, and the
         // stage-0 request loses 1000 more further down. A reconnect request after retries have
         // begun costs only 300.
         if (!this.needReconnect && (!this.reconnectRequested || this.arRetries >= 1)) {
            if (this.reconnectRequested) {
               score -= 300;
            }
         } else {
            score -= 3000;
         }

         if (this.discAssigned) {
            score -= 2000;
         }

         // Retry stages cost 100, 160, 3200 and 4500 points for stages 1 to 4 and above.
         if (this.arRetries >= 4) {
            score -= 4500;
         } else if (this.arRetries >= 3) {
            score -= 3200;
         } else if (this.arRetries >= 2) {
            score -= 160;
         } else if (this.arRetries >= 1) {
            score -= 100;
         }

         if (this.invalidPackets > 0L) {
            score -= 10;
         }

         if (this.invalidPackets > 6L) {
            score -= 200;
         }

         if (this.noPacketCount > 0) {
            score -= 1000;
         }

         if (this.noPacketCount > 1) {
            score -= 1000;
         }

         if (this.noPacketCount > 5) {
            score -= 1000;
         }

         if (this.reconnectRequested && this.arRetries < 1) {
            score -= 1000;
         }

         if (this.lastErrorTime != 0L && PhoneCore.currentTime() - this.lastErrorTime < 60000L) {
            score -= 500;
         }

         // Failure-streak penalty in steps: 2 for one failure, 10 above 1, 30 above 3, 80 above 8,
         // 200 above 20, 1000 above 100.
         if (this.consecutiveFailures > 100) {
            score -= 1000;
         } else if (this.consecutiveFailures > 20) {
            score -= 200;
         } else if (this.consecutiveFailures > 8) {
            score -= 80;
         } else if (this.consecutiveFailures > 3) {
            score -= 30;
         } else if (this.consecutiveFailures > 1) {
            score -= 10;
         } else if (this.consecutiveFailures > 0) {
            score -= 2;
         }

         if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime > 600000L) {
            score -= 600;
         }

         if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime > 6000000L) {
            score -= 2000;
         }

         // Sockets younger than 1.2 s lose 10 points, and those younger than 0.1 s lose 60 in
         // total.
         if (PhoneCore.currentTime() - this.startTime < 1200L) {
            score -= 10;
            if (PhoneCore.currentTime() - this.startTime < 100L) {
               score -= 50;
            }
         }

         // Only the first matching link-check tier applies: 2000, 500 or 30 points for stale
         // checks of 10 s, 5 s or 1.2 s, with the retry counts shown.
         if (this.retryCount > 3 && this.lastLinkCheck != 0L && PhoneCore.currentTime() - this.lastLinkCheck > 10000L) {
            score -= 2000;
         } else if (this.retryCount > 1 && this.lastLinkCheck != 0L && PhoneCore.currentTime() - this.lastLinkCheck > 5000L) {
            score -= 500;
         } else if (this.lastLinkCheck != 0L && PhoneCore.currentTime() - this.lastLinkCheck > 1200L) {
            score -= 30;
         }

         // Receive-silence ladder, longest window first, with only one penalty applied. Past 2700
         // s costs 700 and past 1000 s costs 500, both after a 20 s grace. Past 80 s costs 300
         // after the same grace, unless rwMode is not 2 on a transport of 8 or above. Past 34 s
         // costs 300 for rwMode 1, and past 50 s costs 300 for any rwMode other than 2, each after
         // 10 s.
         if (this.lastRecvTime != 0L && PhoneCore.currentTime() - this.lastRecvTime <= 2700000L || PhoneCore.currentTime() - this.startTime <= 20000L) {
            if (this.lastRecvTime != 0L && PhoneCore.currentTime() - this.lastRecvTime <= 1000000L || PhoneCore.currentTime() - this.startTime <= 20000L) {
               if (this.lastRecvTime != 0L && PhoneCore.currentTime() - this.lastRecvTime <= 80000L || this.rwMode != 2 && this.transportType >= 8 || PhoneCore.currentTime() - this.startTime <= 20000L) {
                  if (this.lastRecvTime != 0L && PhoneCore.currentTime() - this.lastRecvTime <= 34000L || this.rwMode != 1 || PhoneCore.currentTime() - this.startTime <= 10000L) {
                     if ((this.lastRecvTime == 0L || PhoneCore.currentTime() - this.lastRecvTime > 50000L) && this.rwMode != 2 && PhoneCore.currentTime() - this.startTime > 10000L) {
                        score -= 300;
                     }
                  } else {
                     score -= 300;
                  }
               } else {
                  score -= 300;
               }
            } else {
               score -= 500;
            }
         } else {
            score -= 700;
         }

         // lastWriteTime and lastRetryTime are stamped at init. Each costs 100 once past its limit
         // on a socket older than 30 s or 10 s, except on transport 8.
         if (PhoneCore.currentTime() - this.lastWriteTime > 80000L && PhoneCore.currentTime() - this.startTime > 30000L && this.transportType != 8) {
            score -= 100;
         }

         if (PhoneCore.currentTime() - this.lastRetryTime > 40000L && PhoneCore.currentTime() - this.startTime > 10000L && this.transportType != 8) {
            score -= 100;
         }

         // Long send bursts cost points on transports below 12 once the socket is 10 s old. Burst
         // counts of 250 to 1400 are paired with 10 to 50 s since the burst began; costs are
         // higher when the tunnel has errors, and the check is skipped for an error-free tunnel
         // with connectMode 1.
         if (this.transportType < 12 && PhoneCore.currentTime() - this.startTime > 10000L) {
            if (this.tunnel.errorCount > 0) {
               if (this.burstCount > 1400L && PhoneCore.currentTime() - this.lastSendBurstTime > 50000L) {
                  score -= 290;
               } else if (this.burstCount > 750L && PhoneCore.currentTime() - this.lastSendBurstTime > 30000L) {
                  score -= 190;
               } else if (this.burstCount > 500L && PhoneCore.currentTime() - this.lastSendBurstTime > 20000L) {
                  score -= 140;
               } else if (this.burstCount > 250L && PhoneCore.currentTime() - this.lastSendBurstTime > 10000L) {
                  score -= 75;
               }
            } else if (this.tunnel.connectMode != 1) {
               if (this.burstCount > 1400L && PhoneCore.currentTime() - this.lastSendBurstTime > 50000L) {
                  score -= 250;
               } else if (this.burstCount > 750L && PhoneCore.currentTime() - this.lastSendBurstTime > 30000L) {
                  score -= 150;
               } else if (this.burstCount > 500L && PhoneCore.currentTime() - this.lastSendBurstTime > 20000L) {
                  score -= 100;
               } else if (this.burstCount > 250L && PhoneCore.currentTime() - this.lastSendBurstTime > 10000L) {
                  score -= 50;
               }
            }
         }

         // Sender state adds 2 when idle and costs 6, 50 or 220 for states 1 to 3.
         int senderState = this.getSenderState();
         if (senderState == 0) {
            score += 2;
         } else if (senderState == 1) {
            score -= 6;
         } else if (senderState == 2) {
            score -= 50;
         } else if (senderState == 3) {
            score -= 220;
         }

         // When the client is not busy, long recent send runs cost from 1 to 100 points; the
         // thresholds drop as the tunnel's error count rises.
         if (this.client.busyCount <= 0) {
            if (this.tunnel.errorCount > 1) {
               if (this.subsOut > 1500 && PhoneCore.currentTime() - this.lastSendTime < 8000L) {
                  score -= 100;
               } else if (this.subsOut > 800 && PhoneCore.currentTime() - this.lastSendTime < 10000L) {
                  score -= 30;
               } else if (this.subsOut > 400 && PhoneCore.currentTime() - this.lastSendTime < 14000L) {
                  score -= 10;
               }
            } else if (this.tunnel.errorCount > 0) {
               if (this.subsOut > 4000 && PhoneCore.currentTime() - this.lastSendTime < 7000L) {
                  score -= 70;
               } else if (this.subsOut > 2000 && PhoneCore.currentTime() - this.lastSendTime < 8000L) {
                  score -= 20;
               } else if (this.subsOut > 1000 && PhoneCore.currentTime() - this.lastSendTime < 12000L) {
                  score -= 5;
               } else if (this.subsOut > 400 && PhoneCore.currentTime() - this.lastSendTime < 14000L) {
                  --score;
               }
            } else if (this.subsOut > 8000 && PhoneCore.currentTime() - this.lastSendTime < 5000L) {
               score -= 20;
            } else if (this.subsOut > 4000 && PhoneCore.currentTime() - this.lastSendTime < 6000L) {
               score -= 10;
            } else if (this.subsOut > 2000 && PhoneCore.currentTime() - this.lastSendTime < 9000L) {
               score -= 2;
            } else if (this.subsOut > 800 && PhoneCore.currentTime() - this.lastSendTime < 10000L) {
               --score;
            }
         }

         if (this.localPort < 0) {
            score -= 300;
         }

         if (this.terminated) {
            score -= 500;
         }

         // The same linkState test appears twice, so a browser tunnel below link state 2 loses 500
         // in total.
         if (this.browserTunnel != null && this.browserTunnel.linkState() < 2) {
            score -= 50;
            if (this.browserTunnel.linkState() < 2) {
               score -= 450;
            }
         }

         if (this.recvCount < 1L) {
            score -= 2;
         }

         if (this.sentCount < 1L) {
            --score;
         }

         return score;
      } catch (Throwable e) {
         return score - 100000;
      }
   }

   /**
    * One-shot teardown. The first call sets discAssigned, sends a close request and notifies the
    * tunnel; later calls do nothing until initTunnel clears the flag.
    */
   public void disconnect() {
      if (!this.discAssigned) {
         this.discAssigned = true;
         this.requestClose();
         if (this.tunnel != null) {
            this.tunnel.onSocketDisconnected(this);
         }
      }
   }

   /**
    * A close request is an init request with neither immediate nor slow set.
    */
   public void requestClose() {
      this.requestInit(false, false);
   }

   /**
    * Sends a re-init control message for this socket through the tunnel and reports whether it
    * went out. It does nothing before the ack, while a request is outstanding, or for transport 8
    * in httpMode 0 or rwMode 1 unless immediate is set. reconnectRequested is set before the send
    * checks, so even an unsendable request blocks later ones until initTunnel or requestRestart
    * clears it.
    */
   public boolean requestInit(boolean immediate, boolean slow) {
      try {
         if (!this.isAcked) {
            return false;
         }

         if (this.reconnectRequested) {
            return false;
         }

         if (this.transportType == 8 && (this.tunnelCache.httpMode == 0 || this.rwMode == 1) && !immediate) {
            return false;
         }

         this.reconnectRequested = true;
         this.restarting = false;
         // While the client is exiting every request becomes immediate.
         if (this.client.exiting) {
            immediate = true;
            slow = false;
         }

         // The control message needs a socket that can send (rank above 0) and a tunnel.
         if (this.canSendNow() <= 0 || this.tunnel == null) {
            return false;
         }

         int attempts = 1;
         if (this.transportType == 0 && !immediate) {
            attempts = 2;
         }

         if (0 >= attempts) {
            return false;
         }

         // Three control codes: immediate takes precedence over slow, and with neither set the
         // default code is sent.
         if (immediate) {
            return this.tunnel.sendControl(this, "Icn", true, true);
         }

         if (slow) {
            return this.tunnel.sendControl(this, "Isl", true, true);
         }

         return this.tunnel.sendControl(this, "Isn", true, true);
      } catch (Throwable e) {
         return false;
      }
   }

   /**
    * Asks the tunnel once to restart this socket. It clears reconnectRequested so that a later
    * requestInit can go out, sends nothing for transport 8 in httpMode 0 or rwMode 1, and swallows
    * exceptions.
    */
   public void requestRestart() {
      try {
         if (!this.isAcked) {
            return;
         }

         if (this.restarting) {
            return;
         }

         this.restarting = true;
         this.reconnectRequested = false;
         if (this.transportType == 8 && (this.tunnelCache.httpMode == 0 || this.rwMode == 1)) {
            return;
         }

         if (this.canSendNow() > 0 && this.tunnel != null) {
            this.tunnel.sendControl(this, "Irn", true, true);
         }
      } catch (Throwable e) {
      }
   }

   /**
    * Marks the socket terminated, which ends run()'s loop and makes initTunnel refuse. The first
    * call logs the socket state and, at trace level 6, appends it to the tunnel's log buffer while
    * that buffer is under 60000 characters. The close request comes before the flag because
    * requestClose depends on canSendNow, which returns 0 once terminated is true.
    */
   public void terminate() {
      try {
         if (!this.terminated) {
            this.log(5, "EVENT, terminated sock " + this.describe());
            if (this.client.traceLevel >= 6 && this.tunnel.logBuffer.length() < 60000) {
               this.tunnel.logBuffer.append("end x: {" + PhoneCore.timeString() + "} " + this.describe() + "\r\n");
            }
         }

         this.requestClose();
         this.terminated = true;
      } catch (Throwable e) {
      }
   }

   /**
    * Releases every transport the socket holds and leaves it stopped and uninitialised with
    * localPort -1. It returns at once when already stopped, which is why initTunnel clears
    * isStopped after calling it. Each close has its own catch, so one failing close does not skip
    * the others; the SenderThread is shut down and dropped first.
    */
   public void closeSockets() {
      try {
         if (this.isStopped) {
            return;
         }

         try {
            if (this.sender != null) {
               this.sender.shutdown();
               this.sender = null;
            }
         } catch (Throwable e) {
         }

         this.isStopped = true;
         if (this.initialized) {
            this.initialized = false;
         }

         try {
            if (this.udpSocket != null) {
               this.udpSocket.close();
            }
         } catch (Throwable e) {
         }

         // -1 marks a released socket for getUsableState and getScore.
         this.localPort = -1;
         if (this.browserTunnel != null) {
            try {
               this.browserTunnel.shutdown();
            } catch (Throwable e) {
            }
         }

         if (this.inStream != null) {
            try {
               this.inStream.close();
            } catch (Throwable e) {
            }
         }

         if (this.outStream != null) {
            try {
               this.outStream.close();
            } catch (Throwable e) {
            }
         }

         if (this.tcpSocket != null) {
            try {
               this.tcpSocket.close();
            } catch (Throwable e) {
            }
         }

         if (this.sslSocket != null) {
            try {
               this.sslSocket.close();
            } catch (Throwable e) {
            }
         }

         this.browserTunnel = null;
         this.udpSocket = null;
         this.tcpSocket = null;
         this.sslSocket = null;
         this.sslFactory = null;
         this.inStream = null;
         this.outStream = null;
         this.initialized = false;
         this.isStopped = true;
      } catch (Throwable e) {
      }
   }

   /**
    * TLS to remoteHost:remotePort without an explicit proxy.
    */
   boolean connect() {
      return this.connectTls(null, "", 0);
   }

   /**
    * TLS to the configured endpoint through the given proxy; NO_PROXY behaves like null.
    */
   boolean connectViaProxy(Proxy proxy) {
      return this.connectTls(proxy, "", 0);
   }

   /**
    * TLS to the given host and port without an explicit proxy.
    */
   boolean connectTo(String host, int port) {
      return this.connectTls(null, host, port);
   }

   /**
    * Replaces any TLS socket with a new one and returns true unless creating it throws. With a
    * proxy other than NO_PROXY, it connects a plain socket through that proxy and layers TLS over
    * it, so the result is already connected. Otherwise the socket is created unconnected and the
    * caller must connect it, as initTunnel does.
    */
   boolean connectTls(Proxy proxy, String host, int port) {
      try {
         if (this.sslSocket != null) {
            try {
               this.sslSocket.close();
            } catch (Throwable e) {
            }
         }

         this.sslSocket = null;
         this.sslFactory = null;
         // An empty host or a port below 1 falls back to remoteHost:remotePort.
         if (host.length() < 1 || port < 1) {
            host = this.remoteHost;
            port = this.remotePort;
         }

         this.log(5, "EVENT, TLS connect to " + host + ":" + PhoneCore.intToString(port));
         if (this.sslFactory == null) {
            this.sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
         }

         if (proxy != null && proxy != Proxy.NO_PROXY) {
            this.log(5, "EVENT,tls init with proxy " + host + ":" + PhoneCore.intToString(port));
            Socket socket = new Socket(proxy);
            int timeout = this.client.randomRange(6000, 25000);
            // The connect timeout is 6 to 25 s. It shortens to 2.5 to 8 s when the client is not
            // idle and is either quick-connecting while unregistered or in a call before any
            // tunnel retry.
            if (!this.client.isIdle() && (this.client.quickConnect && !this.client.isRegistered() || this.tunnel.retryCount < 1 && this.client.isInCall())) {
               timeout = this.client.randomRange(2500, 8000);
            }

            socket.connect(new InetSocketAddress(host, port), timeout);
            // autoClose is true, so closing the TLS socket also closes the proxied socket under
            // it; host is passed as the peer name for the TLS session.
            this.sslSocket = (SSLSocket) this.sslFactory.createSocket(socket, host, port, true);
         } else {
            this.log(5, "EVENT,tls init with def proxy");
            this.sslSocket = (SSLSocket) this.sslFactory.createSocket();
         }

         try {
            this.sslSocket.setUseClientMode(true);
            this.sslSocket.setNeedClientAuth(false);
            this.sslSocket.setWantClientAuth(false);
            SSLParameters params = this.sslSocket.getSSLParameters();
            // "HTTPS" endpoint identification turns on the standard hostname check of the server
            // certificate during the handshake. If setting the parameters fails, that is only
            // logged and the socket is kept.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            this.sslSocket.setSSLParameters(params);
         } catch (Throwable e) {
            this.client.logException(3, "tlssetparams", e);
         }
      } catch (Throwable e) {
         this.client.logException(3, "InitTLSSocket", e);
         return false;
      }

      return true;
   }

   /**
    * Initialises toward the stored remote endpoint; see initTunnel.
    */
   public int initSocket(int port, boolean noTimeout) {
      return this.initTunnel(port, "", 0, noTimeout);
   }

   // picks a local port not used recently
   int pickPort(int port) {
      // A port below 3 means any port, and a random one in 5000 to 63000 is drawn. Up to 80
      // redraws avoid ports already in portHistory; after that the last draw is used even if it
      // repeats. Example: with history ",5001,6002,", a request for 6002 is redrawn, while 600
      // does not match because of the surrounding commas.
      int candidate = port;
      if (candidate < 3) {
         candidate = this.client.randomRange(5000, 63000);
      }

      for (int tries = 0; tries < 80 && this.portHistory.indexOf("," + PhoneCore.intToString(candidate) + ",") >= 0; tries++) {
         candidate = this.client.randomRange(5000, 63000);
      }

      // Past 800 characters the first 400 are dropped and a leading comma restored, which keeps
      // the list bounded.
      if (this.portHistory.length() > 800) {
         this.portHistory = "," + this.portHistory.substring(400);
      }

      this.portHistory = this.portHistory + PhoneCore.intToString(candidate) + ",";
      return candidate;
   }

   /**
    * Opens the transport and returns its local port, or -1. It refuses while terminated or while
    * another init on this socket is running. It then closes everything, resets the error and
    * timing state, and resolves the real target: a JPROXY server from tunnelConfig, or an HTTP
    * proxy for transports 6 and 11. Up to 60 iterations follow, each choosing a local port, proxy,
    * authenticator and socket options, connecting, and doing the proxy CONNECT for 6 and 11; the
    * first iteration that gets through marks the socket initialized.
    */
   public int initTunnel(int port, String host, int hostPort, boolean noTimeout) {
      try {
         if (this.terminated) {
            return -1;
         }

         // A negative difference, caused by the clock stepping backwards, does not block the init.
         if (this.lastInitTime != 0L && PhoneCore.currentTime() - this.lastInitTime < 90000L && PhoneCore.currentTime() - this.lastInitTime >= 0L) {
            return -1;
         }

         // Stamped before anything else, so a call that arrives while this one runs is refused.
         this.lastInitTime = PhoneCore.currentTime();
         this.closeSockets();
         this.terminated = false;
         this.isStopped = false;
         this.needReconnect = false;
         this.readTimeouts = 0;
         this.errorCount = 0;
         this.discAssigned = false;
         this.reconnectRequested = false;
         this.nagleDelayed = false;
         this.pendingCount = 0;
         this.proxyConnected = false;
         this.invalidPackets = 0L;
         this.lastAckTime = 0L;
         this.lastRetryTime = 0L;
         this.lastWriteTime = 0L;
         this.noPacketCount = 0;
         this.readOffset = 0;
         this.bufOffset = 0;
         ++this.tunnel.initCount;
         ++this.tunnel.totalInitCount;
         this.startTime = PhoneCore.currentTime();
         // Timing values randomised here and drawn again on success, where connectTimeout uses the
         // shorter range of 0.5 to 7 s instead of 6 to 10 s.
         this.initTimeout = this.client.randomRange(2, 10000);
         this.initTimeoutSaved = this.initTimeout;
         this.lastConnectTime = PhoneCore.currentTime();
         this.connectTimeout = this.client.randomRange(6000, 10000);
         this.lastWriteTime = PhoneCore.currentTime();
         this.lastRetryTime = PhoneCore.currentTime();
         // A port below 3 means any local port, so a random one is drawn.
         if (port < 3) {
            port = this.client.randomRange(1024, 64435);
         }

         this.bindPort = port;
         if (host != null && host.length() > 0) {
            this.remoteHost = host;
         }

         if (hostPort > 0) {
            this.remotePort = hostPort;
         }

         String targetHost = this.remoteHost;
         int targetPort = this.remotePort;
         // For the JPROXY server states the connection goes to the server the TransportManager
         // describes for this transport. remoteHost stays the destination that encryptOutgoing
         // writes into its routing header.
         if (this.tunnelConfig != null && (this.tunnelConfig.state == ServerInfo.STATE_JPROXY_BUILTIN || this.tunnelConfig.state == ServerInfo.STATE_JPROXY_DYNAMIC)) {
            String server = this.tunnelCache.describeServer(this.tunnelConfig, this.transportType, false);
            targetHost = this.client.extractHost(server);
            targetPort = this.client.extractPort(server);
         }

         this.log(3, "EVENT,tclient init with transport " + TransportManager.transportName(this.transportType) + " local: " + PhoneCore.intToString(port) + " remote: " + targetHost + ":" + PhoneCore.intToString(targetPort));
         int stage = 101;
         // Transports 11 and 6 connect to an HTTP proxy first. Transport 11 with a cipher mode and
         // a configured proxy IP uses the client's getProxyHost and getProxyPort; otherwise the
         // client's proxy detection is used. If neither yields an address, the connection goes
         // straight to remoteHost. stage only labels where an exception happened in the log lines.
         if (this.transportType == 11 || this.transportType == 6) {
            stage = 102;
            if (this.transportType == 11 && this.tunnel.cipherMode > 0 && this.tunnel.httpProxyIp.length() > 0) {
               targetHost = this.client.getProxyHost(this.tunnel.httpProxyIp, this.remoteHost);
               targetPort = this.client.getProxyPort(this.tunnel.cipherMode, this.remoteHost);
            } else {
               this.client.detectProxy(this.remoteHost);
               targetHost = this.client.detectedProxyHost;
               targetPort = this.client.detectedProxyPort;
            }

            if (targetPort < 1 || targetHost.length() < 1) {
               targetHost = this.remoteHost;
               targetPort = this.remotePort;
            }
         }

         // Set to the target now, so getRemoteHost and describe show it during the attempts.
         this.lastHost = targetHost;
         this.lastPort = targetPort;
         long initStart = PhoneCore.currentTime();
         int attempts = 0;
         int bindTo = port;
         int loop = 0;

         // loop counts iterations, attempts counts those that got past the timeout checks.
         // Breaking out of the labelled attempt block moves on to the next iteration, while a
         // plain break leaves the loop for the failure path.
         while (true) {
            attempt: {
               try {
                  if (loop < 60 && !this.terminated) {
                     // Local port schedule: the first iteration uses port, and later ones step by
                     // 2, by 102 after 40 iterations and by 1102 after 50. Ports above 65530 wrap
                     // down by 60000, and anything still out of range is replaced by a random
                     // port. Example: port 65529 becomes 65531 on the second iteration and wraps
                     // to 5531.
                     if (loop > 0) {
                        bindTo += 2;
                     }

                     if (loop > 40) {
                        bindTo += 100;
                     }

                     if (loop > 50) {
                        bindTo += 1000;
                     }

                     if (bindTo > 65530) {
                        bindTo -= 60000;
                     }

                     if (bindTo > 65530 || bindTo < 20) {
                        bindTo = this.client.randomRange(1000, 50000);
                     }

                     // closeSockets in the catch below leaves isStopped true, so every iteration
                     // clears it again.
                     this.isStopped = false;
                     // Without noTimeout, and once past the first attempt and the first second,
                     // the loop gives up after 8 s with more than 1 attempt, after 5 s with more
                     // than 2, or after 15 s. It also gives up after more than 3 attempts on
                     // transports above 12, or more than 5 on transports above 2. run() passes
                     // noTimeout true, so its re-inits stop only at the 60-iteration cap.
                     if (!noTimeout && attempts > 0 && PhoneCore.currentTime() - initStart > 1000L) {
                        if (PhoneCore.currentTime() - initStart > 8000L && attempts > 1) {
                           this.log(5, "WARNING,init timeout0");
                           break;
                        }

                        if (PhoneCore.currentTime() - initStart > 5000L && attempts > 2) {
                           this.log(5, "WARNING,init timeout1");
                           break;
                        }

                        if (PhoneCore.currentTime() - initStart > 15000L) {
                           this.log(5, "WARNING,init timeout2");
                           break;
                        }

                        if (this.transportType > 12 && attempts > 3) {
                           this.log(5, "WARNING,init timeout3");
                           break;
                        }

                        if (this.transportType > 2 && attempts > 5) {
                           this.log(5, "WARNING,init timeout4");
                           break;
                        }
                     }

                     ++attempts;
                     this.log(3, "EVENT,tclient bind to port " + PhoneCore.intToString(bindTo) + " (" + this.transportName() + ") " + PhoneCore.intToString(attempts));
                     // Late attempts on stream transports pause for 300 ms first.
                     if (attempts > 7 && this.transportType > 2) {
                        sleep(300L);
                     }

                     // Closes any TCP or TLS socket left by an earlier iteration that ended by
                     // breaking the attempt block, a path that skips closeSockets.
                     this.closeStreams();
                     // UDP: the local port is the scheduled one (through pickPort), a fresh random
                     // one, or left to the system. A receive timeout of 18 to 28 s is set on most
                     // rolls; without it, a receive blocks until data arrives and run() sees no
                     // read timeouts.
                     if (this.transportType < 2) {
                        if (this.client.randomRange(0, 100) > 70) {
                           this.udpSocket = new DatagramSocket(this.pickPort(bindTo));
                        } else if (this.client.randomRange(0, 100) > 22) {
                           this.udpSocket = new DatagramSocket(this.pickPort(0));
                        } else {
                           this.udpSocket = new DatagramSocket();
                        }

                        if (this.client.randomRange(0, 100) > 20) {
                           this.udpSocket.setSoTimeout(this.client.randomRange(18000, 28000));
                        }

                        this.udpSocket.setReceiveBufferSize(PhoneCore.recvBufferSize());
                        this.udpSocket.setSendBufferSize(PhoneCore.sendBufferSize());
                     } else {
                        // Stream transports: proxyType starts at 1, and a roll moves it to 0, 2 or
                        // 3 with odds that depend on the transport. Transports 4 and 10 lean most
                        // towards codes 2 and 3.
                        this.proxyType = 1;
                        int roll = this.client.randomRange(0, 100);
                        if (this.transportType != 1 && this.transportType != 4 && this.transportType != 10) {
                           if (this.transportType == 6) {
                              if (roll > 96) {
                                 this.proxyType = 3;
                              } else if (roll > 88) {
                                 this.proxyType = 2;
                              } else if (roll < 45) {
                                 this.proxyType = 0;
                              }
                           } else if (this.transportType == 11) {
                              if (roll > 90) {
                                 this.proxyType = 3;
                              } else if (roll > 75) {
                                 this.proxyType = 2;
                              } else if (roll < 35) {
                                 this.proxyType = 0;
                              }
                           } else if (this.transportType == 7) {
                              if (roll > 95) {
                                 this.proxyType = 3;
                              } else if (roll > 83) {
                                 this.proxyType = 2;
                              } else if (roll < 25) {
                                 this.proxyType = 0;
                              }
                           } else if (roll > 90) {
                              this.proxyType = 3;
                           } else if (roll > 50) {
                              this.proxyType = 2;
                           } else if (roll < 20) {
                              this.proxyType = 0;
                           }
                        } else if (roll > 60) {
                           this.proxyType = 3;
                        } else if (roll > 15) {
                           this.proxyType = 2;
                        } else if (roll < 5) {
                           this.proxyType = 0;
                        }

                        // If this socket's last failure used the same type, up to three weighted
                        // redraws (0, 1, 2 or 3 for rolls below 15, 50, 85 and the rest) look for
                        // a different one. If only the shared TransportManager remembers that
                        // failure, one redraw is tried.
                        if (this.lastFailedProxy >= 0 && this.lastFailedProxy == this.proxyType) {
                           for (int retry = 0; retry < 3; retry++) {
                              int pick = this.client.randomRange(0, 100);
                              if (pick < 15) {
                                 this.proxyType = 0;
                              } else if (pick < 50) {
                                 this.proxyType = 1;
                              } else if (pick < 85) {
                                 this.proxyType = 2;
                              } else {
                                 this.proxyType = 3;
                              }

                              if (this.lastFailedProxy != this.proxyType) {
                                 break;
                              }
                           }
                        } else if (this.tunnelCache.lastFailedProxyType >= 0 && this.tunnelCache.lastFailedProxyType == this.proxyType && this.lastFailedProxy < 0) {
                           for (int retry = 0; retry < 1; retry++) {
                              int pick = this.client.randomRange(0, 100);
                              if (pick < 15) {
                                 this.proxyType = 0;
                              } else if (pick < 50) {
                                 this.proxyType = 1;
                              } else if (pick < 85) {
                                 this.proxyType = 2;
                              } else {
                                 this.proxyType = 3;
                              }

                              if (this.tunnelCache.lastFailedProxyType != this.proxyType) {
                                 break;
                              }
                           }
                        }

                        // A different last-good type replaces the draw on rolls above 20. With no
                        // local good type, the TransportManager's last type replaces it on rolls
                        // above 40, unless that type is the locally failed one.
                        if (this.lastGoodProxy >= 0 && this.lastGoodProxy != this.proxyType && this.lastGoodProxy != this.lastFailedProxy) {
                           if (this.client.randomRange(0, 100) > 20) {
                              this.proxyType = this.lastGoodProxy;
                           }
                        } else if (this.tunnelCache.lastProxyType >= 0 && this.lastGoodProxy < 0 && this.tunnelCache.lastProxyType != this.proxyType && this.tunnelCache.lastProxyType != this.lastFailedProxy && this.client.randomRange(0, 100) > 40) {
                           this.proxyType = this.tunnelCache.lastProxyType;
                        }

                        // Overrides in rising precedence: forcedProxy, then the persisted
                        // usesocksproxy setting, then, on rolls above 10, the type of the last
                        // successful init. The final choice is persisted again.
                        if (this.forcedProxy >= 0) {
                           this.proxyType = this.forcedProxy;
                        }

                        this.proxyType = this.tunnelCache.getIntSetting("usesocksproxy", this.proxyType);
                        if (this.lastSocksProxy >= 0 && this.client.randomRange(0, 100) > 10) {
                           this.proxyType = this.lastSocksProxy;
                        }

                        this.tunnelCache.setIntSetting("usesocksproxy", this.proxyType);
                        // Whether to install or clear the process-wide default Authenticator is
                        // drawn with odds that depend on the proxy code and transport. The result
                        // passes through the persisted setautoauth and clearautoauth settings.
                        boolean setAuth = false;
                        boolean clearAuth = false;
                        int authRoll = this.client.randomRange(0, 100);
                        if (this.proxyType > 2) {
                           if (authRoll > 15) {
                              setAuth = true;
                           }

                           if (authRoll < 8) {
                              clearAuth = true;
                           }
                        } else if (this.proxyType <= 1 && this.transportType != 4 && this.transportType != 6 && this.transportType != 10 && this.transportType != 11) {
                           if (authRoll > 70) {
                              setAuth = true;
                           }

                           if (authRoll < 32) {
                              clearAuth = true;
                           }
                        } else {
                           if (authRoll > 30) {
                              setAuth = true;
                           }

                           if (authRoll < 10) {
                              clearAuth = true;
                           }
                        }

                        boolean autoAuthSet = this.tunnelCache.getBoolSetting("setautoauth", setAuth);
                        this.tunnelCache.setBoolSetting("setautoauth", autoAuthSet);
                        boolean autoAuthCleared = this.tunnelCache.getBoolSetting("clearautoauth", clearAuth);
                        this.tunnelCache.setBoolSetting("clearautoauth", autoAuthCleared);
                        // Authenticator.setDefault affects every connection in the JVM. A
                        // TransportManager authMode of 1, 3 or 2 forces set, clear or leave;
                        // otherwise the auto flags decide, with set taking precedence over clear.
                        if (this.tunnel.transports.authMode == 1) {
                           Authenticator.setDefault(new ProxyAuthenticator(this.client));
                           this.authState = 1;
                           this.log(6, "EVENT,authenticator set L");
                        } else if (this.tunnel.transports.authMode == 3) {
                           Authenticator.setDefault(null);
                           this.authState = 2;
                           this.log(6, "EVENT,authenticator cleared L");
                        } else if (this.tunnel.transports.authMode == 2) {
                           this.authState = 3;
                           this.log(6, "EVENT,authenticator not set L");
                        } else if (autoAuthSet) {
                           Authenticator.setDefault(new ProxyAuthenticator(this.client));
                           this.authState = 1;
                           this.log(6, "EVENT,authenticator set");
                        } else if (autoAuthCleared) {
                           Authenticator.setDefault(null);
                           this.authState = 2;
                           this.log(6, "EVENT,authenticator cleared");
                        } else {
                           this.authState = 3;
                           this.log(6, "EVENT,authenticator not set");
                        }

                        // Reset so that a forced authMode applies to this one init only.
                        this.tunnel.transports.authMode = -1;
                        // Labels for the four proxy codes, used in the log line.
                        String proxyName;
                        if (this.proxyType == 0) {
                           proxyName = "no";
                        } else if (this.proxyType == 1) {
                           proxyName = "def";
                        } else if (this.proxyType == 2) {
                           proxyName = "yes";
                        } else if (this.proxyType == 3) {
                           proxyName = "forceyes";
                        } else {
                           proxyName = "unknown";
                        }

                        this.log(5, "EVENT, tclient connect via proxy " + proxyName + " with autoauth set " + PhoneCore.boolToString(autoAuthSet) + " clear " + PhoneCore.boolToString(autoAuthCleared) + " " + PhoneCore.intToString(this.authState));
                        Proxy socksProxy = null;
                        // A configured SOCKS proxy is used only for codes 2 and 3: always on
                        // transport 10, and on rolls above 70 otherwise. 1080 is passed to
                        // parsePort as the port default. A failure to build the address leaves
                        // socksProxy null and is only logged.
                        if (this.tunnel.socksProxy.length() > 0 && this.proxyType > 1 && (this.transportType == 10 || this.client.randomRange(0, 100) > 70)) {
                           try {
                              InetSocketAddress address = new InetSocketAddress(this.client.normalizeHost(this.client.parseHost(this.tunnel.socksProxy, ""), 877), this.client.parsePort(this.tunnel.socksProxy, 1080));
                              socksProxy = new Proxy(Proxy.Type.SOCKS, address);
                           } catch (Throwable e) {
                              this.client.logException(5, "eproxy resolve", e);
                           }
                        }

                        // Transport 13 opens a BrowserTunnel and starts it only when open()
                        // returns a positive port, which then replaces port. On failure the tunnel
                        // is shut down and dropped, and the connect step below ends this attempt.
                        if (this.transportType == 13) {
                           this.browserTunnel = new BrowserTunnel(this);
                           int openedPort = this.browserTunnel.open(targetHost, targetPort, bindTo);
                           if (openedPort > 0) {
                              this.browserTunnel.start();
                              port = openedPort;
                           } else {
                              this.browserTunnel.shutdown();
                              this.browserTunnel = null;
                           }
                        } else if (this.transportType == 7) {
                           String tlsHost = "";
                           int tlsPort = 0;
                           if (attempts > 13 && attempts < 16 && this.client.randomRange(0, 100) > 10 || attempts > 4 && attempts < 7 && this.client.randomRange(0, 100) > 50) {
                              tlsHost = targetHost;
                              tlsPort = targetPort;
                           }

                           // Codes 0 and 1 both end in connectTls's default socket path, since it
                           // treats NO_PROXY like null. Codes 2 and 3 use the SOCKS proxy when one
                           // was built, otherwise a proxy the client finds for the target.
                           if (this.proxyType == 0) {
                              this.connectTls(Proxy.NO_PROXY, tlsHost, tlsPort);
                           } else if (this.proxyType <= 1) {
                              this.connectTls(null, tlsHost, tlsPort);
                           } else if (socksProxy != null) {
                              this.connectTls(socksProxy, tlsHost, tlsPort);
                           } else {
                              // With no proxy found and code 3, the process-wide socksProxyHost
                              // and socksProxyPort properties are set to the host getProxyHost
                              // returns, on port 1080, which affects all later default sockets.
                              // With a proxy found, java.net.useSystemProxies is switched off on
                              // rolls above 20 before connecting through it.
                              String target = targetHost + ":" + PhoneCore.intToString(targetPort);
                              if (this.transportType == 11 && this.tunnel.cipherMode > 0 && this.tunnel.httpProxyIp.length() > 0) {
                                 target = "";
                              }

                              String socksHost = this.client.getProxyHost("", target);
                              Proxy systemProxy = this.client.findProxy(target);
                              if (systemProxy == null && socksHost.length() > 0 && this.proxyType > 2) {
                                 this.log(5, "EVENT, set system proxy " + socksHost + ":1080");
                                 System.setProperty("socksProxyHost", socksHost);
                                 System.setProperty("socksProxyPort", "1080");
                                 this.client.systemProxySet = 1;
                              }

                              if (systemProxy == null) {
                                 if (this.client.randomRange(0, 100) > 15) {
                                    this.connectTls(null, tlsHost, tlsPort);
                                 } else {
                                    this.connectTls(Proxy.NO_PROXY, tlsHost, tlsPort);
                                 }
                              } else {
                                 if (this.client.randomRange(0, 100) > 20) {
                                    this.client.setSystemProperty("java.net.useSystemProxies", "false");
                                 }

                                 this.connectTls(systemProxy, tlsHost, tlsPort);
                              }
                           }

                           // connectTls produced no socket, so this attempt ends and the next
                           // begins.
                           if (this.sslSocket == null) {
                              break attempt;
                           }
                        } else if (this.proxyType == 0) {
                           this.tcpSocket = new Socket(Proxy.NO_PROXY);
                           if (this.client.randomRange(0, 100) > 82) {
                              this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickPort(bindTo)));
                           } else if (this.client.randomRange(0, 100) > 67) {
                              this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickPort(0)));
                           }
                        } else if (this.proxyType <= 1) {
                           this.tcpSocket = new Socket();
                           if (this.client.randomRange(0, 100) > 70) {
                              this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickPort(bindTo)));
                           } else if (this.client.randomRange(0, 100) > 50) {
                              this.tcpSocket.bind(new InetSocketAddress("0.0.0.0", this.pickPort(0)));
                           }
                        } else if (socksProxy != null) {
                           this.tcpSocket = new Socket(socksProxy);
                        } else {
                           Proxy systemProxy = null;
                           String socksHost = "";
                           // Transport 11 with a certificate path skips the proxy lookup, so only
                           // the plain or NO_PROXY socket choice below remains.
                           if (this.transportType != 11 || this.tunnel.certPath.length() <= 0) {
                              String target = targetHost + ":" + PhoneCore.intToString(targetPort);
                              if (this.transportType == 11 && this.tunnel.cipherMode > 0 && this.tunnel.httpProxyIp.length() > 0) {
                                 target = "";
                              }

                              socksHost = this.client.getProxyHost("", target);
                              systemProxy = this.client.findProxy(target);
                           }

                           if (systemProxy == null && socksHost.length() > 0 && this.proxyType > 2) {
                              this.log(5, "EVENT, set system proxy " + socksHost + ":1080");
                              System.setProperty("socksProxyHost", socksHost);
                              System.setProperty("socksProxyPort", "1080");
                              this.client.systemProxySet = 1;
                           }

                           if (systemProxy == null) {
                              if (this.client.randomRange(0, 100) > 15) {
                                 this.tcpSocket = new Socket();
                              } else {
                                 this.tcpSocket = new Socket(Proxy.NO_PROXY);
                              }
                           } else {
                              if (this.client.randomRange(0, 100) > 20) {
                                 this.client.setSystemProperty("java.net.useSystemProxies", "false");
                              }

                              this.tcpSocket = new Socket(systemProxy);
                           }
                        }
                     }

                     // Socket options; an error here is logged and the attempt carries on. A
                     // client trafficClass of 1 is rewritten to 16 once, for all later sockets.
                     try {
                        if (this.client.trafficClass == 1) {
                           this.client.trafficClass = 16;
                        }

                        if (this.transportType != 13) {
                           if (this.transportType < 2) {
                              if (this.client.trafficClass >= 2 && this.client.randomRange(0, 100) > 20) {
                                 this.udpSocket.setTrafficClass(this.client.trafficClass);
                              }
                           } else if (this.transportType == 7) {
                              boolean useTrafficClass = false;
                              boolean usePerfPref = false;
                              if (this.client.trafficClass >= 2 && this.client.randomRange(0, 100) > 35) {
                                 useTrafficClass = true;
                              }

                              if (this.client.randomRange(0, 100) > 30) {
                                 usePerfPref = true;
                              }

                              boolean trafficClassOn = this.tunnelCache.getBoolSetting("settrafficclasstls", useTrafficClass);
                              if (this.client.trafficClass == 0) {
                                 trafficClassOn = false;
                              }

                              this.tunnelCache.setBoolSetting("settrafficclasstls", trafficClassOn);
                              boolean perfPrefOn = this.tunnelCache.getBoolSetting("setperfpreftls", usePerfPref);
                              if (this.client.trafficClass == 0) {
                                 perfPrefOn = false;
                              }

                              this.tunnelCache.setBoolSetting("setperfpreftls", perfPrefOn);
                              if (trafficClassOn) {
                                 this.sslSocket.setTrafficClass(this.client.trafficClass);
                              }

                              if (perfPrefOn) {
                                 this.sslSocket.setPerformancePreferences(1, 5, 1);
                              }

                              int nagleThreshold = 8;
                              if (this.client.connectionQuality() < 2) {
                                 nagleThreshold = 4;
                              } else if (this.client.connectionQuality() > 4) {
                                 nagleThreshold = 17;
                              }

                              boolean disableNagle;
                              if (this.client.randomRange(0, 100) > nagleThreshold) {
                                 disableNagle = true;
                              } else {
                                 disableNagle = false;
                              }

                              if (this.tunnel.connectMode > 0) {
                                 disableNagle = true;
                              }

                              boolean nagleOff = this.tunnelCache.getBoolSetting("disablenagle", disableNagle);
                              if (this.client.nagleMode == 0) {
                                 nagleOff = false;
                              } else if (this.client.nagleMode == 2) {
                                 nagleOff = false;
                              }

                              this.tunnelCache.setBoolSetting("disablenagle", nagleOff);
                              if (nagleOff) {
                                 this.log(8, "EVENT,disable nagle 1");
                                 this.sslSocket.setTcpNoDelay(true);
                                 this.nagleDelayed = true;
                              } else {
                                 this.log(8, "EVENT,enable nagle 1");
                                 this.sslSocket.setTcpNoDelay(false);
                                 this.nagleDelayed = false;
                              }
                           } else {
                              // Plain TCP uses the same option choices as TLS, with separately
                              // persisted settings, and also decides the split-write policy.
                              boolean useTrafficClass = false;
                              boolean usePerfPref = false;
                              if (this.client.trafficClass >= 2 && this.client.randomRange(0, 100) > 35) {
                                 useTrafficClass = true;
                              }

                              if (this.client.randomRange(0, 100) > 30) {
                                 usePerfPref = true;
                              }

                              boolean trafficClassOn = this.tunnelCache.getBoolSetting("settrafficclass", useTrafficClass);
                              if (this.client.trafficClass == 0) {
                                 trafficClassOn = false;
                              }

                              this.tunnelCache.setBoolSetting("settrafficclass", trafficClassOn);
                              boolean perfPrefOn = this.tunnelCache.getBoolSetting("setperfpref", usePerfPref);
                              if (this.client.trafficClass == 0) {
                                 perfPrefOn = false;
                              }

                              this.tunnelCache.setBoolSetting("setperfpref", perfPrefOn);
                              if (trafficClassOn) {
                                 this.tcpSocket.setTrafficClass(this.client.trafficClass);
                              }

                              if (perfPrefOn) {
                                 this.tcpSocket.setPerformancePreferences(1, 5, 1);
                              }

                              // flushSize starts at 0 on each attempt and is drawn only in the
                              // branches below.
                              this.flushSize = 0;
                              int nagleThreshold = 8;
                              if (this.client.connectionQuality() < 2) {
                                 nagleThreshold = 4;
                              } else if (this.client.connectionQuality() > 4) {
                                 nagleThreshold = 17;
                              }

                              boolean disableNagle;
                              if (this.client.randomRange(0, 100) > nagleThreshold) {
                                 disableNagle = true;
                              } else {
                                 disableNagle = false;
                              }

                              if (this.tunnel.connectMode > 0) {
                                 disableNagle = true;
                              }

                              boolean nagleOff = this.tunnelCache.getBoolSetting("disablenagle", disableNagle);
                              if (this.client.nagleMode == 0) {
                                 nagleOff = false;
                              } else if (this.client.nagleMode == 2) {
                                 nagleOff = false;
                              }

                              this.tunnelCache.setBoolSetting("disablenagle", nagleOff);
                              if (nagleOff) {
                                 this.log(8, "EVENT,disable nagle 2");
                                 this.tcpSocket.setTcpNoDelay(true);
                                 this.nagleDelayed = true;
                                 // With no-delay on a link faster than 1000, flushSize becomes 25
                                 // to 95 (tunnel errors, on rolls above 10) or 5 to 70 (rolls
                                 // above 40). It then passes through the userandflush setting and
                                 // is zeroed when enableTricks is below 70.
                                 if (this.tunnel.linkSpeed() > 1000 && (this.client.randomRange(0, 100) > 40 || this.tunnel.errorCount > 0 && this.client.randomRange(0, 100) > 10)) {
                                    if (this.tunnel.errorCount > 0) {
                                       this.flushSize = this.client.randomRange(25, 95);
                                    } else {
                                       this.flushSize = this.client.randomRange(5, 70);
                                    }
                                 }

                                 this.flushSize = this.tunnelCache.getIntSetting("userandflush", this.flushSize);
                                 if (this.tunnel.enableTricks < 70) {
                                    this.flushSize = 0;
                                 }

                                 this.tunnelCache.setIntSetting("userandflush", this.flushSize);
                              } else {
                                 this.log(8, "EVENT,enable nagle 2");
                                 this.tcpSocket.setTcpNoDelay(false);
                                 this.nagleDelayed = false;
                                 // With Nagle on, tunnel errors give a 5 to 60 split chance on
                                 // rolls above 30.
                                 if (this.tunnel.errorCount > 0 && this.client.randomRange(0, 100) > 30) {
                                    this.flushSize = this.client.randomRange(5, 60);
                                 }
                              }

                              if (this.tunnel.errorCount > 0) {
                                 this.minSplitSize = 1;
                              } else {
                                 this.minSplitSize = 3;
                              }
                           }
                        }
                     } catch (Throwable e) {
                        this.client.logException(5, "tclient set parameters", e);
                     }

                     // Connect step. Transport 13 has already connected in open(); a missing
                     // tunnel is reported as a connection failure.
                     if (this.transportType == 13) {
                        if (this.browserTunnel == null) {
                           this.client.onConnectionFailure();
                           break attempt;
                        }
                     } else if (this.transportType == 7) {
                        // An unconnected TLS socket gets an 18 to 28 s read timeout and the
                        // client's buffer sizes, then connects with the same busy-aware timeout as
                        // connectTls. A connect that returns without a connection marks this proxy
                        // type as failed.
                        if (!this.sslSocket.isConnected()) {
                           stage = 109;
                           this.sslSocket.setSoTimeout(this.client.randomRange(18000, 28000));
                           this.sslSocket.setReceiveBufferSize(PhoneCore.recvBufferSize());
                           this.sslSocket.setSendBufferSize(PhoneCore.sendBufferSize());
                           this.log(5, "EVENT,actually connect A to " + targetHost + ":" + PhoneCore.intToString(targetPort));
                           int timeout = this.client.randomRange(6000, 25000);
                           if (!this.client.isIdle() && (this.client.quickConnect && !this.client.isRegistered() || this.tunnel.retryCount < 1 && this.client.isInCall())) {
                              timeout = this.client.randomRange(2500, 8000);
                           }

                           this.sslSocket.connect(new InetSocketAddress(targetHost, targetPort), timeout);
                           stage = 110;
                           if (!this.sslSocket.isConnected()) {
                              this.lastFailedProxy = this.proxyType;
                              this.client.onConnectionFailure();
                              break attempt;
                           }

                           this.log(4, "EVENT,tls connected to " + targetHost + ":" + PhoneCore.intToString(targetPort));
                           // At tlsSecurityLevel 2 an invalid session is only logged. At 3 or more
                           // the whole init returns -1 with initFailed set and the throttle
                           // cleared, so a new init can start at once.
                           if (this.client.tlsSecurityLevel > 1) {
                              if (this.sslSocket.getSession().isValid()) {
                                 this.log(4, "EVENT,secured");
                              } else {
                                 this.log(4, "WARNING,Securing failed");
                                 if (this.client.tlsSecurityLevel > 2) {
                                    this.localPort = -1;
                                    this.sslSocket.close();
                                    this.lastInitTime = 0L;
                                    this.initFailed = true;
                                    return -1;
                                 }
                              }
                           }

                           this.lastHost = targetHost;
                           this.lastPort = targetPort;
                        } else {
                           this.log(4, "EVENT,tls connected to " + targetHost + ":" + PhoneCore.intToString(targetPort));
                        }

                        stage = 111;
                        this.inStream = this.sslSocket.getInputStream();
                        this.outStream = this.sslSocket.getOutputStream();
                        stage = 112;
                        // Missing streams end this attempt.
                        if (this.inStream == null || this.outStream == null) {
                           this.client.onConnectionFailure();
                           break attempt;
                        }

                        stage = 114;
                     } else if (this.transportType > 2) {
                        // Plain TCP connects with a 3 to 20 s timeout, or 1.5 to 4 s under the
                        // same busy conditions as TLS.
                        if (!this.tcpSocket.isConnected()) {
                           stage = 109;
                           this.log(5, "EVENT,actually connect B to " + targetHost + ":" + PhoneCore.intToString(targetPort));
                           int timeout = this.client.randomRange(3000, 20000);
                           if (!this.client.isIdle() && (this.client.quickConnect && !this.client.isRegistered() || this.tunnel.retryCount < 1 && this.client.isInCall())) {
                              timeout = this.client.randomRange(1500, 4000);
                           }

                           this.tcpSocket.connect(new InetSocketAddress(targetHost, targetPort), timeout);
                           stage = 110;
                           if (!this.tcpSocket.isConnected()) {
                              this.lastFailedProxy = this.proxyType;
                              this.client.onConnectionFailure();
                              break attempt;
                           }

                           this.log(4, "EVENT,tcp connected to " + targetHost + ":" + PhoneCore.intToString(targetPort));
                           this.lastHost = targetHost;
                           this.lastPort = targetPort;
                        } else {
                           this.log(4, "EVENT,tcp connected to " + targetHost + ":" + PhoneCore.intToString(targetPort));
                        }

                        stage = 111;
                        this.inStream = this.tcpSocket.getInputStream();
                        this.outStream = this.tcpSocket.getOutputStream();
                        stage = 112;
                        // Transports 6 and 11 are now connected to the HTTP proxy. proxyConnectTo
                        // sends CONNECT over this same stream, because tcpRequest reuses a socket
                        // that is already connected; transport 11 passes the proxy address and
                        // transport 6 lets proxyConnectTo look it up. proxyConnectTo may close the
                        // streams, which the null check catches. A failure marks the type as
                        // failed locally and in the TransportManager, forgets it as good, and ends
                        // the attempt.
                        if (this.transportType == 11 || this.transportType == 6) {
                           stage = 113;
                           String connectHost = "";
                           int connectPort = 0;
                           if (this.transportType == 11) {
                              connectHost = targetHost;
                              connectPort = targetPort;
                           }

                           if (!this.proxyConnectTo(connectHost, connectPort) || this.tcpSocket == null) {
                              this.lastFailedProxy = this.proxyType;
                              this.tunnelCache.lastFailedProxyType = this.proxyType;
                              if (this.lastGoodProxy == this.proxyType) {
                                 this.lastGoodProxy = -1;
                              }

                              if (this.tunnelCache.lastProxyType == this.proxyType) {
                                 this.tunnelCache.lastProxyType = -1;
                              }
                              break attempt;
                           }
                        }

                        if (this.inStream == null || this.outStream == null) {
                           this.client.onConnectionFailure();
                           break attempt;
                        }

                        stage = 114;
                     }

                     stage = 1141;
                     // Local port: the transport's real port when available, otherwise the
                     // scheduled bind port, otherwise 8888; transport 13 uses 8888 when none was
                     // set.
                     int fallbackPort = bindTo;
                     if (fallbackPort < 1) {
                        fallbackPort = this.localPort;
                     }

                     if (this.transportType == 13) {
                        if (this.localPort < 3) {
                           this.localPort = 8888;
                        }
                     } else if (this.transportType < 2 && this.udpSocket != null) {
                        this.localPort = this.udpSocket.getLocalPort();
                     } else if (this.transportType == 7 && this.sslSocket != null) {
                        this.localPort = this.sslSocket.getLocalPort();
                     } else if (this.transportType > 2 && this.tcpSocket != null) {
                        this.localPort = this.tcpSocket.getLocalPort();
                     }

                     if (this.localPort < 1) {
                        this.localPort = fallbackPort;
                     }

                     if (this.localPort < 1) {
                        this.localPort = 8888;
                     }

                     // Success: this proxy type becomes the preferred one here and in the
                     // TransportManager, failure marks on it are cleared, and the error counters
                     // reset.
                     this.initialized = true;
                     if (this.localPort > 0) {
                        if (this.proxyType >= 0) {
                           this.lastSocksProxy = this.proxyType;
                        }

                        this.lastGoodProxy = this.proxyType;
                        this.tunnelCache.lastProxyType = this.proxyType;
                        if (this.lastFailedProxy == this.proxyType) {
                           this.lastFailedProxy = -1;
                        }

                        if (this.tunnelCache.lastFailedProxyType == this.proxyType) {
                           this.tunnelCache.lastFailedProxyType = -1;
                        }

                        this.needReconnect = false;
                        this.readTimeouts = 0;
                        this.errorCount = 0;
                        this.initTimeout = this.client.randomRange(2, 10000);
                        this.initTimeoutSaved = this.initTimeout;
                        this.lastConnectTime = PhoneCore.currentTime();
                        this.connectTimeout = this.client.randomRange(500, 7000);
                        this.initFailed = false;
                        // The SenderThread is enabled only for transports 2 and up on a link speed
                        // of at least 1600; otherwise sendTo writes inline.
                        if (this.transportType >= 2 && this.tunnel.linkSpeed() >= 1600) {
                           this.senderEnabled = true;
                        } else {
                           this.senderEnabled = false;
                        }
                     } else {
                        this.initFailed = true;
                        this.tunnelCache.connectionDetails = "";
                        if (this.transportType < 2) {
                           PhoneCore.udpRetryInterval = 60000L;
                        }
                     }

                     // Clearing the stamp lets the next init start without waiting for the 90 s
                     // throttle.
                     this.lastInitTime = 0L;
                     return this.localPort;
                  }

                  break;
               } catch (Throwable e) {
                  // A bind conflict, matched on "ddress already in use" after the first character,
                  // is only logged. Any other error marks the proxy type as failed and reports a
                  // connection failure.
                  if (e != null && e.getMessage() != null && e.getMessage().indexOf("ddress already in use") > 0) {
                     if (this.client.traceLevel >= 5) {
                        String details = "";
                        if (e != null) {
                           try {
                              details = e.getMessage();
                              if (this.client.traceLevel > 5) {
                                 details = details + " " + e.getStackTrace();
                              }
                           } catch (Throwable inner) {
                           }
                        }

                        this.client.writeLog(5, "EVENT, tclient bind (" + PhoneCore.intToString(stage) + ") " + details);
                     }
                  } else {
                     this.lastFailedProxy = this.proxyType;
                     this.tunnelCache.lastFailedProxyType = this.proxyType;
                     if (this.lastGoodProxy == this.proxyType) {
                        this.lastGoodProxy = -1;
                     }

                     if (this.tunnelCache.lastProxyType == this.proxyType) {
                        this.tunnelCache.lastProxyType = -1;
                     }

                     this.client.logException(5, "tclient initi (" + PhoneCore.intToString(stage) + ") ", e);

                     try {
                        this.client.onConnectionFailure();
                     } catch (Throwable inner) {
                     }
                  }

                  // Releases this attempt's sockets before the next iteration, which sets
                  // isStopped back to false.
                  this.closeSockets();

                  try {
                     if (this.terminated) {
                        break;
                     }

                     if (attempts > 20) {
                        // After 20 attempts each iteration pauses for a nanosecond-scale sleep.
                        sleep(0L, 1);
                     } else if (attempts % 43 == 0) {
                        sleep(200L);
                     }
                  } catch (Throwable inner) {
                     this.client.logException(3, "tclient init sleep", inner);
                  }
               }
            }

            loop++;
         }

         // Reached when the iterations run out, a timeout rule fires, or the socket is terminated.
         this.log(3, "WARNING,tclient cannot init on " + PhoneCore.intToString(port));
      } catch (Throwable e) {
      }

      // Failure path: clears the throttle, sets initFailed (which makes run() grade the host as
      // bad when it ends), and clears the TransportManager's connection details.
      try {
         this.lastInitTime = 0L;
         this.initFailed = true;
         this.tunnelCache.connectionDetails = "";
      } catch (Throwable e) {
      }

      return -1;
   }

   /**
    * Destination used for replies: the connected or last-seen endpoint when both its parts are
    * set, otherwise the source of the last packet received by run() or by receivePacket. Empty
    * when nothing is known; getRemotePort follows the same order.
    */
   String getRemoteHost() {
      if (this.lastPort > 0 && this.lastHost.length() > 0) {
         return this.lastHost;
      }

      if (this.recvPacket != null && this.recvPacket.getPort() > 0) {
         return this.client.ipString(this.recvPacket.getAddress());
      }

      if (this.recvBufPacket != null && this.recvBufPacket.getPort() > 0) {
         return this.client.ipString(this.recvBufPacket.getAddress());
      }

      return "";
   }

   int getRemotePort() {
      if (this.lastPort > 0 && this.lastHost.length() > 0) {
         return this.lastPort;
      }

      if (this.recvPacket != null && this.recvPacket.getPort() > 0) {
         return this.recvPacket.getPort();
      }

      if (this.recvBufPacket != null && this.recvBufPacket.getPort() > 0) {
         return this.recvBufPacket.getPort();
      }

      return 0;
   }

   /**
    * Convenience senders: they resolve the destination with getRemoteHost and getRemotePort and
    * pass the data on toward sendTo; exceptions are logged and become false.
    */
   public boolean sendText(String text) {
      try {
         return this.sendTextTo(this.getRemoteHost(), this.getRemotePort(), text);
      } catch (Throwable e) {
         this.client.logException(2, "tclient send buff135", e);
         return false;
      }
   }

   public boolean sendBytes(byte[] data, int length) {
      try {
         return this.sendRangeTo(this.getRemoteHost(), this.getRemotePort(), data, 0, length);
      } catch (Throwable e) {
         this.client.logException(2, "tclient send buff136", e);
         return false;
      }
   }

   public boolean sendBytesRange(byte[] data, int length, int msgType) {
      try {
         return this.sendTo(this.getRemoteHost(), this.getRemotePort(), data, 0, length, msgType);
      } catch (Throwable e) {
         this.client.logException(2, "tclient send buff136", e);
         return false;
      }
   }

   public boolean sendTextTo(String host, int port, String text) {
      try {
         byte[] data = PhoneCore.toBytes(text);
         return this.sendRangeTo(host, port, data, 0, data.length);
      } catch (Throwable e) {
         this.client.logException(2, "tclient send buff99 " + host + ":" + PhoneCore.intToString(port), e);
         return false;
      }
   }

   public boolean sendBytesTo(String host, int port, byte[] data, int length) {
      return this.sendRangeTo(host, port, data, 0, length);
   }

   // xorshift step used when expanding the tunnel key
   int scrambleKey(int value) {
      // Java masks int shift distances to their low five bits, so >> 35 shifts right by 3, and >>
      // is arithmetic, copying the sign bit.
      int mixed = value ^ value << 21;
      int shifted = mixed ^ mixed >> 35;
      return shifted ^ shifted << 4;
   }

   /**
    * Builds tunnelConfig.expandedKey, keyLength + 100 bytes long, from keyString. Each output byte
    * is the next scrambled state XOR a key byte, then XOR the previous output byte, which chains
    * the whole array together. Key bytes are read cyclically, starting at index 1 and wrapping to
    * 0. Returns false for an empty key or on any exception.
    */
   boolean expandKey() {
      try {
         if (this.tunnelConfig.keyString.length() < 1) {
            return false;
         }

         this.tunnelConfig.expandedKey = new byte[this.client.keyLength + 100];
         byte[] keyBytes = PhoneCore.toBytes(this.tunnelConfig.keyString);
         int state = 111;
         int keyPos = 1;

         for (int pos = 0; pos < this.client.keyLength; pos++) {
            state = this.scrambleKey(state);
            this.tunnelConfig.expandedKey[pos] = (byte) (state ^ keyBytes[keyPos]);
            if (pos > 0) {
               this.tunnelConfig.expandedKey[pos] = (byte) (this.tunnelConfig.expandedKey[pos] ^ this.tunnelConfig.expandedKey[pos - 1]);
            }

            keyPos++;
            if (keyPos >= keyBytes.length) {
               keyPos = 0;
            }
         }

         return true;
      } catch (Throwable e) {
         this.client.logException(3, "jproxymain.ExpandKey", e);
         return false;
      }
   }

   /**
    * Scrambles an outgoing packet in place for the JPROXY server states and returns its new
    * length. Any other configuration, a server that is not initialized, or an empty key returns
    * length unchanged. The array needs room after offset + length for the inserted bytes: one
    * key-index byte, plus the routing header on early UDP packets and on the first stream packet.
    */
   int encryptOutgoing(byte[] data, int offset, int length) {
      if (this.tunnelConfig == null) {
         return length;
      }

      if (this.tunnelConfig.state != ServerInfo.STATE_JPROXY_BUILTIN && this.tunnelConfig.state != ServerInfo.STATE_JPROXY_DYNAMIC) {
         return length;
      }

      if (!this.tunnelConfig.initialized) {
         return length;
      }

      if (this.tunnelConfig.keyString.length() < 1) {
         return length;
      }

      if (this.tunnelConfig.expandedKey == null) {
         this.expandKey();
      }

      // UDP: every packet starts with a fresh random key-index byte, and the rest is XORed with
      // consecutive expanded-key bytes from that index, wrapping to 3 at keyLength. Example: index
      // 40 XORs byte 1 with expandedKey[40], byte 2 with expandedKey[41], and so on. The first
      // encryptOffset packets also carry the "_FRW" header with remoteHost and remotePort ahead of
      // the payload, inside the scrambled part.
      if (this.transportType < 2) {
         int keyIndex = this.client.randomRange(3, 254);
         // Up to ten redraws avoid a short list of index values and every value from 128 to 191,
         // whose top two bits are 10; after ten redraws the last draw is kept.
         for (int tries = 0; tries < 10 && (keyIndex == 30 || keyIndex == 31 || keyIndex == 72 || keyIndex == 80 || keyIndex == 71 || keyIndex == 83 || (keyIndex & 0xC0) == 128); tries++) {
            keyIndex = this.client.randomRange(3, 254);
         }

         if (this.encryptOffset < 1) {
            this.encryptOffset = this.client.randomRange(5, 15);
         }

         if (this.sentCount < this.encryptOffset) {
            byte[] header = PhoneCore.toBytes("_FRW" + this.remoteHost + ":" + PhoneCore.intToString(this.remotePort) + ":");
            System.arraycopy(data, offset, data, header.length + offset, length);
            System.arraycopy(header, 0, data, offset, header.length);
            length += header.length;
         }

         // The payload, including any header just added, moves up one byte to make room for the
         // key index at offset.
         System.arraycopy(data, offset, data, offset + 1, length);
         length++;
         data[offset] = (byte) keyIndex;

         for (int pos = 1; pos < length; pos++) {
            data[pos + offset] = (byte) (data[pos + offset] ^ this.tunnelConfig.expandedKey[keyIndex]);
            keyIndex++;
            if (keyIndex >= this.client.keyLength) {
               keyIndex = 3;
            }
         }
      } else if (this.transportType < 12 && this.transportType != 8) {
         if (this.sentCount == 0L) {
            int keyIndex = this.client.randomRange(3, 254);
            for (int tries = 0; tries < 10 && (keyIndex == 30 || keyIndex == 31 || keyIndex == 72 || keyIndex == 80 || keyIndex == 71 || keyIndex == 83 || (keyIndex & 0xC0) == 128); tries++) {
               keyIndex = this.client.randomRange(3, 254);
            }

            this.xorKey = this.tunnelConfig.expandedKey[keyIndex];
            byte[] header = PhoneCore.toBytes("_FRW" + this.remoteHost + ":" + PhoneCore.intToString(this.remotePort) + ":");
            // Scratch buffer for the prefix; it only needs to hold the header plus the key-index
            // byte.
            byte[] prefix = new byte[length + 128];
            prefix[0] = (byte) keyIndex;
            System.arraycopy(header, 0, prefix, 1, header.length);
            int prefixLength = header.length + 1;

            for (int pos = 1; pos < prefixLength; pos++) {
               prefix[pos] ^= this.tunnelConfig.expandedKey[keyIndex];
               keyIndex++;
               if (keyIndex >= this.client.keyLength) {
                  keyIndex = 3;
               }
            }

            for (int pos = 0; pos < length; pos++) {
               data[pos + offset] = (byte) (data[pos + offset] ^ this.xorKey);
            }

            System.arraycopy(data, offset, data, prefixLength + offset, length);
            System.arraycopy(prefix, 0, data, offset, prefixLength);
            length += prefixLength;
         } else {
            for (int pos = 0; pos < length; pos++) {
               data[pos + offset] = (byte) (data[pos + offset] ^ this.xorKey);
            }
         }
      }

      return length;
   }

   /**
    * A poll is a plain HTTP GET without forced init data; see sendHttpGetWithDepth.
    */
   public boolean pollHttp() {
      return this.sendHttpGet(false);
   }

   /**
    * Writes an HTTP POST whose body is the tunnel's quickInitData (headerLength bytes) to the
    * stream socket. It returns false on every path: success shows only in sentCount, lastSendTime
    * and the cleared error state, while a failure raises sendErrorCount and sets lastErrorTime.
    */
   public boolean sendHttpInitPost() {
      int stage = 0;

      try {
         stage = 1;
         if (this.isStopped) {
            return false;
         }

         if (this.tcpSocket == null && this.sslSocket == null || !this.initialized || this.outStream == null) {
            return false;
         }

         if (!this.initialized) {
            return false;
         }

         if (this.tunnel.headerLength < 1) {
            return false;
         }

         if (this.client.logLevel > 7) {
            this.log(8, "EVENT, xxxx send http init post (" + PhoneCore.intToString(this.tunnel.headerLength) + ")");
         }

         String request = this.tunnelCache.buildHttpRequest(this, true, -1);
         byte[] header = PhoneCore.toBytes(request + "Content-Length: " + PhoneCore.intToString(this.tunnel.headerLength) + "\r\n\r\n");
         byte[] packet = new byte[this.bufferSize + this.extraBufSize * 2];
         int start = 0;
         System.arraycopy(header, 0, packet, start, header.length);
         int bodyStart = start + header.length;
         System.arraycopy(this.tunnel.quickInitData, 0, packet, bodyStart, this.tunnel.headerLength);
         int total = bodyStart + this.tunnel.headerLength;
         this.httpAnswered = false;
         // Split condition shared by the HTTP writers: a nonzero flushSize chance, a length above
         // 11 and below a limit of about 600 to 640 bytes, more sends than minSplitSize, and no
         // delayed send recorded in the last minute (a future timestamp also counts as old).
         // Drawing the split point between 5 and length - 5 gives both parts at least 5 bytes.
         if (this.flushSize > 0 && total > 11 && total < 600 && this.sentCount > this.minSplitSize && this.client.randomRange(0, 100) < this.flushSize && (this.client.lastDelayTime == 0L || PhoneCore.currentTime() - this.client.lastDelayTime > 60000L || PhoneCore.currentTime() - this.client.lastDelayTime < 0L)) {
            int split = this.client.randomRange(5, total - 5);
            this.outStream.write(packet, 0, split);
            this.outStream.flush();
            this.outStream.write(packet, split, total - split);
         } else {
            this.outStream.write(packet, 0, total);
         }

         // A successful write clears lastErrorTime and halves sendErrorCount, so the error
         // penalties fade over a few good sends: 5 becomes 2, then 1, then 0.
         this.lastErrorTime = 0L;
         this.sendErrorCount /= 2;
         ++this.sentCount;
         ++this.sentTotal;
         // A send within 2 s of the previous one adds to burstCount; the first send, or a gap over
         // 5.5 s, starts a new burst at 0; gaps in between leave the count as it was.
         if (PhoneCore.currentTime() - this.lastSendTime <= 5500L && this.lastSendTime != 0L) {
            if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime < 2000L) {
               ++this.burstCount;
            }
         } else {
            this.lastSendBurstTime = PhoneCore.currentTime();
            this.burstCount = 0L;
         }

         this.lastSendTime = PhoneCore.currentTime();
         if (this.firstSentTime == 0L) {
            this.firstSentTime = PhoneCore.currentTime();
         }

         this.contentSent = true;
         if (this.client.logLevel > 5) {
            this.log(5, "EVENT,xxxxxxx http sentA " + PhoneCore.intToString(total) + " " + PhoneCore.bytesToString(packet, 0, total));
         }
      } catch (Throwable e) {
         this.client.logException(5, "tclient send http get (" + PhoneCore.intToString(stage) + ") ", e);
         this.client.lastNetErrorTime = PhoneCore.currentTime();
         this.lastErrorTime = PhoneCore.currentTime();
         ++this.sendErrorCount;
      }

      return false;
   }

   public boolean sendHttpGet(boolean withInit) {
      return this.sendHttpGetWithDepth(withInit, 0);
   }

   /**
    * Sends an HTTP GET on the stream socket and switches the socket to rwMode 1. Calls within 6 s
    * of the previous GET return true without sending; every other path returns false. Init data is
    * forced after 60 s without receive once the socket is 20 s old, and always in httpMode 0. When
    * forced, a separate init POST goes first, and a roll weighted by the tunnel's publicIndex
    * decides whether the GET also carries the init data in a Set-Cookie header; otherwise the GET
    * is a bare request head.
    */
   public boolean sendHttpGetWithDepth(boolean withInit, int depth) {
      int stage = 0;

      try {
         stage = 1;
         if (this.isStopped) {
            return false;
         }

         if (this.tcpSocket == null && this.sslSocket == null || !this.initialized || this.outStream == null) {
            return false;
         }

         if (!this.initialized) {
            return false;
         }

         if (this.lastGetTime != 0L && PhoneCore.currentTime() - this.lastGetTime < 6000L) {
            return true;
         }

         this.lastGetTime = PhoneCore.currentTime();
         if (this.client.logLevel > 7) {
            this.log(8, "EVENT, xxxx send http get (" + PhoneCore.intToString(this.tunnel.headerLength) + ")");
         }

         if (depth < 1 && (this.lastRecvTime == 0L || PhoneCore.currentTime() - this.lastRecvTime > 60000L) && PhoneCore.currentTime() - this.startTime > 20000L) {
            withInit = true;
         }

         if (withInit || this.tunnelCache.httpMode == 0) {
            withInit = true;
            if (this.tunnel.headerLength <= 0 && this.isAcked) {
               this.log(5, "WARNING,no quickinit for single short http get");
            }
         }

         byte[] packet = new byte[this.bufferSize + this.extraBufSize * 2];
         int start = 0;
         int useCookie = 0;
         int sendInit = 0;
         // With init forced, sendInit is 1 on every roll; the roll only decides whether useCookie
         // is set as well.
         if (withInit) {
            sendInit = 1;
            int roll = this.client.randomRange(0, 100);
            if (this.tunnel.publicIndex < 40) {
               if (roll > 8) {
                  useCookie = 1;
               } else if (roll > 5) {
                  sendInit = 1;
               }
            } else if (this.tunnel.publicIndex < 80) {
               if (roll > 15) {
                  sendInit = 1;
               } else if (roll > 8) {
                  useCookie = 1;
               }
            } else if (roll > 40) {
               useCookie = 1;
            } else if (roll > 20) {
               sendInit = 1;
            }
         }

         // The init POST goes out first, followed by a pause of up to 100 ms before the GET.
         if (sendInit != 0) {
            withInit = false;
            this.sendHttpInitPost();
            this.lastGetTime = PhoneCore.currentTime();
            PhoneCore.sleepMs(this.client.randomRange(1, 100));
         }

         int total;
         if (useCookie != 0) {
            String request = this.tunnelCache.buildHttpRequest(this, false, -1);
            byte[] header = PhoneCore.toBytes(request + "Set-Cookie: " + this.tunnelCache.cookieKey + "=" + this.client.encodeBytes(this.tunnel.quickInitData, this.tunnel.headerLength) + ";\r\n\r\n");
            System.arraycopy(header, 0, packet, start, header.length);
            total = start + header.length;
            this.contentSent = true;
         } else if (withInit) {
            String request = this.tunnelCache.buildHttpRequest(this, false, -1);
            byte[] header = PhoneCore.toBytes(request + "Content-Length: " + PhoneCore.intToString(this.tunnel.headerLength) + "\r\n\r\n");
            System.arraycopy(header, 0, packet, start, header.length);
            int bodyStart = start + header.length;
            System.arraycopy(this.tunnel.quickInitData, 0, packet, bodyStart, this.tunnel.headerLength);
            total = bodyStart + this.tunnel.headerLength;
            this.contentSent = true;
         } else {
            String request = this.tunnelCache.buildHttpRequest(this, false, -1);
            byte[] header = PhoneCore.toBytes(request + "\r\n");
            System.arraycopy(header, 0, packet, start, header.length);
            total = start + header.length;
         }

         this.httpAnswered = false;
         // From here the socket is a reader, which canSendNow ranks as a last resort for sending.
         this.rwMode = 1;
         if (total > 0 && packet != null) {
            if (this.outStream != null) {
               if (this.flushSize > 0 && total > 11 && total < 630 && this.sentCount > this.minSplitSize && this.client.randomRange(0, 100) < this.flushSize && (this.client.lastDelayTime == 0L || PhoneCore.currentTime() - this.client.lastDelayTime > 60000L || PhoneCore.currentTime() - this.client.lastDelayTime < 0L)) {
                  int split = this.client.randomRange(5, total - 5);
                  this.outStream.write(packet, 0, split);
                  this.outStream.flush();
                  this.outStream.write(packet, split, total - split);
               } else {
                  this.outStream.write(packet, 0, total);
               }
            } else {
               this.log(5, "WARNING,output is null");
            }
         }

         this.lastErrorTime = 0L;
         this.sendErrorCount /= 2;
         this.lastSendTime = PhoneCore.currentTime();
         if (this.firstSentTime == 0L) {
            this.firstSentTime = PhoneCore.currentTime();
         }

         ++this.sentCount;
         ++this.sentTotal;
         if (this.client.logLevel > 5) {
            this.log(5, "EVENT,xxxxxxx http sentB (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(total) + " " + PhoneCore.bytesToString(packet, 0, total));
         }

         this.lastGetTime = PhoneCore.currentTime();
         if (!withInit || depth >= 1 || this.tunnelCache.httpMode == 0) {
            return false;
         }

         return this.sendHttpGetWithDepth(false, 1);
      } catch (Throwable e) {
         this.client.logException(5, "tclient send http get (" + PhoneCore.intToString(stage) + ") ", e);
         this.client.lastNetErrorTime = PhoneCore.currentTime();
         this.lastErrorTime = PhoneCore.currentTime();
         ++this.sendErrorCount;
         return false;
      }
   }

   /**
    * Raw sends use message type 15; the browser-tunnel path in sendPacket treats only types 5 and
    * 6 as urgent.
    */
   public boolean sendRangeTo(String host, int port, byte[] data, int offset, int length) {
      return this.sendTo(host, port, data, offset, length, 15);
   }

   /**
    * Queue state of the SenderThread: the rankers treat 3 as blocked and 2 as congested. UDP
    * sockets and sockets without a sender report 0.
    */
   int getSenderState() {
      if (this.sender != null && this.transportType >= 2) {
         return this.sender.queueState();
      }

      return 0;
   }

   /**
    * With senderEnabled, the packet is queued on a SenderThread that is created and started on
    * first use, and the result is whether the queue accepted it. The queued Packet carries data,
    * length and msgType but not offset, host or port. Otherwise the packet is written inline by
    * sendPacket.
    */
   public boolean sendTo(String host, int port, byte[] data, int offset, int length, int msgType) {
      if (this.senderEnabled) {
         if (this.sender == null) {
            this.sender = new SenderThread(this);
            this.sender.start();
         }

         return this.sender.enqueue(new Packet(this, msgType, data, length));
      }

      return this.sendPacket(host, port, data, offset, length, msgType);
   }

   /**
    * Writes one packet on the current transport and returns whether it was handed over. An
    * uninitialised socket is re-initialised first, unless a reconnect or disconnect is pending.
    * JPROXY configurations redirect the packet to the proxy server and scramble it. The transport
    * then decides: browser tunnel, HTTP framing for transport 8, a raw stream write, or a
    * datagram.
    */
   public boolean sendPacket(String host, int port, byte[] data, int offset, int length, int msgType) {
      int stage = 0;

      try {
         long sendStart = PhoneCore.currentTime();
         stage = 1;
         if (data == null || length < 1) {
            return false;
         }

         if (this.isStopped) {
            return false;
         }

         // Needs initialized plus a transport object, and also an output stream unless the
         // transport is UDP or the browser tunnel.
         if (!this.initialized || this.udpSocket == null && this.tcpSocket == null && this.sslSocket == null && this.browserTunnel == null || this.outStream == null && this.udpSocket == null && this.browserTunnel == null) {
            stage = 2;
            if (this.needReconnect || this.discAssigned) {
               return false;
            }

            this.initSocket(this.localPort, false);
         }

         if (!this.initialized) {
            return false;
         }

         if (this.tunnelConfig != null && (this.tunnelConfig.state == ServerInfo.STATE_JPROXY_BUILTIN || this.tunnelConfig.state == ServerInfo.STATE_JPROXY_DYNAMIC)) {
            if (this.client.logLevel > 7) {
               this.log(8, "EVENT, TUNNELSEND " + PhoneCore.intToString(length - offset) + " bytes from " + PhoneCore.intToString(this.localPort) + " to " + host + ":" + PhoneCore.intToString(port) + " via jpx " + this.lastHost + ":" + PhoneCore.intToString(this.lastPort));
            }

            // The destination becomes the JPROXY server, while encryptOutgoing embeds remoteHost
            // and remotePort in its routing header.
            host = this.lastHost;
            port = this.lastPort;
            length = this.encryptOutgoing(data, offset, length);
         } else if (this.client.logLevel > 7) {
            this.log(8, "EVENT, TUNNELSEND " + PhoneCore.intToString(length - offset) + " bytes from " + PhoneCore.intToString(this.localPort) + " to " + host + ":" + PhoneCore.intToString(port));
         }

         // Any complete destination becomes lastHost and lastPort, which getRemoteHost then
         // reports.
         if (port > 0 && host.length() > 0) {
            this.lastHost = host;
            this.lastPort = port;
         }

         // Drop test: every sendEvery-th packet, with sendEvery between 2 and 31 and redrawn after
         // each drop, is reported as sent without being written. Example: with sendEvery 4, packet
         // 4 is dropped; if 6 is drawn next, packet 6 is the next to go.
         if (this.client.dropTest) {
            ++this.sendCounter;
            if (this.sendEvery < 1) {
               this.sendEvery = this.client.randomRange(2, 31);
            }

            if (this.sendCounter % this.sendEvery == 0) {
               this.sendEvery = this.client.randomRange(2, 31);
               return true;
            }
         }

         stage = 3;
         // Browser tunnel: message types 5 and 6 are marked urgent. A send taking over 400 ms
         // records client.lastDelayTime, which blocks split writes everywhere for the next minute.
         if (this.transportType == 13) {
            stage = 301;
            if (this.browserTunnel == null) {
               return false;
            }

            if (port < 2 || host.length() < 1) {
               host = this.getRemoteHost();
               port = this.getRemotePort();
            }

            boolean urgent = false;
            if (msgType == 5 || msgType == 6) {
               urgent = true;
            }

            stage = 302;
            boolean sent = this.browserTunnel.sendData(host, port, data, length, null, urgent);
            if (PhoneCore.currentTime() - sendStart > 400L) {
               this.client.lastDelayTime = PhoneCore.currentTime();
               this.log(5, "WARNING,delayed oop tclientsend1 " + PhoneCore.longToString(PhoneCore.currentTime() - sendStart));
            }

            return sent;
         }

         // HTTP framing for transport 8. Headers are moved in front of the payload in place from
         // index 0, so this path works from the start of the array regardless of offset and needs
         // room after the payload. sentBytes counts the payload bytes of the current request body.
         if (this.transportType == 8) {
            stage = 303;
            this.sentBytes += length;
            // httpMode 0: every packet is a complete POST. The first packet that has quickinit
            // data prepends it, plus four bytes of value 45, to the payload, and Content-Length
            // covers all of it.
            if (this.tunnelCache.httpMode == 0) {
               stage = 304;
               byte[] header;
               if (this.tunnel.headerLength > 0 && !this.contentSent) {
                  stage = 305;
                  if (this.client.logLevel > 7) {
                     this.log(8, "EVENT, xxxx http send with embedded quickinit");
                  }

                  String request = this.tunnelCache.buildHttpRequest(this, true, -1);
                  header = PhoneCore.toBytes(request + "Content-Length: " + PhoneCore.intToString(length + this.tunnel.headerLength + 4) + "\r\n\r\n");
                  System.arraycopy(data, 0, data, this.tunnel.headerLength + 4, length);
                  length = length + this.tunnel.headerLength + 4;
                  System.arraycopy(this.tunnel.quickInitData, 0, data, 0, this.tunnel.headerLength);
                  data[this.tunnel.headerLength] = 45;
                  data[this.tunnel.headerLength + 1] = 45;
                  data[this.tunnel.headerLength + 2] = 45;
                  data[this.tunnel.headerLength + 3] = 45;
                  this.contentSent = true;
               } else if (this.isAcked) {
                  stage = 306;
                  this.log(5, "EVENT,no quickinit for single short http");
                  String request = this.tunnelCache.buildHttpRequest(this, true, -1);
                  header = PhoneCore.toBytes(request + "Content-Length: " + PhoneCore.intToString(length) + "\r\n\r\n");
               } else {
                  stage = 307;
                  String request = this.tunnelCache.buildHttpRequest(this, true, -1);
                  header = PhoneCore.toBytes(request + "Content-Length: " + PhoneCore.intToString(length) + "\r\n\r\n");
               }

               System.arraycopy(data, 0, data, header.length, length);
               System.arraycopy(header, 0, data, 0, header.length);
               length += header.length;
               this.httpAnswered = false;
               if (this.client.logLevel > 5) {
                  this.log(5, "EVENT,xxxxxxx http sentC1 (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(length) + " " + PhoneCore.bytesToString(data, 0, length));
               }
            } else if (this.tunnelCache.httpMode != 1 && this.rwMode != 1 && (msgType != 8 || this.contentLen >= 1 && this.sentBytes <= this.contentLen && !this.httpAnswered) && this.isAcked) {
               // httpMode 2: a long POST is declared with a random Content-Length of 3000 to
               // 380000 bytes. Later packets are written raw into that body while the sent bytes
               // stay within it, no answer has come, and the previous request was of this mode and
               // message type 1. Otherwise a new request head opens a new body, and sentBytes
               // restarts at this packet's length.
               if (this.tunnelCache.httpMode == 2) {
                  stage = 309;
                  if (this.contentLen >= 1 && this.sentBytes <= this.contentLen && !this.httpAnswered && this.lastRequestMode == 2 && this.lastRequestMsgType == 1) {
                     if (this.client.logLevel > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentC4 (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(length) + " " + PhoneCore.bytesToString(data, 0, length));
                     }
                  } else {
                     stage = 310;
                     this.sentBytes = length;
                     this.contentLen = this.client.randomRange(3000, 380000);
                     String request = this.tunnelCache.buildHttpRequest(this, true, -1);
                     byte[] header = PhoneCore.toBytes(request + "Content-Length: " + PhoneCore.intToString(this.contentLen) + "\r\n\r\n");
                     System.arraycopy(data, 0, data, header.length, length);
                     System.arraycopy(header, 0, data, 0, header.length);
                     length += header.length;
                     this.httpAnswered = false;
                     if (this.client.logLevel > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentC3 (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(length) + " " + PhoneCore.bytesToString(data, 0, length));
                     }
                  }
               } else if (this.tunnelCache.httpMode == 3) {
                  // httpMode 3 is a chunked stream: each packet is framed as its length in hex,
                  // ";\r\n", the payload, then "\r\n". For example, 300 bytes get the prefix
                  // "12c;\r\n". The first packet also carries the request head and a blank line,
                  // and contentLen 1 then marks the stream as open.
                  stage = 311;
                  if (this.contentLen >= 1 && !this.httpAnswered && this.lastRequestMode == 3 && this.lastRequestMsgType == 1) {
                     stage = 313;
                     byte[] chunkHeader = PhoneCore.toBytes(Integer.toHexString(length) + ";\r\n");
                     System.arraycopy(data, 0, data, chunkHeader.length, length);
                     System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length);
                     length += chunkHeader.length;
                     data[length] = 13;
                     data[length + 1] = 10;
                     length += 2;
                     if (this.client.logLevel > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentC6 (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(length) + " " + PhoneCore.bytesToString(data, 0, length));
                     }
                  } else {
                     stage = 312;
                     this.sentBytes = length;
                     String request = this.tunnelCache.buildHttpRequest(this, true, -1);
                     String requestHead = request + "\r\n";
                     byte[] header = PhoneCore.toBytes(requestHead + Integer.toHexString(length) + ";\r\n");
                     System.arraycopy(data, 0, data, header.length, length);
                     System.arraycopy(header, 0, data, 0, header.length);
                     length += header.length;
                     data[length] = 13;
                     data[length + 1] = 10;
                     length += 2;
                     if (this.client.logLevel > 5) {
                        this.log(5, "EVENT,xxxxxxx http sentC5 (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(length) + " " + PhoneCore.bytesToString(data, 0, length));
                        if (this.httpAnswered) {
                           this.log(7, "EVENT,xxxxxxx ccchhhh httpanswerreceived");
                        } else if (this.contentLen < 1) {
                           this.log(5, "EVENT,xxxxxxx ccchhhh httpsendcontentlen " + PhoneCore.intToString(this.contentLen));
                        } else if (this.lastRequestMode != 3) {
                           this.log(5, "EVENT,xxxxxxx ccchhhh lastrequestmode " + PhoneCore.intToString(this.lastRequestMode));
                        } else if (this.lastRequestMsgType != 1) {
                           this.log(5, "EVENT,xxxxxxx ccchhhh lastrequestmsgtype " + PhoneCore.intToString(this.lastRequestMsgType));
                        } else {
                           this.log(5, "EVENT,xxxxxxx ccchhhh unknown");
                        }
                     }

                     this.contentLen = 1;
                     this.httpAnswered = false;
                  }
               } else if (this.client.logLevel > 5) {
                  this.log(5, "EVENT,xxxxxxx http sentC7 (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(length) + " " + PhoneCore.bytesToString(data, 0, length));
               }
            } else {
               // Fallback, which also covers httpMode 1 and reader sockets: a self-contained POST
               // with an exact Content-Length, built with request argument 1.
               stage = 308;
               this.sentBytes = length;
               String request = this.tunnelCache.buildHttpRequest(this, true, 1);
               byte[] header = PhoneCore.toBytes(request + "Content-Length: " + PhoneCore.intToString(length) + "\r\n\r\n");
               System.arraycopy(data, 0, data, header.length, length);
               System.arraycopy(header, 0, data, 0, header.length);
               length += header.length;
               this.httpAnswered = false;
               if (this.client.logLevel > 5) {
                  this.log(5, "EVENT,xxxxxxx http sentC2 (" + PhoneCore.intToString(this.canSendNow()) + " " + PhoneCore.intToString(this.getSendScore()) + ") " + PhoneCore.intToString(length) + " " + PhoneCore.bytesToString(data, 0, length));
               }
            }

            if (this.flushSize > 0 && length > 11 && length < 620 && this.sentCount > this.minSplitSize && this.client.randomRange(0, 100) < this.flushSize && (this.client.lastDelayTime == 0L || PhoneCore.currentTime() - this.client.lastDelayTime > 60000L || PhoneCore.currentTime() - this.client.lastDelayTime < 0L)) {
               stage = 314;
               int split = this.client.randomRange(5, length - 5);
               this.outStream.write(data, 0, split);
               stage = 315;
               this.outStream.flush();
               stage = 316;
               this.outStream.write(data, split, length - split);
            } else {
               stage = 317;
               this.outStream.write(data, 0, length);
            }

            stage = 318;
            this.lastErrorTime = 0L;
            this.sendErrorCount /= 2;
            // A send within 1 s of the previous one extends subsOut, a gap over 6 s resets it, and
            // gaps in between leave it as it was. Example: after a long pause, sends at 0, 0.5 and
            // 2 s give subsOut 0, 1, 1.
            if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime <= 6000L) {
               if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime < 1000L) {
                  ++this.subsOut;
               }
            } else {
               this.subsOut = 0;
            }

            this.lastSendTime = PhoneCore.currentTime();
            if (this.firstSentTime == 0L) {
               this.firstSentTime = PhoneCore.currentTime();
            }

            ++this.sentCount;
            ++this.sentTotal;
            stage = 319;
            // On a reader socket in a persistent HTTP mode, a bare GET head is written after the
            // POST, overwriting the array from index 0; the log names this "reinit read".
            if (this.rwMode == 1 && this.isAcked && this.tunnelCache.httpMode != 0) {
               stage = 320;
               this.log(5, "EVENT, sent http get on reader socket. reinit read");
               String request = this.tunnelCache.buildHttpRequest(this, false, -1);
               byte[] header = PhoneCore.toBytes(request + "\r\n");
               System.arraycopy(header, 0, data, 0, header.length);
               int headerLength = header.length;
               this.httpAnswered = false;
               if (this.flushSize > 0 && headerLength > 11 && headerLength < 640 && this.sentCount > this.minSplitSize && this.client.randomRange(0, 100) < this.flushSize && (this.client.lastDelayTime == 0L || PhoneCore.currentTime() - this.client.lastDelayTime > 60000L || PhoneCore.currentTime() - this.client.lastDelayTime < 0L)) {
                  stage = 321;
                  int split = this.client.randomRange(5, headerLength - 5);
                  stage = 322;
                  this.outStream.write(data, 0, split);
                  stage = 323;
                  this.outStream.flush();
                  stage = 324;
                  this.outStream.write(data, split, headerLength - split);
               } else {
                  stage = 325;
                  this.outStream.write(data, 0, headerLength);
               }

               if (this.client.logLevel > 5) {
                  this.log(5, "EVENT,xxxxxxx http sentD " + PhoneCore.intToString(headerLength) + " " + PhoneCore.bytesToString(data, 0, headerLength));
               }

               this.lastSendTime = PhoneCore.currentTime();
               if (this.firstSentTime == 0L) {
                  this.firstSentTime = PhoneCore.currentTime();
               }
            }

            if (PhoneCore.currentTime() - sendStart > 400L) {
               this.client.lastDelayTime = PhoneCore.currentTime();
               this.log(5, "WARNING,delayed oop tclientsend2 " + PhoneCore.longToString(PhoneCore.currentTime() - sendStart));
            }

            return true;
         }

         // Other stream transports write the packet as is. Splitting also needs a client with
         // busyCount below 1 and enableTricks above 10. TLS sends record a delay after 550 ms and
         // warn after 850 ms; the others do both at 400 ms.
         if (this.transportType > 2) {
            stage = 326;
            if (this.flushSize > 0 && length > 11 && length < 625 && this.client.busyCount < 1 && this.tunnel.enableTricks > 10 && this.sentCount > this.minSplitSize && this.client.randomRange(0, 100) < this.flushSize && (this.client.lastDelayTime == 0L || PhoneCore.currentTime() - this.client.lastDelayTime > 60000L || PhoneCore.currentTime() - this.client.lastDelayTime < 0L)) {
               stage = 327;
               int split = this.client.randomRange(5, length - 5);
               this.outStream.write(data, 0, split);
               stage = 328;
               this.outStream.flush();
               stage = 329;
               this.outStream.write(data, split, length - split);
               if (this.client.logLevel > 5) {
                  this.log(5, "EVENT,xxxxxxx sent " + PhoneCore.intToString(length) + " with split at " + PhoneCore.intToString(split));
               }
            } else {
               stage = 330;
               this.outStream.write(data, 0, length);
               if (this.client.logLevel > 5) {
                  this.log(5, "EVENT,xxxxxxx sent " + PhoneCore.intToString(length));
               }
            }

            stage = 331;
            this.lastErrorTime = 0L;
            this.sendErrorCount /= 2;
            if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime <= 6000L) {
               if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime < 1000L) {
                  ++this.subsOut;
               }
            } else {
               this.subsOut = 0;
            }

            this.lastSendTime = PhoneCore.currentTime();
            if (this.firstSentTime == 0L) {
               this.firstSentTime = PhoneCore.currentTime();
            }

            ++this.sentCount;
            ++this.sentTotal;
            this.sentBytes += length;
            if (this.transportType == 7) {
               if (PhoneCore.currentTime() - sendStart > 550L) {
                  this.client.lastDelayTime = PhoneCore.currentTime();
                  if (PhoneCore.currentTime() - sendStart > 850L) {
                     this.log(5, "WARNING,delayed oop tclientsend3 " + PhoneCore.longToString(PhoneCore.currentTime() - sendStart));
                     return true;
                  }
               }

               return true;
            }

            if (PhoneCore.currentTime() - sendStart > 400L) {
               this.client.lastDelayTime = PhoneCore.currentTime();
               this.log(5, "WARNING,delayed oop tclientsend3 " + PhoneCore.longToString(PhoneCore.currentTime() - sendStart));
            }

            return true;
         }

         // UDP: an incomplete destination falls back to the remote address. A port below 2 or
         // above 70000, a host shorter than 2 characters, or a missing socket refuses the send.
         if (port < 2 || host.length() < 1) {
            host = this.getRemoteHost();
            port = this.getRemotePort();
         }

         stage = 332;
         if (host == null || port < 2 || port > 70000 || host.length() < 2 || this.udpSocket == null) {
            if (host == null) {
               host = "jjj";
            }

            this.log(3, "WARNING, cannot send udp packet to " + host + ":" + PhoneCore.intToString(port) + " " + (this.udpSocket == null ? "null" : "ok"));
            stage = 4;
            return false;
         }

         stage = 9;
         // The DatagramPacket is reused across sends. Its address is resolved again only when the
         // host string changes, and its data points at the caller's array.
         if (this.udpSendPacket == null) {
            stage = 333;
            this.udpSendPacket = new DatagramPacket(data, offset, length, this.client.resolveAddress(host), port);
         } else {
            stage = 334;
            if (!this.lastAddrString.equals(host)) {
               this.lastAddrString = host;
               this.udpSendPacket.setAddress(this.client.resolveAddress(host));
            }

            this.udpSendPacket.setPort(port);
            this.udpSendPacket.setData(data, offset, length);
            this.udpSendPacket.setLength(length);
         }

         stage = 10;
         this.udpSocket.send(this.udpSendPacket);
         ++this.sentCount;
         ++this.sentTotal;
         this.sentBytes += length;
         if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime <= 6000L) {
            if (this.lastSendTime != 0L && PhoneCore.currentTime() - this.lastSendTime < 1000L) {
               ++this.subsOut;
            }
         } else {
            this.subsOut = 0;
         }

         this.lastSendTime = PhoneCore.currentTime();
         if (this.firstSentTime == 0L) {
            this.firstSentTime = PhoneCore.currentTime();
         }

         this.sendErrorCount /= 2;
         this.lastErrorTime = 0L;
         if (this.localAddrTries < this.client.localAddrMaxTries && this.client.localAddress.length() < 3) {
            try {
               ++this.localAddrTries;
               if (this.lastLocalAddr.length() < 1 || this.localAddrTries > 2 || !this.client.isValidIp(this.lastLocalAddr)) {
                  this.lastLocalAddr = this.client.ipString(this.udpSocket.getLocalAddress());
               }

               if (this.lastLocalAddr.length() > 3 && this.lastLocalAddr.charAt(0) != '0' && !this.lastLocalAddr.equals("127.0.0.1") && this.client.isValidIp(this.lastLocalAddr)) {
                  this.client.localAddress = this.lastLocalAddr;
                  this.client.boundAddress = this.client.localAddress;
                  this.client.setLocalAddress(this.lastLocalAddr);
                  this.log(3, "EVENT,tclientlocaladdress(2) is " + this.client.localAddress);
               }
            } catch (Throwable e) {
            }
         }

         if (PhoneCore.currentTime() - sendStart > 400L) {
            this.client.lastDelayTime = PhoneCore.currentTime();
            this.log(5, "WARNING,delayed oop tclientsend4 " + PhoneCore.longToString(PhoneCore.currentTime() - sendStart));
         }

         return true;
      } catch (Throwable e) {
         this.client.logException(5, "tclient send buff5 (" + PhoneCore.intToString(stage) + ") " + host + ":" + PhoneCore.intToString(port), e);
         this.client.lastNetErrorTime = PhoneCore.currentTime();
         this.lastErrorTime = PhoneCore.currentTime();
         ++this.sendErrorCount;
         // Classification runs at most every 2 s across all instances. A message containing "cess
         // deni" sets accessDenied. "etwork is unreachable" logs a no-network error and sets
         // networkDown when no send error was seen in the previous 30 s, and sets networkDown
         // quietly otherwise. Any other error sets needReconnect once more than 2 send errors have
         // built up.
         if (lastSendErrorTime == 0L || PhoneCore.currentTime() - lastSendErrorTime > 2000L) {
            this.client.logException(2, "tclient send buff " + host + ":" + PhoneCore.intToString(port), e);
            if (e != null && e.getMessage() != null && e.getMessage().indexOf("cess deni") > 0) {
               this.client.accessDenied = true;
            } else if (lastSendErrorTime != 0L && PhoneCore.currentTime() - lastSendErrorTime <= 30000L || e == null || e.getMessage() == null || e.getMessage().indexOf("etwork is unreachable") <= 0) {
               if (e != null && e.getMessage() != null && e.getMessage().indexOf("etwork is unreachable") > 0) {
                  if (this.client.networkDown < 1) {
                     this.client.networkDown = 1;
                  }
               } else if (this.sendErrorCount > 2) {
                  this.needReconnect = true;
               }
            } else {
               this.log(1, "ERROR,No network connection");
               if (this.client.networkDown < 1) {
                  this.client.networkDown = 1;
               }
            }

            lastSendErrorTime = PhoneCore.currentTime();
            this.client.onConnectionFailure();
         }

         return false;
      }
   }

   /**
    * Reads one datagram into target without going through run()'s dispatch, returning its length,
    * or 0 for an empty packet or an error. It updates the same receive counters and
    * lastHost/lastPort as run(), and target must hold up to bufferSize bytes.
    */
   int receivePacket(byte[] target) {
      try {
         if (this.recvBufPacket == null) {
            this.recvBuffer = new byte[this.bufferSize + this.extraBufSize];
            this.recvBufPacket = new DatagramPacket(this.recvBuffer, this.recvBuffer.length);
         }

         // receive() shrinks a packet's length to the last datagram received, so the length is
         // reset to bufferSize before every receive.
         this.recvBuffer[0] = 0;
         this.recvBuffer[this.bufferSize] = 0;
         this.recvBufPacket.setData(this.recvBuffer, 0, this.bufferSize);
         this.recvBufPacket.setLength(this.bufferSize);
         this.udpSocket.receive(this.recvBufPacket);
         if (this.recvBufPacket == null || this.recvBufPacket.getLength() <= 0) {
            return 0;
         }

         ++this.recvCount;
         ++this.recvTotal;
         this.client.lastRecvTime = PhoneCore.currentTime();
         this.client.networkDown = 0;
         // A gap over 6 s since the previous receive starts a new receive run.
         if (this.lastRecvTime != 0L && PhoneCore.currentTime() - this.lastRecvTime > 6000L) {
            this.subsIn = 0;
         }

         ++this.subsIn;
         this.checkReadOnly();
         this.lastRecvTime = PhoneCore.currentTime();
         if (this.firstRecvTime == 0L) {
            this.firstRecvTime = PhoneCore.currentTime();
         }

         int length = this.recvBufPacket.getLength();
         this.recvBytes += length;
         this.lastHost = this.client.ipString(this.recvBufPacket.getAddress());
         this.lastPort = this.recvBufPacket.getPort();
         PhoneCore.totalBytesReceived += length;
         System.arraycopy(this.recvBufPacket.getData(), 0, target, 0, length);
         return length;
      } catch (Throwable e) {
         this.client.logException(5, "failed to read tclient", e);
         return 0;
      }
   }

   /**
    * Reader loop of the socket thread. Each pass handles reconnect and re-init first, then checks
    * that the transport is still connected and has not been silent for 130 s, then does one
    * blocking read and hands the data to tunnel.onReceive. When the loop ends, the remote host is
    * graded by whether anything was received. Shutdown then goes in stages: request a close, wait
    * up to 2.5 s for terminate, close the sockets, wait up to 4 s more, and terminate.
    */
   @Override
   public void run() {
      try {
         int stage = 0;
         try {
            if (this.terminated) {
               return;
            }

            stage = 1;
            this.setName("TClientSock");
            this.threadState = 2;
            this.client.setNormalPriority("udp111");
            ThreadSetup.prepareThread();
            stage = 2;
            // Read buffers of bufferSize plus two extraBufSize (4224 bytes); reads use at most
            // bufferSize bytes, which leaves room for the zero written after the data.
            byte[] packetBuf = new byte[this.bufferSize + this.extraBufSize + this.extraBufSize];
            byte[] dataBuf = new byte[this.bufferSize + this.extraBufSize + this.extraBufSize];
            this.recvPacket = new DatagramPacket(packetBuf, this.bufferSize);
            int idleLoops = 0;
            stage = 3;
            this.log(6, "EVENT, sockstat start x: " + this.describe());
            ++this.tunnel.startedSockets;
            ++this.tunnel.socketStarts;
            int mainPaused = 0;

            while (!this.terminated) {
               try {
                  if (this.isStopped) {
                     break;
                  }

                  // disconnect is one-shot, and needReconnect is not cleared here, so while it
                  // stays set the loop only sleeps one second per pass.
                  if (this.needReconnect) {
                     stage = 4;
                     this.log(3, "WARNING, tclientsock need reconnect a");
                     this.disconnect();
                     sleep(1000L);
                     continue;
                  }

                  // An uninitialised socket retries init each second, with noTimeout and the port
                  // of the last init, unless a disconnect has been signalled.
                  if (!this.initialized) {
                     stage = 5;
                     this.log(4, "WARNING, tclient need init " + PhoneCore.intToString(idleLoops));
                     sleep(1000L);
                     if (!this.discAssigned) {
                        this.initSocket(this.bindPort, true);
                     }
                     continue;
                  }

                  // A finished or missing browser tunnel, or a stream socket that reports not
                  // connected, leads to disconnect.
                  if (this.transportType == 13) {
                     if (this.browserTunnel == null || this.browserTunnel.finished) {
                        stage = 6;
                        this.log(3, "WARNING, http browser terminated detected");
                        this.disconnect();
                        sleep(1000L);
                        continue;
                     }
                  } else {
                     if (this.transportType == 7 && this.sslSocket != null && !this.sslSocket.isConnected()) {
                        stage = 6;
                        this.log(3, "WARNING, tls need reconnect on disconnect detected");
                        this.disconnect();
                        sleep(1000L);
                        continue;
                     }

                     if (this.transportType > 2 && this.transportType != 7 && this.tcpSocket != null && !this.tcpSocket.isConnected()) {
                        stage = 7;
                        this.log(3, "WARNING, tcp need reconnect on disconnect detected");
                        this.disconnect();
                        sleep(1000L);
                        continue;
                     }

                     // Silence watchdog: 130 s without receive on a socket older than 90 s
                     // disconnects, unless the main thread looks paused (resumed within the last
                     // 10 s, or no tick for over 12 s). The excuse works once: mainPaused stays
                     // set until the next good read, so the next silent pass disconnects.
                     if (PhoneCore.currentTime() - this.lastRecvTime > 130000L && PhoneCore.currentTime() - this.startTime > 90000L) {
                        stage = 8;
                        if (mainPaused != 0 || (this.client.lastResumeTime == 0L || PhoneCore.currentTime() - this.client.lastResumeTime >= 10000L || PhoneCore.currentTime() - this.client.lastResumeTime < 0L) && (this.client.lastTickTime == 0L || PhoneCore.currentTime() - this.client.lastTickTime <= 12000L)) {
                           this.log(3, "WARNING, tclient need reconnect because no any recv for a while " + PhoneCore.longToString((PhoneCore.currentTime() - this.startTime) / 1000L));
                           this.disconnect();
                           sleep(1000L);
                           continue;
                        }

                        this.log(5, "EVENT, tclient no any recv for a while but mainthread was also paused");
                        mainPaused = 1;
                     }
                  }

                  // For transport 13 this thread does no reads; it lowers its priority and checks
                  // the tunnel every 2 s.
                  if (this.transportType == 13) {
                     if (this.threadState != 1) {
                        this.threadState = 1;
                        this.client.setLowPriority("tclient101");
                     }

                     sleep(2000L);
                     continue;
                  }

                  // An idle client and 20 s without receive drop the thread to low priority.
                  if (this.threadState != 1 && this.client.isIdle() && PhoneCore.currentTime() - this.lastRecvTime > 20000L) {
                     this.threadState = 1;
                     this.client.setLowPriority("tclient100");
                  }

                  int length;
                  if (this.transportType < 2) {
                     stage = 9;
                     this.recvPacket.setData(packetBuf, 0, this.bufferSize);
                     this.recvPacket.setLength(this.bufferSize);
                     this.udpSocket.receive(this.recvPacket);
                     if (this.recvPacket != null && this.recvPacket.getLength() >= 1) {
                        stage = 10;
                        length = this.recvPacket.getLength();
                        if (this.client.traceLevel >= 9) {
                           this.log(9, "EVENT, yyyyyyy udp read a " + PhoneCore.intToString(length));
                        }

                        // Lengths just over bufferSize are clamped to bufferSize - 20. Longer ones
                        // skip the copy and fail the length check below, so they count as an empty
                        // read.
                        if (length > this.bufferSize && length < this.bufferSize + 400) {
                           length = this.bufferSize - 20;
                        }

                        if (length <= this.bufferSize) {
                           System.arraycopy(this.recvPacket.getData(), 0, dataBuf, 0, length);
                        }

                        this.lastHost = this.client.ipString(this.recvPacket.getAddress());
                        this.lastPort = this.recvPacket.getPort();
                     } else {
                        length = 0;
                     }
                  } else {
                     // A stream socket that lost its input or connection ends the loop after
                     // disconnect.
                     if (this.transportType == 7 && (this.inStream == null || this.sslSocket == null || !this.sslSocket.isConnected()) || this.transportType != 7 && (this.inStream == null || this.tcpSocket == null || !this.tcpSocket.isConnected())) {
                        this.log(5, "WARNING, tcp disconnected");
                        stage = 11;
                        this.disconnect();
                        break;
                     }

                     stage = 12;
                     // Stream read of at most bufferSize - 20 bytes; -1 means end of stream and
                     // ends the loop after disconnect.
                     length = this.inStream.read(dataBuf, 0, this.bufferSize - 20);
                     stage = 13;
                     if (length == -1) {
                        stage = 14;
                        this.log(5, "EVENT, tcp disconnect detected on read " + PhoneCore.intToString(length));
                        this.disconnect();
                        break;
                     }

                     if (length > this.bufferSize && length < this.bufferSize + 400) {
                        length = this.bufferSize - 20;
                     }
                  }

                  if (length >= 1 && length <= this.bufferSize) {
                     // Read drop test: every readEvery-th read, with readEvery between 2 and 20
                     // and redrawn after each drop, is discarded before counting.
                     if (this.client.dropTest) {
                        stage = 16;
                        ++this.readCounter;
                        if (this.readEvery < 1) {
                           this.readEvery = this.client.randomRange(2, 20);
                        }

                        if (this.readCounter % this.readEvery == 0) {
                           this.readEvery = this.client.randomRange(2, 20);
                           continue;
                        }
                     }

                     // A good read clears readTimeouts, errorCount and the main-pause excuse, and
                     // marks the network as up.
                     stage = 17;
                     ++this.recvCount;
                     ++this.recvTotal;
                     this.readTimeouts = 0;
                     this.errorCount = 0;
                     mainPaused = 0;
                     this.client.lastRecvTime = PhoneCore.currentTime();
                     this.client.networkDown = 0;
                     if (this.lastRecvTime != 0L && PhoneCore.currentTime() - this.lastRecvTime > 6000L) {
                        this.subsIn = 0;
                     }

                     ++this.subsIn;
                     this.checkReadOnly();
                     this.lastRecvTime = PhoneCore.currentTime();
                     if (this.firstRecvTime == 0L) {
                        this.firstRecvTime = PhoneCore.currentTime();
                     }

                     this.recvBytes += length;
                     // Diagnostic only: data arriving on an rwMode 2 socket after more than 70
                     // packets each way, within its first 50 s, is logged at most every 10 s, and
                     // the tunnel's socket statistics at most every 30 s.
                     if (this.client.logLevel >= 6 && this.rwMode == 2 && this.recvCount > 70L && this.sentCount > 70L && length > 21 && this.transportType != 13 && this.transportType != 8 && this.client.traceLevel >= 6 && PhoneCore.currentTime() - this.startTime < 50000L && (this.lastWarnTime == 0L || PhoneCore.currentTime() - this.lastWarnTime > 10000L)) {
                        this.lastWarnTime = PhoneCore.currentTime();
                        this.client.writeLog(6, "EVENT,warn reading on sendonly socket (may be ok for cmd) " + PhoneCore.intToString(length) + " " + this.describe());
                        if (PhoneCore.currentTime() - this.tunnel.lastStatsTime > 30000L) {
                           this.tunnel.printSockStats();
                        }
                     }

                     // The first few packets are logged at logLevel 4 and up, and every packet at
                     // logLevel 8 and up.
                     if (this.client.logLevel > 3 && this.recvCount < 5L || this.client.logLevel > 7) {
                        stage = 18;
                        if (this.recvCount == 0L) {
                           this.log(5, "EVENT,TUNNELRECV first tclient recpacket received to " + this.transportName() + " port " + PhoneCore.intToString(this.localPort) + " from " + this.lastHost + ":" + PhoneCore.intToString(this.lastPort) + ". length is " + PhoneCore.intToString(length));
                        } else {
                           this.log(5, "EVENT,TUNNELRECV tclient recpacket " + PhoneCore.longToString(this.recvCount) + " received to " + this.transportName() + " port " + PhoneCore.intToString(this.localPort) + " from " + this.lastHost + ":" + PhoneCore.intToString(this.lastPort) + ". length is " + PhoneCore.intToString(length));
                        }
                     }

                     if (length > this.bufferSize) {
                        this.log(5, "WARNING, rec length is " + PhoneCore.intToString(length));
                        continue;
                     }

                     stage = 19;
                     dataBuf[length] = 0;
                     // Thread priority follows the call state: low when idle, high in a call,
                     // normal otherwise. threadState keeps each setter from being called twice in
                     // a row.
                     if (this.threadState != 1 && this.client.isIdle()) {
                        this.threadState = 1;
                        this.client.setLowPriority("tclient155");
                     } else if (this.threadState != 3 && this.client.isInCall()) {
                        this.threadState = 3;
                        this.client.setHighPriority("tclient156");
                     } else if (this.threadState != 2 && !this.client.isInCall() && !this.client.isIdle()) {
                        this.threadState = 2;
                        this.client.setNormalPriority("tclient157");
                     }

                     // Same local address discovery as in sendPacket, re-reading the address after
                     // more than 3 tries; every failure is ignored.
                     if (this.localAddrTries < this.client.localAddrMaxTries && this.client.localAddress.length() < 3) {
                        try {
                           stage = 21;
                           ++this.localAddrTries;
                           if (this.lastLocalAddr.length() < 1 || this.localAddrTries > 3 || !this.client.isValidIp(this.lastLocalAddr)) {
                              this.lastLocalAddr = this.client.ipString(this.udpSocket.getLocalAddress());
                           }

                           if (this.lastLocalAddr.length() > 3 && this.lastLocalAddr.charAt(0) != '0' && !this.lastLocalAddr.equals("127.0.0.1") && this.client.isValidIp(this.lastLocalAddr)) {
                              this.client.localAddress = this.lastLocalAddr;
                              this.client.setLocalAddress(this.lastLocalAddr);
                              this.log(3, "EVENT,tclientlocaladdress(3) is " + this.client.localAddress);
                           }
                        } catch (Throwable e) {
                        }
                     }

                     PhoneCore.totalBytesReceived += length;
                     this.client.dataReceived = true;
                     stage = 22;
                     // Delivers the data with its source address and this socket's local port to
                     // the tunnel.
                     this.tunnel.onReceive(this, this.lastHost, this.lastPort, dataBuf, length, this.localPort);
                     stage = 23;
                     // On transports 6, 8 and 11 with a link faster than 900, a received HTTP
                     // response that carries a Proxy-Authenticate header and no "SIP" text starts
                     // a new proxy CONNECT, with authentication, to lastHost:lastPort.
                     if ((this.transportType == 6 || this.transportType == 8 || this.transportType == 11) && this.tunnel.linkSpeed() > 900) {
                        String received = PhoneCore.bytesToString(dataBuf, 0, length);
                        if (received.indexOf("HTTP/1.") >= 0 && received.toLowerCase().indexOf("\nproxy-authenticate:") >= 0 && received.indexOf("SIP") < 0) {
                           this.proxyConnectTo(this.lastHost, this.lastPort);
                        }
                     }

                     idleLoops = 0;
                     continue;
                  }

                  // Zero or out-of-range lengths end up here.
                  stage = 15;
                  if (this.client.logLevel > 5) {
                     this.log(6, "WARNING,emtpy recpacket received. can be normal " + PhoneCore.intToString(length));
                  }

                  // Empty reads back off: 70 or 150 ms in power-saving mode depending on fast
                  // polling, a minimal pause with fast polling, and 5 ms otherwise.
                  if (this.client.isPowerSaving()) {
                     if (this.client.fastPolling) {
                        sleep(70L);
                        continue;
                     }

                     sleep(150L);
                     continue;
                  }

                  if (this.client.fastPolling) {
                     sleep(0L, 1);
                     continue;
                  }

                  sleep(5L);
                  continue;
               } catch (SocketTimeoutException e) {
                  stage = 24;
                  ++this.readTimeouts;
                  ++this.errorCount;
                  if (this.readTimeouts > 5) {
                     this.log(5, "WARNING, tclientsock need reconnect because read timeout");
                     this.needReconnect = true;
                     this.readTimeouts = 0;
                     sleep(100L);
                  }
               } catch (Throwable e) {
                  ++this.errorCount;
                  this.needReconnect = true;
                  if (this.client.lastDisconnectTime != 0L && PhoneCore.currentTime() - this.client.lastDisconnectTime < 2000L) {
                     this.log(5, "EVENT,tclient tcpsocket disconnected (" + PhoneCore.intToString(stage) + ")");
                  } else if (e != null && e.getMessage() != null && e.getMessage().indexOf("tcpsocket closed") >= 0) {
                     this.log(4, "EVENT,tclient rec event (" + PhoneCore.intToString(stage) + ") " + e.getMessage());
                  } else if (!this.client.exiting) {
                     this.log(4, "WARNING,tclient rec error");
                     this.client.logException(4, "tclient rec error (" + PhoneCore.intToString(stage) + ") ", e);
                  }

                  sleep(100L);
               }

               try {
                  if (!this.terminated) {
                     sleep(0L, 1);
                  }

                  // UDP sockets ride out errors until more than 10 have built up, while stream
                  // transports disconnect on the first needReconnect.
                  if (!this.terminated && this.needReconnect && (this.transportType > 2 || this.errorCount > 10)) {
                     this.log(3, "WARNING, tclientsock need reconnect b");
                     this.disconnect();
                     sleep(1000L);
                  }
               } catch (Throwable e) {
                  this.client.logException(2, "tcp reconnect", e);
                  if (!this.terminated) {
                     sleep(0L, 1);
                  }
               }
            }

            this.log(5, "EVENT, tclient thread finished");
         } catch (Throwable e) {
            try {
               this.client.logException(2, "tcpclient extern catch " + PhoneCore.intToString(stage), e);
            } catch (Throwable inner) {
            }
         }

         try {
            // Host grading: any packet received marks lastHost good, and remoteHost too if
            // different, and nudges the connection score up. Nothing received after an init
            // failure or 1.2 s of life marks them bad and nudges the score down. An
            // opposite-signed score is halved first, so it swings back quickly: -6 becomes -3,
            // then -2 on success; 5 becomes 2, then 1 on failure.
            if (this.tunnelCache != null) {
               if (this.recvCount > 0L) {
                  if (this.lastHost != null && this.lastHost.length() > 0) {
                     this.tunnelCache.markGood(this.lastHost);
                  }

                  if (this.tunnel != null && this.tunnel.connectionState != null && this.tunnel.connectionState.isActive()) {
                     if (this.tunnel.connectionState.score < 0) {
                        this.tunnel.connectionState.score /= 2;
                     }

                     this.tunnel.connectionState.score++;
                  }

                  if (this.remoteHost != null && this.remoteHost.length() > 0 && (this.lastHost == null || !this.remoteHost.equals(this.lastHost))) {
                     this.tunnelCache.markGood(this.remoteHost);
                  }
               } else if (this.recvCount < 1L && (this.initFailed || this.startTime != 0L && PhoneCore.currentTime() - this.startTime > 1200L)) {
                  if (this.lastHost != null && this.lastHost.length() > 0) {
                     this.tunnelCache.markBad(this.lastHost);
                  }

                  if (this.tunnel != null && this.tunnel.connectionState != null && this.tunnel.connectionState.isActive()) {
                     if (this.tunnel.connectionState.score > 0) {
                        this.tunnel.connectionState.score /= 2;
                     }

                     this.tunnel.connectionState.score--;
                  }

                  if (this.remoteHost != null && this.remoteHost.length() > 0 && (this.lastHost == null || !this.remoteHost.equals(this.lastHost))) {
                     this.tunnelCache.markBad(this.remoteHost);
                  }
               }
            }
         } catch (Throwable e) {
         }

         try {
            // Shutdown waits poll terminated every 100 ms: up to 25 times (10 with fastExit)
            // before closing the sockets and 40 times (20) after, ending early if terminate is
            // called in the meantime.
            if (!this.terminated) {
               try {
                  this.requestClose();
                  if (this.threadState >= 3) {
                     this.client.setNormalPriority("tclientdestr1");
                  }

                  int waits = 25;
                  if (PhoneCore.fastExit) {
                     waits = 10;
                  }

                  for (int wait = 0; wait < waits && !this.terminated; wait++) {
                     sleep(100L);
                  }
               } catch (Throwable e) {
               }
            }

            // Releases the transport whether or not another thread terminated the socket during
            // the wait.
            this.closeSockets();
            if (!this.terminated) {
               try {
                  if (this.threadState != 1) {
                     this.client.setLowPriority("tclientdestr2");
                  }

                  int waits = 40;
                  if (PhoneCore.fastExit) {
                     waits = 20;
                  }

                  for (int wait = 0; wait < waits && !this.terminated; wait++) {
                     sleep(100L);
                  }
               } catch (Throwable e) {
               }
            }

            // Here terminate mostly logs and sets the flag; its close request goes nowhere because
            // the socket is already stopped.
            this.terminate();
         } catch (Throwable e) {
         }
      } catch (Throwable e) {
         PhoneCore.printFatal("FATALCATCH: TClientSock.runex");
      }
   }

   /**
    * Entry point for data delivered by the HTTP side. It updates the same counters as a read in
    * run() and passes the data to tunnel.onReceive, except that data longer than bufferSize is
    * counted but dropped.
    */
   void onHttpReceived(byte[] data, int length) {
      if (length >= 1 && data != null) {
         ++this.recvCount;
         ++this.recvTotal;
         this.readTimeouts = 0;
         this.errorCount = 0;
         this.client.lastRecvTime = PhoneCore.currentTime();
         this.client.networkDown = 0;
         if (this.lastRecvTime != 0L && PhoneCore.currentTime() - this.lastRecvTime > 6000L) {
            this.subsIn = 0;
         }

         ++this.subsIn;
         this.checkReadOnly();
         this.lastRecvTime = PhoneCore.currentTime();
         if (this.firstRecvTime == 0L) {
            this.firstRecvTime = PhoneCore.currentTime();
         }

         this.recvBytes += length;
         PhoneCore.totalBytesReceived += length;
         if (length > this.bufferSize) {
            this.log(5, "WARNING, http rec length is " + PhoneCore.intToString(length));
            return;
         }

         this.tunnel.onReceive(this, this.lastHost, this.lastPort, data, length, this.localPort);
      }
   }

   String transportName() {
      return TransportManager.transportName(this.transportType);
   }

   /**
    * Closes only the stream transport (streams, TCP and TLS sockets) and nulls it, leaving the
    * flags, the UDP socket and the browser tunnel alone. Between init attempts, and in tcpRequest
    * and proxyConnectTo, this forces the next use to open a fresh connection.
    */
   void closeStreams() {
      try {
         if (this.inStream != null) {
            try {
               this.inStream.close();
            } catch (Throwable e) {
            }
         }

         if (this.outStream != null) {
            try {
               this.outStream.close();
            } catch (Throwable e) {
            }
         }

         if (this.tcpSocket != null) {
            try {
               this.tcpSocket.close();
            } catch (Throwable e) {
            }
         }

         if (this.sslSocket != null) {
            try {
               this.sslSocket.close();
            } catch (Throwable e) {
            }
         }

         this.inStream = null;
         this.outStream = null;
         this.tcpSocket = null;
         this.sslSocket = null;
         this.sslFactory = null;
      } catch (Throwable e) {
      }
   }

   /**
    * Sends one request over the socket's stream transport and returns the text read back. When
    * nothing is connected it first opens a fresh connection to host:port: TLS for transport 7, a
    * direct TCP socket for the others above 2. Transport 13 returns "" at once. An empty result
    * reports a connection failure, and a response containing "Connection: close" closes the
    * streams afterwards so the next call reconnects.
    */
   String tcpRequest(String host, int port, String request, int timeout) {
      String response = "";

      try {
         if (this.transportType == 13) {
            return "";
         }

         byte[] requestBytes = PhoneCore.toBytes(request);
         int closeRequested = 0;

         try {
            if (this.client.logLevel > 3) {
               // Logged requests have the Proxy-Authorization value replaced by *** through a
               // case-insensitive regex.
               this.log(4, "EVENT, tcp tcp req " + PhoneCore.intToString(request.length()) + " bytes\r\n" + request.replaceAll("(?i)(proxy-authorization:)[^\r\n]*", "$1 ***"));
            }

            byte[] readBuf = new byte[9000];
            // When a connection is opened here, traffic class 16, performance preferences and
            // Nagle are each applied on rolls above 30, and only when the client's trafficClass or
            // nagleMode is nonzero.
            if (this.transportType == 7 && (this.sslSocket == null || this.inStream == null || this.outStream == null || !this.sslSocket.isConnected())) {
               this.connectTls(null, host, port);
               if (this.sslSocket == null) {
                  this.log(4, "WARNING, cannot open tls");
                  this.client.onConnectionFailure();
                  this.closeStreams();
                  return "";
               }

               if (this.client.trafficClass != 0) {
                  if (this.client.randomRange(0, 100) > 30) {
                     this.sslSocket.setTrafficClass(16);
                  }

                  if (this.client.randomRange(0, 100) > 30) {
                     this.sslSocket.setPerformancePreferences(1, 5, 1);
                  }
               }

               if (this.client.nagleMode != 0 && this.client.randomRange(0, 100) > 30) {
                  this.log(8, "EVENT,enable nagle 3");
                  this.sslSocket.setTcpNoDelay(false);
                  this.nagleDelayed = false;
               }

               this.log(5, "EVENT,tcp connect to " + host + ":" + PhoneCore.intToString(port));
               this.sslSocket.setReceiveBufferSize(PhoneCore.recvBufferSize());
               this.sslSocket.setSendBufferSize(PhoneCore.sendBufferSize());
               this.sslSocket.setSoTimeout(timeout);
               if (!this.sslSocket.isConnected()) {
                  this.sslSocket.connect(new InetSocketAddress(host, port), timeout);
               }

               this.lastHost = host;
               this.lastPort = port;
               this.inStream = this.sslSocket.getInputStream();
               this.outStream = this.sslSocket.getOutputStream();
            } else if (this.transportType > 2 && (this.tcpSocket == null || this.inStream == null || this.outStream == null || !this.tcpSocket.isConnected())) {
               this.tcpSocket = new Socket(Proxy.NO_PROXY);
               if (this.client.trafficClass != 0 && this.client.randomRange(0, 100) > 30) {
                  this.tcpSocket.setTrafficClass(16);
               }

               if (this.client.trafficClass != 0 && this.client.randomRange(0, 100) > 30) {
                  this.tcpSocket.setPerformancePreferences(1, 5, 1);
               }

               if (this.client.nagleMode != 0 && this.client.randomRange(0, 100) > 30) {
                  this.log(8, "EVENT,enable nagle 5");
                  this.tcpSocket.setTcpNoDelay(false);
                  this.nagleDelayed = false;
               }

               this.log(5, "EVENT,tcp connect to " + host + ":" + PhoneCore.intToString(port));
               this.tcpSocket.setSoTimeout(timeout);
               this.tcpSocket.setReceiveBufferSize(PhoneCore.recvBufferSize());
               this.tcpSocket.setSendBufferSize(PhoneCore.sendBufferSize());
               this.tcpSocket.connect(new InetSocketAddress(host, port), timeout);
               this.lastHost = host;
               this.lastPort = port;
               this.inStream = this.tcpSocket.getInputStream();
               this.outStream = this.tcpSocket.getOutputStream();
            }

            // Transports 2 and below never open a stream here, so they return "" at this check.
            if (this.inStream == null || this.outStream == null) {
               this.log(4, "WARNING, tcp tcp no input/output");
               this.client.onConnectionFailure();
               this.closeStreams();
               return "";
            }

            this.outStream.write(requestBytes, 0, requestBytes.length);
            long readStart = PhoneCore.currentTime();

            // Read loop of at most 100 reads. It stops on end of stream or an empty read, one read
            // after "Connection: close" was seen, when no bytes are pending after a 100 ms pause,
            // or when timeout ms have passed since the write. Each chunk is appended as text.
            for (int reads = 0; reads < 100 && !this.terminated; reads++) {
               int read = this.inStream.read(readBuf, 0, readBuf.length - 3);
               if (read == -1) {
                  this.log(4, "EVENT, tcp tcp read eof a");
                  break;
               }

               if (read <= 0) {
                  if (response.length() < 1) {
                     this.log(4, "EVENT, tcp tcp read eof b");
                  }
                  break;
               }

               // Reads fill at most length - 3 bytes, so this index stays in range.
               readBuf[read] = 0;
               response = response + PhoneCore.bytesToString(readBuf, 0, read);
               if (closeRequested != 0) {
                  this.log(4, "EVENT, tcp tcp close request2");
                  break;
               }

               if (response.indexOf("Connection: close") > 0) {
                  closeRequested = 1;
               }

               PhoneCore.sleepMs(100L);
               if (this.inStream.available() < 1) {
                  this.log(4, "EVENT, tcp tcp close request1");
                  break;
               }

               if (PhoneCore.currentTime() - readStart > timeout) {
                  if (response.length() < 1) {
                     this.log(4, "EVENT, tcp tcp read timeout");
                  }
                  break;
               }
            }
         } catch (Throwable e) {
            this.client.logException(4, "tTCPTCPRequest1", e);
         }

         // An empty answer counts as a connection failure even when no exception occurred.
         if (response.length() < 1) {
            this.client.onConnectionFailure();
         }

         if (closeRequested != 0) {
            this.closeStreams();
         }

         if (this.client.logLevel > 3) {
            if (response.length() < 1) {
               this.log(4, "EVENT, tcp tcp nothing received");
               return response;
            }

            this.log(4, "EVENT, tcp tcp rec " + PhoneCore.intToString(response.length()) + " bytes\r\n" + response);
         }

         return response;
      } catch (Throwable e) {
         this.client.logException(3, "TCPTCPRequest2", e);
         return response;
      }
   }

   boolean proxyConnect() {
      return this.proxyConnectTo("", 0);
   }

   /**
    * Opens an HTTP proxy tunnel with CONNECT and returns true when the proxy answers 200 or 202,
    * or when no proxy address is known at all. The target is remoteHost, or the tunnel's proxy
    * host, at remotePort, or port 80. Without an accepted answer it retries up to 4 times with
    * credentials for a Proxy-Authenticate or WWW-Authenticate challenge; on failure the streams
    * are closed and false is returned.
    */
   boolean proxyConnectTo(String proxyAddress, int proxyPort) {
      try {
         if (this.transportType == 13) {
            return true;
         }

         // The CONNECT timeout is 6 to 11 s, or 1.5 to 4 s under the same busy conditions as the
         // socket connects.
         int timeout = this.client.randomRange(6000, 11000);
         if (!this.client.isIdle() && (this.client.quickConnect && !this.client.isRegistered() || this.tunnel.retryCount < 1 && this.client.isInCall())) {
            timeout = this.client.randomRange(1500, 4000);
         }

         String host;
         if (this.remoteHost.length() > 0) {
            host = this.remoteHost;
         } else {
            host = this.tunnel.proxyHost;
         }

         String hostPrefix = host + ":";
         String target;
         if (this.remotePort > 0) {
            target = hostPrefix + PhoneCore.intToString(this.remotePort);
         } else {
            target = hostPrefix + "80";
         }

         this.proxyConnected = false;
         // An empty address or a port below 2 means the client looks up the proxy for this target.
         if (proxyPort < 2 || proxyAddress.length() < 1) {
            proxyAddress = this.client.getProxyHost("", target);
            proxyPort = this.client.getProxyPort(0, target);
         }

         // With no proxy known there is nothing to tunnel through, so the caller carries on as
         // connected.
         if (proxyPort < 1 || proxyAddress.length() < 2) {
            this.log(5, "EVENT,tcp proxyconnect no proxy address found");
            return true;
         }

         String request = "CONNECT " + target + " HTTP/1.1\r\n";
         // A Proxy-Authorization header accepted earlier is sent up front. A Host header is added
         // on rolls above 80, and a fixed desktop browser User-Agent is always added.
         if (this.client.proxyAuthHeader.length() > 0) {
            request = request + this.client.proxyAuthHeader + "\r\n";
         }

         if (this.client.randomRange(0, 100) > 80) {
            request = request + "Host: " + target + "\r\n";
         }

         request = request + "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0\r\n";
         request = request + "\r\n";
         int connected = 0;
         String response = this.tcpRequest(proxyAddress, proxyPort, request, timeout);
         // Status check: the first of these status lines found must start within the first 6
         // characters of the response; 200 and 202 are accepted for both HTTP/1.0 and 1.1.
         int statusPos = response.indexOf("HTTP/1.0 200");
         if (statusPos < 0 || statusPos > 5) {
            statusPos = response.indexOf("HTTP/1.1 200");
         }

         if (statusPos < 0 || statusPos > 5) {
            statusPos = response.indexOf("HTTP/1.0 202");
         }

         if (statusPos < 0 || statusPos > 5) {
            statusPos = response.indexOf("HTTP/1.1 202");
         }

         if (statusPos < 0 || statusPos > 5) {
            statusPos = response.indexOf("HTTP/1.0 200");
         }

         // Success without credentials caps the client's backoffLevel at 10.
         if (statusPos >= 0 && statusPos <= 5) {
            connected = 1;
            if (this.client.backoffLevel > 10) {
               this.client.backoffLevel = 10;
            }

            this.log(3, "EVENT,tcp proxyconnect connect capability succeeed without auth");
         }

         int authTried = 0;
         String systemUser = "";
         String systemPassword = "";

         // JVM system properties may supply a second credential pair; missing values become empty
         // strings.
         try {
            systemUser = System.getProperty("proxy.authentication.username");
            systemPassword = System.getProperty("proxy.authentication.password");
         } catch (Throwable e) {
         }

         if (systemUser == null) {
            systemUser = "";
         }

         if (systemPassword == null) {
            systemPassword = "";
         }

         if (connected == 0) {
            for (int attempt = 0; attempt < 4 && !this.terminated; attempt++) {
               // The challenge line is searched case-insensitively; a response without either
               // header ends the retries.
               int authPos = response.toLowerCase().indexOf("\nproxy-authenticate:");
               if (authPos < 1) {
                  authPos = response.toLowerCase().indexOf("\nwww-authenticate:");
               }

               if (authPos < 1) {
                  this.log(3, "WARNING,tcp proxyconnect no ok and no auth request");
                  break;
               }

               this.log(3, "WARNING,tcp proxyconnect auth try");
               this.lastProxyAuth = this.client.proxyUser + ":" + this.client.proxyPassword;
               // Credential source for each round. The first round with a stored pair uses it as
               // is. System-property credentials are taken only when both are set and differ from
               // the current pair. Otherwise, if the UI may be shown, asyncneedproxyauthui is set
               // to 1 and polled every 100 ms, up to 2800 times (about 280 s), until it reports 0
               // error, 3 done or 4 cancelled.
               if (authTried == 0 && this.client.proxyPassword.length() >= 1 && this.client.proxyUser.length() >= 1 || systemUser.length() <= 0 || systemPassword.length() <= 0 || (systemUser + ":" + systemPassword).equals(this.client.proxyUser + ":" + this.client.proxyPassword) || (systemUser + ":" + systemPassword).equals(this.lastProxyAuth)) {
                  if ((authTried != 0 || this.client.proxyPassword.length() < 1 || this.client.proxyUser.length() < 1) && this.client.canShowUi()) {
                     if (this.client.backoffLevel > 18) {
                        this.client.backoffLevel = 18;
                     }

                     this.proxyAuthState.asyncneedproxyauthui = 1;

                     for (int wait = 0; wait < 2800; wait++) {
                        PhoneCore.sleepMs(100L);
                        if (this.proxyAuthState.asyncneedproxyauthui == 0) {
                           this.log(3, "WARNING,tcp proxyconnect auth ui err");
                           break;
                        }

                        if (this.proxyAuthState.asyncneedproxyauthui == 3) {
                           this.log(3, "WARNING,tcp proxyconnect auth done");
                           break;
                        }

                        if (this.proxyAuthState.asyncneedproxyauthui == 4) {
                           this.log(3, "WARNING,tcp proxyconnect auth canceled");
                           break;
                        }
                     }
                  }
               } else {
                  this.client.proxyUser = systemUser;
                  this.client.proxyPassword = systemPassword;
               }

               // Without both a user and a password there is nothing to answer the challenge with.
               if (this.client.proxyPassword.length() < 1 || this.client.proxyUser.length() < 1) {
                  this.log(3, "WARNING,tcp proxyconnect auth done but no result");
                  break;
               }

               // The challenge is the header line from its name up to the next carriage return. A
               // Digest challenge gets a digest response for method CONNECT; anything else gets
               // Basic.
               String challenge = response.substring(authPos + 1, response.indexOf("\r", authPos + 10)).trim();
               String authHeader;
               if (challenge.toLowerCase().indexOf("digest") >= 0) {
                  authHeader = this.client.digestAuthHeader(challenge, target, "CONNECT", this.client.proxyUser, this.client.proxyPassword);
               } else {
                  authHeader = this.client.basicAuthHeader(challenge, this.client.proxyUser, this.client.proxyPassword);
               }

               if (authHeader.length() <= 0) {
                  this.log(3, "WARNING,tcp proxyconnect auth alg ret null");
                  break;
               }

               // The retry mirrors the proxy's HTTP version and carries a different desktop
               // browser User-Agent from the first request.
               String authRequest = "";
               if (response.indexOf("HTTP/1.1") >= 0) {
                  authRequest = authRequest + "CONNECT " + target + " HTTP/1.1\r\n";
               } else {
                  authRequest = authRequest + "CONNECT " + target + " HTTP/1.0\r\n";
               }

               authRequest = authRequest + authHeader + "\r\n";
               authRequest = authRequest + "User-Agent: Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1700.41 Safari/537.36\r\n";
               authRequest = authRequest + "\r\n";
               // If the proxy will close the connection (no response, an explicit close, or
               // HTTP/1.0 or 0.9 without keep-alive), the streams are closed so tcpRequest opens a
               // new connection for the retry.
               if (response.length() < 1 || response.indexOf("Connection: close") >= 0 || response.indexOf("Connection: keep-alive") < 0 && (response.indexOf("HTTP/1.0") >= 0 || response.indexOf("HTTP/0.9") >= 0)) {
                  this.closeStreams();
               }

               response = this.tcpRequest(proxyAddress, proxyPort, authRequest, timeout);
               statusPos = response.indexOf("HTTP/1.0 200");
               if (statusPos < 0 || statusPos > 5) {
                  statusPos = response.indexOf("HTTP/1.1 200");
               }

               if (statusPos < 0 || statusPos > 5) {
                  statusPos = response.indexOf("HTTP/1.0 202");
               }

               if (statusPos < 0 || statusPos > 5) {
                  statusPos = response.indexOf("HTTP/1.1 202");
               }

               if (statusPos < 0 || statusPos > 5) {
                  statusPos = response.indexOf("HTTP/1.0 200");
               }

               // Accepted credentials are stored in client.proxyAuthHeader and sent up front on
               // later CONNECTs.
               if (statusPos >= 0 && statusPos <= 5) {
                  this.client.proxyAuthHeader = authHeader;
                  if (this.client.backoffLevel > 10) {
                     this.client.backoffLevel = 10;
                  }

                  this.log(3, "WARNING,tcp proxyconnect connect capability succeeed with auth");
                  connected = 1;
                  break;
               }

               // A rejected round remembers the pair and sets authTried, so the next round asks
               // the UI or switches to the system-property credentials.
               this.log(3, "WARNING,tcp proxyconnect auth failed " + PhoneCore.intToString(attempt));
               this.lastProxyAuth = this.client.proxyUser + ":" + this.client.proxyPassword;
               authTried = 1;
            }
         }

         // Closing the streams leaves tcpSocket null, which initTunnel checks after the call.
         if (connected == 0) {
            this.closeStreams();
            this.log(3, "WARNING,tcp proxyconnect connect not connected");
            return false;
         }

         this.log(3, "EVENT,tcp proxyconnect connect succeed");
         this.proxyConnected = true;
         return true;
      } catch (Throwable e) {
         this.client.logException(3, "TCPProxyConnectDetect", e);
         this.closeStreams();
         return false;
      }
   }

   /**
    * Always reports ready.
    */
   boolean isReady() {
      return true;
   }
}
