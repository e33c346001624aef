package quarivia;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy sign-in requests with the phone's proxy user and password.
 */
public class ProxyAuthenticator extends Authenticator {

  PhoneCore phone = null;

  public ProxyAuthenticator(PhoneCore phone) {
    this.phone = phone;
  }

  @Override
  protected PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(phone.proxyUser, phone.proxyPassword.toCharArray());
  }
}
