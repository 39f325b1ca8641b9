/*
 * Static registry of shared service objects that any class reaches through static getters. Each
 * field starts with a default object, except the authenticator, which starts null. Setters swap in
 * replacements without locking, and a replacement takes effect on the next getter call.
 */
package app.viewer;

public class Messages {
    protected static MessageBundle primaryLogger = new MessageBundle();
    protected static ImageRenderer networkHandler = new ImageRenderer();
    protected static TileCacheConfig transferHandler = new TileCacheConfig();
    /**
     * Declared as BufferPool but holding an ArrayPool. This field, transferHandler and
     * dataDictionary have no setters, so they keep their initial objects.
     */
    protected static BufferPool codecProvider = new ArrayPool();
    protected static RemoteStore dataDictionary = new LocalCacheResolver();
    /**
     * getAuthenticator returns null until setAuthenticator is called.
     */
    protected static KeyProvider authenticator = null;
    /**
     * The default logger drops every message, so AssociationServer's log lines only appear once
     * setMessageLogger installs an overriding subclass.
     */
    protected static MessageLogger messageLogger = new MessageLogger();
    protected static ServiceFactory factory = new ServiceFactory();

    public static MessageBundle getPrimaryLogger() {
        return primaryLogger;
    }

    public static MessageLogger getMessageLogger() {
        return messageLogger;
    }

    public static ServiceFactory getFactory() {
        return factory;
    }

    public static ImageRenderer getNetworkHandler() {
        return networkHandler;
    }

    public static TileCacheConfig getTransferHandler() {
        return transferHandler;
    }

    public static BufferPool getCodecProvider() {
        return codecProvider;
    }

    public static RemoteStore getDataDictionary() {
        return dataDictionary;
    }

    public static KeyProvider getAuthenticator() {
        return authenticator;
    }

    public static void setPrimaryLogger(MessageBundle value) {
        primaryLogger = value;
    }

    public static void setNetworkHandler(ImageRenderer value) {
        networkHandler = value;
    }

    public static void setAuthenticator(KeyProvider value) {
        authenticator = value;
    }

    public static void setMessageLogger(MessageLogger value) {
        messageLogger = value;
    }

    public static void setFactory(ServiceFactory value) {
        factory = value;
    }
}
