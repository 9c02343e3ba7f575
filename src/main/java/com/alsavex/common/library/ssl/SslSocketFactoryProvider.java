/*
 * Builds, once per process, a TLS SSLContext whose only trust manager is the platform's default
 * X509 one, and hands out both its socket factory and that trust manager.
 */
package com.alsavex.common.library.ssl;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One TLS socket factory for the backend client, trusting the platform's trust store. Its trust
 * manager is exposed too, for clients that take both.
 */
public class SslSocketFactoryProvider {
    private static SslSocketFactoryProvider sInstance;

    private final SSLSocketFactory socketFactory;
    private final X509TrustManager trustManager;

    public static synchronized SslSocketFactoryProvider getInstance() {
        if (sInstance == null) {
            sInstance = new SslSocketFactoryProvider();
        }
        return sInstance;
    }

    private SslSocketFactoryProvider() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            // Keeps the last X509TrustManager the factory returns.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                }
            }
            trustManager = found;
            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; a null random source
            // lets the context pick its default.
            context.init(null, new TrustManager[]{trustManager}, null);
            socketFactory = context.getSocketFactory();
        } catch (Exception e) {
            // Any setup failure surfaces from getInstance, and because sInstance stays null, the
            // next call tries again.
            throw new IllegalStateException("Cannot set up TLS", e);
        }
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
