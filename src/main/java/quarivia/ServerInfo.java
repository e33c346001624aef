package quarivia;

/**
 * Per-server state code plus try, connect and working counters. The counters are persisted under a
 * global key set and a per-profile key set.
 */
public class ServerInfo {

  public final static int STATE_UNKNOWN = 0;

  /**
  * Main server, finished.
  */
  public final static int STATE_MAIN_FIN = 1;

  /**
  * Backup server, finished.
  */
  public final static int STATE_BACKUP_FIN = 2;

  /**
  * Main server.
  */
  public final static int STATE_MAIN = 3;

  /**
  * Alternative IP address.
  */
  public final static int STATE_ALTIP = 4;

  /**
  * Backup server.
  */
  public final static int STATE_BACKUP = 5;

  /**
  * Built-in JProxy.
  */
  public final static int STATE_JPROXY_BUILTIN = 6;

  /**
  * Dynamic JProxy.
  */
  public final static int STATE_JPROXY_DYNAMIC = 7;

  public static final int STATE_MAX = 8;
  boolean initialized = false;
  int state = STATE_UNKNOWN;
  int lastState = -3;
  String serverHost = "";
  String keyString = "";
  byte[] expandedKey = null;
  int lastAttempt = -1;
  int ipIndex = -1;
  int bytesSent = -1;
  int retryDelay = -1;
  String altAddress = "";
  String proxyHost = "";
  int tryCount = 0;
  int workingSecs = 0;
  int connectCount = 0;
  int workingCount = 0;
  int lastCode = -1;
  int lastError = -1;
  PhoneCore phone = null;
  static int instanceCount = 0;
  int instanceId = 0;
  
  public ServerInfo(PhoneCore phone) {
    super();
    this.phone = phone;
    instanceCount++;
    // Ids start at 1 and follow construction order through the shared static counter.
    this.instanceId = instanceCount;
  }
  
  /**
   * The profile-specific read runs second, so its values are the ones kept. When either counter
   * leaves -40..40, both are divided by 3 with truncation toward zero: 41 becomes 13, -50 becomes
   * -16. tryCount is never scaled.
   */
  void decayStats() {
    readStats(false);
    readStats(true);
    if ( connectCount > 40 || connectCount < -40 || workingCount > 40 || workingCount < -40 ) {
      connectCount /= 3;
      workingCount /= 3;
    }
  }

  void readStats(boolean profileSpecific) {
    // Key layout must match writeStats exactly. With keyString "a" and profile 2 it reads
    // "encv2_srv_a_2_stat_connect".
    String key = "encv2_srv_" + keyString + "_";
    if ( profileSpecific ) {
      key += phone.profileId() + "_";
    }
    tryCount = phone.readIntSetting(key + "stat_trycount", tryCount);
    connectCount = phone.readIntSetting(key + "stat_connect", connectCount);
    workingCount = phone.readIntSetting(key + "stat_working", workingCount);
  }

  void saveStats() {
    writeStats(false);
    writeStats(true);
  }
  
  void writeStats(boolean profileSpecific) {
    String key = "encv2_srv_" + keyString + "_";
    if ( profileSpecific ) {
      key += phone.profileId() + "_";
    }
    phone.writeIntSetting(key + "stat_trycount", tryCount);
    phone.writeIntSetting(key + "stat_connect", connectCount);
    phone.writeIntSetting(key + "stat_working", workingCount);
  }

  /**
   * tryCount is kept. Only the connect and working counters are zeroed, and they are written to
   * both key sets.
   */
  void resetStats() {
    connectCount = 0;
    workingCount = 0;
    saveStats();
  }

  String getStateName() {
    return stateName(-1);
  }

  String stateName(int stateToQuery) {
    // Any argument outside 1..7, including STATE_UNKNOWN and STATE_MAX, names the current state
    // instead. getStateName relies on this by passing -1.
    if ( stateToQuery <= 0 || stateToQuery >= STATE_MAX ) {
      stateToQuery = state;
    }
    switch(stateToQuery) {
      case STATE_UNKNOWN:
        return "SRV_UNKNOWN";
      case STATE_MAIN:
        return "SRV_MAIN";
      case STATE_BACKUP:
        return "SRV_BACKUP";
      case STATE_ALTIP:
        return "SRV_ALTIP";
      case STATE_JPROXY_BUILTIN:
        return "SRV_JPROXY_BUILTIN";
      case STATE_JPROXY_DYNAMIC:
        return "SRV_JPROXY_DYNAMIC";
      case STATE_BACKUP_FIN:
        return "SRV_BACKUP_FIN";
      case STATE_MAIN_FIN:
        return "SRV_MAIN_FIN";
      case STATE_MAX:
        return "SRV_MAX";
    }
    // Reached only when the current state itself is outside 0..8.
    return "SRV_INVALID";
  }

  boolean isFinished() {
    if ( state == STATE_MAIN_FIN || state == STATE_BACKUP_FIN ) {
      return true;
    }
    return false;
  }

  static boolean isFinishedState(int stateToQuery) {
    return ( stateToQuery == STATE_MAIN_FIN || stateToQuery == STATE_BACKUP_FIN );
  }

}
