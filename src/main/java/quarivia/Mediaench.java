/*
 * Loads a native media library once on a background thread, then wraps its static native calls for
 * UPnP port mapping, external IP lookup, echo cancellation, audio capture and playback, device
 * lists and headset and idle queries. The constructor may start the thread, whose run calls
 * loadNative; that tries the library sources in an order set by core.nativeDownload, calls GInit
 * and GetVersion, and raises initStage and loadStage step by step from 1 up to 5. Most wrappers
 * return a neutral value until initStage reaches 3 or 4 and vxVersion is high enough, and most
 * hold the per-instance lock around their native call. Capture and playback results feed the
 * shared PhoneCore.recErrorCount and playErrorCount counters that isReadyForAudio reads, and
 * shutdown sets stopRequested, calls GDestroy when loaded and drops both stages back to 1.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A Thread subclass whose run body loads the library once and then idles, polling the static
 * stopRequested flag every 100 ms until shutdown sets it.
 */
public class Mediaench extends Thread {

    // parent
    PhoneCore core = null;

    // member
    static volatile boolean stopRequested = false;
    /**
     * Load progress shared by all instances: 1 loading started, 2 failed or unsupported, 3 GInit
     * returned, 4 GetVersion gave 2 or more, 5 UPnP-capable version set up. The constructor only
     * starts a thread while this is below 1, and isLoaded and isReadyForAudio read it.
     */
    public static int loadStage = 0;
    /**
     * Per-instance copy of the load stage, which the wrappers test: 3 enables the speex calls and
     * 4 enables the audio, UPnP, device and headset calls. loadNative returns early once it is 1
     * or more, so each instance attempts the load at most once.
     */
    int initStage = 0;
    /**
     * Added into the cache file name built by loadFromWeb, so instances with different ids copy
     * the library to different files.
     */
    int instanceId = 0;
    /**
     * Created in the constructor; wrappers synchronize on it around native calls, and shutdown
     * holds it while calling GDestroy so no wrapped call runs at the same time.
     */
    public Object lock = null;
    /**
     * Result of GetVersion, used as a feature gate: 5 or more allows the comm device, UPnP and
     * device-list calls, 7 or more the headset and idle queries, and 8 or more the log level call.
     */
    int vxVersion = 0;
    /**
     * Static so UPnP is tried at most once per process: checkUpnp only proceeds while this is
     * negative, sets it to 0 before trying and to 1 when the first port maps.
     */
    public static int upnpStatus = -1;
    /**
     * Set by the first checkAudioVolume call; later calls return early unless
     * PhoneCore.checkVolumeMode is 2 or more.
     */
    static boolean volumeChecked = false;
    /**
     * -2 means not yet queried; isHeadset stores the first native answer here and returns it to
     * every instance afterwards.
     */
    static int headsetState = -2;

    // native lib part
    // general functions
    public static native int GInit(int _ench_PrivData, int LogLevel);

    /**
     * Called only from shutdown, and only while isLoaded is true.
     */
    public static native int GDestroy(int _ench_PrivData);

    /**
     * Its result becomes vxVersion; a value below 2 stops loadNative at stage 3.
     */
    public static native int GetVersion(int _ench_PrivData);

    public static native int GDisableCommDevice(int _ench_PrivData);

    public static native int GUPNP(int _ench_PrivData, int port, int _forceUpnpAddress);

    public static native int GSetLoglevel(int _ench_PrivData, int loglevel);

    /**
     * Fills info and returns the byte count; getUpnpExtIp treats a count of 0 or less as no
     * address.
     */
    public static native int GGetUPNPExtIp(int _ench_PrivData, byte info[]);

    // speex aec
    public static native int GMizuSpeexInit(int _ench_PrivData, int n1, int n2, int n3, int n4, int n5, float f1,
            int n6, int n7);

    public static native int GMizuSpeexDestroy(int _ench_PrivData);

    public static native int GMizuSpeexProcess(int _ench_PrivData, byte p1[], int p2, byte p3[], int p4);

    /**
     * Called by checkAudioVolume with no lock held and its result ignored.
     */
    public static native int GAudioCheckVolume(int __ench_PrivData);

    // audio recording
    public static native int GAudioRecInit(int ench_PrivData, byte name[], int name_len, int samplingrate, int channels);

    public static native int GAudioRecOpen(int ench_PrivData);

    public static native int GAudioRecClose(int ench_PrivData);

    /**
     * A positive return counts as a good read in audioRecRead's error counter.
     */
    public static native int GAudioRecRead(int ench_PrivData, byte buff[], int buff_size, int timeout_ms);

    /**
     * max_len is passed separately from the buffer, and the callers pass a value smaller than the
     * array.
     */
    public static native int GAudioRecDevList(int ench_PrivData, byte info[], int max_len);

    // audio playback
    public static native int GAudioPlayInit(int ench_PrivData, byte name[], int name_len, int samplingrate,
            int channels);

    public static native int GAudioPlayOpen(int ench_PrivData);

    public static native int GAudioPlayClose(int ench_PrivData);

    public static native int GAudioPlayWrite(int ench_PrivData, byte buff[], int buff_size);

