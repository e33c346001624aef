/*
 * Wraps the native Opus encoder and decoder in a thread that loads the native library, creates one
 * codec handle, and then idles until stopped, rebuilding the codec when repeated coding errors set
 * a reset flag. A caller first calls setup, which picks settings from a preset type and the host's
 * overrides and then starts the thread. run calls initialize, which loads the library and builds
 * the codec while holding the host's opusLock. encodeFrame and decodeFrame return 0 until state
 * reaches 4. Any failure sets host.opusFailed so that later initialize and loadLibrary calls give
 * up at once, and release frees the handles and ends the polling loop.
 */
package org.jitsi.impl.neomedia.codec.audio.opus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import quarivia.PhoneCore;

/**
 * Each instance is either an encoder or a decoder, chosen by isEncoder, and owns at most one
 * native handle of that kind; its public codec calls are synchronized on the instance.
 */
public class Opus extends Thread {

    /**
     * These are the libopus bandwidth codes; they are passed straight to encoder_set_bandwidth and
     * compared against what encoder_get_bandwidth returns.
     */
    public static final int NARROWBAND = 1101;
    public static final int MEDIUMBAND = 1102;
    public static final int WIDEBAND = 1103;
    public static final int SUPERWIDEBAND = 1104;
    public static final int FULLBAND = 1105;
    public static final int NO_HANDLE = 0;
    /**
     * Matches the libopus auto value; initCodec falls back to it when bandwidthSetting is not one
     * of the known codes.
     */
    public static final int AUTO_BANDWIDTH = -1000;
    public static final int INVALID_PACKET = -4;
    /**
     * 4 * 319 = 1276 bytes is passed to encode as the output limit, so any outBuf given to
     * encodeFrame must hold at least that many bytes.
     */
    public static final int MAX_PACKET_BYTES = 4 * 319;

    /**
     * NO_HANDLE (0) means no native decoder exists; release resets the field to 0 before
     * destroying the handle.
     */
    private long decoderHandle = NO_HANDLE;
    /**
     * Used for both encoder and decoder creation; the byte and sample arithmetic in encodeFrame
     * and decodeFrame assumes 16-bit samples.
     */
    public int channels = 1;
    private long pendingValue;
    private boolean initialized = false;
    private byte[] packetBuffer = null;
    private int unusedCounter = 0;
    private long encoderHandle = NO_HANDLE;
    private double frameSizeMs = 20.0;
    private int frameCount = 1;
    private int bitrate;
    private boolean active;
    private boolean pending;
    private int bandwidth;

    /**
     * Assigned only in setup; almost every method dereferences it, so setup must run before run,
     * encodeFrame or decodeFrame.
     */
    PhoneCore host = null;
    /**
     * The defaults for complexity and FEC are replaced in setup, first by the preset and then by
     * any host override of 0 or more.
     */
    int complexity = 10;
    int inbandFec = 0;
    boolean stopped = false;
    /**
     * When true, run releases the codec straight after initialization, so the instance never codes
     * anything.
     */
    public boolean autoTerminate = false;
    /**
     * Progress codes: 1 constructed, 2 initialization started, 3 library loaded, 4 codec ready, -1
     * failed, 5 released. Only 4 allows coding.
     */
    private int state = 0;
    public boolean isEncoder = false;
    public int sampleRate = 48000;
    /**
     * Accepts 0 to 4 or the band constants; any other value, such as the default -1, makes
     * initCodec request automatic bandwidth.
     */
    public int bandwidthSetting = -1;
    /**
     * Values below 1000 are taken as kbit/s and values of 1000 or more as bit/s; see initCodec.
     */
    public int kbits = 32;
    public int dtx = 0;
    /**
     * -1 leaves the encoder's VBR mode untouched, because encoder_set_vbr is only called for
     * values of 0 or more.
     */
    public int vbr = -1;
    public int packetLossPerc = 0;
    /**
     * Set by encodeFrame or decodeFrame after a run of failures, and polled by the run loop, which
     * then calls retryInit.
     */
    boolean needsReset = false;
    /**
     * Counts rebuild attempts; retryInit stops rebuilding after the tenth one.
     */
    int retryCount = 0;
    /**
     * Consecutive coding failures; it resets to 0 on any successful encode or decode and after
     * each rebuild.
     */
    int errorCount = 0;

    /**
     * Only marks the object as constructed; the thread is started by setup, not here.
     */
    public Opus() {
        state = 1;
    }

    /**
     * All these natives are static and bound to the library that loadLibrary loads; calling one
     * before that load throws UnsatisfiedLinkError.
     */
    public static native int encoder_get_size(int channels);

