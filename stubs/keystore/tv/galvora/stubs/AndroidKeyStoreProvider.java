// Stand-in for the device's AndroidKeyStore: a JCA provider of that name whose keys live in memory
// for the life of the class loader. Keys are made by the JDK's own RSA and AES generators.
package tv.galvora.stubs;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One stored key; certificate is null for secret keys. */
    private static final class Entry {
        final Key key;
        final Certificate certificate;
        final Date created = new Date();

        Entry(Key key, Certificate certificate) {
            this.key = key;
            this.certificate = certificate;
        }
    }

    // Shared by every KeyStore instance, like the device's keystore.
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for AndroidKeyStore");
        // The SPIs are created here, not through Class.forName, so they come from this class's
        // loader (Robolectric's sandbox loader under tests).
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new KeyStoreImpl(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", RsaGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new RsaGenerator(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new AesGenerator(); }
        });
    }

    /** Replaces any earlier registration with one from the current class loader. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static synchronized void put(String alias, Entry entry) {
        ENTRIES.put(alias, entry);
    }

    private static synchronized Entry get(String alias) {
        return ENTRIES.get(alias);
    }

    /** A minimal certificate that only carries the public key of a stored key pair. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return publicKey; }
        /**
         * The device keystore holds a self-signed X.509 certificate, so there this would give a
         * DER certificate; here it gives the encoded public key alone, and verify is refused.
         */
        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) { throw new UnsupportedOperationException("stand-in certificate"); }
        @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException("stand-in certificate"); }
        @Override public String toString() { return "AndroidKeyStore stand-in certificate for " + publicKey.getAlgorithm() + " key"; }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry entry = get(alias);
            if (entry == null) return null;
            // Like AndroidKeyStore, a key pair's alias gives its private key.
            return entry.key;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = get(alias);
            return entry == null || entry.certificate == null ? null : new Certificate[]{entry.certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Entry entry = get(alias);
            return entry == null ? null : entry.certificate;
        }

        @Override public Date engineGetCreationDate(String alias) {
            Entry entry = get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override public void engineDeleteEntry(String alias) {
            synchronized (AndroidKeyStoreProvider.class) {
                ENTRIES.remove(alias);
            }
        }

        @Override public Enumeration<String> engineAliases() {
            synchronized (AndroidKeyStoreProvider.class) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override public boolean engineContainsAlias(String alias) { return get(alias) != null; }

        @Override public int engineSize() {
            synchronized (AndroidKeyStoreProvider.class) {
                return ENTRIES.size();
            }
        }

        @Override public boolean engineIsKeyEntry(String alias) { return get(alias) != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate certificate) {
            synchronized (AndroidKeyStoreProvider.class) {
                for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                    if (certificate != null && certificate.equals(entry.getValue().certificate)) return entry.getKey();
                }
                return null;
            }
        }

        @Override public void engineLoad(InputStream stream, char[] password) {
            // There is nothing to load; the entries are already in memory.
            if (stream != null) throw new UnsupportedOperationException("AndroidKeyStore cannot load a stream");
        }

        // Keys are only made by this provider's generators.
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The device keystore can import keys with a KeyProtection entry and store trusted
            // certificates, both of which this stub refuses, so engineIsCertificateEntry is always
            // false here.
            throw new UnsupportedOperationException("setKeyEntry is not supported");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("setKeyEntry is not supported");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException("setCertificateEntry is not supported");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("store is not supported");
        }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int size;
        private SecureRandom random;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyPairGeneratorSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // The device provider also takes a KeyGenParameterSpec for RSA; this stub accepts only
            // KeyPairGeneratorSpec and ignores its subject, serial number and validity dates,
            // which the device writes into the certificate.
            if (!(params instanceof KeyPairGeneratorSpec)) throw new InvalidAlgorithmParameterException("KeyPairGeneratorSpec required");
            KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
            if (spec.getKeystoreAlias() == null) throw new InvalidAlgorithmParameterException("alias required");
            alias = spec.getKeystoreAlias();
            size = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
            this.random = random;
        }

        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                // The JDK's own generator, never this provider.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                if (random != null) generator.initialize(size, random); else generator.initialize(size);
                KeyPair pair = generator.generateKeyPair();
                // Keys from the device keystore are not exportable, so their getEncoded gives
                // null; these JDK keys carry their encoded bytes, as does the AES key stored
                // below.
                put(alias, new Entry(pair.getPrivate(), new KeyCertificate(pair.getPublic())));
                return pair;
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int size;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Purposes, block modes, paddings and user-authentication rules in the spec are
            // ignored here; the device enforces them whenever the key is used.
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            this.random = random;
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                // The JDK's own generator, never this provider.
                KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                if (random != null) generator.init(size, random); else generator.init(size);
                SecretKey key = generator.generateKey();
                put(alias, new Entry(key, null));
                return key;
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