    /**
     * Called under the lock by audioPlayGetQueue, which returns -1 instead when the library is not
     * ready.
     */
    public static native int GAudioPlayGetQueue(int ench_PrivData);

    public static native int GAudioPlayDevList(int ench_PrivData, byte info[], int max_len);

    /**
     * Its first answer is cached in headsetState by isHeadset.
     */
    public static native int GDefDevIsHeadset(int ench_PrivData);

    /**
     * Receives the timeout given to getIfIdle unchanged.
     */
    public static native int GGetIfIdle(int ench_PrivData, int newTimeMS);

    /**
     * Returns 0 without a native call until initStage 4 and vxVersion 5, and also when the call
     * throws; loadNative calls this right after the version check when keepCommDevice is 0 or
     * less.
     */
    public int disableCommDevice(int _ench_PrivData) {
        try {
            if (initStage < 4)
                return 0;
            if (vxVersion < 5)
                return 0;
            int ret = 0;
            synchronized (lock) {
                ret = GDisableCommDevice(_ench_PrivData);
            }
            return ret;
        } catch (Throwable t) {
            core.logException(3, "mediaench.DisableCommDevice", t);
            return 0;
        }
    }

    /**
     * Pushes core.nativeLogLevel to the library without taking the lock, only when vxVersion is 8
     * or more; exceptions are logged at level 4, not 3.
     */
    public void setLogLevel() {
        try {
            if (initStage < 4)
                return;
            if (vxVersion < 8)
                return;
            GSetLoglevel(0, core.nativeLogLevel);
        } catch (Throwable t) {
            core.logException(4, "mediaench.SetLoglevel", t);
        }
    }

    // -1: not attempted, 0: port assignment failed, 1: port assignment succeeded
    public int checkUpnp() {
        // Returns -1 without side effects when UPnP was already tried, is disabled, the library is
        // below stage 4 or version 5, or the base port is below 7; otherwise the result is the
        // upnpStatus left at the end.
        try {
            if ((Mediaench.upnpStatus >= 0) || (PhoneCore.upnpEnabled < 1))
                return -1;
            if (initStage < 4)
                return -1;
            if (vxVersion < 5)
                return -1;

            // basis port
            int basePort = core.getBasePort();
            if (basePort < 7)
                return -1;

            // try assign all port
            Mediaench.upnpStatus = 0;
            int assignRes = assignUpnpPort(0, basePort, 0);
            // Only the first mapping decides success; for a base port of 5000 the ports 5002, 5004
            // and 5006 are then mapped too and their results ignored.
            if (assignRes > 0) {
                Mediaench.upnpStatus = 1;
                core.writeLog(4, "EVENT,upnp port assigment succeed " + PhoneCore.intToString(assignRes));
                assignUpnpPort(0, basePort + 2, 0);
                assignUpnpPort(0, basePort + 4, 0);
                assignUpnpPort(0, basePort + 6, 0);
            } else {
                core.writeLog(4, "EVENT,upnp port assigment failed " + PhoneCore.intToString(assignRes));
            }

            // The external address is queried whether the mapping succeeded or not.
            String externalIp = getUpnpExtIp(0);
            // Accepted only when longer than 3 characters, not starting with '0', not loopback or
            // all-zero, and passing core.isValidIp; an empty result fails the length test.
            if ((externalIp != null) && (externalIp.length() > 3) && (externalIp.charAt(0) != '0') && (!externalIp.equals("127.0.0.1"))
                    && (!externalIp.equals("0.0.0.0")) && core.isValidIp(externalIp)) {
                // Only a non-local address is stored in core.externalIp, but onUpnpExternalIp
                // hears about any accepted address, local ones included.
                if (!core.isLocalIp(externalIp))
                    core.externalIp = externalIp;
                core.onUpnpExternalIp(externalIp);
            }

        } catch (Throwable t) {
            core.logException(3, "mediaench.CheckUPNP", t);
        }
        // After an exception thrown once the status was set this returns 0 or 1, not -1.
        return Mediaench.upnpStatus;
    }

    /**
     * Maps one port through GUPNP under the lock; returns 0 below stage 4 or version 5 and when
     * the native call throws, otherwise the native result.
     */
    public int assignUpnpPort(int _ench_PrivData, int port, int _forceUpnpAddress) {
        int ret1 = 0;
        try {
            if (initStage < 4)
                return 0;
            if (vxVersion < 5)
                return 0;
            int ret = 0;
            synchronized (lock) {
                ret = GUPNP(_ench_PrivData, port, _forceUpnpAddress);
            }
            ret1 = ret;

        } catch (Throwable t) {
            core.logException(3, "mediaench.GUPNP", t);
            ret1 = 0;
        }
        return ret1;
    }

    /**
     * Reads at most 90 bytes of address text; returns "" when not ready, when the native count is
     * 0 or less, when conversion gives null, or on an exception, otherwise the first ret bytes as
     * text.
     */
    public String getUpnpExtIp(int _ench_PrivData) {
        try {
            if (initStage < 4)
                return "";
            if (vxVersion < 5)
                return "";

            int ret = 0;
            int infobufmax = 90;
            byte[] infobuf = new byte[infobufmax];
            synchronized (lock) {
                ret = GGetUPNPExtIp(_ench_PrivData, infobuf);
            }

            if (ret <= 0)
                return "";

            String sinfo = core.bytesToString(infobuf, 0, ret);
            return ((sinfo != null) ? sinfo : "");

        } catch (Throwable t) {
            core.logException(3, "mediaench.GetUPNPExtIp", t);
            return "";
        }
    }

