package quarivia;

/**
 * Writes one fixed set of defaults. Fields written through PhoneCore are static and shared by
 * every phone; fields written through phone belong to the instance given to the constructor.
 */
public class ConfigDefaults {
  PhoneCore phone = null;
  private static boolean defaultsLoaded = false;
  
  /**
   * Uses the shared phone core.
   */
  public ConfigDefaults() {
    this.phone = PhoneCore.getInstance();
  }

  public ConfigDefaults(PhoneCore phone) {
    this.phone = phone;
  }

  public void applyDefaults() {
    loadDefaults();
  }
  
  /**
   * configLevel is read at the start and set to 3 further down. A second call therefore sees level
   * 3 and skips both early buildTag branches.
   */
  public void loadDefaults() {
    // The build tag is picked from the previous configuration level, then overwritten with the current one.
    if ( PhoneCore.configLevel < 1 ) { PhoneCore.buildTag = "w9an1klpegh74azno5dwbgt"; }
    else if ( PhoneCore.configLevel < 2 ) { PhoneCore.buildTag = "h2b1a9hnqx7gj3ppkqn6j"; }
    // This assignment runs unconditionally, so buildTag always ends with this value whatever
    // branch ran above.
    PhoneCore.buildTag = "h39idbfqw7116ghh";
    phone.registerRetries = 5;
    PhoneCore.traceEnabled = false;
    PhoneCore.transportType = 1;
    PhoneCore.codecMode = 2;
    PhoneCore.autoStart = true;
    PhoneCore.buildNumber = 9912;
    PhoneCore.versionMajor = 9;
    PhoneCore.encodedEndpoint = "encrypted__6__VmlUD1cdYUsHWFBkClFrRkJUWFEIbgZOU3gFRV9eU2xTCV8dZUAFWFA=";
    PhoneCore.httpPort = 80;
    PhoneCore.altPort = 21;
    phone.autoRegister = true;
    phone.accountMode = 1;
    phone.proxyMode = 0;
    phone.natMode = 0;
    phone.encodedLabel = "encrypted__6__FmkSdAkEDSZL";
    phone.encodedTitle = "encrypted__6__ECBUejAAJxV6WzY=";
    phone.encodedCaption = "encrypted__6__URRYCRxaOEBlNwwZeBV2";
    phone.encodedLink = "encrypted__6__CAErchYbLDIbIE9xVC0OCy4AWSsMC2Y=";
    PhoneCore.encodedScope = "encrypted__6__EmdWVytVKwlvE0JgZVA+JFpOAwNDbWIVCA==";
    phone.encodedCode = "encrypted__6__DW85XRlq";
    // The primary key group is set as kind, offset, seed, mask, limit, rounds and bits, followed
    // by its data and check strings.
    phone.primaryKeyKind = 4;
    phone.primaryKeyOffset = 73;
    phone.primaryKeySeed = 2454;
    phone.primaryKeyMask = 253;
    phone.primaryKeyLimit = 246;
    phone.primaryKeyRounds = 20;
    phone.primaryKeyBits = 1023;
    phone.primaryKeyData = "encrypted__6__Vm5QAFcCaEEDW1N+DFRoQUNIX1sLaARbVXgCQF1KUG9WC10FYUoCW1N5AF5hQENPX1YOawBUVHwCQFhAUGFYCVYEZkQGW1Z+CVZrSEJIWlALbwNRUHsKSlRBUW1YDl8BYEQEWVFwD1RpQ0JMWVcOaAZaXnkKQ11HVG5ZCl8JZ0oDW1J4Cl5rQ0dIU1IBZgBbX3wBSlVFUGxSAF8AaUAPX1N4D1JgRUFLW1MKagtQXn0CRFpHUG1TAFkFY0YOWll8CFRqQ0hLXFEJagRbX3kCQVxGUWhYCVsEZ0oDV1JxDVFrQElKWFYBbQVUUnwDRVhHUWhYCV0HZkABVlJxAFVqR0RNX1ANawNSVX8FQl9HV25VC14IY0EBW1h/AF9pRkJBWFcKZgNXUn8LQl1KVWhXCVgHYkUB";
    phone.primaryKeyCheck = "encrypted__6__U2lRCV0HZ0IHXVd8DlRrQkhIXloPbgRVUHwEQFtLVmBRDlsDYEADXld5CF5oQURKW1IKZgtXVHgLRVlEVWFRDlsBZUYHVlN5DlNoQUFNWVUNagNSVHwCR1pDUGFTCF4IYEcGXll4DldgQEBPU1IBaQBTVXMFQllEV2BXAF4IaUMCXFd6AVBhSEZBU1cMZwFXVH8LRVtGXmtTCFwCZUYGX1h9DlVsR0NKWlUBaAdUXnsBQ11BU2FQAVYAZUEOXlF4CFdpSUFBXFUNZwBUVnoLRFVGVGxXDFkJZ0AAXFF8AV5rSEdIW1EMaQRUXn4GSlpDVmhUC1YHZkYPXFdxCVFhRUlPXFsJZwJWVHMCR1VDVGlVAFkEZ0ACWlV8CFJsRkZAWlsJawdaX3oBQF9KUmhZCF0IYEo=";
    phone.encodedPattern = "encrypted__6__H3VQAVcfYUQDQFR9FlVpQl1KXVAKaR9TU3IFQUFKV3VVDF0de08eQBoMY1Aq";
    phone.patternCount = 5;
    phone.encodedIdentity = "encrypted__6__VWlVFl8DfkIPWU9xAF1pSEFNUg==";
    // The static copy takes the same string as the instance identity just above. Keep both equal
    // when changing either.
    PhoneCore.sharedEncodedIdentity = "encrypted__6__VWlVFl8DfkIPWU9xAF1pSEFNUg==";
    phone.encodedIdentityShort = "encrypted__6__VWlVFl8DfkIPWU9xAA==";
    phone.buildSerial = 19059;
    phone.encodedIdentityAlt = "encrypted__6__VWlVFl8DfkIPWU95CFU=";
    phone.encodedIdentityExtra = "encrypted__6__VG5PClwBfkEGQFdyDV9rQEU=";
    phone.encodedMarker = "encrypted__6__VmpZD1kdYUcBXlFkClNoQ0hUWFcAbwBOVHMHR1heU21QCV4dZUADXVg=";
    phone.encodedNote = "encrypted__6__FiERHTtkZTxYVzBjbB0M";
    phone.encodedInfo = "encrypted__6__AXg/X1gGCFpCGQAjaj8gLggYFy9qKl8kNGo=";
    phone.encodedTag = "encrypted__6__alMgETcCOg==";
    // The secondary key group sets the same fields in the same order as the primary group, with
    // its own values.
    phone.secondaryKeyKind = 4;
    phone.secondaryKeyOffset = 46;
    phone.secondaryKeySeed = 1745;
    phone.secondaryKeyMask = 246;
    phone.secondaryKeyLimit = 250;
    phone.secondaryKeyRounds = 80;
    phone.secondaryKeyBits = 1023;
    phone.secondaryKeyData = "encrypted__6__Vm5UC18FaUIOXldwAVZpRUFJWFEJaQFXUX8HR1hCUGtVDlgHZUUGWlBwAFBuRkJKU1UNZwVbU3gHR1pAVW5XDl0GaUoAWVR7DlBgQUJLUlMPbgNXX38KQF9FUWFQDlwEY0YCXFR4C1ZvQkJNXlINbwFTVHwKR15LU2pRCFcGZ0QOXFl5DF5rQEhLUloIaQJUUnsHRF5KX21QCV0CaEABV1VwCFRsQklNXFQLZgpWXnwLR1xEVmlSAVYFZkUGWlF6AVBhRkFAXVAPaAFSXnMDQl5FUWFSDVwFZUsAWld+CV5qRUdAXFEMZwBSUHsCRV5LUGtSC1YAYkMEWlB7DVJrQUBBXVcNagZXUX4LQ19GVGFRDF4EaEABXlF4Cl5tRUJIWVIJbAtWVX8LRF5KUW5QDFwHYkUB";
    phone.secondaryKeyCheck = "encrypted__6__UGBYCV8HY0sCWld9C1BpSENAU1sBaQtUX38DQVRAV2tSClwAYEMDX1N/DFRrQEZLXlUOaAdUU30LRl5CV2tZD1YCZEYAXFB4D1JhQ0BNXlsBaAdSUXgASlRDVmxVCFYHYEMDV1R5ClBsR0hIWFcIZgNQU3gFQFRFUmFSDFoAYEYCXlBxC1RgSEROWFcPaQRbUXMGQ1xDUWhUClkAaEcFWlF9DlFgRkRIWVoNbwdVUHMHS1VHX21UClcAZEQEXFF4CFFqQ0VBXVUNawRaUH0FR11GV2FSDVcIZkIFXlV6Cl5vSUdOU1QPagtSUH0BRlVAV2FUAVkAYksPXFV5CVdqQUFLXFMMbgRaV3kLQVVAXm1VD1kJZEEDWVN/D1VhQEFLUlcMbQdQVX4GS1RDV25SDl0CYUQ=";
    PhoneCore.retryLimit = 10;
    PhoneCore.lineCount = 3;
    PhoneCore.useTls = false;
    PhoneCore.useIce = false;
    PhoneCore.useVideo = false;
    PhoneCore.audioQuality = 4;
    PhoneCore.videoQuality = 4;
    PhoneCore.echoMode = 2;
    phone.jitterBuffer = 40;
    // This must stay after the buildTag branches, which read the level left by whatever ran before
    // this call.
    PhoneCore.configLevel = 3;
    PhoneCore.buildYear = 2018;
    PhoneCore.buildMonth = 6;
    PhoneCore.buildDay = 15;
    PhoneCore.expiryYear = 2018;
    PhoneCore.expiryMonth = 8;
    PhoneCore.expiryDay = -1;
    PhoneCore.allowUpgrade = true;
    PhoneCore.allowHttp = true;
    PhoneCore.defaultLine = 1;
    PhoneCore.trackUsage = true;
    PhoneCore.kioskMode = false;
    PhoneCore.showStatus = true;
    phone.uiMode = 2;
    phone.uiEnabled = true;
    PhoneCore.maxDuration = -1;
    PhoneCore.enabled = true;
    PhoneCore.hidden = false;
    PhoneCore.lastProfile = -1;
    PhoneCore.buildDate = "12/22/2017 18:23:28";
    PhoneCore.serverPrompt = "VoIP server address (domain or IP:port)";
    PhoneCore.brandName = "ExampleVoIP";
    PhoneCore.brandToken = "379ba8d7527508d88e715b89aab6bbd2";
    PhoneCore.releaseDate = "12/22/2017 18:23:28";
    PhoneCore.packageDate = "12/22/2017 18:23:28";
  }
}
