/*
 * Holds the settings one network endpoint uses: identity strings, port and bind address, size and
 * timeout numbers, a set of accepted UIDs, many boolean switches and a nested SplitByDiffSettings.
 * A new instance starts from its field defaults, and then initDefaults fills the accepted-UID set.
 * copyFrom overwrites every instance field from another instance, and clone builds a fresh
 * instance and calls copyFrom. getInstance hands out one lazily created shared instance, but
 * callers such as AssociationServer use whatever instance they are given. Getters and setters do
 * no checking, and nothing apart from getInstance is synchronized.
 */
package app.viewer;

import java.util.HashSet;

public class ImplementationIdentity implements Cloneable {
	/**
	 * Created by the first getInstance call; nothing in this class resets it.
	 */
	private static ImplementationIdentity instance = null;

	// Text
	private String applicationContextUid = "1.2.840.10008.3.1.1.1";
	/**
	 * The identity strings are stored as given. applicationContextUid, just above, has no setter,
	 * so copyFrom is the only way it changes after construction.
	 */
	private String implementationClassUid = "1.3.6.1.4.1.18047.1.9999";
	private String applicationEntityTitle = "NLDICOMLIB";
	private String implementationVersionName = "NLDICOMLIB";
	private String implementationUid = "1.3.6.1.4.1.18047.1.9999.1";

	// Numbers
	private long timeoutMillis = 3000;
	/**
	 * Empty by default, which makes AssociationServer listen on every local address. It must not
	 * be null, because acceptConnections calls length() on it.
	 */
	private String bindAddress = "";
	/**
	 * Passed straight to ServerSocket, which rejects values outside 0 to 65535 and picks any free
	 * port for 0.
	 */
	private int port = 104;
	private int receiveBufferSize = 32768; // (32k default)
	private int maxPduLength = 99999;
	private int connectionTimeout = 0;
	private int shutdownDelay = 0;

	// Accepted UIDs
	private HashSet<String> acceptedUids = new HashSet<String>();

	/**
	 * verifyCalled through cancelEnabled all start true and have getters but no setters, so only
	 * copyFrom can change them.
	 */
	private boolean verifyCalled = true;
	private boolean verifyCalling = true;
	private boolean storageEnabled = true;
	private boolean findEnabled = true;
	private boolean moveEnabled = true;
	private boolean getEnabled = true;
	private boolean echoEnabled = true;
	private boolean cancelEnabled = true;

	// Flags
	private boolean natEnabled = true;
	/**
	 * Like the group above, natEnabled through lenientMode have only getters. strictMode and
	 * lenientMode both default to true.
	 */
	private boolean tlsEnabled = true;
	private boolean compressionEnabled = true;
	private boolean strictMode = true;
	private boolean lenientMode = true;

	// Misc
	private String customProperty = "";
	/**
	 * From primaryOnly on, each switch has both a getter and a setter.
	 */
	private boolean primaryOnly = true;
	private boolean sequenceEnabled = true;

	private boolean tagCheck = true;
	private boolean explicitVr = true;
	private boolean implicitVr = true;
	private boolean bigEndian = true;
	private boolean autoReconnect = false;
	private boolean deflateOnly = false;
	private boolean secureTransport = true;
	private boolean logEnabled = false;
	private boolean traceEnabled = false;
	private boolean retryOnFailure = false;
	private boolean keepAlive = true;
	private boolean streamingEnabled = false;
	private boolean debugMode = false;
	private boolean preserveOrder = false;
	private boolean skipPixelData = false;
	/**
	 * Plain stored counters that nothing in this class increments. copyFrom carries their current
	 * values, so a clone starts with the source's counts, e.g. sendCount 5 stays 5 in the copy.
	 */
	private int sendCount = 0;
	private int receiveCount = 0;

	// Transfer settings
	private SplitByDiffSettings transferSettings = new SplitByDiffSettings();

	private int maxRetries = 0;

	/**
	 * initDefaults runs after the field initializers, so the accepted-UID set is full before any
	 * caller sees the object.
	 */
	public ImplementationIdentity() {
		this.initDefaults();
	}

