/*
 * Runs a full start and stop. main reads the server address from standard input, opens the tunnel
 * and loads the engine, and FtpStopThread then shuts everything down. A second test checks that
 * DoStop sends a queued close request to a TCP peer and writes the server counters to the settings
 * file.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The start asks for the server, loads the engine and binds the tunnel to the
 * server; the stop thread stops all of it.
 */
public class StartStopTest {

  @Test
  void startAsksForServerAndStopEndsEverything() throws Exception {
    DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    InputStream stdin = System.in;
    System.setIn(new ByteArrayInputStream(("127.0.0.1:" + peer.getLocalPort() + "\n").getBytes()));
    try {
      PhoneCore.main(new String[0]);
    } finally {
      System.setIn(stdin);
    }
    PhoneCore phone = PhoneCore.getInstance();
    assertEquals(5, phone.registerRetries);
    TClientSock sock = phone.tunnelThread.sockets.get(0);
    assertTrue(sock.initialized);
    assertEquals(peer.getLocalPort(), sock.getRemotePort());
    // Waits up to 50 × 100 ms = 5 s for the engine to reach load stage 4.
    for (int i = 0; i < 50 && Mediaench.loadStage < 4; i++) {
      Thread.sleep(100);
    }
    assertTrue(Mediaench.loadStage >= 4);

    assertTrue(phone.tunnelThread.send("hello".getBytes(), 5));
    DatagramPacket packet = new DatagramPacket(new byte[100], 100);
    peer.setSoTimeout(5000);
    peer.receive(packet);
    assertEquals("hello", new String(packet.getData(), 0, packet.getLength()));

    // The setting is written before the stop thread starts, and the thread gets up to 10 s to
    // finish.
    phone.writeIntSetting("stoptest", 1);
    FtpStopThread stop = new FtpStopThread(phone);
    stop.start();
    stop.join(10000);
    assertTrue(phone.exiting && phone.closing);
    assertTrue(phone.modulestatus >= 8);
    assertTrue(sock.terminated && sock.isStopped);
    assertNull(sock.udpSocket);
    // The engine was asked to stop, and the pending asynchronous settings save was cleared.
    assertTrue(Mediaench.stopRequested);
    assertEquals(0L, phone.settings.asynccfgsave);
    phone.tunnelThread.join(5000);
    assertFalse(phone.tunnelThread.isAlive());
    peer.close();
  }

  @Test
  void stopSendsQueuedCloseAndSavesTheRunsServerCounts() throws Exception {
    PhoneCore phone = CoreTest.newPhone();
    ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    server.setSoTimeout(10000);
    TClientSock sock = phone.tunnelThread.open("127.0.0.1", server.getLocalPort(), 3);
    Socket peer = server.accept();
    peer.setSoTimeout(5000);
    assertTrue(sock.sendText("hi"));
    assertEquals("hi", new String(peer.getInputStream().readNBytes(2)));
    assertNotNull(sock.sender);
    peer.getOutputStream().write("ok".getBytes());
    assertNotNull(phone.tunnelThread.receive(5000));

    phone.DoStop(1);
    // The close reaches the peer as the 3 bytes "Icn" before the socket thread ends.
    assertEquals("Icn", new String(peer.getInputStream().readNBytes(3)));
    assertFalse(sock.isAlive());
    Properties saved = new Properties();
    try (InputStream in = new FileInputStream(phone.settings.file())) {
      saved.load(in);
    }
    assertEquals("1", saved.getProperty("encv2_srv_127.0.0.1_stat_connect"));
    assertEquals("1", saved.getProperty("encv2_srv_127.0.0.1_stat_trycount"));
    peer.close();
    server.close();
  }
}