    public static native long encoder_create(int sampleRate, int channels);

    public static native void encoder_destroy(long handle);

    public static native int encoder_set_bitrate(long handle, int bitrate);

    public static native int encoder_get_bitrate(long handle);

    public static native int encoder_set_bandwidth(long handle, int bandwidth);

    public static native int encoder_get_bandwidth(long handle);

    public static native int encoder_set_vbr(long handle, int useVbr);

    public static native int encoder_get_vbr(long handle);

    public static native int encoder_set_vbr_constraint(long handle, int useVbr);

    public static native int encoder_get_vbr_constraint(long handle);

    public static native int encoder_set_complexity(long handle, int complexity);

    public static native int encoder_set_inband_fec(long handle, int useFec);

    public static native int encoder_set_force_channels(long handle, int nbChannels);

    public static native int encoder_set_dtx(long handle, int useDtx);

    public static native int encoder_get_dtx(long handle);

    public static native int encoder_set_packet_loss_perc(long handle, int percentage);

    public static native int encoder_set_max_bandwidth(long handle, int bandwidth);

    /**
     * frameSize is in samples per channel, and the return value is the packet length in bytes, or
     * a negative libopus error code.
     */
    public static native int encode(long handle, byte[] inPcm, int inPcmOffset, int frameSize, byte[] outData, int maxDataBytes);

    public static native int decoder_get_size(int channels);

    public static native long decoder_create(int sampleRate, int channels);

    public static native void decoder_destroy(long handle);

    /**
     * frameSize is the output capacity in samples per channel. A nonzero decodeFec asks the
     * decoder to rebuild the frame from in-band FEC data, and the return value is the number of
     * decoded samples per channel.
     */
    public static native int decode(long handle, byte[] inData, int inDataOffset, int inDataLen, byte[] outData, int frameSize, int decodeFec);

    public static native int packet_get_bandwidth(byte[] inData, int dataOffset);

    public static native int packet_get_nb_channels(byte[] inData, int dataOffset);

    public static native int packet_get_nb_frames(byte[] inData, int inDataOffset, int inDataLen);

    /**
     * Returns the number of samples the packet will decode to, which decodeFrame uses to size the
     * decode call.
     */
    public static native int decoder_get_nb_samples(long handle, byte[] inData, int dataOffset, int dataLen);

    public static native int get_version();

    /**
     * Runs on the codec thread and moves state through 2, 3 and 4, or to -1. It returns true only
     * when both the library load and the codec creation succeed. If host.opusFailed is already
     * set, it skips all work and leaves state at 2, so coding calls keep returning 0.
     */
    private boolean initialize() {
        try {
            try {
                state = 2;
                host.log(5, "EVENT,opus thread started");
                if (host.opusFailed) {
                    host.log(5, "WARNING,skip opus because init failed before");
                } else {
                    {
                        // The start time is recorded only when opusInitTime is 0, so the first of
                        // several instances sets it.
                        if (host.opusInitTime == 0) {
                            host.opusInitTime = PhoneCore.currentTime();
                        }
                        // The host's lock serializes library loading and codec creation across
                        // every instance that shares this host, for example an encoder and a
                        // decoder starting together.
                        synchronized (host.opusLock) {
                            if (loadLibrary()) {
                                state = 3;
                                host.opusState = 2;
                                if (initCodec()) {
                                    state = 4;

                                } else {
                                    state = -1;
                                }
                            } else {
                                state = -1;
                            }

                        }
                    }
                    // Clears any recorded start time once initialization is over; the values 0 and
                    // 1 are left as they are.
                    if (host.opusInitTime != 0 && host.opusInitTime != 1) {
                        host.opusInitTime = 0;
                    }
                }

                // Any outcome other than 4, including a skipped attempt, sets the shared failure
                // flag, which blocks later loads for every instance on this host.
                if (state != 4) {
                    host.log(5, "WARNING,opus init failed");
                    host.opusFailed = true;
                }

                host.log(5, "EVENT,opus thread init finished");

                if (state != 4) {
                    return false;
                }

                return true;
            } catch (Throwable e) {
                {
                    host.opusFailed = true;
                    host.logException(3, "opus.run", e);
                }

                return false;
            }

        } catch (Throwable e) {
            PhoneCore.printFatal("FATALCATCH: ggcr");
            return false;
        }

    }

