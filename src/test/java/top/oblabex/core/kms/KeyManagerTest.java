/*
 * Generates key pairs through KeyManager for one did:key, stores an X25519 pair made by
 * KeyGenerator, reads public keys as base64 and private keys as encoded bytes, and deletes one
 * pair. It also decodes the did:key back to the public key it came from. Finally it checks that
 * both secp256k1 generators produce keys on that curve.
 */
package top.oblabex.core.kms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.junit.jupiter.api.Test;

import top.oblabex.core.module.keyer.codec.PublicKeyDecoder;

class KeyManagerTest {

    @Test
    void generatesStoresReadsAndDeletesKeyPairs() throws Exception {
        KeyGenerator generator = new KeyGenerator();
        KeyManager keyManager = new KeyManager();
        KeyPair didKey = generator.generateEd25519();
        String did = generator.generateDidFromPublicKey(didKey.getPublic().getEncoded());
        String keyId = generator.generateKeyId();

        KeyPair ed = keyManager.generateEd25519KeyPair(did, keyId);
        KeyPair k1 = keyManager.generateSecp256k1KeyPair(did, "k1");
        keyManager.generateX25519KeyPair(did, "x");
        keyManager.storeKeyPair(did, "x2", generator.generateX25519(), "X25519");
        // The stored public key comes back as the standard base64 of its encoded form.
        assertEquals(Base64.getEncoder().encodeToString(ed.getPublic().getEncoded()), keyManager.getPublicKeyBase64(did, keyId));
        assertArrayEquals(k1.getPrivate().getEncoded(), keyManager.getPrivateKeyBytes(did, "k1"));
        assertTrue(keyManager.hasKeyPair(did, "x2"));

        keyManager.deleteKeyPair(did, "x");
        assertFalse(keyManager.hasKeyPair(did, "x"));
        // After deletion both reads give null rather than throwing.
        assertNull(keyManager.getPublicKeyBase64(did, "x"));
        assertNull(keyManager.getPrivateKeyBytes(did, "x"));

        // the did:key is base58btc ('z') of the multicodec-prefixed raw key: "z6Mk…" for Ed25519
        assertTrue(did.startsWith("did:key:z6Mk"), did);
        // substring(8) drops "did:key:", which is eight characters, and leaves the multibase value
        // to decode; the decoded key must equal the original encoding byte for byte.
        assertArrayEquals(didKey.getPublic().getEncoded(), PublicKeyDecoder.builder().mbMcPublicKey(did.substring(8)).build()
                .mbMcDecode().getPublicKey().getEncoded());

        // both secp256k1 generators make keys on secp256k1
        for (KeyPair pair : List.of(k1, generator.generateSecp256k1())) {
            // Comparing the group order n with Bouncy Castle's secp256k1 parameters identifies the
            // curve without depending on its name.
            assertEquals(ECNamedCurveTable.getParameterSpec("secp256k1").getN(), ((ECPublicKey) pair.getPublic()).getParams().getOrder());
        }
    }
}
