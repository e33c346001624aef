package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tunnel sockets over UDP, TCP and TLS to peers on 127.0.0.1, their control
 * requests and scoring.
 */
public class TunnelTest {

  PhoneCore phone;
  @TempDir
  File dir;

  @BeforeEach
  void newPhone() {
    phone = CoreTest.newPhone();
  }

  static String text(Packet packet) {
    return packet == null ? null : new String(packet.data, 0, packet.length);
  }

  static String receive(DatagramSocket peer, DatagramPacket packet) throws Exception {
    peer.receive(packet);
    return new String(packet.getData(), 0, packet.getLength());
  }

  static String read(InputStream in, int length) throws Exception {
    return new String(in.readNBytes(length));
  }

  @Test
  void udpCarriesBothWaysAndControlRequestsFollowAck() throws Exception {
    DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    peer.setSoTimeout(5000);
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", peer.getLocalPort(), 0);
    // Before any reply, requestInit returns false and requestRestart sends nothing, as the first
    // datagram the peer sees is "one".
    assertFalse(sock.requestInit(true, false));
    sock.requestRestart();
    assertTrue(sock.sendText("one"));
    DatagramPacket packet = new DatagramPacket(new byte[100], 100);
    assertEquals("one", receive(peer, packet));
    assertTrue(sock.sendBytes("two".getBytes(), 3));
    assertEquals("two", receive(peer, packet));
    assertTrue(phone.tunnelThread.send("three".getBytes(), 5));
    assertEquals("three", receive(peer, packet));

    // Replying to the phone's source address marks the socket acked and usable (3). The score
    // taken here is the baseline.
    peer.send(new DatagramPacket("reply".getBytes(), 5, packet.getSocketAddress()));
    assertEquals("reply", text(phone.tunnelThread.receive(5000)));
    assertTrue(sock.isAcked);
    assertEquals(3, sock.getUsableState());
    assertEquals(3, sock.canSendNow());
    int score = sock.getScore(true);

    // Once acked, each control request reaches the peer as its own 3-byte datagram.
    sock.requestRestart();
    assertEquals("Irn", receive(peer, packet));
    assertTrue(sock.requestInit(true, false));
    assertEquals("Icn", receive(peer, packet));
    sock.requestRestart();
    assertEquals("Irn", receive(peer, packet));
    assertTrue(sock.requestInit(false, true));
    assertEquals("Isl", receive(peer, packet));
    sock.requestRestart();
    assertEquals("Irn", receive(peer, packet));
    sock.terminate();
    assertEquals("Isn", receive(peer, packet));
    assertTrue(sock.terminated);

    // Clears the termination flags so that only the two send errors shape the result: state 1 and
    // a score at least 1400 lower.
    sock.terminated = false;
    sock.reconnectRequested = false;
    sock.sendErrorCount = 2;
    assertEquals(1, sock.getUsableState());
    assertTrue(sock.getScore(true) <= score - 1400);

    phone.DoStop(1);
    sock.join(5000);
    assertFalse(sock.isAlive());
    assertEquals(0, sock.canSendNow());
    assertEquals(0, sock.getUsableState());
    // A stopped socket reports 0 and a score below -1,000,000.
    assertTrue(sock.getScore(true) < -1000000);
    peer.close();
  }

  @Test
  void tcpGoesThroughSenderAndReconnects() throws Exception {
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(10000);
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", server.getLocalPort(), 3);
    Socket peer = server.accept();
    assertTrue(sock.sendText("hello"));
    // TCP sends go through a sender that is created on first use.
    assertNotNull(sock.sender);
    assertEquals("hello", read(peer.getInputStream(), 5));
    peer.getOutputStream().write("back".getBytes());
    assertEquals("back", text(phone.tunnelThread.receive(5000)));
    assertTrue(sock.isAcked);

    // Closing the peer makes the phone connect again, and the second accept is its new connection.
    // The old socket ends, and its replacement takes index 0 and initialises within 5 s.
    peer.close();
    Socket second = server.accept();
    sock.join(10000);
    assertTrue(sock.terminated);
    TClientSock next = phone.tunnelThread.sockets.get(0);
    assertNotSame(sock, next);
    for (int i = 0; i < 50 && !next.initialized; i++) {
      Thread.sleep(100);
    }
    assertTrue(next.initialized);
    phone.DoStop(1);
    second.close();
    server.close();
  }

