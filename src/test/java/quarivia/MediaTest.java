/*
 * Exercises the media engine that hangs off the shared PhoneCore: recording reads the bytes of the
 * file named by MEDIAENCH_REC_FILE, and playback output is checked through the length of the file
 * named by MEDIAENCH_PLAY_FILE. One test walks the whole life of the engine in order: load,
 * record, play, echo cancel, device lists and a shutdown that has to wait for the engine lock.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The media engine through the native stand-in.
 */
public class MediaTest {

  /**
   * The path comes from the environment, and new File(null) throws NullPointerException, so the
   * class fails to initialise when MEDIAENCH_PLAY_FILE is unset.
   */
  static File play = new File(System.getenv("MEDIAENCH_PLAY_FILE"));

  static PhoneCore phoneWithEngine() throws Exception {
    PhoneCore phone = PhoneCore.getInstance();
    // The engine is built only once per PhoneCore singleton, and later callers reuse it. The loop
    // waits at most 100 × 50 ms = 5 s for loadStage 5 without failing itself, so a slow load shows
    // up in the caller's isLoaded assertion.
    if ( phone.mediaench == null ) {
      phone.basePort = 5000;
      phone.mediaench = new Mediaench(phone, 0, true);
      for (int i = 0; i < 100 && Mediaench.loadStage < 5; i++) {
        Thread.sleep(50);
      }
    }
    return phone;
  }

  static void waitForPlayed(long bytes) throws Exception {
    // Polls for up to 5 s, then demands the exact length, so a file that grows past bytes fails as
    // well.
    for (int i = 0; i < 100 && play.length() < bytes; i++) {
      Thread.sleep(50);
    }
    assertEquals(bytes, play.length());
  }

  @Test
  void engineLoadsRecordsPlaysAndCancelsEcho() throws Exception {
    byte[] recorded = new byte[640];
    for (int i = 0; i < recorded.length; i++) {
      // The byte cast wraps every 256 values, so recorded[399] is (byte)399 = -113, which is not
      // zero.
      recorded[i] = (byte)i;
    }
    Files.write(new File(System.getenv("MEDIAENCH_REC_FILE")).toPath(), recorded);
    play.delete();
    Mediaench engine = phoneWithEngine().mediaench;
    assertTrue(Mediaench.isLoaded());
    assertEquals(8, engine.vxVersion);
    assertEquals(0, Mediaench.upnpStatus);

    assertEquals(1, engine.audioRecInit(0, "mic", 8000, 1));
    assertEquals(1, engine.audioRecOpen(0));
    byte[] buffer = new byte[400];
    assertEquals(400, engine.audioRecRead(0, buffer, 400, 20));
    assertArrayEquals(java.util.Arrays.copyOf(recorded, 400), buffer);
    // Only 240 file bytes remain after offset 400. The next assertion shows the tail of the
    // 400-byte buffer is zeroed rather than left at -113 from the first read.
    engine.audioRecRead(0, buffer, 400, 20);
    assertEquals(0, buffer[399]);

    assertEquals(1, engine.audioPlayInit(0, "speaker", 8000, 1));
    assertEquals(1, engine.audioPlayOpen(0));
    assertEquals(320, engine.audioPlayWrite(0, recorded, 320));
    // A 3000-byte write is refused with 0 and adds nothing, so the file holds exactly the 320
    // bytes of the first write when it is closed.
    assertEquals(0, engine.audioPlayWrite(0, new byte[3000], 3000));
    engine.audioPlayClose(0);
    assertEquals(320, play.length());

    assertEquals(1, engine.speexInit(0, 160, 1600, 8000, 0, 0, 0f, 0, 0));
    assertEquals(320, engine.speexProcess(0, buffer, 320, recorded, 320));
    assertEquals("Stand-in recording device", engine.audioRecDevList(0));
    assertEquals("Stand-in playback device", engine.audioPlayDevList(0));

    assertEquals(1, engine.audioPlayInit(0, "speaker", 8000, 1));
    Thread stopping = new Thread(engine::shutdown);
    // Holding engine.lock makes shutdown block: the join times out after 300 ms while the engine
    // still reports loaded, and it only finishes once the lock is released.
    synchronized (engine.lock) {
      stopping.start();
      stopping.join(300);
      assertTrue(Mediaench.isLoaded());
    }
    stopping.join();
    assertFalse(Mediaench.isLoaded());
    // After shutdown a direct write leaves the file at 320 bytes, and the record device no longer
    // opens (0).
    Mediaench.GAudioPlayWrite(0, recorded, 320);
    assertEquals(320, play.length());
    assertEquals(0, engine.audioRecOpen(0));
  }

}
