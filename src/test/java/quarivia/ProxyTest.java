/*
 * Opens tunnel sockets through small in-process proxies to an echo server on 127.0.0.1. serve runs
 * an accept loop on a daemon thread with one thread per connection. httpProxy parses CONNECT
 * heads, answers 407 until signedIn accepts the credentials, and then relays bytes both ways. The
 * fields scheme, challenges and connects are shared with the proxy threads: each test sets scheme
 * before starting the proxy, the proxy records what it saw, and the test asserts on it after the
 * round trip.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tunnel through an HTTP proxy with CONNECT (no sign-in, Basic, Digest, a refused
 * password) and through SOCKS, to an echo peer on 127.0.0.1. The proxies are a few lines of test
 * code below.
 */
public class ProxyTest {

  PhoneCore phone;
  ServerSocket echo;
  ServerSocket proxy;
  /**
   * An empty scheme means the proxy lets every CONNECT through without a challenge.
   */
  String scheme = "";
  /**
   * Gets the scheme name appended once for every 407 sent, so its length counts the refusals.
   */
  String challenges = "";
  /**
   * Gets each CONNECT target appended, followed by a space.
   */
  String connects = "";

  @BeforeEach
  void start() throws Exception {
    phone = CoreTest.newPhone();
    // Every test starts from setting 1; the system-proxy and SOCKS tests switch it to 2.
    phone.tunnelThread.transports.setIntSetting("usesocksproxy", 1);
    echo = serve(socket -> pipe(socket.getInputStream(), socket.getOutputStream()));
  }

  interface Handler {
    void handle(Socket socket) throws Exception;
  }