    /**
     * Synchronized with encodeFrame, decodeFrame and release, so a rebuild never overlaps coding
     * on the same instance. initCodec destroys the old handle before creating the new one.
     */
    private synchronized void retryInit() {

        // The pre-increment means calls 1 to 10 rebuild and the 11th call returns at once;
        // needsReset is cleared by the run loop in that case.
        if (++retryCount > 10) {

            return;

        }

        initialize();
        // The error count and flag are reset even when initialize fails, so the next rebuild needs
        // a fresh run of failures.
        errorCount = 0;
        needsReset = false;

    }

    /**
     * Initializes once, then polls every 200 ms until stopped, rebuilding the codec whenever
     * needsReset is set. It releases the codec on the way out, whether it stopped normally or hit
     * an exception.
     */
    @Override
    public void run() {
        try {

            try {

                initialize();
                try {
                    // Priority changes are best effort; a SecurityException or similar is ignored
                    // and the loop continues.
                    this.setPriority(Thread.MIN_PRIORITY);
                } catch (Throwable e) {
                }
                if (autoTerminate) {
                    host.log(5, "EVENT,opus thread autoterminated");
                    release();

                    stopped = true;
                }
                while (!stopped) {

                    // The flag is cleared before the rebuild so a failure reported during
                    // retryInit triggers another pass. Priority is raised only while the rebuild
                    // runs.
                    if (needsReset) {

                        needsReset = false;
                        try {
                            this.setPriority(Thread.NORM_PRIORITY);
                        } catch (Throwable e) {
                        }
                        retryInit();
                        try {
                            this.setPriority(Thread.MIN_PRIORITY);
                        } catch (Throwable e) {
                        }

                    }

                    // A reset request waits at most about one sleep period, 200 ms, before it is
                    // acted on.
                    host.sleepMs(200);

                }

            } catch (Throwable e) {
                {
                    host.opusFailed = true;
                    host.logException(3, "opus.run", e);
                }
            }

            try {
                host.log(5, "EVENT,opus thread terminated");
                // release skips handles that are already NO_HANDLE, so after an earlier release
                // this call only logs and sets state and stopped again.
                release();

                stopped = true;
            } catch (Throwable e) {
            }

        } catch (Throwable e) {
            PhoneCore.printFatal("FATALCATCH: ggcr");
        }
    }

