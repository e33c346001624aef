package quarivia;

/**
 * One block of audio to play.
 */
public class AudioPacket {

  public byte[] data = null;
  public int length = 0;
  public int codec = 0;
  public int sampleRate = 8000;
  public int channels = 1;
  public long timestamp = 0L;
}
