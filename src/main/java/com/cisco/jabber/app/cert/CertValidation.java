/*
 * Keeps an application key store of individually trusted certificates on disk, and checks server
 * certificate chains against the platform's default trust managers. initialise starts a worker
 * thread whose handler loads the store from the app's files directory. installCertificate adds
 * entries and schedules a delayed write through the same handler, and destroy brings a pending
 * write forward before the thread quits. The shared static store is guarded by the class lock,
 * which loading, saving, installing and lookup all take. The verifyCertificate overloads parse the
 * chain, one of them also checks the host name against the first certificate, and all then pass
 * the chain to verifyCertificates, which reports rejection as an SslError.
 */
package com.cisco.jabber.app.cert;

import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import com.cisco.jabber.guest.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public final class CertValidation {
    private static final String TAG = "CertValidation";

    /**
     * The certificate is valid.
     */
    public static final int VALID = 0;

    /**
     * The certificate is invalid.
     */
    public static final int INVALID = 1;

    /**
     * Message codes handled by sCallback on the worker thread: one loads the store, the other
     * writes it to disk.
     */
    private static final int LOAD_CERTIFICATES_MSG = 1001;
    private static final int STORE_CERTIFICATES_MSG = 1002;

    /**
     * Set by initialise; loading and syncing resolve the store file against its files directory,
     * so initialise must run before any of them.
     */
    private static Context sContext;
    private static HandlerThread sHandlerThread;
    /**
     * Volatile because installCertificate reads it on caller threads while destroy clears it;
     * installCertificate copies it to a local before testing and using it.
     */
    private static volatile Handler sHandler;
    private static final String LOCAL_CERT_STORE = "store.bks";
    /**
     * Null until the first load creates it, then reused for the life of the process; every read or
     * change of trusted entries goes through it under the class lock.
     */
    private static KeyStore sStore;

    private CertValidation() {

    }

    /**
     * The key store is loaded asynchronously on the worker thread. An install or trust check that
     * comes first loads it on its own thread.
     */
    public static void initialise(Context context) {
        sContext = context;

        sHandlerThread = new HandlerThread(TAG);
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper(), sCallback);
        // The load is queued rather than run inline, so initialise returns without waiting for
        // disk I/O.
        sHandler.sendEmptyMessage(LOAD_CERTIFICATES_MSG);
    }

    public static void destroy() {
        if (sHandlerThread != null) {
            // A write still waiting is made due now, so quitSafely runs it before the thread ends.
            if (sHandler.hasMessages(STORE_CERTIFICATES_MSG)) {
                sHandler.sendEmptyMessage(STORE_CERTIFICATES_MSG);
            }
            sHandlerThread.quitSafely();
            sHandlerThread = null;
        }
        // Cleared even when no thread was started, so a later installCertificate falls back to
        // writing synchronously on its own thread.
        sHandler = null;
    }

    private static Handler.Callback sCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the worker looper; any other message code returns false and is left
            // unhandled.
            switch (msg.what) {
                case LOAD_CERTIFICATES_MSG:
                    loadApplicationCertificates();
                    return true;

                case STORE_CERTIFICATES_MSG:
                    syncKeyStore();
                    return true;
            }

            return false;
        }
    };

    /**
     * Synchronized on the class, the same lock taken by syncKeyStore, and by installCertificate and
     * isTrustedByApplication, which also call it. The null check makes repeated loads do nothing
     * once a store exists.
     */
    private static synchronized void loadApplicationCertificates() {
        // If KeyStore.getInstance throws, sStore stays null and the next call tries the whole load
        // again.
        if (sStore == null) {
            String def = KeyStore.getDefaultType();
            FileInputStream in = null;
            try {
                sStore = KeyStore.getInstance(def);
                File file = new File(sContext.getFilesDir(), LOCAL_CERT_STORE);
                // With no file yet the store starts empty in memory; the file itself is first
                // created by syncKeyStore.
                if (!file.exists()) {
                    sStore.load(null, "".toCharArray());
                }
                else {
                    try {
                        in = new FileInputStream(file);
                        sStore.load(in, "".toCharArray());
                        Log.d(TAG, "loadApplicationCertificates(), finished");
                    }
                    catch (Exception e) {
                        // Unreadable store: discard it and start with an empty one
                        Log.d(TAG, "loadApplicationCertificates(), Exception: ", e);
                        file.delete();
                        sStore.load(null, "".toCharArray());
                    }
                }
            }
            catch (KeyStoreException e) {
                Log.d(TAG, "loadApplicationCertificates(), KeyStoreException: ", e);
            }
            catch (FileNotFoundException e) {
                Log.d(TAG, "loadApplicationCertificates(), FileNotFoundException: ", e);
            }
            catch (NoSuchAlgorithmException e) {
                Log.d(TAG, "loadApplicationCertificates(), NoSuchAlgorithmException: ", e);
            }
            catch (CertificateException e) {
                Log.d(TAG, "loadApplicationCertificates(), CertificateException: ", e);
            }
            catch (IOException e) {
                Log.d(TAG, "loadApplicationCertificates(), IOException: ", e);
            }
            finally {
                // The input stream is closed whether the load succeeded, fell back to an empty
                // store or threw.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        Log.d(TAG, "loadApplicationCertificates(), finally: IOException: ", e);
                    }
                }
            }
        }
    }

    /**
     * Installs a certificate into the application key store.
     *
     * @param certificate the certificate being installed
     * @param alias the alias the certificate is stored under
     */
    public static void installCertificate(X509Certificate certificate, String alias) {
        // A null certificate is ignored and no write is scheduled.
        if (certificate != null) {
            try {
                synchronized (CertValidation.class) {
                    // Loads the store here if the worker has not loaded it yet.
                    loadApplicationCertificates();
                    // An existing certificate entry under the same alias is replaced, so the alias
                    // always maps to the latest install.
                    sStore.setCertificateEntry(alias, certificate);
                }
                Log.d(TAG, "installCertificate(), install cert:" + alias);
                // Persist the store to disk after a delay, or at once when the worker is gone
                Handler handler = sHandler;
                if (handler != null) {
                    // Every install posts its own message, so three installs within 15000 ms lead
                    // to three full rewrites of the file, each about 15 seconds after its install.
                    handler.sendEmptyMessageDelayed(STORE_CERTIFICATES_MSG, 15000);
                } else {
                    syncKeyStore();
                }
            }
            catch (KeyStoreException e) {
                Log.e(TAG, "installCertificate(), KeyStoreException: ", e);
            }
        }
    }

    /**
     * Writes the whole in-memory store over the file while holding the class lock, so no entry
     * changes in the middle of a write.
     */
    private static synchronized void syncKeyStore() {
        File file = new File(sContext.getFilesDir(), LOCAL_CERT_STORE);
        // If the file cannot be created the method returns early and the in-memory entries stay
        // unsaved until the next sync.
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                Log.e(TAG, "syncKeyStore(), IOException: ", e);
                return;
            }
        }

        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the old file before store writes the new content into
            // it.
            fos = new FileOutputStream(file);
            sStore.store(fos, "".toCharArray());
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "syncKeyStore(), FileNotFoundException: ", e);
        }
        catch (KeyStoreException e) {
            Log.e(TAG, "syncKeyStore(), KeyStoreException: ", e);
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "syncKeyStore(), NoSuchAlgorithmException: ", e);
        }
        catch (CertificateException e) {
            Log.e(TAG, "syncKeyStore(), CertificateException: ", e);
        }
        catch (IOException e) {
            Log.e(TAG, "syncKeyStore(), IOException: ", e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "syncKeyStore(), finally, IOException: ", e);
                }
            }
        }
    }

    public static int verifyCertificate(String[] certificates, String virtualHost) {
        ArrayList<byte[]> decodedCerts = new ArrayList<byte[]>();
        for (String formattedCert : certificates) {
            // Removes the PEM header and footer markers, then Base64-decodes the remaining body
            // into bytes for the byte-array overload to parse.
            String formatted = formattedCert.replaceAll("-----BEGIN CERTIFICATE-----", "");
            formatted = formatted.replaceAll("-----END CERTIFICATE-----", "");
            decodedCerts.add(Base64.decode(formatted, Base64.DEFAULT));
        }
        return verifyCertificate(decodedCerts.toArray(new byte[0][]), virtualHost);
    }

    public static int verifyCertificate(byte[][] certificates, String virtualHost) {

        Log.d(TAG, "leng:" + certificates.length);
        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

        // Null entries are skipped; a single entry that fails to parse makes the whole chain
        // INVALID.
        for (int i = 0; i < certificates.length; i++) {
            X509Certificate cert;
            if (certificates[i] != null) {
                cert = translatePEMtoCertificate(certificates[i]);
                if (cert == null) {
                    return INVALID;
                }
                certs.add(cert);
            }
        }

        try {
            StrictHostnameVerifier hostnameVerifier = new StrictHostnameVerifier();
            // Only the first parsed certificate is matched against the host, as the server's own
            // certificate. An empty chain makes get(0) throw, and the catch turns that into
            // INVALID too.
            hostnameVerifier.verify(virtualHost, certs.get(0));
        }
        catch (Exception ce) {
            Log.w(TAG, "Certificate hostname mismatch. " + virtualHost + " not in cert names", ce);
            return INVALID;
        }

        // Only the RSA auth type is tried here, unlike the overload without a host, which also
        // tries ECDSA.
        SslError error = verifyCertificates(certs.toArray(new X509Certificate[certs.size()]), "RSA");
        if (error == null) {
            Log.d(TAG, "trust");
            return VALID;
        }
        else { // verify failed
            Log.d(TAG, "untrust");
            return INVALID;
        }

    }

    /**
     * Parses the chain like the overload above but skips the host name check and rejects an empty
     * chain explicitly.
     */
    public static int verifyCertificate(byte[][] certificates) {
        Log.d(TAG, "verifyCertificate(), leng:" + certificates.length);

        ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();

        for (int i = 0; i < certificates.length; i++) {
            X509Certificate cert;
            if (certificates[i] != null) {
                cert = translatePEMtoCertificate(certificates[i]);
                if (cert == null) {
                    return INVALID;
                }
                certs.add(cert);
            }
        }
        if (certs.isEmpty()) {
            return INVALID;
        }
        X509Certificate[] x509Certificates = certs.toArray(new X509Certificate[certs.size()]);
        //Verify under RSA
        SslError error = verifyCertificates(x509Certificates, "RSA");
        if (error == null) {
            Log.d(TAG, "verifyCertificate(), RSA trust");
            return VALID;
        }

        //If not (RSA) verify ECDSA
        error = verifyCertificates(x509Certificates, "ECDSA");
        if (error == null) {
            return VALID;
        }
        else {
            Log.d(TAG, "verifyCertificate(), ECDSA Untrusted error = " + error.toString());
        }

        return INVALID;
    }


    /**
     * Returns null when the default trust manager accepts the chain for authType, otherwise an
     * SSL_UNTRUSTED error tied to chain[0], so chain needs at least one element. The application
     * key store plays no part here; only the platform's trust anchors are used.
     */
    public static SslError verifyCertificates(X509Certificate[] chain, String authType) {
        try {
            final X509TrustManager trustManager = createDefaultTrustManager();
            if (trustManager == null) {
                return new SslError(SslError.SSL_UNTRUSTED, chain[0]);
            }
            trustManager.checkServerTrusted(chain, authType);
            return null;
        }
        catch (CertificateException e) {
            return new SslError(SslError.SSL_UNTRUSTED, chain[0]);
        }
    }

    public static X509Certificate translatePEMtoCertificate(String certificate) {
        // The text is encoded as UTF-8 bytes; the X.509 CertificateFactory reads either PEM text
        // with markers or raw DER bytes.
        return translatePEMtoCertificate(certificate.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Returns null when parsing fails, which every verifyCertificate overload treats as an invalid
     * chain.
     */
    private static X509Certificate translatePEMtoCertificate(byte[] pemCertificate) {
        X509Certificate cert = null;
        ByteArrayInputStream bais = null;
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            bais = new ByteArrayInputStream(pemCertificate);
            cert = (X509Certificate) cf.generateCertificate(bais);
        }
        catch (CertificateException ex) {
            ex.printStackTrace();
        }
        finally {
            if (bais != null) {
                try {
                    bais.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return cert;
    }

    /**
     * True only when an entry exists under alias, equals cert and has not expired; a lookup
     * failure inside the key store also gives false.
     */
    public static boolean isTrustedByApplication(X509Certificate cert, String alias) {
        try {
            synchronized (CertValidation.class) {
                loadApplicationCertificates();
                X509Certificate storedCert = (X509Certificate) sStore.getCertificate(alias);
                if (storedCert == null) {
                    Log.d(TAG, "isTrustedByApplication(), fail not exist hash: " + alias);
                    return false;
                }
                // Certificate equality compares encoded forms, so a reissued certificate with the
                // same subject but a different encoding fails here.
                if (!storedCert.equals(cert)) {
                    Log.d(TAG, "isTrustedByApplication(), fail not equal hash: " + alias);
                    return false;
                }
                if (isCertExpired(cert)) {
                    Log.d(TAG, "isTrustedByApplication(), Certificate has expired, removing from trust");
                    // The expired entry is removed from memory only; no write is scheduled, so the
                    // file keeps it until a later install triggers syncKeyStore.
                    sStore.deleteEntry(alias);
                    return false;
                }
                Log.d(TAG, "isTrustedByApplication(), success: " + alias);
                return true;
            }
        }
        catch (KeyStoreException e) {
            Log.d(TAG, "isTrustedByApplication(), fail exception: ", e);
            return false;
        }
    }

    public static boolean isCertExpired(X509Certificate cert) {
        try {
            // checkValidity compares against the current time; a certificate whose start date is
            // still in the future is reported as not expired.
            cert.checkValidity();
        }
        catch (CertificateExpiredException e) {
            return true;
        }
        catch (CertificateNotYetValidException e) {
            // Not yet valid is not treated as expired
        }
        return false;
    }

    /**
     * Returns null when the factory cannot be created or initialised, which verifyCertificates
     * then reports as untrusted.
     */
    private static X509TrustManager createDefaultTrustManager() {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the platform's default trusted
            // certificate authorities.
            trustManagerFactory.init((KeyStore) null);
            return findX509TrustManager(trustManagerFactory.getTrustManagers());
        }
        catch (NoSuchAlgorithmException e) {
            return null;
        }
        catch (KeyStoreException e) {
            return null;
        }
    }

    /**
     * Returns the first X509TrustManager in the array, or null if none is present.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers)
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        return null;
    }
}
