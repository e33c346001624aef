package quarivia;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import java.awt.GridLayout;

/**
 * The proxy sign-in prompt. A socket sets asyncneedproxyauthui to 1 to ask; the watcher shows a
 * dialog for user and password and answers 3 (done), 4 (cancelled) or 0 (no dialog can be shown).
 */
public class ProxyAuthUi extends Thread {

  PhoneCore phone = null;
  public volatile int asyncneedproxyauthui = 0;

  public ProxyAuthUi(PhoneCore phone) {
    super();
    this.phone = phone;
    setName("ProxyAuthUi");
    setDaemon(true);
    start();
  }

  @Override
  public void run() {
    try {
      ThreadSetup.prepareThread();
      while ( !phone.exiting ) {
        if ( asyncneedproxyauthui == 1 ) {
          asyncneedproxyauthui = 2;
          asyncneedproxyauthui = ask();
        }
        PhoneCore.sleepMs(100);
      }
    } catch (Throwable myt) {
      PhoneCore.printFatal("FATALCATCH: proxyauthui");
    }
  }

  int ask() {
    try {
      if ( !phone.canShowUi() ) {
        return 0;
      }
      JTextField user = new JTextField(phone.proxyUser, 20);
      JPasswordField password = new JPasswordField(20);
      JPanel panel = new JPanel(new GridLayout(2, 2, 4, 4));
      panel.add(new JLabel("User"));
      panel.add(user);
      panel.add(new JLabel("Password"));
      panel.add(password);
      int answer = JOptionPane.showConfirmDialog(null, panel, "Proxy sign-in", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      if ( answer != JOptionPane.OK_OPTION ) {
        return 4;
      }
      phone.proxyUser = user.getText();
      phone.proxyPassword = new String(password.getPassword());
      return 3;
    } catch (Throwable myt) {
      phone.logException(3, "proxyauthui", myt);
      return 0;
    }
  }
}
