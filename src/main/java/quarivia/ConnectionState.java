package quarivia;

/**
 * The phone's record of its link to the server.
 */
public class ConnectionState {

  PhoneCore phone = null;
  public int score = 0;

  public ConnectionState(PhoneCore phone) {
    this.phone = phone;
  }

  /**
   * A tunnel socket is open and the phone is not stopping.
   */
  public boolean isActive() {
    return !phone.exiting && phone.tunnelThread != null && phone.tunnelThread.hasOpenSocket();
  }
}
