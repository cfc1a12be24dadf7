/*
 * Checks that KeyAgreementService keeps private keys apart by the pair of DID and key id, and
 * copies them both when storing and when reading. It also covers removing a single key and
 * clearing all keys.
 */
package top.oblabex.core.didcomm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeyAgreementServiceTest {

    @Test
    void storesReadsAndRemovesPrivateKeysPerDidAndKeyId() {
        KeyAgreementService service = new KeyAgreementService();
        byte[] key = {1, 2, 3};
        service.storePrivateKey("did:key:zA", "key-1", key);
        service.storePrivateKey("did:key:zA", "key-2", new byte[] {4});
        service.storePrivateKey("did:key:zB", "key-1", new byte[] {5});
        // Changing the caller's array after storing must not reach the stored key, as the next
        // assertion checks.
        key[0] = 9;

        assertArrayEquals(new byte[] {1, 2, 3}, service.getPrivateKey("did:key:zA", "key-1"));
        // Writing into a returned array must not change what the next read returns either.
        service.getPrivateKey("did:key:zA", "key-1")[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, service.getPrivateKey("did:key:zA", "key-1"));
        assertArrayEquals(new byte[] {5}, service.getPrivateKey("did:key:zB", "key-1"));
        // The same key id under another DID is a separate entry; key-2 exists only under zA.
        assertNull(service.getPrivateKey("did:key:zB", "key-2"));

        service.removePrivateKey("did:key:zA", "key-1");
        assertFalse(service.hasPrivateKey("did:key:zA", "key-1"));
        assertTrue(service.hasPrivateKey("did:key:zA", "key-2"));
        assertTrue(service.hasPrivateKey("did:key:zB", "key-1"));

        service.clear();
        assertFalse(service.hasPrivateKey("did:key:zA", "key-2"));
        assertFalse(service.hasPrivateKey("did:key:zB", "key-1"));
    }
}