    /**
     * Tries in order: a numbered copy already in the cache directory, then a fresh copy of the
     * cached plain file, then the plain file itself. After that it downloads the library from the
     * code base or server URL into the plain file, then loads a numbered copy of it or the plain
     * file. loc records how far it got for the final exception log. It returns true on the first
     * System.load that succeeds.
     */
    boolean loadLibraryFromWeb(final String sLibraryName) {
        int loc = 0;
        String sCacheDir = "";
        try {
            host.log(5, "EVENT,opus load from web starting...");
            loc = 1;
            // The download name may use the host's extension override, while the cached file name
            // always uses the platform extension.
            String sLibName = sLibraryName + ".";
            if (host.libExtensionOverride.length() > 0) {
                sLibName += host.libExtensionOverride;
            } else {
                sLibName += host.getLibExtension();
            }

            String sLibOnlyName = sLibraryName + "." + host.getLibExtension();

            {
                // An empty cache directory falls back to the user's home directory, and a trailing
                // separator is added when missing.
                sCacheDir = host.cacheDir;
                if (sCacheDir.length() < 1) {
                    sCacheDir = System.getProperty("user.home");
                }

                if (sCacheDir.length() > 0) {
                    if (sCacheDir.charAt(sCacheDir.length() - 1) != host.pathSeparator.charAt(0)) {
                        sCacheDir += host.pathSeparator;
                    }
                }

                // Copy numbers cycle through 1 to 8. For example, an index of 8 increments to 9
                // and wraps to 1, giving a temp name like the library name + "1" + extension.
                if (++host.libCopyIndex > 8) {
                    host.libCopyIndex = 1;
                }
                String sTempLibName = sLibraryName + host.intToString(host.libCopyIndex) + "." + host.getLibExtension();

                host.log(5, "EVENT,opus load from web checking file cache1 " + sCacheDir + sTempLibName);
                // The numbered copy is loaded directly only if the host reports that it exists and
                // that it is not locked.
                if (host.fileExists(sCacheDir + sTempLibName, 50000) && !host.isFileLocked(sCacheDir + sTempLibName)) {

                    try {
                        host.log(5, "EVENT,opus load from web load from file cache1 " + sCacheDir + sTempLibName);
                        System.load(sCacheDir + sTempLibName);
                        host.log(5, "EVENT,opus loaded1 from " + sCacheDir + sTempLibName);
                        return true;
                    } catch (Throwable e) {
                        {
                            host.logException(3, "opusloadlib0 from " + sCacheDir + sTempLibName, e);
                        }
                    }
                }

                host.log(5, "EVENT,opus load from web checking file cache2 " + sCacheDir + sLibOnlyName);
                // When the plain cached file exists and is unlocked, it is first copied to the
                // numbered name and loaded from there. If the copy or the load fails, the plain
                // file is loaded directly.
                if (host.fileExists(sCacheDir + sLibOnlyName, 50000)) {
                    if (!host.isFileLocked(sCacheDir + sLibOnlyName)) {
                        host.log(5, "EVENT,opus load from web copy file cache2 " + sCacheDir + sLibOnlyName);
                        if (host.copyFile(sCacheDir + sLibOnlyName, sCacheDir + sTempLibName)) {

                            try {
                                host.log(5, "EVENT,opus load from web load file cache2 " + sCacheDir + sLibOnlyName);
                                System.load(sCacheDir + sTempLibName);
                                host.log(5, "EVENT,opus loaded2 from " + sCacheDir + sTempLibName);

                                return true;
                            } catch (Throwable e) {
                                {
                                    host.logException(3, "loadlib1 from " + sCacheDir + sTempLibName, e);
                                }
                            }
                        }
                        {
                            try {
                                host.log(5, "EVENT,opus load from web load file cache3 " + sCacheDir + sLibOnlyName);
                                System.load(sCacheDir + sLibOnlyName);

                                host.log(5, "EVENT,opus loaded3 from " + sCacheDir + sLibOnlyName);
                                return true;
                            } catch (Throwable e) {
                                {
                                    host.logException(3, "loadlib2 from " + sCacheDir + sLibOnlyName, e);
                                }
                            }
                        }
                    }
                }

                loc = 2;

                host.log(5, "EVENT,opus load from web 3");

                loc = 510;
                InputStream oInputStream = null;
                String sFile = "";

                String sBaseURL = host.getCodeBasePath();

                host.log(5, "EVENT,opus load from web4  " + sBaseURL);

                // An empty code base, or one beginning with "file", is replaced by the server URL,
                // since the library must come from a network location.
                if (sBaseURL.length() < 1 || sBaseURL.indexOf("file") == 0) {
                    sBaseURL = host.serverUrl + "/";
                }

                if (sBaseURL.length() > 0) {
                    if (sBaseURL.charAt(sBaseURL.length() - 1) != '/') {
                        // A base that has backslashes but no forward slashes is treated as a
                        // Windows path and gets a backslash appended; every other base gets a
                        // forward slash.
                        if (sBaseURL.indexOf("/") < 0 && sBaseURL.indexOf("\\") > 0) {
                            sBaseURL += "\\";
                        } else {
                            sBaseURL += "/";
                        }
                    }
                }

                sFile = sBaseURL + sLibName;

                loc = 511;
                // Timeouts of 6 s to connect and 14 s to read keep a stalled server from holding
                // the thread, and with it the host's opusLock, indefinitely.
                URLConnection oCon = host.toUrl(sFile).openConnection();

                loc = 512;
                oCon.setAllowUserInteraction(false);

                oCon.setConnectTimeout(6000);
                oCon.setReadTimeout(14000);

                loc = 513;

                host.log(5, "EVENT,opus load from web5");

                // A failure to open the stream is logged here and leaves oInputStream null, which
                // leads to the fallback below.
                try {
                    loc = 514;
                    oInputStream = oCon.getInputStream();
                } catch (Throwable e) {
                    host.logException(3, "loadlib from " + sFile, e);
                }

                loc = 515;

                // The second attempt uses the server URL directly, unless the literal host name
                // appears in sFile after its first character. This attempt has no local catch, so
                // its failure ends in the outer catch and returns false.
                if (oInputStream == null && sFile.indexOf("phone-server.example") < 1) {
                    host.log(5, "EVENT,opus load from web6");
                    loc = 516;

                    sBaseURL = host.serverUrl;
                    sFile = sBaseURL + "/" + sLibName;
                    URL oURL = host.toUrl(sFile);
                    loc = 517;
                    oCon = oURL.openConnection();
                    oCon.setConnectTimeout(6000);
                    oCon.setReadTimeout(14000);

                    loc = 518;
                    oInputStream = oCon.getInputStream();
                }

                loc = 519;

                if (oInputStream == null) {
                    host.log(3, "WARNING,opus cannot download " + sFile);
                    return false;
                } else {
                    host.log(5, "EVENT,opus download from " + sFile);
                }

                loc = 520;

                DataInputStream oInputStream2 = new DataInputStream(new BufferedInputStream(oInputStream));
                host.log(5, "EVENT,opus load from web6");

                loc = 3;
                // The download overwrites the plain cached file, which then feeds the same
                // copy-then-load sequence used for cached files.
                File oFile = new File(sCacheDir + sLibOnlyName);

                loc = 4;
                OutputStream oOutputStream = new FileOutputStream(oFile);

                loc = 5;
                byte[] buf = new byte[1024];

                int len;
                // Copies in 1 KB chunks until read returns -1 at end of stream; a 0 result would
                // also end the loop.
                while ((len = oInputStream2.read(buf)) > 0) {
                    oOutputStream.write(buf, 0, len);
                }

                // Close failures are ignored, since the file has been fully written by this point.
                try {
                    loc = 6;
                    oInputStream2.close();
                    oInputStream.close();

                    loc = 66;
                    oOutputStream.close();
                } catch (Throwable e) {
                }

                loc = 7;
                host.log(5, "EVENT,opus load from web7 from " + sCacheDir + sLibOnlyName + " to " + sCacheDir + sTempLibName);
                if (host.copyFile(sCacheDir + sLibOnlyName, sCacheDir + sTempLibName)) {

                    try {
                        host.log(5, "EVENT,opus load from web8");
                        System.load(sCacheDir + sTempLibName);

                        host.log(5, "EVENT,opus loaded5 from " + sCacheDir + sTempLibName);
                        return true;
                    } catch (Throwable e) {
                        {
                            host.logException(3, "loadlib5 from " + sCacheDir + sTempLibName, e);
                        }
                    }
                }
                try {

                    host.log(5, "EVENT,opus load from web9");
                    System.load(sCacheDir + sLibOnlyName);

                    host.log(5, "EVENT,opus loaded6 from " + sCacheDir + sLibOnlyName);
                    return true;
                } catch (Throwable e) {
                    {
                        host.logException(3, "opusloadlib6 from " + sCacheDir + sLibOnlyName, e);

                        host.log(5, "EVENT,opus load from web ready");
                        loc = 77;
                        return false;
                    }
                }

            }
        } catch (Throwable e) {
            {
                if (host.logLevel > 3) {
                    host.logException(3, "loadlib from " + sCacheDir + " (" + host.intToString(loc) + ")", e);
                }

            }
            return false;
        }

    }

