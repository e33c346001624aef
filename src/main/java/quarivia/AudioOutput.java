package quarivia;

/**
 * Playback through the phone's media engine. state is 0 before opening, 12 while open and playing,
 * 15 once closed.
 */
public class AudioOutput {

  PhoneCore phone = null;
  public int state = 0;
  int sampleRate = 0;
  int channels = 0;

  public AudioOutput(PhoneCore phone) {
    this.phone = phone;
  }

  public boolean open(int sampleRate, int channels) {
    Mediaench engine = phone.mediaench;
    if ( engine == null ) {
      return false;
    }
    if ( engine.audioPlayInit(0, "", sampleRate, channels) <= 0 || engine.audioPlayOpen(0) <= 0 ) {
      phone.log(3, "WARNING, cannot open audio output " + PhoneCore.intToString(sampleRate));
      return false;
    }
    this.sampleRate = sampleRate;
    this.channels = channels;
    state = 12;
    return true;
  }

  public boolean write(byte[] data, int length) {
    if ( state != 12 ) {
      return false;
    }
    return phone.mediaench.audioPlayWrite(0, data, length) > 0;
  }

  public void close() {
    if ( state == 12 ) {
      phone.mediaench.audioPlayClose(0);
    }
    state = 15;
  }
}
