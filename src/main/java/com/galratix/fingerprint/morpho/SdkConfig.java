/*
 * Keeps one process-wide set of fingerprint-device settings and session state: device and database
 * handles, acquisition and matching options, timing counters, UI text and a list of LabelPair
 * records. getInstance builds the single instance lazily and runs reset on it, so callers first
 * see the reset values, not the field initializers. The five *Enabled setters (image, command,
 * enrollment, code-quality, detect-quality) each keep a boolean and the matching bit of
 * callbackMask in step. setCallbackMask replaces the whole mask without touching those booleans.
 * Apart from setQualityLevel, every setter stores its value without checking it.
 */
package com.galratix.fingerprint.morpho;

import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.Coder;
import com.morpho.morphosmart.sdk.MatchingStrategy;
import com.morpho.morphosmart.sdk.MorphoDatabase;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoLogLevel;
import com.morpho.morphosmart.sdk.MorphoLogMode;
import com.morpho.morphosmart.sdk.SecurityLevel;
import com.morpho.morphosmart.sdk.StrategyAcquisitionMode;

import java.util.ArrayList;

public class SdkConfig {

    /**
     * Null until the first getInstance call, then the same object for the rest of the process.
     */
    private static SdkConfig instance;

    /**
     * The constructor is private, so this is the only way to obtain the config; every caller
     * shares the one instance.
     */
    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
            // reset overrides several initializer values. strict becomes false, retryCount becomes
            // 1, timeoutMs becomes 500 and maxAttempts becomes 2, where the initializers give
            // true, 0, 0 and 0.
            instance.reset();
        }
        return instance;
    }

    private MorphoDevice device = null;
    private MorphoDatabase database = null;
    private boolean connected = false;
    private DeviceFlags session = null;
    private boolean ready = true;
    private boolean available = false;
    /**
     * -1 means nothing is selected; reset restores it.
     */
    private int selectedIndex = -1;
    private String statusText = "N/A";
    private int retryCount = 0;
    private long timeoutMs = 0;
    private int maxAttempts = 0;
    private int offset = 0;
    private long startTime = 0;
    private long counter = 0;
    private String deviceName = "SAGEM PkComp";
    private long elapsed = 0;
    private int qualityLevel = 5;
    private int depth = 0;
    private Coder coder = Coder.MORPHO_DEFAULT_CODER;
    private SecurityLevel securityLevel = SecurityLevel.FFD_SECURITY_LEVEL_LOW_HOST;
    private MatchingStrategy matchingStrategy = MatchingStrategy.MORPHO_STANDARD_MATCHING_STRATEGY;
    private StrategyAcquisitionMode acquisitionMode = StrategyAcquisitionMode.MORPHO_ACQ_EXPERT_MODE;
    private boolean useCache = true;
    private boolean locked = false;
    /**
     * The initializer says true, but getInstance always calls reset, which sets it to false, so a
     * fresh instance reports false.
     */
    private boolean strict = true;
    private int threshold = 0;
    private MorphoLogLevel logLevel = MorphoLogLevel.MORPHO_LOG_NOLOG;
    private MorphoLogMode logMode = MorphoLogMode.MORPHO_LOG_DISABLE;
    private boolean imageEnabled = true;
    private boolean commandEnabled = true;
    private boolean enrollmentEnabled = true;
    private boolean detectQualityEnabled = true;
    private boolean codeQualityEnabled = true;
    private boolean sandboxed = false;
    private boolean ignoreErrors = false;
    private ScanMode scanMode = ScanMode.Normal_0;
    /**
     * Starts with all five event bits set, matching the five *Enabled flags, which also start as
     * true.
     */
    private int callbackMask = (CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue() |
            CallbackMask.MORPHO_CALLBACK_ENROLLMENT_CMD.getValue() |
            CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue() |
            CallbackMask.MORPHO_CALLBACK_CODEQUALITY.getValue() |
            CallbackMask.MORPHO_CALLBACK_DETECTQUALITY.getValue());
    private String labelText = "";
    private String pathText = "";
    /**
     * volatile, so a value written through setRunning on one thread is seen by other threads
     * reading isRunning.
     */
    private volatile boolean running = false;
    private ArrayList<LabelPair> records = new ArrayList<>();

    public StrategyAcquisitionMode getAcquisitionMode() {
        return acquisitionMode;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getRecords.
     */
    public void setRecords(ArrayList<LabelPair> records) {
        this.records = records;
    }

    private SdkConfig() {
    }

    public int getDepth() {
        return depth;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setConnected(boolean b) {
        this.connected = b;
    }

    public boolean isCodeQualityEnabled() {
        return codeQualityEnabled;
    }

    public void setAcquisitionMode(StrategyAcquisitionMode streamMode) {
        this.acquisitionMode = streamMode;
    }

    public boolean isDetectQualityEnabled() {
        return detectQualityEnabled;
    }

    public void setDepth(int qualityThreshold) {
        this.depth = qualityThreshold;
    }

    public boolean isEnrollmentEnabled() {
        return enrollmentEnabled;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public boolean isCommandEnabled() {
        return commandEnabled;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSandboxed() {
        return sandboxed;
    }

    public boolean isStrict() {
        return strict;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public boolean isImageEnabled() {
        return imageEnabled;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    /**
     * Drops the device, database and session references and restores the defaults listed here.
     * callbackMask, pathText, running and acquisitionMode are left as they are. So after
     * setImageEnabled(false) then reset, imageEnabled reads true while the image bit in
     * callbackMask stays cleared.
     */
    public void reset() {
        device = null;
        database = null;
        setConnected(false);
        session = null;
        ready = true;
        available = false;
        selectedIndex = -1;
        labelText = "";
        // Installs a new empty list rather than clearing the old one, so a list the caller passed
        // in or fetched earlier keeps its entries.
        records = new ArrayList<>();
        retryCount = 1;
        timeoutMs = 500;
        maxAttempts = 2;
        offset = 0;
        startTime = 0;
        counter = 0;
        deviceName = "SAGEM PkComp";
        elapsed = 0;
        qualityLevel = 5;
        depth = 0;
        setCoder(Coder.MORPHO_DEFAULT_CODER);
        securityLevel = SecurityLevel.FFD_SECURITY_LEVEL_LOW_HOST;
        matchingStrategy = MatchingStrategy.MORPHO_STANDARD_MATCHING_STRATEGY;
        useCache = true;
        locked = false;
        strict = false;
        threshold = 0;
        imageEnabled = true;
        commandEnabled = true;
        enrollmentEnabled = true;
        detectQualityEnabled = true;
        codeQualityEnabled = true;
        sandboxed = false;
        ignoreErrors = false;
        scanMode = ScanMode.Normal_0;
        statusText = "N/A";
        logLevel = MorphoLogLevel.MORPHO_LOG_NOLOG;
        logMode = MorphoLogMode.MORPHO_LOG_DISABLE;
    }

    public void setLocked(boolean b) {
        this.locked = b;
    }

    /**
     * OR adds the code-quality bit and AND with its complement removes only that bit, leaving the
     * other event bits unchanged. Repeating a call with the same value changes nothing.
     */
    public void setCodeQualityEnabled(boolean b) {
        this.codeQualityEnabled = b;
        if (b) {
            callbackMask |= CallbackMask.MORPHO_CALLBACK_CODEQUALITY.getValue();
        } else {
            callbackMask &= ~CallbackMask.MORPHO_CALLBACK_CODEQUALITY.getValue();
        }
    }

    public void setDetectQualityEnabled(boolean b) {
        detectQualityEnabled = b;
        if (b) {
            callbackMask |= CallbackMask.MORPHO_CALLBACK_DETECTQUALITY.getValue();
        } else {
            callbackMask &= ~CallbackMask.MORPHO_CALLBACK_DETECTQUALITY.getValue();
        }
    }

    public void setEnrollmentEnabled(boolean b) {
        enrollmentEnabled = b;
        if (b) {
            callbackMask |= CallbackMask.MORPHO_CALLBACK_ENROLLMENT_CMD.getValue();
        } else {
            callbackMask &= ~CallbackMask.MORPHO_CALLBACK_ENROLLMENT_CMD.getValue();
        }
    }

    public void setCommandEnabled(boolean b) {
        commandEnabled = b;
        if (b) {
            callbackMask |= CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue();
        } else {
            callbackMask &= ~CallbackMask.MORPHO_CALLBACK_COMMAND_CMD.getValue();
        }
    }

    public void setReady(boolean b) {
        this.ready = b;
    }

    /**
     * Overwrites every bit at once and updates none of the five *Enabled booleans, so they can
     * disagree with the mask until one of their setters runs.
     */
    public void setCallbackMask(int eventMask) {
        this.callbackMask = eventMask;
    }

    public void setCoder(Coder coder) {
        this.coder = coder;
    }

    public void setRunning(boolean b) {
        this.running = b;
    }

    public int getCallbackMask() {
        return callbackMask;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public Coder getCoder() {
        return coder;
    }

    public void setOffset(int scanIndex) {
        this.offset = scanIndex;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public int getOffset() {
        return offset;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public long getCounter() {
        return counter;
    }

    public void setStatusText(String sb) {
        this.statusText = sb;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSandboxed(boolean b) {
        this.sandboxed = b;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setStrict(boolean b) {
        this.strict = b;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }


    public void setUseCache(boolean b) {
        this.useCache = b;
    }

    public MorphoLogLevel getLogLevel() {
        return logLevel;
    }

    public void setImageEnabled(boolean b) {
        this.imageEnabled = b;
        if (b) {
            callbackMask |= CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue();
        } else {
            callbackMask &= ~CallbackMask.MORPHO_CALLBACK_IMAGE_CMD.getValue();
        }
    }


    public MorphoLogMode getLogMode() {
        return logMode;
    }

    public void setLogLevel(MorphoLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getLabelText() {
        return labelText;
    }


    public void setLogMode(MorphoLogMode logMode) {
        this.logMode = logMode;
    }

    public MatchingStrategy getMatchingStrategy() {
        return matchingStrategy;
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    public void setMatchingStrategy(MatchingStrategy matchingStrategy) {
        this.matchingStrategy = matchingStrategy;
    }

    public String getPathText() {
        return pathText;
    }

    /**
     * Values in 0..10, both ends included, are stored as given. Anything else goes through
     * floorMod, which always lands in 0..9: 15 becomes 5, 20 becomes 0, and -3 becomes 7 because
     * floorMod never returns a negative here. Returns the value actually stored.
     */
    public int setQualityLevel(int qualityLevel) {
        // values outside 0..10 are reduced modulo 10
        if (qualityLevel < 0 || qualityLevel > 10) {
            qualityLevel = Math.floorMod(qualityLevel, 10);
        }
        return this.qualityLevel = qualityLevel;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setPathText(String pathText) {
        this.pathText = pathText;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public MorphoDatabase getDatabase() {
        return database;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public MorphoDevice getDevice() {
        return device;
    }

    public void setDatabase(MorphoDatabase database) {
        this.database = database;
    }

    public DeviceFlags getSession() {
        return session;
    }

    public void setDevice(MorphoDevice device) {
        this.device = device;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setSession(DeviceFlags f) {
        this.session = f;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setAvailable(boolean b) {
        this.available = b;
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Returns the live list, not a copy. Because reset swaps in a new list, a reference fetched
     * before reset no longer tracks the config.
     */
    public ArrayList<LabelPair> getRecords() {
        return records;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public void setSecurityLevel(SecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }
}
