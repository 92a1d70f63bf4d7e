package com.valvovel.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the phone's key store (the {@code AndroidKeyStore} JCA provider), which
 * Robolectric lacks: a software provider of that name. Its KeyPairGenerator makes an EC key
 * (P-256 unless the KeyGenParameterSpec names another curve) under the spec's alias, and its
 * KeyStore gives the key back by alias as a PrivateKeyEntry whose certificate holds the public
 * key. Keys live in memory for the life of the process.
 */
public final class SoftKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public SoftKeyStore() {
        super(NAME, "1", "software stand-in for the phone's key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /**
     * Adds the provider last, so a plain "EC" request never reaches it; one left by another class
     * loader (another Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof SoftKeyStore) return;
        if (present != null) Security.removeProvider(NAME);
        Security.insertProviderAt(new SoftKeyStore(), Security.getProviders().length + 1);
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            // Only the alias and curve are read here; purposes, digests and user authentication,
            // which the phone's store enforces, are ignored.
            alias = spec.getKeystoreAlias();
            curve = spec.getAlgorithmParameterSpec() != null
                    ? spec.getAlgorithmParameterSpec() : new ECGenParameterSpec("secp256r1");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                ec.initialize(curve);
                KeyPair pair = ec.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(
                    pair.getPrivate(), new Certificate[] {new Holder(pair.getPublic())});
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new Holder(pair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** The certificate the store keeps with a key: it only carries the public key. */
    static final class Holder extends Certificate {
        private final PublicKey key;

        Holder(PublicKey key) {
            super("soft");
            this.key = key;
        }

        @Override
        public byte[] getEncoded() {
            return key.getEncoded();
        }

        @Override
        public void verify(PublicKey signer) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey signer, String provider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "soft certificate for " + key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }
    }
}