	/**
	 * Copies every instance field from other, which must not be null. The UID set is refilled
	 * rather than shared, and the transfer settings are copied into this instance's own object, so
	 * later changes to other do not reach this instance.
	 */
	public void copyFrom(ImplementationIdentity other) {
		this.applicationContextUid = other.applicationContextUid;
		this.implementationClassUid = other.implementationClassUid;
		this.applicationEntityTitle = other.applicationEntityTitle;
		this.implementationVersionName = other.implementationVersionName;
		this.implementationUid = other.implementationUid;
		this.timeoutMillis = other.timeoutMillis;
		this.bindAddress = other.bindAddress;
		this.port = other.port;
		this.receiveBufferSize = other.receiveBufferSize;
		this.maxPduLength = other.maxPduLength;
		this.connectionTimeout = other.connectionTimeout;
		this.shutdownDelay = other.shutdownDelay;
		// Cleared first so that UIDs present only in this instance do not survive the copy.
		this.acceptedUids.clear();
		for (String uid : other.acceptedUids) {
			this.acceptedUids.add(uid);
		}
		this.verifyCalled = other.verifyCalled;
		this.verifyCalling = other.verifyCalling;
		this.storageEnabled = other.storageEnabled;
		this.findEnabled = other.findEnabled;
		this.moveEnabled = other.moveEnabled;
		this.getEnabled = other.getEnabled;
		this.echoEnabled = other.echoEnabled;
		this.cancelEnabled = other.cancelEnabled;
		this.natEnabled = other.natEnabled;
		this.tlsEnabled = other.tlsEnabled;
		this.compressionEnabled = other.compressionEnabled;
		this.strictMode = other.strictMode;
		this.lenientMode = other.lenientMode;
		this.customProperty = other.customProperty;
		this.primaryOnly = other.primaryOnly;
		this.sequenceEnabled = other.sequenceEnabled;
		this.tagCheck = other.tagCheck;
		this.explicitVr = other.explicitVr;
		this.implicitVr = other.implicitVr;
		this.bigEndian = other.bigEndian;
		this.autoReconnect = other.autoReconnect;
		this.deflateOnly = other.deflateOnly;
		this.secureTransport = other.secureTransport;
		this.logEnabled = other.logEnabled;
		this.traceEnabled = other.traceEnabled;
		this.retryOnFailure = other.retryOnFailure;
		this.keepAlive = other.keepAlive;
		this.streamingEnabled = other.streamingEnabled;
		this.debugMode = other.debugMode;
		this.preserveOrder = other.preserveOrder;
		this.skipPixelData = other.skipPixelData;
		this.sendCount = other.sendCount;
		this.receiveCount = other.receiveCount;
		// Delegates to the nested object's own copyFrom, keeping this instance's
		// SplitByDiffSettings object instead of taking other's.
		this.transferSettings.copyFrom(other.transferSettings);
		this.maxRetries = other.maxRetries;
	}

	/**
	 * Builds the copy through the constructor and copyFrom rather than Object.clone, so the result
	 * is a plain ImplementationIdentity with its own UID set and transfer settings. The defaults
	 * that initDefaults loads are then replaced by this instance's set.
	 */
	@Override
	public Object clone() {
		ImplementationIdentity copy = new ImplementationIdentity();
		copy.copyFrom(this);
		return copy;
	}

	/**
	 * synchronized so that concurrent first calls create only one instance; every later call
	 * returns that same object.
	 */
	public static synchronized ImplementationIdentity getInstance() {
		if (instance == null) {
			instance = new ImplementationIdentity();
		}
		return instance;
	}

