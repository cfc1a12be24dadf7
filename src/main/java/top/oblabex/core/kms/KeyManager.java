package top.oblabex.core.kms;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

/**
 * Key Manager Component.
 * 
 * Manages key pairs for DIDs - generation, storage, and retrieval.
 * 
 * Uses in-memory storage.
 */
@Slf4j
@Component
public class KeyManager {

    /**
     * Key pair entry holding keys for a DID document.
     */
    private static class KeyPairEntry {
        String keyId;
        String did;
        PublicKey publicKey;
        PrivateKey privateKey;
        String algorithm;
        long createdAt;
    }

    /**
     * Entries live only in process memory and are lost on restart. The concurrent map lets callers
     * generate, look up and delete keys at the same time without external locking.
     */
    private final Map<String, KeyPairEntry> keyPairs = new ConcurrentHashMap<>();

    /**
     * Generate a new Ed25519 key pair for a DID.
     */
    public KeyPair generateEd25519KeyPair(String did, String keyId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        KeyPair keyPair = generator.generateKeyPair();

        // The pair is stored before it is returned, so the caller and the map both hold the
        // private key.
        storeKeyPair(did, keyId, keyPair, "Ed25519");
        
        log.info("Generated Ed25519 key pair for DID: {}, keyId: {}", did, keyId);
        return keyPair;
    }

    /**
     * Generate a new secp256k1 key pair for a DID (on BouncyCastle: the JDK has no secp256k1).
     */
    public KeyPair generateSecp256k1KeyPair(String did, String keyId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("secp256k1"));
        KeyPair keyPair = generator.generateKeyPair();

        storeKeyPair(did, keyId, keyPair, "secp256k1");
        
        log.info("Generated secp256k1 key pair for DID: {}, keyId: {}", did, keyId);
        return keyPair;
    }

    /**
     * Generate a new X25519 key pair for key agreement.
     */
    public KeyPair generateX25519KeyPair(String did, String keyId) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
        KeyPair keyPair = generator.generateKeyPair();

        storeKeyPair(did, keyId, keyPair, "X25519");
        
        log.info("Generated X25519 key pair for DID: {}, keyId: {}", did, keyId);
        return keyPair;
    }

    /**
     * Store a key pair.
     */
    public void storeKeyPair(String did, String keyId, KeyPair keyPair, String algorithm) {
        KeyPairEntry entry = new KeyPairEntry();
        entry.keyId = keyId;
        entry.did = did;
        entry.publicKey = keyPair.getPublic();
        entry.privateKey = keyPair.getPrivate();
        entry.algorithm = algorithm;
        // Wall-clock milliseconds since the epoch.
        entry.createdAt = System.currentTimeMillis();

        // The key is "did#keyId", e.g. "did:example:1#key-1". Every lookup builds the same string.
        // A null did or keyId becomes the text "null". Storing the same did and keyId again
        // replaces the earlier entry silently.
        String fullKeyId = did + "#" + keyId;
        keyPairs.put(fullKeyId, entry);
        log.debug("Stored key pair: {}", fullKeyId);
    }

    /**
     * Get public key in Base64 format.
     */
    public String getPublicKeyBase64(String did, String keyId) {
        // A missing entry gives null rather than an exception, so callers must check the result.
        KeyPairEntry entry = keyPairs.get(did + "#" + keyId);
        if (entry == null) {
            log.warn("Public key not found for: {}#{}", did, keyId);
            return null;
        }
        // This is standard Base64 with padding and '+' '/', unlike the URL-safe encoding used by
        // KeyGenerator.
        return Base64.getEncoder().encodeToString(entry.publicKey.getEncoded());
    }

    /**
     * Get encoded private key bytes (for signing).
     */
    public byte[] getPrivateKeyBytes(String did, String keyId) {
        KeyPairEntry entry = keyPairs.get(did + "#" + keyId);
        if (entry == null) {
            log.warn("Private key not found for: {}#{}", did, keyId);
            return null;
        }
        // These are the key's getEncoded() bytes, PKCS#8 for the JDK providers. Null means no
        // entry.
        return entry.privateKey.getEncoded();
    }

    /**
     * Check if key pair exists.
     */
    public boolean hasKeyPair(String did, String keyId) {
        return keyPairs.containsKey(did + "#" + keyId);
    }

    /**
     * Delete a key pair.
     */
    public void deleteKeyPair(String did, String keyId) {
        // Removing an absent key does nothing, but the deletion is still logged.
        keyPairs.remove(did + "#" + keyId);
        log.info("Deleted key pair for: {}#{}", did, keyId);
    }
}
