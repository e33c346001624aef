package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The audio play queue playing through the media engine's stand-in.
 */
public class AudioPlayQueueTest {

  @Test
  void playQueuePlaysInOrderSkipsAndClears() throws Exception {
    MediaTest.play.delete();
    AudioPlayer player = new AudioPlayer(MediaTest.phoneWithEngine());
    AudioPlayQueue queue = new AudioPlayQueue(player);
    queue.enqueue(packet('a'));
    queue.enqueue(packet('b'));
    queue.requestClear();
    queue.start();
    for (int i = 0; i < 100 && queue.size() > 0; i++) {
      Thread.sleep(20);
    }
    queue.enqueue(packet('c'));
    MediaTest.waitForPlayed(100);
    assertEquals(12, player.output.state);
    queue.skip();
    queue.enqueue(packet('d'));
    queue.enqueue(packet('e'));
    MediaTest.waitForPlayed(200);
    byte[] played = Files.readAllBytes(MediaTest.play.toPath());
    assertEquals('c', played[0]);
    assertEquals('e', played[199]);
    queue.shutdown();
    queue.join(5000);
    assertFalse(queue.isAlive());
  }

  @Test
  void playWithoutEngineFails() {
    PhoneCore phone = PhoneCore.getInstance();
    assertFalse(new AudioPlayer(phone).play(new byte[100], 100, 0, 8000, 1, 0L));
  }

  static AudioPacket packet(char fill) {
    AudioPacket packet = new AudioPacket();
    packet.data = new byte[100];
    java.util.Arrays.fill(packet.data, (byte)fill);
    packet.length = 100;
    return packet;
  }
}
