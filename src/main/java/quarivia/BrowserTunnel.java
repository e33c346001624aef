package quarivia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * The HTTP channel a browser page would carry (transport 13): packets go out as POST bodies, and
 * replies come back in response bodies and to a long-polling GET.
 */
public class BrowserTunnel extends Thread {

  TClientSock sock = null;
  String baseUrl = "";
  int localPort = 0;
  volatile int state = 0;
  public volatile boolean finished = false;
  volatile boolean stopped = false;

  public BrowserTunnel(TClientSock sock) {
    super();
    this.sock = sock;
    setName("BrowserTunnel");
    setDaemon(true);
  }

  /**
   * Prepares the channel to host:port and returns the local port it stands for.
   */
  public int open(String host, int port, int bindPort) {
    baseUrl = "http://" + host + ":" + PhoneCore.intToString(port) + "/browser?id=" + PhoneCore.intToString(sock.instanceId);
    localPort = bindPort;
    state = 1;
    return localPort;
  }

  /**
   * 0 down, 1 connecting, 2 up.
   */
  public int linkState() {
    return state;
  }

  public boolean sendData(String host, int port, byte[] data, int length, String extra, boolean urgent) {
    try {
      HttpURLConnection connection = connect(30000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(data, 0, length);
      }
      return answer(connection);
    } catch (Throwable myt) {
      sock.client.logException(4, "browsertunnel send", myt);
      state = 1;
      return false;
    }
  }

  HttpURLConnection connect(int timeout) throws Exception {
    HttpURLConnection connection = (HttpURLConnection)new URL(baseUrl).openConnection(Proxy.NO_PROXY);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(timeout);
    connection.setUseCaches(false);
    return connection;
  }

  boolean answer(HttpURLConnection connection) throws Exception {
    int code = connection.getResponseCode();
    sock.lastHttpCode = code;
    if ( code != 200 && code != 204 ) {
      state = 1;
      return false;
    }
    state = 2;
    if ( code == 200 ) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (InputStream in = connection.getInputStream()) {
        in.transferTo(body);
      }
      if ( body.size() > 0 ) {
        sock.onHttpReceived(body.toByteArray(), body.size());
      }
    }
    return true;
  }

  public void shutdown() {
    stopped = true;
    state = 0;
  }

  @Override
  public void run() {
    try {
      ThreadSetup.prepareThread();
      while ( !stopped && !sock.terminated ) {
        try {
          HttpURLConnection connection = connect(40000);
          connection.setRequestMethod("GET");
          answer(connection);
        } catch (Throwable myt) {
          state = 1;
          sock.client.logException(5, "browsertunnel poll", myt);
          PhoneCore.sleepMs(1000);
        }
      }
    } catch (Throwable myt) {
      PhoneCore.printFatal("FATALCATCH: browsertunnel");
    }
    state = 0;
    finished = true;
  }
}
