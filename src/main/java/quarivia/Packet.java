package quarivia;

/**
 * One packet for a tunnel socket. The bytes are copied into a buffer with room behind them, since
 * sending frames the packet in place.
 */
public class Packet {

  public TClientSock sock = null;
  public int msgType = 0;
  public byte[] data = null;
  public int length = 0;

  public Packet(TClientSock sock, int msgType, byte[] data, int length) {
    this.sock = sock;
    this.msgType = msgType;
    this.length = length;
    this.data = new byte[Math.max(sock.bufferSize, length) + 2 * sock.extraBufSize];
    System.arraycopy(data, 0, this.data, 0, length);
  }
}