    /**
     * Chooses the 32- or 64-bit library name, then tries sources in an order set by host flags.
     * With loadLibFromWeb set, the order is web, then system, then bundled. Otherwise it tries
     * system first, then the bundled library if allowed, then web, then bundled again. It returns
     * false without trying anything if host.opusFailed is already set.
     */
    boolean loadLibrary() {
        int loc = 0;
        try {
            host.log(5, "EVENT,opus instance initx");
            loc = 1;
            if (host.opusFailed) {
                return false;
            }
            {
                String tsLibraryName = "op";
                String sLibraryName = "";
                if (host.verbose) {
                    if (host.isMac()) {
                        host.log(5, "EVENT,ismac: yes");
                    } else {
                        host.log(5, "EVENT,ismac: no");
                    }

                    if (host.use32BitJniLib) {
                        host.log(5, "EVENT,use32bitjnlib: yes");
                    } else {
                        host.log(5, "EVENT,use32bitjnlib: no");
                    }
                }

                // && binds tighter than ||, so the 32-bit name is chosen on any 32-bit JVM, or on
                // a Mac when use32BitJniLib is set.
                if (host.is32BitJvm() || host.isMac() && host.use32BitJniLib) {
                    sLibraryName = tsLibraryName + "x32";
                } else {
                    sLibraryName = tsLibraryName + "x64";
                }

                loc = 2;
                long tLibStartTime = PhoneCore.currentTime();

                if (host.isTrue(host.loadLibFromWeb)) {

                    host.log(5, "EVENT,opus load from web " + host.loadLibFromWeb);
                    if (loadLibraryFromWeb(sLibraryName) || host.loadSystemLibrary(sLibraryName) || host.loadBundledLibrary(sLibraryName)) {
                        // loaded
                    } else {
                        host.log(5, "EVENT,opus  load from web failed");
                        return false;
                    }

                } else {

                    host.log(5, "EVENT,opus load from system " + sLibraryName);
                    if (host.loadSystemLibrary(sLibraryName)) {

                    } else {
                        if (host.bundledLibFirst || host.bundledLibAllowed) {

                            if (host.loadBundledLibrary(sLibraryName)) {
                                // loaded
                            } else {
                                if (loadLibraryFromWeb(sLibraryName) || host.loadBundledLibrary(sLibraryName)) {
                                    // loaded
                                } else {
                                    host.log(5, "EVENT,opus load from system finished");
                                    return false;
                                }
                            }
                        } else {
                            if (loadLibraryFromWeb(sLibraryName) || host.loadBundledLibrary(sLibraryName)) {
                                // loaded
                            } else {
                                host.log(5, "EVENT,opus load from system finished");
                                return false;
                            }
                        }

                    }

                }

                // A load that takes more than 10 s counts as a failure even though the library is
                // loaded; initialize then sets state -1 and host.opusFailed.
                if (PhoneCore.currentTime() - tLibStartTime > 10000) {
                    loc = 3456;
                    host.log(5, "WARNING,opus download took too much time to complete " + host.longToString(PhoneCore.currentTime() - tLibStartTime));
                    return false;
                }

                loc = 3;
                host.log(5, "EVENT,opus load ready");
            }
            return true;
        } catch (Throwable e) {
            {
                if (host.logLevel > 3) {
                    host.logException(3, "opus Load " + host.intToString(loc), e);
                }

            }
            return false;
        }

    }