    /**
     * The three speex wrappers only need initStage 3, so they work before GetVersion is checked;
     * they have no catch, so a native error reaches the caller.
     */
    public int speexInit(int _ench_PrivData, int n1, int n2, int n3, int n4, int n5, float f1, int n6, int n7) {
        int ret = 0;
        if (initStage < 3)
            return 0;
        synchronized (lock) {
            ret = GMizuSpeexInit(_ench_PrivData, n1, n2, n3, n4, n5, f1, n6, n7);
        }
        return ret;
    }

    /**
     * Returns 0 without a native call below stage 3, otherwise the native result.
     */
    public int speexDestroy(int _ench_PrivData) {
        int ret = 0;
        if (initStage < 3)
            return 0;
        synchronized (lock) {
            ret = GMizuSpeexDestroy(_ench_PrivData);
        }
        return ret;
    }

    /**
     * Passes both buffers and their lengths straight through under the lock.
     */
    public int speexProcess(int _ench_PrivData, byte p1[], int p2, byte p3[], int p4) {
        int ret = 0;
        if (initStage < 3)
            return 0;
        synchronized (lock) {
            ret = GMizuSpeexProcess(_ench_PrivData, p1, p2, p3, p4);
        }
        return ret;
    }

    /**
     * Returns -7 below stage 4, unlike the other wrappers; the name is converted with
     * stringToBytes(name, true) and its byte length sent alongside.
     */
    public int audioRecInit(int ench_PrivData, String name, int samplingrate, int channels) {
        int ret = 0;
        if (initStage < 4) {
            return -7;
        }
        byte[] name_b = core.stringToBytes(name, true);
        synchronized (lock) {
            ret = GAudioRecInit(ench_PrivData, name_b, name_b.length, samplingrate, channels);

            // disable the communications device unless configured to keep it
            if ((PhoneCore.keepCommDevice <= 0) && (ret > 0) && (vxVersion >= 5)) {
                // Runs while the lock is still held from the init call, so no other wrapped call
                // can come between init and disabling; only when init succeeded and vxVersion is 5
                // or more.
                GDisableCommDevice(ench_PrivData);
            }
        }
        // A failed init adds 100 at once, past the limit of 30 in isReadyForAudio, so native audio
        // counts as not ready until a good read resets the counter.
        if (ret <= 0)
            PhoneCore.recErrorCount += 100;
        return ret;
    }

    /**
     * Same readiness check and failure penalty as audioRecInit, but returns 0 rather than -7 below
     * stage 4.
     */
    public int audioRecOpen(int ench_PrivData) {
        if (initStage < 4)
            return 0;
        int ret = 0;
        synchronized (lock) {
            ret = GAudioRecOpen(ench_PrivData);
        }
        if (ret <= 0)
            PhoneCore.recErrorCount += 100;
        return ret;
    }

    /**
     * Closing never changes the error counter.
     */
    public int audioRecClose(int ench_PrivData) {
        if (initStage < 4)
            return 0;
        int ret = 0;
        synchronized (lock) {
            ret = GAudioRecClose(ench_PrivData);
        }
        return ret;
    }

    /**
     * A null buffer returns 0 without calling native code or touching the counter; any exception
     * is logged and also gives 0.
     */
    public int audioRecRead(int ench_PrivData, byte buff[], int buff_size, int timeout_ms) {
        try {
            int ret = 0;
            if (initStage < 4) {
                return 0;
            }
            if (buff == null) {
                return 0;
            }
            synchronized (lock) {
                ret = GAudioRecRead(ench_PrivData, buff, buff_size, timeout_ms);
            }
            // Positive counter values count failures in a row and negative values successes in a
            // row; a change of outcome first resets to 0. Example: 3 then a good read gives 0,
            // another gives -1; -4 then a failure gives 0, another gives 1; after an init penalty
            // of 100, one good read gives 0.
            if (ret > 0) {
                if (PhoneCore.recErrorCount > 0) {
                    PhoneCore.recErrorCount = 0;
                } else {
                    PhoneCore.recErrorCount--;
                }
            } else {
                if (PhoneCore.recErrorCount < 0) {
                    PhoneCore.recErrorCount = 0;
                } else {
                    PhoneCore.recErrorCount++;
                }
            }
            return ret;
        } catch (Throwable t) {
            core.logException(3, "mediaench.AudioRec_Read", t);
            return 0;
        }
    }

    /**
     * Uses a 9000-byte buffer but tells the native side it may fill 9000 - 808 = 8192 bytes; the
     * result is converted with bytesToText, and every failure path returns "".
     */
    public String audioRecDevList(int _ench_PrivData) {
        try {
            if (initStage < 4)
                return "";
            if (vxVersion < 5)
                return "";

            int ret = 0;
            int infobufmax = 9000;
            byte[] infobuf = new byte[infobufmax];
            synchronized (lock) {
                ret = GAudioRecDevList(_ench_PrivData, infobuf, infobufmax - 808);
            }

            if (ret <= 0)
                return "";

            String sinfo = core.bytesToText(infobuf, 0, ret);
            return ((sinfo != null) ? sinfo : "");

        } catch (Throwable t) {
            core.logException(3, "mediaench.AudioRecDevList", t);
            return "";
        }
    }

