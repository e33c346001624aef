package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/**
 * Defaults, server statistics, contact records, background name lookups.
 */
public class CoreTest {

  static PhoneCore newPhone() {
    new File(System.getProperty("java.io.tmpdir"), "quarivia.properties").delete();
    PhoneCore.instance = null;
    return PhoneCore.getInstance();
  }

  @Test
  void defaultsApplyToGivenAndSharedPhone() {
    PhoneCore phone = newPhone();
    new ConfigDefaults(phone).applyDefaults();
    assertEquals(5, phone.registerRetries);
    assertEquals(40, phone.jitterBuffer);
    assertEquals("h39idbfqw7116ghh", PhoneCore.buildTag);
    assertEquals(3, PhoneCore.configLevel);
    phone.registerRetries = 0;
    new ConfigDefaults().applyDefaults();
    assertEquals(5, PhoneCore.getInstance().registerRetries);
  }

  @Test
  void serverStatsPersistDecayAndReset() {
    PhoneCore phone = newPhone();
    ServerInfo server = new ServerInfo(phone);
    server.keyString = "srv";
    server.tryCount = 7;
    server.connectCount = 41;
    server.workingCount = -50;
    server.saveStats();
    assertEquals("41", phone.settings.get("encv2_srv_srv_0_stat_connect", ""));

    ServerInfo again = new ServerInfo(phone);
    again.keyString = "srv";
    again.decayStats();
    assertEquals(7, again.tryCount);
    assertEquals(13, again.connectCount);
    assertEquals(-16, again.workingCount);
    again.decayStats();
    assertEquals(13, again.connectCount);

    again.resetStats();
    assertEquals(0, again.connectCount);
    assertEquals(7, again.tryCount);

    phone.DoStop(1);
    assertEquals(0L, phone.settings.asynccfgsave);
    PhoneCore next = new PhoneCore();
    assertEquals(7, next.readIntSetting("encv2_srv_srv_stat_trycount", -1));
    assertEquals(0, next.readIntSetting("encv2_srv_srv_0_stat_working", -1));
  }

  @Test
  void serverStateNames() {
    ServerInfo server = new ServerInfo(newPhone());
    assertEquals("SRV_UNKNOWN", server.getStateName());
    server.state = ServerInfo.STATE_BACKUP_FIN;
    assertTrue(server.isFinished());
    assertEquals("SRV_BACKUP_FIN", server.stateName(0));
    assertEquals("SRV_JPROXY_DYNAMIC", server.stateName(7));
    assertEquals("SRV_BACKUP_FIN", server.stateName(8));
    server.state = ServerInfo.STATE_MAIN;
    assertFalse(server.isFinished());
    server.state = 12;
    assertEquals("SRV_INVALID", server.getStateName());
  }

  @Test
  void contactLinesRoundTrip() {
    String line = "Ann\tfriends\t+4930123\tMain St\tme\tonline\t0101\tannie\tnote\thttp://a\tx\ten\twork\t4\t";
    ContactRecord contact = new ContactRecord();
    assertTrue(contact.parseLine(line));
    assertEquals("+4930123", contact.phone);
    assertEquals("work", contact.category);
    assertEquals(4, contact.type);
    assertEquals(line, contact.toLine());

    ContactRecord bad = new ContactRecord("ab");
    assertEquals("Unknown", bad.title);
    assertFalse(bad.parseLine("a\tb\tc"));
    assertFalse(new ContactRecord().parseLine("ab"));
    assertTrue(bad.parseLine("a\tb\tc\t\t\t\t\t\t\t\t\t\t\tnot a number\t"));
    assertEquals(0, bad.type);

    newPhone();
    long before = PhoneCore.currentTime();
    contact.refresh();
    assertTrue(PhoneCore.contactsChanged >= before);
  }

  @Test
  void dnsThreadFillsCacheAndReportsUnknownHosts() throws Exception {
    PhoneCore phone = newPhone();
    DnsThread thread = new DnsThread(phone, "localhost");
    thread.start();
    thread.join(10000);
    InetAddress cached = phone.addressCache.get("localhost");
    assertNotNull(cached);
    assertSame(cached, phone.resolveAddress("localhost"));
    InetAddress pinned = InetAddress.getByAddress("phone-server.invalid", new byte[] { 127, 0, 0, 9 });
    phone.addressCache.put("phone-server.invalid", pinned);
    assertSame(pinned, phone.resolveAddress("phone-server.invalid"));
    assertEquals(0, phone.dnsLookups);

    DnsThread unknown = new DnsThread(phone, "no-such-host.invalid");
    unknown.start();
    unknown.join(20000);
    assertFalse(phone.addressCache.containsKey("no-such-host.invalid"));
    assertEquals(0, phone.dnsLookups);
  }
}