    /**
     * Must be called once, before any coding, with the host and the codec role. r_type picks a
     * preset: -109 gives 8 kHz narrowband, 10 kbit/s, FEC off. -1012 gives 24 kHz super-wideband,
     * 20 kbit/s. -1013 gives 48 kHz fullband, 40 kbit/s. Anything else gives 16 kHz wideband, 20
     * kbit/s. Host settings of 0 or more then override the preset, and the thread starts last.
     */
    public void setup(PhoneCore host, boolean _IsEncoder, int r_type) {
        try {
            this.host = host;

            this.isEncoder = _IsEncoder;

            if (this.isEncoder) {
                host.log(5, "EVENT,opus encoder preinit " + host.intToString(r_type));
            } else {
                host.log(5, "EVENT,opus decorder preinit " + host.intToString(r_type));
            }

            switch (r_type) {
                case -109:
                    this.sampleRate = 8000;
                    complexity = 6;
                    kbits = 10;
                    bandwidthSetting = NARROWBAND;
                    inbandFec = 0;
                    break;
                case -1012:
                    this.sampleRate = 24000;
                    complexity = 10;
                    kbits = 20;
                    bandwidthSetting = SUPERWIDEBAND;
                    inbandFec = 1;
                    break;
                case -1013:
                    this.sampleRate = 48000;
                    complexity = 10;
                    kbits = 40;
                    bandwidthSetting = FULLBAND; // use fullband mode at start
                    inbandFec = 1;
                    break;
                default:
                    this.sampleRate = 16000;
                    complexity = 8;
                    kbits = 20;
                    bandwidthSetting = WIDEBAND;
                    inbandFec = 1;
                    break;
            }

            // On a host reporting a CPU speed below 4000, complexity drops by 2; the default
            // preset goes from 8 to 6, for example.
            if (host.getCpuSpeed() < 4000) {
                complexity -= 2;
            }

            // Auto bandwidth is applied before the opusBandwidth override, so an explicit
            // bandwidth from the host still wins.
            if (host.autoBandwidth > 0)
            {
                bandwidthSetting = Opus.AUTO_BANDWIDTH;
            }

            if (host.inbandFecSetting >= 0) {
                inbandFec = host.inbandFecSetting;
            }

            if (host.dtxSetting >= 0) {
                dtx = host.dtxSetting;
            }

            // With an audio filter active, DTX is forced on unless dtxSetting is exactly 0, so the
            // default -1 also turns it on.
            if (host.dtxSetting != 0 && host.audioFilter > 0)
            {
                dtx = 1;
            }

            if (host.vbrSetting >= 0) {
                vbr = host.vbrSetting;
            }

            if (host.encoderSampleRate >= 0) {
                sampleRate = host.encoderSampleRate;
            }

            if (host.bitrateSetting >= 0) {
                kbits = host.bitrateSetting;
            }

            if (host.opusBandwidth >= 0) {
                bandwidthSetting = host.opusBandwidth;
            }

            if (host.packetLossSetting >= 0) {
                packetLossPerc = host.packetLossSetting;
            }

            // This override comes after the CPU-speed reduction, so an explicit complexity is used
            // unchanged.
            if (host.complexitySetting >= 0) {
                complexity = host.complexitySetting;
            }

            start();

        } catch (Throwable e) {
            this.host.opusFailed = true;
            this.host.logException(3, "opus.init", e);
        }

    }