    /**
     * Returns 0 below stage 4; a failure adds 100 to playErrorCount, whose readiness limit in
     * isReadyForAudio is 5.
     */
    public int audioPlayInit(int ench_PrivData, String name, int samplingrate, int channels) {
        int ret = 0;
        if (initStage < 4)
            return 0;
        byte[] name_b = core.stringToBytes(name, true);
        synchronized (lock) {
            ret = GAudioPlayInit(ench_PrivData, name_b, name_b.length, samplingrate, channels);
        }
        if (ret <= 0)
            PhoneCore.playErrorCount += 100;
        return ret;
    }

    /**
     * Open failures get the same 100 penalty as init failures.
     */
    public int audioPlayOpen(int ench_PrivData) {
        if (initStage < 4)
            return 0;
        int ret = 0;
        synchronized (lock) {
            ret = GAudioPlayOpen(ench_PrivData);
        }
        if (ret <= 0)
            PhoneCore.playErrorCount += 100;
        return ret;
    }

    /**
     * Closing never changes the error counter.
     */
    public int audioPlayClose(int ench_PrivData) {
        if (initStage < 4)
            return 0;
        int ret = 0;
        synchronized (lock) {
            ret = GAudioPlayClose(ench_PrivData);
        }
        return ret;
    }

    /**
     * Sizes must lie between 1 and 2999; anything else is logged at level 5 and returns 0 without
     * calling native code or counting an error.
     */
    public int audioPlayWrite(int ench_PrivData, byte buff[], int buff_size) {
        try {
            if (initStage < 4)
                return 0;
            if ((buff_size < 1) || (buff_size >= 3000)) {
                log(5, "ERROR, audio write buffer size is " + PhoneCore.intToString(buff_size));
                return 0;
            }
            int ret = 0;
            synchronized (lock) {
                ret = GAudioPlayWrite(ench_PrivData, buff, buff_size);
            }
            // Same run counter as recording; starting from 0, six failed writes in a row reach 6,
            // past the limit of 5, and isReadyForAudio turns false.
            if (ret > 0) {
                if (PhoneCore.playErrorCount > 0) {
                    PhoneCore.playErrorCount = 0;
                } else {
                    PhoneCore.playErrorCount--;
                }
            } else {
                if (PhoneCore.playErrorCount < 0) {
                    PhoneCore.playErrorCount = 0;
                } else {
                    PhoneCore.playErrorCount++;
                }
            }
            return ret;
        } catch (Throwable t) {
            core.logException(3, "mediaench.AudioPlay_Write", t);
            return 0;
        }
    }

    /**
     * Returns -1 when not ready or on an exception, otherwise the native value unchanged.
     */
    public int audioPlayGetQueue(int ench_PrivData) {
        try {
            if (initStage < 4)
                return -1;
            int ret = -1;
            synchronized (lock) {
                ret = GAudioPlayGetQueue(ench_PrivData);
            }
            return ret;
        } catch (Throwable t) {
            core.logException(3, "mediaench.AudioPlay_GetQueue", t);
            return -1;
        }
    }

    /**
     * Same buffer sizes, conversion and "" results as audioRecDevList, but for playback devices.
     */
    public String audioPlayDevList(int _ench_PrivData) {
        try {
            if (initStage < 4)
                return "";
            if (vxVersion < 5)
                return "";

            int ret = 0;
            int infobufmax = 9000;
            byte[] infobuf = new byte[infobufmax];
            synchronized (lock) {
                ret = GAudioPlayDevList(_ench_PrivData, infobuf, infobufmax - 808);
            }

            if (ret <= 0)
                return "";

            String sinfo = core.bytesToText(infobuf, 0, ret);
            return ((sinfo != null) ? sinfo : "");

        } catch (Throwable t) {
            core.logException(3, "mediaench.AudioPlayDevList", t);
            return "";
        }
    }

    /**
     * Drops the message when core is null or the level is above core.logLevel, except that levels
     * 0 and 1 always pass. Levels below 2 are written bare while core.logLevel is 5 or less;
     * otherwise " [mediaench]" is appended, so level 5 with core.logLevel 6 is written suffixed.
     */
    private void log(int loglevel, String info) {
        if (((core == null) || ((loglevel > 1) && (loglevel > core.logLevel)))) {
            return;
        }
        if ((loglevel < 2) && (core.logLevel <= 5)) {
            core.writeLog(loglevel, info);
        } else {
            core.writeLog(loglevel, info + " [mediaench]");
        }
    }

    /**
     * The lock is created before the thread starts, so run and the wrappers find it set. The
     * thread starts only when autoStart is true and no instance in this process has begun loading.
     */
    public Mediaench(PhoneCore _core, int _instanceId, boolean autoStart) {
        try {
            core = _core;
            if (instanceId < 0)
                instanceId = 0;
            instanceId = _instanceId;
            lock = new Object();

            if ((loadStage < 1) && (autoStart)) {
                this.start();
            }
        } catch (Throwable t) {
            core.logException(3, "mediaench.ctor", t);
            return;
        }
    }

