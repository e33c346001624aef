/*
 * Stand-in for the VoIP server's tunnel side and its tunnel relay, which cannot be had here.
 * It speaks the phone's own framing: UDP and TCP on one port, HTTP (POST/GET) on the same or
 * another port. Relay packets lose their key byte and "_FRW host:port:" header (decrypted with the
 * phone's key scheme and the relay key) and go to that target; other payloads go to the default
 * target. Payloads are forwarded over UDP and the target's replies come back on the same channel.
 * "Icn", "Isn" and "Isl" close a channel, "Irn" resets it.
 *
 *   java stubs/TunnelServer.java <port> <httpPort> <default target host:port> [relay key]
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TunnelServer {

  static final int KEY_LENGTH = 256;
  static InetSocketAddress defaultTarget;
  static byte[] key = null;
  static DatagramSocket udp;
  static final Map<SocketAddress, Channel> udpChannels = new ConcurrentHashMap<>();
  static final Map<String, Channel> browserChannels = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    if ( args.length < 3 ) {
      System.out.println("usage: java stubs/TunnelServer.java <port> <httpPort> <default target host:port> [relay key]");
      return;
    }
    int port = Integer.parseInt(args[0]);
    int httpPort = Integer.parseInt(args[1]);
    defaultTarget = address(args[2]);
    if ( args.length > 3 && args[3].length() > 0 ) {
      key = expandKey(args[3]);
    }
    InetAddress local = InetAddress.getByName("127.0.0.1");
    udp = new DatagramSocket(port, local);
    listen(new ServerSocket(port, 50, local));
    if ( httpPort != port ) {
      listen(new ServerSocket(httpPort, 50, local));
    }
    System.out.println("TunnelServer on 127.0.0.1 port " + port + " (http " + httpPort + "), default target " + args[2]);
    byte[] buffer = new byte[65536];
    while ( true ) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      udp.receive(packet);
      onDatagram(packet.getSocketAddress(), Arrays.copyOf(packet.getData(), packet.getLength()));
    }
  }

  static InetSocketAddress address(String text) {
    int colon = text.lastIndexOf(':');
    return new InetSocketAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
  }

  // ------------------------------------------------------------ the phone's key scheme

  static int scramble(int value) {
    int mixed = value ^ value << 21;
    int shifted = mixed ^ mixed >> 35;
    return shifted ^ shifted << 4;
  }

  static byte[] expandKey(String keyString) {
    byte[] keyBytes = keyString.getBytes(StandardCharsets.ISO_8859_1);
    byte[] expanded = new byte[KEY_LENGTH + 100];
    int state = 111;
    int keyPos = 1 % keyBytes.length;
    for (int pos = 0; pos < KEY_LENGTH; pos++) {
      state = scramble(state);
      expanded[pos] = (byte)(state ^ keyBytes[keyPos]);
      if ( pos > 0 ) {
        expanded[pos] ^= expanded[pos - 1];
      }
      keyPos++;
      if ( keyPos >= keyBytes.length ) {
        keyPos = 0;
      }
    }
    return expanded;
  }

  /** Decrypts data[from..to) in place with the key stream starting at keyIndex; returns the next index. */
  static int decrypt(byte[] data, int from, int to, int keyIndex) {
    for (int pos = from; pos < to; pos++) {
      data[pos] ^= key[keyIndex];
      keyIndex++;
      if ( keyIndex >= KEY_LENGTH ) {
        keyIndex = 3;
      }
    }
    return keyIndex;
  }

  /** The length of a complete "_FRWhost:port:" header at the start of text, or -1. */
  static int headerLength(byte[] data, int length) {
    String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
    if ( !text.startsWith("_FRW") ) {
      return -1;
    }
    int first = text.indexOf(':', 4);
    int second = first < 0 ? -1 : text.indexOf(':', first + 1);
    return second < 0 ? -1 : second + 1;
  }

  static InetSocketAddress headerTarget(byte[] data, int length) {
    String text = new String(data, 4, length - 5, StandardCharsets.ISO_8859_1);
    return address(text);
  }

  // ------------------------------------------------------------ channels

  /** One client's path to its target: an upstream UDP socket and the replies waiting for it. */
  static class Channel {
    InetSocketAddress target = defaultTarget;
    DatagramSocket upstream;
    final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    Reply reply = null;
    boolean relay = false;
    volatile boolean closed = false;

    interface Reply {
      void send(byte[] data) throws Exception;
    }

    Channel(Reply reply) throws Exception {
      this.reply = reply;
      open();
    }

    void open() throws Exception {
      DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
      upstream = socket;
      Thread thread = new Thread(() -> {
        byte[] buffer = new byte[65536];
        while ( !socket.isClosed() ) {
          try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if ( this.reply != null ) {
              this.reply.send(data);
            } else {
              replies.offer(data);
            }
          } catch (Exception myt) {
          }
        }
      });
      thread.setDaemon(true);
      thread.start();
    }

    /** Forwards a payload; false when it was a command that closed the channel. */
    boolean forward(byte[] data, int offset, int length) throws Exception {
      String command = length == 3 ? new String(data, offset, 3, StandardCharsets.ISO_8859_1) : "";
      if ( command.equals("Icn") || command.equals("Isn") || command.equals("Isl") ) {
        System.out.println("TunnelServer: " + command + " closes the channel to " + target);
        close();
        return false;
      }
      if ( command.equals("Irn") ) {
        System.out.println("TunnelServer: Irn resets the channel to " + target);
        upstream.close();
        replies.clear();
        open();
        return true;
      }
      upstream.send(new DatagramPacket(data, offset, length, target));
      return true;
    }

    byte[] nextReply(long waitMs) throws InterruptedException {
      return replies.poll(waitMs, TimeUnit.MILLISECONDS);
    }

    void close() {
      closed = true;
      upstream.close();
    }
  }

  // ------------------------------------------------------------ UDP

  static void onDatagram(SocketAddress client, byte[] data) throws Exception {
    Channel channel = udpChannels.get(client);
    if ( channel == null ) {
      channel = udpChannel(client);
    }
    int offset = 0;
    if ( key != null && data.length > 1 ) {
      byte[] plain = data.clone();
      decrypt(plain, 1, plain.length, plain[0] & 0xff);
      byte[] text = Arrays.copyOfRange(plain, 1, plain.length);
      int header = headerLength(text, text.length);
      if ( header > 0 ) {
        channel.target = headerTarget(text, header);
        channel.relay = true;
      }
      if ( channel.relay ) {
        data = plain;
        offset = 1 + Math.max(header, 0);
      }
    }
    if ( data.length > offset && !channel.forward(data, offset, data.length - offset) ) {
      udpChannels.remove(client);
    }
  }

  static Channel udpChannel(SocketAddress client) throws Exception {
    Channel channel = new Channel(reply -> udp.send(new DatagramPacket(reply, reply.length, client)));
    udpChannels.put(client, channel);
    return channel;
  }

  // ------------------------------------------------------------ TCP: relay stream, raw or HTTP

  static void listen(ServerSocket server) {
    Thread thread = new Thread(() -> {
      while ( true ) {
        try {
          Socket socket = server.accept();
          socket.setTcpNoDelay(true);
          new Thread(() -> serve(socket)).start();
        } catch (Exception myt) {
          return;
        }
      }
    });
    thread.start();
  }

  static void serve(Socket socket) {
    Channel channel = null;
    try {
      InputStream in = socket.getInputStream();
      OutputStream out = socket.getOutputStream();
      Buffer buffer = new Buffer(in);
      if ( !buffer.fill(1, 30000) ) {
        return;
      }
      if ( buffer.startsWith("POST /") || buffer.startsWith("GET /") ) {
        http(buffer, out);
        return;
      }
      channel = new Channel(reply -> {
        synchronized (out) {
          out.write(reply);
          out.flush();
        }
      });
      int xor = -1;
      if ( key != null ) {
        int keyIndex = buffer.data[0] & 0xff;
        buffer.fill(5, 2000);
        byte[] probe = Arrays.copyOfRange(buffer.data, 1, Math.min(buffer.length, 5));
        decrypt(probe, 0, probe.length, keyIndex);
        if ( new String(probe, StandardCharsets.ISO_8859_1).equals("_FRW") ) {
          xor = key[keyIndex] & 0xff;
          int pos = 1;
          int next = keyIndex;
          while ( true ) {
            if ( pos >= buffer.length && !buffer.fill(pos + 1, 5000) ) {
              return;
            }
            next = decrypt(buffer.data, pos, pos + 1, next);
            pos++;
            int header = headerLength(Arrays.copyOfRange(buffer.data, 1, pos), pos - 1);
            if ( header > 0 ) {
              channel.target = headerTarget(Arrays.copyOfRange(buffer.data, 1, pos), header);
              buffer.drop(pos);
              break;
            }
          }
        }
      }
      while ( true ) {
        if ( buffer.length < 1 && !buffer.fill(1, 0) ) {
          return;
        }
        byte[] chunk = buffer.take(buffer.length);
        if ( xor >= 0 ) {
          for (int i = 0; i < chunk.length; i++) {
            chunk[i] ^= (byte)xor;
          }
        }
        if ( !channel.forward(chunk, 0, chunk.length) ) {
          return;
        }
      }
    } catch (Exception myt) {
    } finally {
      if ( channel != null ) {
        channel.close();
      }
      try {
        socket.close();
      } catch (Exception myt) {
      }
    }
  }

  /** Bytes read from a stream and not yet used. */
  static class Buffer {
    InputStream in;
    byte[] data = new byte[65536];
    int length = 0;

    Buffer(InputStream in) {
      this.in = in;
    }

    /** Reads until at least want bytes are held; waits at most waitMs when some are held (0: no limit). */
    boolean fill(int want, int waitMs) throws Exception {
      long end = System.currentTimeMillis() + waitMs;
      while ( length < want ) {
        if ( waitMs > 0 && length > 0 && in.available() < 1 ) {
          if ( System.currentTimeMillis() > end ) {
            return false;
          }
          Thread.sleep(5);
          continue;
        }
        if ( length == data.length ) {
          data = Arrays.copyOf(data, data.length * 2);
        }
        int n = in.read(data, length, data.length - length);
        if ( n < 0 ) {
          return false;
        }
        length += n;
      }
      return true;
    }

    boolean startsWith(String text) {
      return length >= text.length() && new String(data, 0, text.length(), StandardCharsets.ISO_8859_1).equals(text);
    }

    int indexOf(String text, int from) {
      return new String(data, 0, length, StandardCharsets.ISO_8859_1).indexOf(text, from);
    }

    byte[] take(int count) {
      byte[] taken = Arrays.copyOf(data, count);
      drop(count);
      return taken;
    }

    void drop(int count) {
      System.arraycopy(data, count, data, 0, length - count);
      length -= count;
    }
  }

  // ------------------------------------------------------------ HTTP tunnelling and the browser channel

  static int nextHead(Buffer buffer, int from) {
    int post = buffer.indexOf("POST /", from);
    int get = buffer.indexOf("GET /", from);
    if ( post < 0 ) {
      return get;
    }
    return get < 0 ? post : Math.min(post, get);
  }

  static void http(Buffer buffer, OutputStream out) throws Exception {
    Channel connectionChannel = new Channel(null);
    try {
      while ( true ) {
        while ( buffer.indexOf("\r\n\r\n", 0) < 0 ) {
          if ( !buffer.fill(buffer.length + 1, 0) ) {
            return;
          }
        }
        int headEnd = buffer.indexOf("\r\n\r\n", 0) + 4;
        String head = new String(buffer.take(headEnd), StandardCharsets.ISO_8859_1);
        String lower = head.toLowerCase();
        String path = head.substring(head.indexOf(' ') + 1, head.indexOf(' ', head.indexOf(' ') + 1));
        Channel channel = connectionChannel;
        if ( path.startsWith("/browser") ) {
          channel = browserChannels.computeIfAbsent(path, p -> {
            try {
              return new Channel(null);
            } catch (Exception myt) {
              throw new RuntimeException(myt);
            }
          });
        }
        boolean complete = true;
        if ( head.startsWith("POST") ) {
          if ( lower.contains("transfer-encoding: chunked") ) {
            complete = chunks(buffer, channel);
          } else {
            int lengthAt = lower.indexOf("content-length:");
            int remaining = lengthAt < 0 ? 0 : Integer.parseInt(head.substring(lengthAt + 15, head.indexOf("\r\n", lengthAt)).trim());
            complete = body(buffer, channel, remaining);
          }
        }
        if ( channel.closed ) {
          browserChannels.values().remove(channel);
          return;
        }
        if ( complete ) {
          byte[] reply = channel.nextReply(head.startsWith("GET") && channel != connectionChannel ? 10000 : 500);
          respond(out, reply);
        }
      }
    } finally {
      connectionChannel.close();
    }
  }

  /** Reads a body of the declared length; a body cut short by the next request head is streamed. */
  static boolean body(Buffer buffer, Channel channel, int remaining) throws Exception {
    while ( remaining > 0 ) {
      buffer.fill(Math.min(remaining, 1), 0);
      if ( buffer.length < remaining ) {
        buffer.fill(remaining, 300);
      }
      int next = nextHead(buffer, 0);
      if ( buffer.length >= remaining && (next < 0 || next >= remaining) ) {
        channel.forward(buffer.take(remaining), 0, remaining);
        return true;
      }
      int piece = next >= 0 ? next : buffer.length;
      if ( piece > 0 ) {
        channel.forward(buffer.take(piece), 0, piece);
        remaining -= piece;
      }
      if ( next >= 0 ) {
        return false;
      }
    }
    return true;
  }

  /** Reads chunks, each forwarded as one payload, until the last chunk or the next request head. */
  static boolean chunks(Buffer buffer, Channel channel) throws Exception {
    while ( true ) {
      if ( !buffer.fill(1, 0) ) {
        return false;
      }
      if ( nextHead(buffer, 0) == 0 ) {
        return false;
      }
      while ( buffer.indexOf("\r\n", 0) < 0 ) {
        buffer.fill(buffer.length + 1, 0);
      }
      String line = new String(buffer.take(buffer.indexOf("\r\n", 0) + 2), StandardCharsets.ISO_8859_1).trim();
      int size = Integer.parseInt(line.split(";")[0].trim(), 16);
      buffer.fill(size + 2, 0);
      byte[] chunk = buffer.take(size);
      buffer.drop(2);
      if ( size == 0 ) {
        return true;
      }
      if ( !channel.forward(chunk, 0, size) ) {
        return false;
      }
    }
  }

  static void respond(OutputStream out, byte[] reply) throws Exception {
    int length = reply == null ? 0 : reply.length;
    byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + length + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    byte[] response = Arrays.copyOf(head, head.length + length);
    if ( length > 0 ) {
      System.arraycopy(reply, 0, response, head.length, length);
    }
    out.write(response);
    out.flush();
  }
}