    /**
     * Creates the encoder or decoder from the fields set by setup and applies the encoder
     * settings. Any existing handle is destroyed first so that a rebuild from retryInit replaces
     * it. It returns false if creation yields NO_HANDLE or an exception occurs. The return codes
     * of the setter calls are not checked.
     */
    boolean initCodec() {
        try {
            host.log(5, "EVENT, opus initialising");
            if (this.isEncoder) {
                if (encoderHandle != NO_HANDLE) {
                    Opus.encoder_destroy(encoderHandle);
                }
                encoderHandle = Opus.encoder_create(sampleRate, channels);

                if (encoderHandle == NO_HANDLE) {
                    return false;
                }

                String sBandWidthDesc = "auto";

                bandwidth = AUTO_BANDWIDTH;

                // Both the short codes 0 to 4 and the band constants map to a band; any other
                // value keeps AUTO_BANDWIDTH.
                switch (bandwidthSetting) {
                    case 0: case Opus.NARROWBAND:
                        bandwidth = Opus.NARROWBAND;
                        sBandWidthDesc = "NARROWBAND";
                        break;
                    case 1: case Opus.MEDIUMBAND:
                        bandwidth = Opus.MEDIUMBAND;
                        sBandWidthDesc = "MEDIUMBAND";
                        break;
                    case 2: case Opus.WIDEBAND:
                        bandwidth = Opus.WIDEBAND;
                        sBandWidthDesc = "WIDEBAND";
                        break;
                    case 3: case Opus.SUPERWIDEBAND:
                        bandwidth = Opus.SUPERWIDEBAND;
                        sBandWidthDesc = "SUPERWIDEBAND";
                        break;
                    case 4: case Opus.FULLBAND:
                        bandwidth = Opus.FULLBAND;
                        sBandWidthDesc = "FULLBAND";
                        break;
                }

                Opus.encoder_set_bandwidth(encoderHandle, bandwidth);

                this.bitrate = kbits;

                // Worked values: kbits 32 becomes 32000, 1500 stays 1500 bit/s, and 0 becomes 0
                // and is then raised to 500. The result is always clamped to 500 to 512000 bit/s.
                if (this.bitrate < 1000) {
                    this.bitrate = this.bitrate * 1000;
                }

                if (this.bitrate < 500) {
                    this.bitrate = 500;
                }

                if (this.bitrate > 512000) {
                    this.bitrate = 512000;
                }

                int loggedBitrate = this.bitrate;

                // With auto bandwidth at level 2 or more and no explicit bitrate, the encoder
                // keeps its own default bitrate, and the log shows -9 in its place.
                if (host.autoBandwidth >= 2 && host.bitrateSetting <= 0) {
                    loggedBitrate = -9;
                } else {
                    Opus.encoder_set_bitrate(encoderHandle, bitrate);
                }

                Opus.encoder_set_complexity(encoderHandle, complexity);
                Opus.encoder_set_inband_fec(encoderHandle, inbandFec);
                Opus.encoder_set_packet_loss_perc(encoderHandle, packetLossPerc);
                Opus.encoder_set_dtx(encoderHandle, dtx);

                if (vbr >= 0) {
                    Opus.encoder_set_vbr(encoderHandle, vbr);
                }

                // The encoder is asked for its actual bandwidth for the log; a value outside the
                // five band codes is logged as AUTO.
                int cur_bandwidth = Opus.encoder_get_bandwidth(encoderHandle);

                String sCurBandWidthDesc = "AUTO";

                switch (cur_bandwidth) {
                    case Opus.NARROWBAND:
                        sCurBandWidthDesc = "NARROWBAND";
                        break;
                    case Opus.MEDIUMBAND:
                        sCurBandWidthDesc = "MEDIUMBAND";
                        break;
                    case Opus.WIDEBAND:
                        sCurBandWidthDesc = "WIDEBAND";
                        break;
                    case Opus.SUPERWIDEBAND:
                        sCurBandWidthDesc = "SUPERWIDEBAND";
                        break;
                    case Opus.FULLBAND:
                        sCurBandWidthDesc = "FULLBAND";
                        break;
                }

                String sDetails = "";
                if (host.verbose) {
                    sDetails = ", VBR: " + host.intToString(vbr);
                    sDetails += ", DTX: " + host.intToString(dtx);
                    sDetails += ", FEC: " + host.intToString(inbandFec);
                    sDetails += ", packetloss: " + host.intToString(packetLossPerc);
                    sDetails += ", complexity: " + host.intToString(complexity);
                    sDetails += ", bitrate: " + host.intToString(loggedBitrate);
                }

                host.log(5, "EVENT, opus encoder init with samplerate: " + host.intToString(sampleRate) + ",bandwidth: " + sBandWidthDesc + " " + sCurBandWidthDesc + ", kbits: " + host.intToString(kbits) + sDetails);

                return true;
            } else {
                if (decoderHandle != NO_HANDLE) {
                    Opus.decoder_destroy(decoderHandle);
                }
                decoderHandle = Opus.decoder_create(sampleRate, channels);

                if (decoderHandle == NO_HANDLE) {
                    return false;
                }

                host.log(5, "EVENT, opus decoder init with samplerate: " + host.intToString(sampleRate) + ", channels: " + host.intToString(channels));
                return true;
            }
        } catch (Throwable e) {
            host.logException(3, "opus.InitInner", e);
            return false;
        }
    }