	/**
	 * Resets the accepted-UID set to the fixed default list below. Clearing first means the set
	 * ends up holding exactly this list, whatever it held before. Each setAcceptedUid call adds
	 * one string, and a repeated string would not add a second entry.
	 */
	private void initDefaults() {
		this.clearAcceptedUids();

		this.setAcceptedUid("1.2.840.10008.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.1.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.1.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.1.2.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.1.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.1.3.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.2.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.3.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.4.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.4.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.4.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.6.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.6.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.7", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.7.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.7.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.7.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.7.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.1.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.1.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.2.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.3.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.4.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.4.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.5.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.9.6.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.11.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.11.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.11.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.11.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.11.5", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.12.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.12.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.12.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.12.2.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.13.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.13.1.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.13.1.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.20", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.66", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.66.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.66.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.66.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.66.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.66.5", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.67", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.1.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.2.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.4.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.5.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.5.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.5.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.77.1.5.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.78.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.78.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.78.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.78.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.78.5", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.78.6", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.79.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.80.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.11", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.22", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.33", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.40", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.50", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.59", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.65", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.67", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.88.69", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.104.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.104.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.128", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.130", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.131", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.1", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.2", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.3", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.4", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.5", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.6", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.7", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.8", true);
		this.setAcceptedUid("1.2.840.10008.5.1.4.1.1.481.9", true);
	}

	public String getApplicationContextUid() {
		return this.applicationContextUid;
	}

	public String getImplementationClassUid() {
		return this.implementationClassUid;
	}

	public String getApplicationEntityTitle() {
		return this.applicationEntityTitle;
	}

	public String getImplementationVersionName() {
		return this.implementationVersionName;
	}

	public String getImplementationUid() {
		return this.implementationUid;
	}

	/**
	 * Milliseconds, so the default of 3000 is three seconds.
	 */
	public long getTimeoutMillis() {
		return this.timeoutMillis;
	}

	public String getBindAddress() {
		return this.bindAddress;
	}

	public int getPort() {
		return this.port;
	}

	public int getMaxPduLength() {
		return this.maxPduLength;
	}

	public int getConnectionTimeout() {
		return this.connectionTimeout;
	}

	public int getShutdownDelay() {
		return this.shutdownDelay;
	}

	public boolean isVerifyCalled() {
		return this.verifyCalled;
	}

	public boolean isVerifyCalling() {
		return this.verifyCalling;
	}

	public boolean isStorageEnabled() {
		return this.storageEnabled;
	}

	public boolean isFindEnabled() {
		return this.findEnabled;
	}

	public boolean isMoveEnabled() {
		return this.moveEnabled;
	}

	public boolean isGetEnabled() {
		return this.getEnabled;
	}

	public boolean isEchoEnabled() {
		return this.echoEnabled;
	}

	public boolean isCancelEnabled() {
		return this.cancelEnabled;
	}

	public boolean isNatEnabled() {
		return this.natEnabled;
	}

	public boolean isTlsEnabled() {
		return this.tlsEnabled;
	}

	public boolean isCompressionEnabled() {
		return this.compressionEnabled;
	}

	public boolean isStrictMode() {
		return this.strictMode;
	}

	public boolean isLenientMode() {
		return this.lenientMode;
	}

	/**
	 * An exact, case-sensitive string match against the set, so a UID with extra whitespace is not
	 * accepted.
	 */
	public boolean isAcceptedUid(String uid) {
		return this.acceptedUids.contains(uid);
	}

	public String getCustomProperty() {
		return this.customProperty;
	}

	public boolean isAutoReconnect() {
		return this.autoReconnect;
	}

	public boolean isDeflateOnly() {
		return this.deflateOnly;
	}

	public boolean isSecureTransport() {
		return this.secureTransport;
	}

	public boolean isLogEnabled() {
		return this.logEnabled;
	}

	public boolean isTraceEnabled() {
		return this.traceEnabled;
	}

	public boolean isRetryOnFailure() {
		return this.retryOnFailure;
	}

	public boolean isKeepAlive() {
		return this.keepAlive;
	}

	public boolean isStreamingEnabled() {
		return this.streamingEnabled;
	}

	public boolean isDebugMode() {
		return this.debugMode;
	}

	public boolean isPreserveOrder() {
		return this.preserveOrder;
	}

	public boolean isSkipPixelData() {
		return this.skipPixelData;
	}

	public int getMaxRetries() {
		return this.maxRetries;
	}

	public void setImplementationClassUid(String value) {
		this.implementationClassUid = value;
	}

	public void setApplicationEntityTitle(String value) {
		this.applicationEntityTitle = value;
	}

	public void setImplementationVersionName(String value) {
		this.implementationVersionName = value;
	}

	public void setImplementationUid(String value) {
		this.implementationUid = value;
	}

	/**
	 * Stored as given with no range check, so zero or negative values are kept too.
	 */
	public void setTimeoutMillis(long value) {
		this.timeoutMillis = value;
	}

	/**
	 * Accepts any value, but null would make acceptConnections fail when it calls length(); use ""
	 * for all addresses.
	 */
	public void setBindAddress(String value) {
		this.bindAddress = value;
	}

	/**
	 * Not checked here, e.g. setPort(70000) is stored and only rejected when acceptConnections
	 * creates the ServerSocket.
	 */
	public void setPort(int value) {
		this.port = value;
	}

	public void setReceiveBufferSize(int value) {
		this.receiveBufferSize = value;
	}

	public void setMaxPduLength(int value) {
		this.maxPduLength = value;
	}

	public void setConnectionTimeout(int value) {
		this.connectionTimeout = value;
	}

	public void setShutdownDelay(int value) {
		this.shutdownDelay = value;
	}

	/**
	 * Leaves the set empty, so isAcceptedUid returns false for every UID until entries are added
	 * again.
	 */
	public void clearAcceptedUids() {
		this.acceptedUids.clear();
	}

	/**
	 * true adds the UID, and a duplicate add changes nothing; false removes it, and removing an
	 * absent UID changes nothing.
	 */
	public void setAcceptedUid(String uid, boolean accepted) {
		if (accepted) {
			this.acceptedUids.add(uid);
		} else {
			this.acceptedUids.remove(uid);
		}
	}

	public int getSendCount() {
		return this.sendCount;
	}

	public int getReceiveCount() {
		return this.receiveCount;
	}

	public boolean isPrimaryOnly() {
		return this.primaryOnly;
	}

	public boolean isSequenceEnabled() {
		return this.sequenceEnabled;
	}

	public boolean isTagCheck() {
		return this.tagCheck;
	}

	public boolean isExplicitVr() {
		return this.explicitVr;
	}

	public boolean isImplicitVr() {
		return this.implicitVr;
	}

	public boolean isBigEndian() {
		return this.bigEndian;
	}

	/**
	 * Returns the live nested object, so changes the caller makes to it change this configuration
	 * too.
	 */
	public SplitByDiffSettings getTransferSettings() {
		return this.transferSettings;
	}

	public void setSendCount(int value) {
		this.sendCount = value;
	}

	public void setReceiveCount(int value) {
		this.receiveCount = value;
	}

	public void setPrimaryOnly(boolean value) {
		this.primaryOnly = value;
	}

	public void setSequenceEnabled(boolean value) {
		this.sequenceEnabled = value;
	}

	public void setTagCheck(boolean value) {
		this.tagCheck = value;
	}

	public void setExplicitVr(boolean value) {
		this.explicitVr = value;
	}

	public void setImplicitVr(boolean value) {
		this.implicitVr = value;
	}

	public void setBigEndian(boolean value) {
		this.bigEndian = value;
	}

	public void setAutoReconnect(boolean value) {
		this.autoReconnect = value;
	}

	public void setDeflateOnly(boolean value) {
		this.deflateOnly = value;
	}

	public void setCustomProperty(String value) {
		this.customProperty = value;
	}

	public void setSecureTransport(boolean value) {
		this.secureTransport = value;
	}

	public void setLogEnabled(boolean value) {
		this.logEnabled = value;
	}

	public void setTraceEnabled(boolean value) {
		this.traceEnabled = value;
	}

	public void setRetryOnFailure(boolean value) {
		this.retryOnFailure = value;
	}

	public void setKeepAlive(boolean value) {
		this.keepAlive = value;
	}

	public void setStreamingEnabled(boolean value) {
		this.streamingEnabled = value;
	}

	public void setDebugMode(boolean value) {
		this.debugMode = value;
	}

	public void setPreserveOrder(boolean value) {
		this.preserveOrder = value;
	}

	public void setSkipPixelData(boolean value) {
		this.skipPixelData = value;
	}

	public void setMaxRetries(int value) {
		this.maxRetries = value;
	}
}
