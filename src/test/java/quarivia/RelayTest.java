/*
 * Tunnels packets over HTTP, the browser channel and the relay to a UDP echo peer. For the whole
 * class, startServer launches a separate JVM that runs stubs/TunnelServer.java with the relay
 * port, the HTTP port, the echo address and the relay key. Every test gets a fresh phone and sends
 * text through tunnelThread, expecting the same text back. relayFramingRules runs without a
 * network and checks the bytes encryptOutgoing produces.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * HTTP tunnelling, the browser channel and the relay, through the
 * stubs/TunnelServer stand-in to a UDP echo peer; and the relay framing rules.
 */
public class RelayTest {

  static DatagramSocket echo;
  static Process server;
  static int port;
  static int httpPort;
  PhoneCore phone;

  static int freePort() throws Exception {
    // The socket closes on return, which leaves the port free for the server process to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @BeforeAll
  static void startServer() throws Exception {
    echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() -> {
      byte[] buffer = new byte[4096];
      while ( !echo.isClosed() ) {
        try {
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
          echo.receive(packet);
          // Each datagram goes back to its sender. One buffer is reused because send completes
          // before the next receive.
          echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
        } catch (Exception myt) {
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    port = freePort();
    httpPort = freePort();
    // Runs the source file directly with this JDK's java, merging stderr into stdout so one reader
    // sees all output.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TunnelServer.java", "" + port, "" + httpPort, "127.0.0.1:" + echo.getLocalPort(), "relaykey").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // readLine blocks until the server prints its banner, so no test starts before it is
    // listening. The later output is forwarded on a thread so the pipe never fills and stalls the
    // server.
    assertTrue(out.readLine().startsWith("TunnelServer on"));
    new Thread(() -> out.lines().forEach(System.out::println)).start();
  }

  @AfterAll
  static void stopServer() {
    server.destroy();
    echo.close();
  }

  @BeforeEach
  void newPhone() {
    phone = CoreTest.newPhone();
    phone.tunnelThread.transports.setIntSetting("usesocksproxy", 1);
  }

  String roundTrip(String text) {
    assertTrue(phone.tunnelThread.send(text.getBytes(), text.length()));
    Packet packet = phone.tunnelThread.receive(10000);
    // After a 10 s timeout this returns null, so a missing reply fails as an assertion instead of
    // an exception.
    return packet == null ? null : new String(packet.data, 0, packet.length);
  }

  @ParameterizedTest
  @ValueSource(ints = { 0, 2, 3 })
  void httpTunnelCarriesPackets(int httpMode) throws Exception {
    phone.tunnelThread.transports.httpMode = httpMode;
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", httpPort, 8);
    assertEquals("first", roundTrip("first"));
    assertTrue(sock.httpAnswered && sock.isAcked);
    assertEquals(200, sock.lastHttpCode);
    assertEquals(1, sock.receivedHttpCount);
    // In mode 0 the reply arrives unprompted. In modes 2 and 3 nothing arrives in 700 ms until
    // pollHttp asks for it, and the socket records the mode it polled with.
    if ( httpMode == 0 ) {
      assertEquals("second", roundTrip("second"));
    } else {
      assertTrue(phone.tunnelThread.send("second".getBytes(), 6));
      Thread.sleep(700);
      assertNull(phone.tunnelThread.receive(0));
      sock.pollHttp();
      Packet packet = phone.tunnelThread.receive(5000);
      assertEquals("second", new String(packet.data, 0, packet.length));
      assertEquals(httpMode, sock.lastRequestMode);
    }
    // a burst sent without waiting: the responses run together, each body is still one payload
    for (int i = 0; i < 8; i++) {
      // Length 7 is "burst " plus one digit, which holds for i from 0 to 7.
      assertTrue(phone.tunnelThread.send(("burst " + i).getBytes(), 7));
    }
    Thread.sleep(700);
    // Polling modes need one poll per packet; mode 0 skips the loop.
    for (int i = 0; i < 8 && httpMode != 0; i++) {
      sock.pollHttp();
    }
    for (int i = 0; i < 8; i++) {
      Packet packet = phone.tunnelThread.receive(5000);
      assertEquals("burst " + i, packet == null ? null : new String(packet.data, 0, packet.length));
    }
    assertEquals(200, sock.lastHttpCode);
    // a response cut after another, in its head or inside its "HTTP/1.", is handed on once it is whole
    byte[] response = "HTTP/1.1 202 Accepted\r\nContent-Length: 4\r\n\r\ncut!".getBytes();
    for (int cut : new int[] { 30, 3 }) {
      byte[] read = java.util.Arrays.copyOf(response, response.length + cut);
      System.arraycopy(response, 0, read, response.length, cut);
      phone.tunnelThread.onReceive(sock, "127.0.0.1", httpPort, read, read.length, 0);
      assertEquals("cut!", new String(phone.tunnelThread.receive(0).data, 0, 4));
      assertNull(phone.tunnelThread.receive(0));
      phone.tunnelThread.onReceive(sock, "127.0.0.1", httpPort, java.util.Arrays.copyOfRange(response, cut, response.length), response.length - cut, 0);
      assertEquals("cut!", new String(phone.tunnelThread.receive(0).data, 0, 4));
    }
    // The code from the last whole response, 202, replaces the earlier 200.
    assertEquals(202, sock.lastHttpCode);
    phone.DoStop(1);
  }

  @Test
  void browserChannelCarriesPackets() throws Exception {
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", httpPort, 13);
    BrowserTunnel browser = sock.browserTunnel;
    // Link state goes from 1 after open to 2 after the first exchange, and to 0 once the phone
    // stops. The browser thread then finishes within 15 s.
    assertEquals(1, browser.linkState());
    assertEquals("browser", roundTrip("browser"));
    assertEquals(2, browser.linkState());
    phone.DoStop(1);
    assertEquals(0, browser.linkState());
    browser.join(15000);
    assertTrue(browser.finished);
  }

  @ParameterizedTest
  @ValueSource(ints = { 0, 3 })
  void relayForwardsToTheTarget(int transport) throws Exception {
    phone.tunnelThread.proxyHost = "127.0.0.1:" + port;
    phone.tunnelThread.proxyKey = "relaykey";
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", echo.getLocalPort(), transport);
    // The socket is set up for the relay and connected to the relay port rather than to the echo
    // port it was asked for.
    assertEquals(ServerInfo.STATE_JPROXY_DYNAMIC, sock.tunnelConfig.state);
    assertEquals(port, sock.lastPort);
    for (int i = 0; i < 20; i++) {
      assertEquals("relayed " + i, roundTrip("relayed " + i));
    }
    phone.DoStop(1);
  }

  @Test
  void relayFramingRules() {
    phone.tunnelThread.proxyKey = "relaykey";
    // Port 1 is never contacted here; only the framing is exercised.
    phone.tunnelThread.proxyHost = "127.0.0.1:1";
    TClientSock sock = new TClientSock(phone);
    sock.remoteHost = "127.0.0.1";
    sock.remotePort = 5000;
    sock.tunnelConfig = phone.tunnelThread.transports.findServer("peer");
    // The relay header is 19 bytes: "_FRW", the target host, ":", the port and ":".
    byte[] header = PhoneCore.toBytes("_FRW127.0.0.1:5000:");
    for (int i = 0; i < 300; i++) {
      // sentCount cycles through 0 to 19, covering both sides of encryptOffset.
      sock.sentCount = i % 20;
      byte[] data = new byte[200];
      data[0] = 'x';
      int length = sock.encryptOutgoing(data, 0, 1);
      int keyIndex = data[0] & 0xff;
      // Each packet starts with a key index that must avoid the listed values. The mask 0xC0 ==
      // 128 rules out 128 to 191.
      assertFalse(keyIndex < 3 || keyIndex == 30 || keyIndex == 31 || keyIndex == 71 || keyIndex == 72 || keyIndex == 80 || keyIndex == 83 || (keyIndex & 0xC0) == 128, "key index " + keyIndex);
      // Undoes the XOR with the expanded key from that index on. The index wraps to 3, not 0, when
      // it reaches keyLength.
      for (int pos = 1, k = keyIndex; pos < length; pos++, k = k + 1 >= phone.keyLength ? 3 : k + 1) {
        data[pos] ^= sock.tunnelConfig.expandedKey[k];
      }
      boolean headed = sock.sentCount < sock.encryptOffset;
      // A headed packet is 1 key byte + 19 header bytes + 1 payload byte = 21 bytes; otherwise it
      // is 2 bytes.
      assertEquals(headed ? header.length + 2 : 2, length);
      assertEquals(headed ? '_' : 'x', data[1]);
      assertEquals('x', data[length - 1]);
    }

    // With transport 3 only the first packet carries the header, and the payload is XORed with the
    // single xorKey.
    sock.transportType = 3;
    sock.sentCount = 0;
    byte[] first = new byte[200];
    first[0] = 'y';
    int length = sock.encryptOutgoing(first, 0, 1);
    assertEquals(header.length + 2, length);
    assertEquals('y' ^ sock.xorKey, first[length - 1]);
    sock.sentCount = 1;
    byte[] next = { 'z' };
    // At sentCount 1 the length stays 1 and only the XOR is applied.
    assertEquals(1, sock.encryptOutgoing(next, 0, 1));
    assertEquals('z' ^ sock.xorKey, next[0]);
  }
}