    /**
     * inBuf holds inLen bytes of 16-bit PCM, and inLen / 2 is passed as the frame size, which is
     * the sample count for the default mono setup. For example, 20 ms at 16 kHz is 640 bytes,
     * giving 320 samples. It returns the encoded length in bytes, or 0 when the codec is not
     * ready, the input is empty, or encoding fails.
     */
    public synchronized int encodeFrame(byte[] inBuf, int inLen, byte[] outBuf) {

        try {

            if (state != 4) {
                return 0;
            }

            if (inLen < 1) {
                host.log(3, "ERROR,invalid opus packet length on encode " + host.intToString(inLen));
                return 0;
            }

            int ret = 0;

            if (encoderHandle == NO_HANDLE) {
                return 0;
            }

            ret = Opus.encode(encoderHandle, inBuf, 0, inLen / 2, outBuf, Opus.MAX_PACKET_BYTES);

            // Only positive results count as success. After more than 10 consecutive failures, the
            // run loop is asked to rebuild the codec.
            if (ret < 1) {
                if (++errorCount > 10) {
                    needsReset = true;
                }
                host.log(5, "ERROR, opus encode error " + host.intToString(ret) + " for " + host.intToString(inLen) + " bytes");
                return 0;
            } else {
                errorCount = 0;
            }

            return ret;

        } catch (Throwable e) {

            host.logException(3, "opusencode", e);

            if (++errorCount > 10) {
                needsReset = true;
            }

            return 0;
        }

    }

    /**
     * Decodes one packet into 16-bit PCM and returns the number of output bytes, or 0. For
     * example, a 20 ms packet at 48 kHz reports 960 samples; tlen is 1920, decode returns 960, and
     * the method returns 1920 bytes. fec is passed through as the native decodeFec flag.
     */
    public synchronized int decodeFrame(byte[] inBuf, int inLen, byte[] outBuf, int fec) {

        try {

            if (state != 4) {
                return 0;
            }

            if (inLen < 1) {
                host.log(3, "ERROR,invalid opus packet length on decode " + host.intToString(inLen));
                return 0;
            }

            int ret = 0;

            if (decoderHandle == NO_HANDLE) {
                return 0;
            }

            int tlen = 2 * Opus.decoder_get_nb_samples(decoderHandle, inBuf, 0, inLen);

            ret = Opus.decode(decoderHandle, inBuf, 0, inLen, outBuf, tlen, fec);

            if (ret > 0) {

                // Successful FEC decodes are counted on the host.
                if (fec > 0) {
                    host.fecFrameCount++;
                }
                errorCount = 0;

                return 2 * ret;

            } else {
                // Decode failures allow 15 in a row before a rebuild is requested, while
                // exceptions use the limit of 10 below.
                if (++errorCount > 15) {
                    needsReset = true;
                }
                return 0;
            }

        } catch (Throwable e) {

            host.logException(3, "opusdecode", e);
        }

        // Reached only after an exception, since every path in the try block returns.
        if (++errorCount > 10) {
            needsReset = true;
        }

        return 0;
    }

    // Free resources
    public synchronized void release() {

        // Setting state to 5 first makes later encodeFrame and decodeFrame calls return 0. Being
        // synchronized, release cannot run while either of them is inside a native call.
        try {
            host.log(5, "EVENT,opus destroy");

            state = 5;

            if (decoderHandle != NO_HANDLE) {
                // Each handle field is cleared before its native destroy, so no later path on this
                // instance sees the old value.
                long temp = decoderHandle;
                decoderHandle = NO_HANDLE;
                Opus.decoder_destroy(temp);
            }
            if (encoderHandle != NO_HANDLE) {
                long temp = encoderHandle;
                encoderHandle = NO_HANDLE;
                Opus.encoder_destroy(temp);
            }
            host.log(5, "EVENT,opus destroy finished");
            // Ends the run loop on its next poll.
            stopped = true;
        } catch (Throwable e) {
            host.logException(5, "opus.Destroy", e);
        }

    }
}