  /**
   * A TLS server on 127.0.0.1 whose certificate names the given subject alternative name, trusted
   * by the phone.
   */
  SSLServerSocket tlsPeer(String name) throws Exception {
    // The colon is replaced because it cannot be used in file names on every platform.
    File store = new File(dir, name.replace(':', '_') + ".p12");
    // keytool creates a 2048-bit RSA key pair with the given subject alternative name, valid for 2
    // days, in a PKCS12 store in the temp folder.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=peer", "-ext", "SAN=" + name, "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret1").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    KeyStore keys = KeyStore.getInstance(store, "secret1".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "secret1".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same store serves as both key and trust material. Making this context the JVM default
    // lets clients that use the default context trust the certificate.
    tmf.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    SSLContext.setDefault(context);

    SSLServerSocket server = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(10000);
    return server;
  }

  @Test
  void tlsCarriesBothWays() throws Exception {
    SSLServerSocket server = tlsPeer("ip:127.0.0.1");
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", server.getLocalPort(), 7);
    Socket peer = server.accept();
    assertTrue(sock.sendText("secure"));
    assertEquals("secure", read(peer.getInputStream(), 6));
    peer.getOutputStream().write("answer".getBytes());
    assertEquals("answer", text(phone.tunnelThread.receive(5000)));
    assertTrue(sock.isAcked);
    phone.DoStop(1);
    peer.close();
    server.close();
  }

  @Test
  void tlsRefusesACertificateForAnotherHost() throws Exception {
    // A certificate for another DNS name has to make the phone abort the handshake.
    SSLServerSocket server = tlsPeer("dns:other.example");
    phone.tunnelThread.open("127.0.0.1", server.getLocalPort(), 7);
    Socket peer = server.accept();
    peer.setSoTimeout(5000);
    // the phone ends the handshake (an alert, or a reset) instead of waiting for data
    IOException refused = assertThrows(IOException.class, () -> peer.getInputStream().read());
    assertFalse(refused instanceof SocketTimeoutException);
    phone.DoStop(1);
    peer.close();
    server.close();
  }

  @Test
  void replacementsPauseAndADisconnectedSocketIsClosed() throws Exception {
    ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    int[] attempts = { 0 };
    Thread peer = new Thread(() -> {
      while ( !refusing.isClosed() ) {
        // Every connection is accepted and closed at once, so each counts as one failed attempt.
        try (Socket socket = refusing.accept()) {
          attempts[0]++;
        } catch (Exception myt) {
        }
      }
    });
    peer.setDaemon(true);
    peer.start();
    phone.tunnelThread.open("127.0.0.1", refusing.getLocalPort(), 7);
    Thread.sleep(2000);
    // Between 1 and 5 attempts in 2 s shows replacements are paced rather than retried in a tight
    // loop.
    assertTrue(attempts[0] >= 1 && attempts[0] <= 5, "attempts " + attempts[0]);

    DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", udp.getLocalPort(), 0);
    // Disconnect stops the socket, drops its UDP socket and removes it from the list, and its
    // thread ends.
    sock.disconnect();
    assertTrue(sock.terminated && sock.isStopped);
    assertNull(sock.udpSocket);
    assertFalse(phone.tunnelThread.sockets.contains(sock));
    sock.join(5000);
    assertFalse(sock.isAlive());
    phone.DoStop(1);
    refusing.close();
    udp.close();
  }

  @Test
  void serverCountersMoveAndAreSaved() {
    TransportManager transports = phone.tunnelThread.transports;
    // Two markGood calls and one markBad leave workingCount at 1, while connectCount and tryCount
    // count all three calls; the connect count is saved to settings right away.
    transports.markGood("10.9.9.9");
    transports.markGood("10.9.9.9");
    transports.markBad("10.9.9.9");
    ServerInfo server = transports.findServer("10.9.9.9");
    assertEquals(1, server.workingCount);
    assertEquals(3, server.connectCount);
    assertEquals(3, server.tryCount);
    assertEquals("SRV_MAIN", server.getStateName());
    assertEquals("3", phone.settings.get("encv2_srv_10.9.9.9_stat_connect", ""));
  }
}
