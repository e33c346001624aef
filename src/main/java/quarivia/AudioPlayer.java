package quarivia;

/**
 * Plays 16-bit linear PCM through an AudioOutput opened at the packet's rate and channels.
 */
public class AudioPlayer {

  PhoneCore phone = null;
  AudioOutput output = null;

  public AudioPlayer(PhoneCore phone) {
    this.phone = phone;
  }

  public boolean play(byte[] data, int length, int codec, int sampleRate, int channels, long timestamp) {
    try {
      if ( output == null || output.state != 12 || output.sampleRate != sampleRate || output.channels != channels ) {
        if ( output != null ) {
          output.close();
        }
        output = new AudioOutput(phone);
        if ( !output.open(sampleRate, channels) ) {
          return false;
        }
      }
      return output.write(data, length);
    } catch (Throwable myt) {
      phone.logException(3, "audioplayer play", myt);
      return false;
    }
  }
}
