package e;

/**
 * Receives each forwarded packet with its SRTP index; handed in by the caller.
 */
public interface SrtpSink {
  void send(byte[] packet, long value, long index);
}