  static ServerSocket serve(Handler handler) throws Exception {
    // Port 0 lets the OS pick a free port on loopback. Tests read it back with getLocalPort.
    ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() -> {
      while ( !server.isClosed() ) {
        try {
          Socket socket = server.accept();
          new Thread(() -> {
            try {
              // A handler exception only drops that connection. Once the server is closed, accept
              // throws and the loop sees isClosed and ends.
              handler.handle(socket);
            } catch (Exception myt) {
            }
          }).start();
        } catch (Exception myt) {
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return server;
  }

  static void pipe(InputStream in, OutputStream out) throws Exception {
    byte[] buffer = new byte[4096];
    // Copies until end of stream (read returns -1). It never closes out, so the peer sees end of
    // stream only when the socket itself closes.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
  }

  static void relay(Socket client, Socket target) throws Exception {
    new Thread(() -> {
      try {
        // Target-to-client copying runs on its own thread while client-to-target runs on the
        // caller's thread, so relay returns only when the client side ends.
        pipe(target.getInputStream(), client.getOutputStream());
      } catch (Exception myt) {
      }
    }).start();
    pipe(client.getInputStream(), target.getOutputStream());
  }

  /**
   * An HTTP proxy that answers CONNECT, asking for sign-in with the given scheme (none when empty).
   */
  void httpProxy() throws Exception {
    proxy = serve(client -> {
      InputStream in = client.getInputStream();
      while ( true ) {
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time and stops at the blank line, so no tunnelled bytes after the
        // head are consumed before relay takes over the stream.
        while ( head.indexOf("\r\n\r\n") < 0 ) {
          int c = in.read();
          if ( c < 0 ) {
            return;
          }
          head.append((char)c);
        }
        String text = head.toString();
        String target = text.substring(8, text.indexOf(' ', 8));
        connects += target + " ";
        int auth = text.indexOf("Proxy-Authorization: ");
        // 21 is the length of "Proxy-Authorization: ", leaving only the scheme and its parameters.
        String credentials = auth < 0 ? "" : text.substring(auth + 21, text.indexOf("\r\n", auth));
        if ( scheme.length() > 0 && !signedIn(credentials, target) ) {
          String challenge = scheme.equals("Basic") ? "Basic realm=\"phone\"" : "Digest realm=\"phone\", nonce=\"n0nce\", qop=\"auth\", opaque=\"op\"";
          challenges += scheme;
          // Keep-alive with an empty body lets the client retry on the same connection; continue
          // then reads its next head.
          client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: " + challenge + "\r\nContent-Length: 0\r\nConnection: keep-alive\r\n\r\n").getBytes());
          continue;
        }
        // The target is split with PhoneCore's own host and port parsing.
        Socket remote = new Socket(PhoneCore.getInstance().extractHost(target), PhoneCore.getInstance().extractPort(target));
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        relay(client, remote);
        return;
      }
    });
  }

  boolean signedIn(String credentials, String target) throws Exception {
    if ( scheme.equals("Basic") ) {
      // Basic accepts only the exact header for user ann, password right.
      return credentials.equals("Basic " + java.util.Base64.getEncoder().encodeToString("ann:right".getBytes()));
    }
    if ( !credentials.startsWith("Digest ") || !PhoneCore.challengeValue(credentials, "realm").equals("phone") ) {
      return false;
    }
    String uri = PhoneCore.challengeValue(credentials, "uri");
    String cnonce = PhoneCore.challengeValue(credentials, "cnonce");
    String nc = PhoneCore.challengeValue(credentials, "nc");
    String ha1 = PhoneCore.md5Hex(PhoneCore.challengeValue(credentials, "username") + ":phone:right");
    // The standard Digest response with qop=auth: HA1 is MD5(username:phone:right), HA2 is
    // MD5("CONNECT:" + uri), and the expected value is MD5(HA1:n0nce:nc:cnonce:auth:HA2), using
    // the client's own nc and cnonce.
    String expected = PhoneCore.md5Hex(ha1 + ":n0nce:" + nc + ":" + cnonce + ":auth:" + PhoneCore.md5Hex("CONNECT:" + uri));
    // The signed uri must also equal the CONNECT target, and the opaque value must come back
    // unchanged.
    return uri.equals(target) && PhoneCore.challengeValue(credentials, "qop").equals("auth") && PhoneCore.challengeValue(credentials, "opaque").equals("op") && PhoneCore.challengeValue(credentials, "response").equals(expected);
  }

  void roundTrip(int transport) throws Exception {
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", echo.getLocalPort(), transport);
    assertTrue(sock.initialized);
    assertTrue(sock.sendText("through proxy"));
    // The echo server returns the text, and it has to arrive through the tunnel within 5 s.
    Packet packet = phone.tunnelThread.receive(5000);
    assertNotNull(packet);
    assertEquals("through proxy", new String(packet.data, 0, packet.length));
    // Stops the phone so that every test leaves no open sockets behind.
    phone.DoStop(1);
  }

  void viaHttpProxy() {
    phone.tunnelThread.httpProxyIp = "127.0.0.1:" + proxy.getLocalPort();
    phone.tunnelThread.cipherMode = 1;
  }

  @Test
  void connectWithoutSignInThroughSystemProxy() throws Exception {
    httpProxy();
    // The cloned properties are restored in finally, so the http.proxy settings do not reach later
    // tests. An empty http.nonProxyHosts stops loopback from being excluded, since Java's default
    // list skips localhost and 127.*.
    Properties saved = (Properties)System.getProperties().clone();
    try {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", Integer.toString(proxy.getLocalPort()));
      System.setProperty("http.nonProxyHosts", "");
      // type 2: the socket asks findProxy for its own (SOCKS) proxy, finds none and goes plain
      phone.tunnelThread.transports.setIntSetting("usesocksproxy", 2);
      roundTrip(6);
      // Exactly one CONNECT, to the echo port, shows the socket went through the system HTTP
      // proxy.
      assertEquals("127.0.0.1:" + echo.getLocalPort() + " ", connects);
    } finally {
      System.setProperties(saved);
    }
  }

  @Test
  void basicSignInWithPhoneCredentials() throws Exception {
    scheme = "Basic";
    httpProxy();
    viaHttpProxy();
    phone.proxyUser = "ann";
    phone.proxyPassword = "right";
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Captures System.out with autoflush so the masked header can be looked for in the log; the
    // stream is restored in finally.
    System.setOut(new PrintStream(log, true));
    try {
      roundTrip(11);
    } finally {
      System.setOut(out);
    }
    // A single 407 means the first request went without credentials and the retry with ann:right
    // succeeded.
    assertEquals("Basic", challenges);
    assertTrue(phone.proxyAuthHeader.startsWith("Proxy-Authorization: Basic "));
    assertTrue(log.toString().contains("Proxy-Authorization: ***"));
    assertFalse(log.toString().contains(phone.proxyAuthHeader));
  }

  @Test
  void digestSignInWithSystemCredentials() throws Exception {
    scheme = "Digest";
    httpProxy();
    viaHttpProxy();
    // Credentials are given only as system properties, so the later proxyUser check shows the
    // phone picked them up from there.
    System.setProperty("proxy.authentication.username", "ann");
    System.setProperty("proxy.authentication.password", "right");
    roundTrip(11);
    assertEquals("ann", phone.proxyUser);
    assertTrue(phone.proxyAuthHeader.startsWith("Proxy-Authorization: Digest "));
  }

  @Test
  void wrongPasswordIsNotConnected() throws Exception {
    scheme = "Basic";
    httpProxy();
    viaHttpProxy();
    phone.proxyUser = "ann";
    phone.proxyPassword = "wrong";
    // Builds the socket by hand, already connected to the proxy, so proxyConnectTo runs alone
    // without the reconnect logic of open.
    phone.tunnelThread.transports.authMode = 1;
    TClientSock sock = new TClientSock(phone);
    sock.transportType = 11;
    sock.remoteHost = "127.0.0.1";
    sock.remotePort = echo.getLocalPort();
    sock.lastHost = "127.0.0.1";
    sock.lastPort = proxy.getLocalPort();
    sock.tcpSocket = new Socket("127.0.0.1", proxy.getLocalPort());
    assertFalse(sock.proxyConnectTo("127.0.0.1", proxy.getLocalPort()));
    // At least 10 characters means two or more "Basic" challenges: the retry with the wrong
    // password was refused too.
    assertTrue(challenges.length() >= 10);
    assertFalse(sock.proxyConnected);

    phone.proxyPassword = "right";
    assertTrue(phone.tunnelThread.open("127.0.0.1", echo.getLocalPort(), 11).initialized);
    // This assertion needs a default Authenticator that answers a proxy request with the phone's
    // current password.
    PasswordAuthentication answer = Authenticator.requestPasswordAuthentication("127.0.0.1", null, 1, "http", "phone", "basic", null, Authenticator.RequestorType.PROXY);
    assertEquals("right", new String(answer.getPassword()));
    phone.DoStop(1);
  }

  @Test
  void socksCarriesBothWays() throws Exception {
    proxy = serve(client -> {
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream out = client.getOutputStream();
      // The SOCKS5 greeting is a version byte and a method count: masking the short with 0xff
      // keeps the count, and that many method bytes are skipped.
      in.readFully(new byte[in.readUnsignedShort() & 0xff]);
      // Version 5, method 0, meaning no authentication.
      out.write(new byte[] { 5, 0 });
      byte[] request = new byte[4];
      in.readFully(request);
      // The request is version, command, reserved and address type. Type 3 is a length-prefixed
      // host name; any other type is read as a 4-byte IPv4 address.
      byte[] address = new byte[request[3] == 3 ? in.readUnsignedByte() : 4];
      in.readFully(address);
      int port = in.readUnsignedShort();
      Socket remote = new Socket(request[3] == 3 ? InetAddress.getByName(new String(address)) : InetAddress.getByAddress(address), port);
      // Success reply with a zero IPv4 bind address and port.
      out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
      relay(client, remote);
    });
    phone.tunnelThread.socksProxy = "127.0.0.1:" + proxy.getLocalPort();
    phone.tunnelThread.transports.setIntSetting("usesocksproxy", 2);
    roundTrip(10);
  }
}
