package quarivia;

public class DnsThread extends Thread {
  
  PhoneCore phone = null;
  String hostName = "";

  public DnsThread(PhoneCore phone, String hostName) {
    super();
    setName("DNS");
    this.phone = phone;
    this.hostName = hostName;
  }

  @Override
  public void run() {
    try {
      ThreadSetup.prepareThread();
      // The inner catch keeps a failing lookup from skipping the decrement, so the counter returns
      // to its prior value.
      synchronized (phone) { phone.dnsLookups++; }
      try {
        phone.resolveHost(hostName,false,true);
      } catch (Throwable myt) {
        phone.logException(2,"DNSThread",myt);
      }
      synchronized (phone) { phone.dnsLookups--; }
    } catch (Throwable myt) {
      PhoneCore.printFatal("FATALCATCH: g4v43wrfcw");
    }

  }  // end run

}  // end dnsthread
