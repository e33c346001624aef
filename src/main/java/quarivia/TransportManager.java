package quarivia;

import java.util.HashMap;
import java.util.Map;

/**
 * The servers the tunnel knows and what it learned about the transports.
 */
public class TransportManager {

  PhoneCore phone = null;
  TunnelThread tunnel = null;
  final Map<String, ServerInfo> servers = new HashMap<String, ServerInfo>();
  public int httpMode = 0;
  public String cookieKey = "";
  public String connectionDetails = "";
  public int authMode = -1;
  public int lastProxyType = -1;
  public int lastFailedProxyType = -1;

  public TransportManager(PhoneCore phone, TunnelThread tunnel) {
    this.phone = phone;
    this.tunnel = tunnel;
  }

  /**
   * The server for this host, made on first use: the main server, or the dynamic relay when the
   * tunnel has one.
   */
  public synchronized ServerInfo findServer(String host) {
    ServerInfo server = servers.get(host);
    if ( server == null ) {
      server = new ServerInfo(phone);
      server.serverHost = host;
      if ( tunnel.proxyHost.length() > 0 ) {
        server.state = ServerInfo.STATE_JPROXY_DYNAMIC;
        server.proxyHost = tunnel.proxyHost;
        server.keyString = tunnel.proxyKey;
      } else {
        server.state = ServerInfo.STATE_MAIN;
        server.keyString = host;
      }
      server.decayStats();
      server.initialized = true;
      servers.put(host, server);
    }
    return server;
  }

  /**
   * The "host:port" to connect to for this server: the relay for relay states.
   */
  public String describeServer(ServerInfo server, int transport, boolean withState) {
    String address = server.serverHost;
    if ( server.state == ServerInfo.STATE_JPROXY_BUILTIN || server.state == ServerInfo.STATE_JPROXY_DYNAMIC ) {
      address = server.proxyHost;
    }
    return withState ? address + " " + server.getStateName() : address;
  }

  public int getIntSetting(String name, int def) {
    return phone.readIntSetting("tunnel_" + name, def);
  }

  public void setIntSetting(String name, int value) {
    phone.writeIntSetting("tunnel_" + name, value);
  }

  public boolean getBoolSetting(String name, boolean def) {
    return getIntSetting(name, def ? 1 : 0) != 0;
  }

  public void setBoolSetting(String name, boolean value) {
    setIntSetting(name, value ? 1 : 0);
  }

  /**
   * The request line and headers, without the closing blank line. In httpMode 3 a POST opens a
   * chunked body, except a message sent whole (msgType 1), which carries its Content-Length.
   */
  public String buildHttpRequest(TClientSock sock, boolean isPost, int msgType) {
    sock.lastRequestMode = httpMode;
    sock.lastRequestMsgType = msgType;
    String request = (isPost ? "POST" : "GET") + " /tunnel?id=" + PhoneCore.intToString(sock.instanceId) + " HTTP/1.1\r\n";
    request += "Host: " + sock.lastHost + ":" + PhoneCore.intToString(sock.lastPort) + "\r\n";
    request += "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64; rv:32.0) Gecko/20100101 Firefox/32.0\r\n";
    if ( isPost && httpMode == 3 && msgType != 1 ) {
      request += "Transfer-Encoding: chunked\r\n";
    }
    request += "Connection: keep-alive\r\n";
    return request;
  }

  public void markGood(String host) {
    ServerInfo server = findServer(host);
    server.workingCount++;
    server.connectCount++;
    server.tryCount++;
    server.saveStats();
  }

  public void markBad(String host) {
    ServerInfo server = findServer(host);
    server.workingCount--;
    server.connectCount++;
    server.tryCount++;
    server.saveStats();
  }

  public static String transportName(int transport) {
    switch (transport) {
      case 0: return "UDP";
      case 1: return "UDP2";
      case 2: return "NONE";
      case 3: return "TCP";
      case 4: return "TCP2";
      case 5: return "TCP3";
      case 6: return "HTTPPROXY";
      case 7: return "TLS";
      case 8: return "HTTP";
      case 9: return "NONE9";
      case 10: return "SOCKS";
      case 11: return "HTTPPROXY2";
      case 12: return "NONE12";
      case 13: return "BROWSER";
    }
    return "INVALID";
  }

  public static String rwModeName(int rwMode) {
    switch (rwMode) {
      case 0: return "both";
      case 1: return "readonly";
      case 2: return "sendonly";
    }
    return "invalid";
  }
}
