package e;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.junit.jupiter.api.Test;

/**
 * Sequence rollover, packet index, sync source and the last exception.
 */
public class SrtpSessionTest {

  long forwarded = -1;

  @Test
  void rolloverAndIndexForwardedToSink() {
    SrtpSession session = new SrtpSession(7, null, null, 0);
    session.setListener((packet, value, index) -> forwarded = index);
    session.updateSeq((char)65530);
    session.forward(new byte[12], 0L, 12, (char)5);
    assertEquals((1L << 16) | 5, forwarded);
    session.updateSeq((char)5);
    assertEquals(1, session.rollover);
    session.updateSeq((char)65533);
    assertEquals(1, session.rollover);

    session.lastSeq = 5;
    session.forward(new byte[12], 0L, 12, (char)65530);
    assertEquals(65530, forwarded);
    session.rollover = 0;
    session.forward(new byte[12], 0L, 12, (char)65530);
    assertEquals(65530, forwarded);
    session.forward(new byte[12], 0L, 12, (char)9);
    assertEquals(9, forwarded);
  }

  @Test
  void latePacketKeepsRolloverAndLastSeq() {
    SrtpSession session = new SrtpSession(7, null, null, 0);
    session.setListener((packet, value, index) -> forwarded = index);
    for (int seq : new int[] { 65533, 65535, 1, 3, 65534, 4 }) {
      session.updateSeq((char)seq);
    }
    assertEquals(1, session.rollover);
    session.forward(new byte[12], 0L, 12, (char)4);
    assertEquals(65540, forwarded);
    session.updateSeq((char)2);
    assertEquals(4, session.lastSeq);
  }

  @Test
  void syncKeepsFirstValue() throws Exception {
    SrtpSession session = new SrtpSession(7, null, null, 0);
    session.setSync(42);
    session.setSync(42);
    assertEquals(42, session.syncValue);
    assertThrows(SrtpSession.SrtpException.class, () -> session.setSync(43));
    assertEquals(42, session.syncValue);
  }

  @Test
  void receiveErrorIsKeptAsLastException() throws Exception {
    DatagramSocket socket = new DatagramSocket();
    socket.close();
    SrtpSession session = new SrtpSession(7, socket, null, 0);
    assertTrue(session.isStopped());
    session.send(new byte[12], 0L, 12);
    assertNull(session.getLastException());
    session.receiveThread = new Thread(session::receivePackets);
    Thread worker = session.receiveThread;
    worker.start();
    for (int i = 0; i < 100 && session.getLastException() == null; i++) {
      Thread.sleep(10);
    }
    session.stop();
    worker.join(5000);
    assertTrue(session.getLastException() instanceof SocketException);
    assertTrue(session.isStopped());
  }

  @Test
  void sessionOnPortsReceivesFromItsSocketUntilClosed() throws Exception {
    int[] parsed = new int[1];
    DatagramSocket peer = new DatagramSocket(0);
    SrtpSession session = new SrtpSession(7, "phrase", 0, "127.0.0.1", peer.getLocalPort(), 0) {
      protected void parsePacket(DatagramPacket dp) {
        parsed[0] += dp.getLength();
      }
    };
    session.receiveThread = new Thread(session::receivePackets);
    session.receiveThread.start();
    Thread worker = session.receiveThread;
    peer.send(new DatagramPacket(new byte[12], 12, new InetSocketAddress("127.0.0.1", session.getSocket().getLocalPort())));
    for (int i = 0; i < 100 && parsed[0] == 0; i++) {
      Thread.sleep(10);
    }
    assertEquals(12, parsed[0]);
    session.close();
    worker.join(5000);
    assertFalse(worker.isAlive());
    assertTrue(session.getSocket().isClosed());
    peer.close();
  }
}
