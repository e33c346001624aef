package org.jitsi.impl.neomedia.codec.audio.opus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import quarivia.PhoneCore;

/**
 * Opus frames encoded and decoded through the native stand-in.
 */
public class OpusTest {

  static Opus ready(boolean encoder, int type) throws Exception {
    Opus opus = new Opus();
    opus.setup(PhoneCore.getInstance(), encoder, type);
    for (int i = 0; i < 100 && PhoneCore.getInstance().opusState != 2; i++) {
      Thread.sleep(50);
    }
    Thread.sleep(200);
    return opus;
  }

  @ParameterizedTest
  @CsvSource({ "-109,8000,1101,-1", "-1,16000,1103,-1", "-1012,24000,1104,-1", "-1013,48000,1105,-1", "-1013,48000,1102,1102" })
  void sineFrameRoundTrip(int type, int rate, int bandwidth, int bandwidthSetting) throws Exception {
    // at 12 kbit/s automatic bandwidth would pick wideband, so only the preset's or the setting's own shows here
    PhoneCore.getInstance().bitrateSetting = 12;
    PhoneCore.getInstance().opusBandwidth = bandwidthSetting;
    Opus encoder = ready(true, type);
    Opus decoder = ready(false, type);
    assertEquals(rate, encoder.sampleRate);
    int samples = rate / 50;
    byte[] pcm = new byte[samples * 2];
    for (int i = 0; i < samples; i++) {
      short value = (short)(8000 * Math.sin(2 * Math.PI * 440 * i / rate));
      pcm[2 * i] = (byte)value;
      pcm[2 * i + 1] = (byte)(value >> 8);
    }
    byte[] packet = new byte[Opus.MAX_PACKET_BYTES];
    int length = encoder.encodeFrame(pcm, pcm.length, packet);
    assertTrue(length > 0 && length < pcm.length);
    assertEquals(bandwidth, Opus.packet_get_bandwidth(packet, 0));
    byte[] out = new byte[pcm.length * 2];
    assertEquals(pcm.length, decoder.decodeFrame(packet, length, out, 0));

    int errors = decoder.errorCount;
    assertEquals(0, decoder.decodeFrame(new byte[] { (byte)0xff, (byte)0xff, (byte)0xff }, 3, out, 0));
    assertTrue(decoder.errorCount > errors);

    encoder.release();
    decoder.release();
    assertEquals(0, encoder.encodeFrame(pcm, pcm.length, packet));
    assertEquals(0, decoder.decodeFrame(packet, length, out, 0));
  }

  @Test
  void releaseWaitsForAFrameInProgress() throws Exception {
    Opus encoder = ready(true, -1);
    Thread releaser = new Thread(encoder::release);
    synchronized (encoder) {
      releaser.start();
      releaser.join(300);
      assertTrue(releaser.isAlive());
    }
    releaser.join(5000);
    assertFalse(releaser.isAlive());
    assertEquals(0, encoder.encodeFrame(new byte[640], 640, new byte[Opus.MAX_PACKET_BYTES]));
  }

  @Test
  void libraryCachedInTheUsersOwnFolderIsLoaded(@TempDir Path home) throws Exception {
    Path library = home.resolve("opx64." + PhoneCore.getInstance().getLibExtension());
    Files.copy(Path.of(System.getProperty("java.library.path"), System.mapLibraryName("opx64")), library);
    try (RandomAccessFile file = new RandomAccessFile(library.toFile(), "rw")) {
      file.setLength(60000);
    }
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    try {
      Opus opus = new Opus();
      opus.host = PhoneCore.getInstance();
      assertTrue(opus.loadLibraryFromWeb("opx64"));
    } finally {
      System.setProperty("user.home", userHome);
    }
  }
}
