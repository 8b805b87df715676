/*
 * Robolectric tests of CertValidation, which keeps its worker HandlerThread and its loaded store
 * in private static fields that the tests reach by reflection. The store lives in the file
 * store.bks in the app's files directory. One test covers writing that file when an install
 * happens just before destroy or with no store loaded. The others cover chains that cannot be read
 * and a store file that cannot be read. The worker's queue is run by hand, so each check sees the
 * work that initialise posted.
 */
package com.cisco.jabber.app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class CertValidationTest {
    private static final String HOST = "selfsigned.example";

    /**
     * The static state would otherwise carry from one test into the next, so every test ends with
     * destroy.
     */
    @After
    public void tearDown() {
        CertValidation.destroy();
    }

    /**
     * Runs every message queued on the worker's looper, so the work posted by initialise is done
     * before the test goes on.
     */
    private static void runWorker() {
        HandlerThread worker = ReflectionHelpers.getStaticField(CertValidation.class, "sHandlerThread");
        shadowOf(worker.getLooper()).idle();
    }

    private X509Certificate selfSigned() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/com/cisco/jabber/jcf/selfsigned.pem")) {
            // With the \A delimiter, next() returns the whole stream as one token, which is the
            // full PEM text.
            return CertValidation.translatePEMtoCertificate(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void aCertificateInstalledRightBeforeDestroyOrWithNoStoreLoadedIsWritten() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File store = new File(app.getFilesDir(), "store.bks");
        X509Certificate selfSigned = selfSigned();
        CertValidation.initialise(app);
        runWorker();
        // The thread is read before destroy so that join can wait up to 5000 ms for it to end. The
        // non-empty file then shows that the install queued just before destroy was written.
        HandlerThread worker = ReflectionHelpers.getStaticField(CertValidation.class, "sHandlerThread");
        CertValidation.installCertificate(selfSigned, HOST);
        CertValidation.destroy();
        worker.join(5000);
        assertTrue(store.length() > 0);

        // Second case: the file is deleted and the loaded store is cleared by reflection, so
        // installCertificate runs with no store in memory. It must still write a new file.
        assertTrue(store.delete());
        ReflectionHelpers.setStaticField(CertValidation.class, "sStore", null);
        CertValidation.installCertificate(selfSigned, "other.example");
        assertTrue(store.length() > 0);
        assertTrue(CertValidation.isTrustedByApplication(selfSigned, "other.example"));
        // The earlier HOST entry went with the cleared store, so only the alias installed after
        // the clearing is trusted.
        assertFalse(CertValidation.isTrustedByApplication(selfSigned, HOST));
    }

    @Test
    public void aChainWithAnUnreadableOrNoCertificateIsInvalid() throws Exception {
        byte[] unreadable = "not a certificate".getBytes("UTF-8");
        // Three chains are checked: one unreadable entry, an empty chain, and a readable leaf
        // followed by an unreadable entry with a host given.
        assertEquals(CertValidation.INVALID, CertValidation.verifyCertificate(new byte[][] {unreadable}));
        assertEquals(CertValidation.INVALID, CertValidation.verifyCertificate(new byte[0][]));
        assertEquals(CertValidation.INVALID, CertValidation.verifyCertificate(
                new byte[][] {selfSigned().getEncoded(), unreadable}, HOST));
    }

    @Test
    public void anUnreadableStoreIsDiscardedAndOnlyTheInstalledCertificateIsTrustedUnderItsAlias() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File store = new File(app.getFilesDir(), "store.bks");
        // The file holds bytes that no key store format can parse.
        Files.write(store.toPath(), "not a key store".getBytes("UTF-8"));
        CertValidation.initialise(app);
        runWorker();
        // After initialise and one run of the worker, the file is gone rather than kept.
        assertFalse(store.exists());

        X509Certificate selfSigned = selfSigned();
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // The first issuer that the platform's default trust store accepts serves as a certificate
        // that was never installed here.
        X509Certificate other = ((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers()[0];

        assertFalse(CertValidation.isTrustedByApplication(selfSigned, HOST));
        CertValidation.installCertificate(selfSigned, HOST);
        assertTrue(CertValidation.isTrustedByApplication(selfSigned, HOST));
        assertFalse(CertValidation.isTrustedByApplication(selfSigned, "other.example"));
        // A certificate from the platform store is still not trusted for HOST, and the installed
        // one is trusted only under the host it was installed for.
        assertFalse(CertValidation.isTrustedByApplication(other, HOST));
    }
}