    /**
     * True from stage 3 on, meaning GInit has returned; shutdown uses this to decide whether to
     * call GDestroy.
     */
    static boolean isLoaded() {
        if (loadStage >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Checks in order: a disable flag or counters above 30 for recording or 5 for playback give
     * false; useNativeAudio below 1 gives false; above 1 gives true whatever the load stage;
     * exactly 1 needs stage 4. Example: useNativeAudio 2 with loadStage 0 is true, useNativeAudio
     * 1 with loadStage 3 is false.
     */
    static boolean isReadyForAudio() {
        if ((PhoneCore.nativeAudioDisabled > 0) || (PhoneCore.recErrorCount > 30)
                || (PhoneCore.playErrorCount > 5)) {
            return false;
        }
        if (PhoneCore.useNativeAudio < 1) {
            return false;
        }
        if (PhoneCore.useNativeAudio > 1) {
            return true;
        }
        if (loadStage >= 4) {
            return true;
        }

        return false;
    }

    /**
     * The flag is set before the readiness checks, so with checkVolumeMode 1 a call made before
     * stage 4 uses up the single check; mode 0 never calls native code, mode 2 or more calls it
     * every time. Exceptions are ignored.
     */
    public void checkAudioVolume() {
        try {
            if ((volumeChecked) && (PhoneCore.checkVolumeMode < 2)) {
                return;
            }
            volumeChecked = true;
            if (initStage < 4)
                return;
            if (PhoneCore.checkVolumeMode < 1)
                return;

            GAudioCheckVolume(0);
        } catch (Throwable t) {
        }
    }

    // -1 = n/a
    public int isHeadset() {
        // Returns -1 below version 7 or stage 4; a native answer above -2 is cached and reused by
        // every instance, while an exception leaves the cached or -2 value to be returned.
        try {
            if (vxVersion < 7)
                return -1;
            if (initStage < 4)
                return -1;

            if (headsetState > -2)
                return headsetState;

            headsetState = GDefDevIsHeadset(0);

        } catch (Throwable t) {
        }
        return headsetState;
    }

    /**
     * Returns -1 below version 7 or stage 4 and on an exception, otherwise the native result.
     */
    public int getIfIdle(int timeoutMS) {
        try {
            if (vxVersion < 7)
                return -1;
            if (initStage < 4)
                return -1;

            return GGetIfIdle(0, timeoutMS);

        } catch (Throwable t) {
        }
        return -1;
    }

    // load from local lib
    boolean loadSystemLibrary(String lib) {
        // Loads by library name through System.loadLibrary; failure returns false and is logged
        // only when core.logLevel is above 3.
        try {
            System.loadLibrary(lib);
            return true;
        } catch (Throwable t) {
            if (core.logLevel > 3)
                core.logException(3, "loadlib from local", t);
        }
        return false;
    }

    /**
     * Tries fixed ".dll" file names in order: application directory, its native subdirectory,
     * working directory, then the bare file name, each checked with core.fileExists first except
     * the last; the first successful System.load returns true.
     */
    boolean loadLocalLibrary(String lib) {
        try {
            String spath = core.getCodeBasePath();

            // get from jar path
            if (spath.length() > 1) {
                if (spath.indexOf("file:") == 0) {
                    spath = spath.substring(6);
                    for (int i1 = 0; i1 < 6; i1++) {
                        if (spath.length() < 1)
                            break;
                        if ((spath.charAt(0) != '/') && (spath.charAt(0) != '\\'))
                            break;
                        spath = spath.substring(1);
                    }
                } else if (spath.indexOf("http") == 0) // http normally
                {
                    // A code base served over http has no local directory to search.
                    spath = "";
                } else if ((spath.charAt(1) != ':') && (core.isWindows()))
                {
                    // On Windows a path without a drive letter at index 1 is discarded.
                    spath = "";
                }
            } else {
                spath = "";
            }

            // found application path, try load exact lib
            if (spath.length() > 0) {
                // Forward slashes become core.fileSeparator; the library name is appended
                // directly, so the directory must already end with a separator.
                String spl = core.replaceString(spath, "/", core.fileSeparator, true);
                log(5, "EVENT,checking exact file path " + spl);

                // <application path>/<lib>.dll
                String sfoundfile1 = spl + lib + ".dll";
                if (core.fileExists(sfoundfile1, 50000)) {
                    try {
                        System.load(sfoundfile1);
                        return true;
                    } catch (Throwable t) {
                    }
                }

                // <application path>/native/<lib>.dll
                String sfoundfile2 = spl + "native" + core.fileSeparator + lib + ".dll";
                if (core.fileExists(sfoundfile2, 50000)) {
                    try {
                        System.load(sfoundfile2);
                        return true;
                    } catch (Throwable t) {
                    }
                }

            }

            // <working directory>/<lib>.dll
            String spl = core.getProperty("user.dir");
            // A separator is appended to the working directory if missing, so "C:\app" becomes
            // "C:\app\".
            if ((spl.length() > 0) && (spl.charAt(spl.length() - 1) != core.fileSeparator.charAt(0))) {
                spl += core.fileSeparator;
            }
            String foundfile = spl + lib + ".dll";
            if ((spl.length() > 0) && (core.fileExists(foundfile, 50000))) {
                log(6, "EVENT,checking exact file path b " + foundfile);
                try {
                    System.load(foundfile);
                    return true;
                } catch (Throwable t) {
                }
            }

            // <lib>.dll by plain file name
            log(6, "EVENT,checking exact system file path b");
            try {
                System.load(lib + ".dll");
                return true;
            } catch (Throwable t) {
            }

        } catch (Throwable t) {
            if (core.logLevel > 3)
                core.logException(3, "loadlib from local exact path", t);
        }
        return false;
    }

    /**
     * Synchronized so concurrent calls cannot both load. Returns 1 if already loaded, -1 if a load
     * was already tried or is running, -2 if native code is unsupported, -3 if loading or init
     * failed, and 2 when this call loaded the library; stage only labels the exception logs.
     */
    public synchronized int loadNative() {
        int stage = 0;
        try {
            stage = 1;

            // is already been loaded
            if (initStage >= 3) {
                return 1;
            }
            if (initStage >= 1) {
                return -1;
            }

            // Marked before any work, so a second call while this one runs, or after it failed,
            // returns -1.
            loadStage = 1;
            initStage = 1;

            // def arch
            if (!core.isNativeSupported()) {
                // Unsupported platforms end at stage 2 with native audio turned off.
                stage = 2;
                loadStage = 2;
                initStage = 2;
                PhoneCore.useNativeAudio = 0;
                return -2;
            }

            stage = 3;

            String libname = "mediaench";
            // A 64-bit JVM loads a different library name.
            if (!core.is32BitJvm()) {
                libname = "mediaench2x64";
            }

            // load lib; non-zero tells where the library was loaded from
            int loadedFrom = 0;
            // With nativeDownload set the web is tried first and then the system path; otherwise
            // the system path, then local directories, then the web.
            if (core.isTrue(core.nativeDownload)) {
                stage = 4;
                log(5, "EVENT,mediaench and aec load from web " + core.nativeDownload);
                if (!loadFromWeb(libname)) {
                    log(5, "EVENT,mediaench and aec load from web failed. load from local...");
                    if (!loadSystemLibrary(libname)) {
                        log(5, "EVENT,mediaench and aec load from local failed");
                        loadStage = 2;
                        initStage = 2;
                    } else {
                        loadedFrom = 10;
                    }
                } else {
                    loadedFrom = 11;
                }
            } else {
                stage = 5;
                log(5, "EVENT,mediaench and aec load from system " + libname);
                if (!loadSystemLibrary(libname)) {
                    log(5, "EVENT,mediaench and aec load from system failed. load from local path...");
                    if (!loadLocalLibrary(libname)) {
                        log(5, "EVENT,mediaench and aec load from local failed. load from web...");
                        if (!loadFromWeb(libname)) {
                            log(5, "EVENT,mediaench and aec load from web failed");
                            loadStage = 2;
                            initStage = 2;
                        } else {
                            loadedFrom = 12;
                        }
                    } else {
                        loadedFrom = 13;
                    }
                } else {
                    loadedFrom = 14;
                    log(5, "EVENT,mediaench and aec load from system finished");
                }
            }

            // init lib
            stage = 6;
            // GInit runs only when some source succeeded; its return value is ignored and stage 3
            // is set right after.
            if (loadedFrom > 0) {
                try {
                    stage = 7;
                    GInit(0, core.logLevel);

                    loadStage = 3;
                    initStage = 3;
                    stage = 8;

                    // Stage 4 must be set before setLogLevel, disableCommDevice and checkUpnp run,
                    // since those wrappers return early below stage 4.
                    vxVersion = GetVersion(0);
                    if (vxVersion >= 2) {
                        stage = 9;
                        loadStage = 4;
                        initStage = 4;
                        log(5, "EVENT,mediaench vx found " + PhoneCore.intToString(vxVersion));

                        if (vxVersion >= 8) {
                            stage = 999;
                            setLogLevel();
                        }

                        stage = 97;
                        // disable the communications device unless configured to keep it
                        if (PhoneCore.keepCommDevice <= 0) {
                            stage = 98;
                            disableCommDevice(0);
                        }

                        // enable upnp if support found
                        if (vxVersion >= 5) {
                            stage = 99;
                            checkUpnp();

                            // Stage 5 is reached only with version 5 or more, after the UPnP
                            // attempt.
                            loadStage = 5;
                            initStage = 5;
                        }

                    }

                } catch (Throwable t) {
                    // An exception during init keeps whatever stage was reached; if GInit itself
                    // throws, initStage stays 1 and the result is -3.
                    core.logException(3, "mediaench.initlib " + PhoneCore.intToString(stage), t);
                }
            } else {
                // No library was loaded, so native audio is turned off for the process.
                PhoneCore.useNativeAudio = 0;
            }

            // A version below 2 still gives 2 here, with the library at stage 3.
            if (initStage <= 2)
                return -3;
            return 2;

        } catch (Throwable t) {

            // Any other exception marks the load failed and turns native audio off.
            core.logException(3, "mediaench.loadlib " + PhoneCore.intToString(stage), t);
            loadStage = 2;
            initStage = 2;
            PhoneCore.useNativeAudio = 0;
            return -3;
        }
    }

    /**
     * Finds or downloads the library into a cache directory and loads it, trying in order: the
     * per-build cache copy, the original file copied to the cache name, the original file itself,
     * and finally a download.
     */
    private boolean loadFromWeb(String libname) {
        int stage = 0;
        String spl = "";
        try {
            log(5, "EVENT,mediaench load from web starting...");
            stage = 1;

            String sfn;
            // Download name: libname + "." + platformName, or + "." + the library extension when
            // platformName is empty.
            if (core.platformName.length() > 0) {
                sfn = libname + "." + core.platformName;
            } else {
                sfn = libname + "." + core.getLibExtension();
            }

            // When the download name has no "64" past index 0, "x32" is added. Example with
            // extension "dll": "mediaench.dll" gives original "mediaenchx32.dll", while
            // "mediaench2x64.dll" keeps "mediaench2x64.dll".
            String sfn_orig = libname;
            if (sfn.indexOf("64") < 1) {
                sfn_orig += "x32";
            }
            sfn_orig += "." + core.getLibExtension();

            // Cache directory is core.cacheDir, or the user's home directory when that is empty,
            // always ending with a separator.
            spl = core.cacheDir;
            if (spl.length() < 1) {
                spl = System.getProperty("user.home");
            }
            if ((spl.length() > 0) && (spl.charAt(spl.length() - 1) != core.fileSeparator.charAt(0))) {
                spl += core.fileSeparator;
            }

            // build cache names
            String sfn_cache = libname;
            // Cache name adds build number and instanceId: with build 120 and id 1,
            // "mediaench2x64" becomes "mediaench2x641201" plus the extension.
            if (sfn.indexOf("64") < 1) {
                sfn_cache += "x32";
            }
            sfn_cache += PhoneCore.intToString(core.buildNumber) + PhoneCore.intToString(instanceId) + "."
                    + core.getLibExtension();

            // try load from cache
            log(5, "EVENT,mediaench load from web checking file cache1 " + spl + sfn_cache);
            // A locked cache file is skipped rather than loaded.
            if (core.fileExists(spl + sfn_cache, 50000)) {
                if (!core.isFileLocked(spl + sfn_cache)) {
                    try {
                        log(5, "EVENT,mediaench load from web load from file cache1 " + spl + sfn_cache);
                        System.load(spl + sfn_cache);
                        log(5, "EVENT,mediaench loaded1 from " + (spl + sfn_cache));
                        return true;
                    } catch (Throwable t) {
                        core.logException(3, "loadlib0 from " + (spl + sfn_cache), t);
                    }
                }
            }

            // try copy from original cache and load
            log(5, "EVENT,mediaench load from web checking file cache2 " + spl + sfn_orig);
            if (core.fileExists(spl + sfn_orig, 50000)) {
                if (!core.isFileLocked(spl + sfn_orig)) {
                    log(5, "EVENT,mediaench load from web copy file cache2 " + spl + sfn_orig);
                    // If copying fails, the original file is loaded directly below.
                    boolean copyok = core.copyFile(spl + sfn_orig, spl + sfn_cache);
                    if (copyok) {
                        try {
                            log(5, "EVENT,mediaench load from web load file cache2 " + spl + sfn_orig);
                            System.load(spl + sfn_cache);
                            log(5, "EVENT,mediaench loaded2 from " + (spl + sfn_cache));
                            return true;
                        } catch (Throwable t) {
                            core.logException(3, "loadlib1 from " + (spl + sfn_cache), t);
                        }
                    }

                    try {
                        log(5, "EVENT,mediaench load from web load file cache3 " + spl + sfn_orig);
                        System.load(spl + sfn_orig);
                        log(5, "EVENT,mediaench loaded3 from " + (spl + sfn_orig));
                        return true;
                    } catch (Throwable t) {
                        core.logException(3, "loadlib2 from " + (spl + sfn_orig), t);
                    }
                }
            }

            // A shutdown request stops before any network access.
            if (stopRequested) {
                return false;
            }

            // needs download
            stage = 2;
            log(5, "EVENT,mediaench load from web 3");
            URLConnection hc = null;
            InputStream in = null;
            URL url = null;
            stage = 510;

            // A file-based or empty code base is replaced by core.serverAddress plus "/".
            String surl = core.getCodeBasePath();
            log(5, "EVENT,mediaench load from web4  " + surl + " (" + sfn + ")");
            if ((surl.length() < 1) || (surl.indexOf("file") == 0)) {
                surl = core.serverAddress + "/";
            }
            // A separator is added if missing: a backslash when the base contains only
            // backslashes, otherwise "/".
            if ((surl.length() > 0) && (surl.charAt(surl.length() - 1) != '/')) {
                if ((surl.indexOf("/") < 0) && (surl.indexOf("\\") > 0)) {
                    surl += "\\";
                } else {
                    surl += "/";
                }
            }
            surl += sfn;

            stage = 511;
            // core.toUrl may return null, leaving no connection and no stream, which leads on to
            // the static fallback.
            url = core.toUrl(surl);
            if (url != null) {
                hc = url.openConnection();
                stage = 512;
            }

            if (hc != null) {
                hc.setAllowUserInteraction(false);
                // Connect timeout 6 s and read timeout 14 s.
                hc.setConnectTimeout(6000);
                hc.setReadTimeout(14000);
                stage = 513;
                log(5, "EVENT,mediaench load from web5 " + surl);
                // A failed first download is logged and falls through to the static server.
                try {
                    stage = 514;
                    in = hc.getInputStream();

                } catch (Throwable t) {
                    core.logException(3, "loadlib from " + surl, t);
                }
            }

            stage = 515;
            // try static download
            if ((in == null) && (core.staticDownload > 0) && (!stopRequested)) {
                // Used only when the first download gave no stream, staticDownload is positive and
                // no stop was requested; errors here go to the outer catch and return false.
                log(5, "EVENT,mediaench load from web6");
                stage = 516;
                // Static URL form: staticServer + "/F/" + download name.
                surl = core.staticServer + "/F";
                surl += "/" + sfn;
                url = new URL(surl);
                stage = 517;
                hc = url.openConnection();
                hc.setConnectTimeout(6000);
                hc.setReadTimeout(14000);
                stage = 518;
                in = hc.getInputStream();

            }

            // download via http from server
            stage = 519;
            if (in == null) {
                log(3, "WARNING,cannot download " + surl);
                return false;
            }

            log(5, "EVENT,mediaench download from " + surl);
            stage = 520;
            DataInputStream di = new DataInputStream(new BufferedInputStream(in));
            log(5, "EVENT,mediaench load from web6");
            stage = 3;
            // The download overwrites the original-name file in the cache directory.
            File f = new File(spl + sfn_orig);
            stage = 4;

            OutputStream out = new FileOutputStream(f);
            stage = 5;

            // Copied in 1 KB chunks until read returns 0 or less.
            byte[] buf = new byte[1024];
            int len;
            while ((len = di.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            // success
            try {
                // Close errors are ignored since the data is already written.
                stage = 6;
                di.close();
                in.close();
                stage = 66;
                out.close();
            } catch (Throwable t) {
            }

            // copy to cache
            stage = 7;
            log(5, "EVENT,mediaench load from web7 from " + spl + sfn_orig + " to " + spl + sfn_cache);
            // After download the same copy-then-load and load-original order as the cached case
            // applies.
            boolean copyok = core.copyFile(spl + sfn_orig, spl + sfn_cache);

            if (copyok) {
                try {
                    log(5, "EVENT,mediaench load from web8");
                    System.load(spl + sfn_cache);
                    log(5, "EVENT,mediaench loaded5 from " + (spl + sfn_cache));
                    return true;
                } catch (Throwable t) {
                    core.logException(3, "loadlib5 from " + (spl + sfn_cache), t);
                }
            }

            try {
                log(5, "EVENT,mediaench load from web9");
                System.load(spl + sfn_orig);
                log(5, "EVENT,mediaench loaded6 from " + (spl + sfn_orig));
                return true;
            } catch (Throwable t) {
                core.logException(3, "loadlib6 from " + (spl + sfn_orig), t);
            }
            log(5, "EVENT,mediaench load from web ready");

            stage = 77;
            return false;

        } catch (Throwable t) {
            // Outer failures are logged only when core.logLevel is above 3 and always return
            // false.
            if (core.logLevel > 3)
                core.logException(3, "loadlib from " + spl + " (" + PhoneCore.intToString(stage) + ")", t);
            return false;
        }
    }

    // thread
    @Override
    public void run() {
        try {
            try {
                core.trace("mediaench1");
                log(5, "EVENT,mediaench thread start");
                // Runs the whole library load on this thread, then logs the version on success or
                // the error code on failure.
                ThreadSetup.prepareThread();
                int result = loadNative();
                if (result > 0) {
                    log(5, "EVENT,mediaench thread stop with succ " + PhoneCore.intToString(vxVersion));
                } else {
                    log(5, "EVENT,mediaench thread stop with fail " + PhoneCore.intToString(result));
                }
            } catch (Throwable t) {
                core.logException(3, "mediaench.run", t);
            }
            try {
                core.trace("mediaench122");
                // Keeps the thread alive until shutdown; an interrupt during sleep ends the loop
                // silently.
                while (!stopRequested) {
                    sleep(100);
                }
            } catch (Throwable t) {
            }

        } catch (Throwable t) {
            PhoneCore.printFatal("FATALCATCH: gf45t44");
        }
    }

    /**
     * stopRequested is static, so this stops the idle loop and any pending web load of every
     * instance.
     */
    public synchronized void shutdown() {
        try {
            stopRequested = true;

            // Destroys under the lock so no wrapped native call runs during GDestroy.
            synchronized (lock) {
                if (isLoaded()) {
                    GDestroy(0);
                }
                // Stage 1 makes every wrapper return early and makes loadNative return -1, so the
                // library is not loaded again.
                loadStage = 1;
                initStage = 1;
            }
        } catch (Throwable t) {
        }
    }

}
