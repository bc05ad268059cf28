/*
 * Checks both crypto plugins after agent code has initialized them. Each must produce a PKCS#10
 * CSR with the requested subject, signed by its own key, and a signature that validates only for
 * the data it signed. The single-device plugin is initialized by building a stand-alone agent, and
 * it must keep its key when a renewal key pair is rolled back. The tenant plugin is initialized by
 * createTenant, and a second manager reading the same file store must bring it back with the same
 * key.
 */
package com.cisco.nesla.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.nesla.agent.CSR;
import com.cisco.nesla.agent.ITenant;
import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.nesla.agent.TenantManager;
import com.cisco.nesla.agent.UDI;
import com.cisco.nesla.agent.impl.TenantImpl;

import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23: each crypto plugin, initialized by the agent that holds it, makes a CSR and a signature
 * with its own key, and keeps that key.
 */
class CryptoPluginTest {

    @TempDir
    Path dir;

    @Test
    void singleDeviceCryptoSignsWithItsOwnKeyAndRollsBackANewOne() throws Exception {
        DefaultCrypto crypto = new DefaultCrypto();
        // The agent is built only so that it initializes the plugin, and its listener ignores
        // notifications.
        new SmartAgentFactory(new DefaultCommunication(), new DefaultPlatformIndependent(), platform(), crypto, n -> { })
                .getStandAloneAgent();
        // the agent initialized the plugin, which loaded its (still empty) trust store
        assertNull(crypto.getStoredIDCert());

        signsWithItsOwnKey(crypto);

        // a renewal's new key pair is dropped for the kept one when the renewal fails
        PrivateKey kept = crypto.getPrivateKey();
        // Making a CSR on a freshly generated pair does not displace the kept key once
        // rollbackKeyPair runs, and assertSame requires the identical key object.
        crypto.getCSR("renewal", CSR.CSRFormat.PEM, crypto.generateKeyPair());
        crypto.rollbackKeyPair();
        assertSame(kept, crypto.getPrivateKey());
    }

    @Test
    void tenantCryptoSignsWithItsOwnKeyAndKeepsItInTheDataStore() throws Exception {
        DefaultMTCrypto crypto = new DefaultMTCrypto();
        ITenant tenant = manager().createTenant(new DefaultMTCommunication(), platform(), crypto);

        signsWithItsOwnKey(crypto);
        // The key is saved to the trust store before a second manager reads the tenant back.
        crypto.saveTrustStore();

        TenantImpl restored = (TenantImpl) manager().getTenantByContextId(tenant.getTenantContextId());
        ICrypto kept = restored.getCryptoPlugin();
        assertEquals(crypto.getPrivateKey(), kept.getPrivateKey());
        // The reloaded plugin signs and the original public key verifies, so both hold the same
        // key pair.
        assertTrue(crypto.validateSignature(crypto.getPublicKey(), "data", kept.generateSignature(null, "data")));
    }

    private static void signsWithItsOwnKey(ICrypto crypto) throws Exception {
        CSR csr = crypto.getCSR("PID:PID-1 SN:SN-1", CSR.CSRFormat.PEM);
        // getRawCSR returns Base64 text, and its decoded bytes are the DER encoding that Bouncy
        // Castle parses.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decodeBase64(csr.getRawCSR()));
        PublicKey key = crypto.getPublicKey();
        assertEquals("CN=PID:PID-1 SN:SN-1", request.getSubject().toString());
        // The CSR's signature checks against the plugin's public key, so the plugin's own private
        // key signed it.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(key)));

        String signature = crypto.generateSignature(null, "data");
        assertTrue(crypto.validateSignature(key, "data", signature));
        // The same signature fails for other data.
        assertFalse(crypto.validateSignature(key, "other data", signature));
    }

    private DefaultPlatformDependent platform() {
        DefaultPlatformDependent pd = new DefaultPlatformDependent();
        // The trusted-store path is the per-test temporary directory, so each method starts with
        // an empty store.
        pd.setTrustedStorePath(dir.toString());
        pd.setUDI(new UDI("PID-1", "SN-1", "V01", null, null, null, null));
        return pd;
    }

    private TenantManager manager() {
        // Each call builds a new manager on the same directory, so the second call reloads the
        // tenant from the file store and not from memory.
        return new TenantManager(new FileDataStore(dir.toString()), new DefaultPlatformIndependent(), platform(), n -> { }, null);
    }
}
