package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.oblabex.api.enums.CryptographicAlgorithm.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.Key;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidBaseType;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.exception.DidRocksDBFailureException;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.util.DidMultiBaseUtil;
import top.oblabex.core.module.keyer.DerivedPublicKey;
import top.oblabex.core.module.keyer.KeyManager;
import top.oblabex.core.module.keyer.KeyPairEntry;
import top.oblabex.core.module.keyer.codec.PrivateKeyDecoder;
import top.oblabex.core.module.keyer.codec.PrivateKeyEncoder;
import top.oblabex.core.module.keyer.codec.PublicKeyDecoder;
import top.oblabex.core.module.keyer.pair.KeyPairFactory;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;
import top.oblabex.core.widget.UnifiedMapper;

class UniversalKeyerTest {

    private static final List<CryptographicAlgorithm> SIGNING = List.of(EdDSA_Ed25519, EdDSA_Ed448, ECDSA_Secp256k1,
            ECDSA_Secp256r1, ECDSA_Secp384r1, ECDSA_Secp521r1, RS256);

    private final UniversalKeyer keyer = new UniversalKeyer();

    interface Generator {
        KeyPairEntry generate(String rid, CryptographicAlgorithm algorithm, String keyId);
    }

    /** Same key material: EC private keys by scalar (providers encode PKCS#8 differently), others by encoding */
    static void assertSameKey(Key expected, Key actual, Object message) {
        assertNotNull(actual, String.valueOf(message));
        if (expected instanceof ECPrivateKey e && actual instanceof ECPrivateKey a) {
            assertEquals(e.getS(), a.getS(), String.valueOf(message));
        } else {
            assertArrayEquals(expected.getEncoded(), actual.getEncoded(), String.valueOf(message));
        }
    }

    @Test
    void generatesKeyPairsForARidThatPersistAndAreFoundAgainAndDeleted() {
        String rid = "j4-" + System.nanoTime();
        KeyPairEntry master = keyer.masterGenerateKeyPair(rid, RS256PSS, "DsmKeyId");
        String did = master.toShortDidString();
        assertEquals(master.newShortDidStringFromPublicKey(), did);
        assertEquals(did, new UniversalTranslator().findDidByRid(rid));

        List<Generator> generators = List.of(keyer::authGenerateKeyPair, keyer::ciGenerateKeyPair,
                keyer::cdGenerateKeyPair, keyer::amGenerateKeyPair);
        Map<String, KeyPairEntry> made = new LinkedHashMap<>();
        for (int i = 0; i < SIGNING.size() - 1; i++) {
            made.put("k" + i, generators.get(i % 4).generate(rid, SIGNING.get(i), "k" + i));
        }
        made.put("KasKeyId", keyer.kaGenerateKeyPair(rid, ECDH_X25519, "KasKeyId"));
        made.put("kx448", keyer.kaGenerateKeyPair(rid, ECDH_X448, "kx448"));
        assertEquals(RS256PSS, keyer.masterKeyAlgorithm(did));

        KeyManager.getInstance().clearCache(); // what follows is read back from RocksDB
        assertEquals(master.mbMcPublicKey(), keyer.mbMcMasterPublicKey(did));
        assertSameKey(master.getPrivateKey(), keyer.decodePrivateKey(RS256, keyer.mbMasterPrivateKey(did)), "master");
        for (Map.Entry<String, KeyPairEntry> e : made.entrySet()) {
            String keyId = e.getKey();
            KeyPairEntry expected = e.getValue();
            assertTrue(keyer.hasKeyPair(did, keyId), keyId);
            KeyPairEntry found = keyer.findKeyPair(did, keyId);
            assertEquals(rid, found.getReadableId(), keyId);
            assertSameKey(expected.getPublicKey(), keyer.findKeyPairByRid(rid, keyId).getPublicKey(), keyId);
            assertEquals(expected.getKeyAlgorithm(), keyer.findKeyAlgorithm(did, keyId));
            assertEquals(expected.mbMcPublicKey(), keyer.mbMcPublicKey(did, keyId));
            assertSameKey(expected.getPrivateKey(), keyer.decodePrivateKey(expected.getKeyAlgorithm(), keyer.mbPrivateKey(did, keyId)), keyId);
        }
        assertEquals(ECDH_X25519, keyer.slaveKeyAlgorithm(did));
        assertEquals(made.get("KasKeyId").mbMcPublicKey(), keyer.mbMcSlavePublicKey(did));
        assertEquals(made.get("KasKeyId").mbPrivateKey(), keyer.mbSlavePrivateKey(did));

        assertTrue(keyer.deleteKeyPairByRid(rid, "k0"));
        assertTrue(keyer.deleteKeyPair(did, "k1"));
        KeyManager.getInstance().clearCache();
        assertFalse(keyer.hasKeyPairByRid(rid, "k0"));
        assertNull(keyer.findKeyPair(did, "k1"));
        assertTrue(keyer.hasKeyPair(did, "k2"));
        // a signing algorithm makes no key-agreement pair, nor the reverse; an unknown rid is refused
        assertThrows(OblaBexException.class, () -> keyer.kaGenerateKeyPair(rid, EdDSA_Ed25519, "bad"));
        assertThrows(OblaBexException.class, () -> keyer.authGenerateKeyPair(rid, ECDH_X25519, "bad"));
        assertThrows(OblaBexException.class, () -> keyer.hasKeyPairByRid("no-" + rid, "k2"));
        assertNull(keyer.findKeyPairByRid("no-" + rid, "k2"));
    }

    @Test
    void aKeyPairThatTheStoreRefusesIsNotHandedOutAsSaved() throws Exception {
        // the key manager is handed a read-only store, which refuses the write
        Constructor<UnifiedMapper> mapperOfMode = UnifiedMapper.class.getDeclaredConstructor(DidRocksDBMode.class);
        mapperOfMode.setAccessible(true);
        Field storage = KeyManager.class.getDeclaredField("unifiedMapper");
        storage.setAccessible(true);
        storage.set(KeyManager.getInstance(), mapperOfMode.newInstance(DidRocksDBMode.READ_ONLY));
        try {
            OblaBexException thrown = assertThrows(OblaBexException.class,
                    () -> keyer.masterGenerateKeyPair("j4-ro-" + System.nanoTime(), EdDSA_Ed25519, "DsmKeyId"));
            assertInstanceOf(DidRocksDBFailureException.class, thrown.getCause());
        } finally {
            KeyManager.getInstance().enabledPersistence(true); // back to the process-wide read-write store
            RdbKeyValueFacility.resetSecondaryInstance();
        }
    }

    @Test
    void withPersistenceOffMasterKeysDeriveFromTheCacheAndNothingIsLookedUpInStorage() {
        KeyManager keyManager = KeyManager.getInstance();
        keyManager.enabledPersistence(false);
        try {
            String rid = "j6-off-" + System.nanoTime();
            String did = keyer.masterGenerateKeyPair(rid, EdDSA_Ed25519, "DsmKeyId").toShortDidString();
            assertNotNull(keyer.deriveSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1"));
            assertNull(keyer.mbMcDerivedSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1"));
            assertTrue(keyManager.getAllDerivedPublicKeys(did, "DsmKeyId").isEmpty());
            // a non-master pair takes its DID from the RID mapping, which only the store holds
            assertThrows(DidInvalidValueException.class, () -> keyManager.generateEd25519KeyPair("k", CryptographyPurpose.AUTHENTICATION, rid));
        } finally {
            keyManager.enabledPersistence(true);
        }
    }

    @Test
    void exportsEveryFormatAndDecodesBothMultibaseKeysBack() throws Exception {
        for (CryptographicAlgorithm alg : List.of(EdDSA_Ed25519, EdDSA_Ed448, ECDSA_Secp256k1, ECDSA_Secp256r1,
                ECDSA_Secp384r1, ECDSA_Secp521r1, RS256, ECDH_X25519, ECDH_X448)) {
            KeyPairEntry e = KeyPairFactory.builder().build().createKeyPairEntry("kid", alg,
                    CryptographyPurpose.DIGITAL_SIGNATURE, DidKeyMultibase.BASE64, null, null);
            assertNotNull(e.base58PublicKey(), alg.name());
            assertNotNull(e.base64PublicKey(), alg.name());
            assertNotNull(e.base58PrivateKey(), alg.name());
            assertNotNull(e.base64PrivateKey(), alg.name());
            assertTrue(e.pemPublicKey().startsWith("-----BEGIN PUBLIC KEY-----\n"), alg.name());
            assertTrue(e.pemPrivateKey().startsWith("-----BEGIN PRIVATE KEY-----\n"), alg.name());
            assertEquals(alg.isRSA() ? "RSA" : alg.isEC() ? "EC" : "OKP", e.jwkPublicKey().get("kty"), alg.name());
            assertTrue(e.jwkPublicKeyJson().contains("\"alg\":\"" + alg.getJwtName() + "\""), alg.name());
            assertTrue(e.jwkPrivateKeyJson().contains("\"d\":"), alg.name());
            if (!alg.isRSA()) { // the private JWK carries the public members too
                assertEquals(e.jwkPublicKey().get("x"), e.jwkPrivateKey().get("x"), alg.name());
                assertEquals(e.jwkPublicKey().get("y"), e.jwkPrivateKey().get("y"), alg.name());
            }
            assertEquals(e.mbMcBase64PublicKey(), e.mbMcPublicKey(), alg.name());
            // both multikeys carry the same multicodec bytes
            assertArrayEquals(DidMultiBaseUtil.mbDecode(e.mbMcBase58PublicKey()), DidMultiBaseUtil.mbDecode(e.mbMcBase64PublicKey()), alg.name());
            assertEquals("did:key:" + e.mbMcPublicKey() + "#kid", e.newFullDidStringFromPublicKey(), alg.name());

            for (String mbMc : List.of(e.mbMcBase58PublicKey(), e.mbMcBase64PublicKey())) {
                assertSameKey(e.getPublicKey(), keyer.decodePublicKey(mbMc), alg + " " + mbMc);
                assertSameKey(e.getPublicKey(), PublicKeyDecoder.builder().mbMcPublicKey(mbMc).build().mbMcDecode().getPublicKey(), alg);
            }
            for (String mb : List.of(e.mbBase58PrivateKey(), e.mbBase64PrivateKey())) {
                assertSameKey(e.getPrivateKey(), keyer.decodePrivateKey(alg, mb), alg + " private");
                assertSameKey(e.getPrivateKey(), PrivateKeyDecoder.builder().keyAlgorithm(alg).mbPrivateKey(mb).build().mbDecode(), alg);
            }
        }
    }

    private static int decodedLength(Object base64Url) {
        return Base64.getUrlDecoder().decode((String) base64Url).length;
    }

    @Test
    void keyFormatsKeepRawOkpKeysAndFullSizeEcMembers() throws Exception {
        // an Ed25519 key whose raw form starts with 0x30 (the DER tag) decodes from its multibase form
        KeyPairEntry ed;
        do {
            ed = UniversalSignerTest.newEntry(EdDSA_Ed25519);
        } while (ed.getPublicKey().getEncoded()[12] != 0x30);
        assertSameKey(ed.getPublicKey(), keyer.decodePublicKey(ed.mbMcPublicKey()), "Ed25519 0x30");
        // likewise a raw X25519 key starting with 0x30
        KeyPairEntry x30;
        do {
            x30 = UniversalSignerTest.newEntry(ECDH_X25519);
        } while (x30.getPublicKey().getEncoded()[12] != 0x30);
        assertSameKey(x30.getPublicKey(), keyer.decodePublicKey(x30.mbMcPublicKey()), "X25519 0x30");

        // X25519 / X448: raw JWK members, and the multicodec-prefixed private form decodes
        for (CryptographicAlgorithm alg : List.of(ECDH_X25519, ECDH_X448)) {
            KeyPairEntry x = UniversalSignerTest.newEntry(alg);
            int size = alg == ECDH_X25519 ? 32 : 56;
            assertEquals(size, decodedLength(x.jwkPublicKey().get("x")), alg.name());
            assertEquals(size, decodedLength(x.jwkPrivateKey().get("d")), alg.name());
            assertEquals(2 + size, DidMultiBaseUtil.mbDecode(x.mbMcPublicKey()).length, alg.name()); // multikey: code + raw key
            String prefixed = PrivateKeyEncoder.builder().privateKey(x.getPrivateKey()).keyAlgorithm(alg)
                    .keyMultibase(DidKeyMultibase.BASE58).includeMultiCodecPrefix(true).build().mbPrivateKey();
            assertSameKey(x.getPrivateKey(), PrivateKeyDecoder.builder().mbPrivateKey(prefixed).hasMultiCodecPrefix(true).build().mbDecode(), alg);
        }

        // EC JWK members keep the curve's size: a P-521 key whose x and d have a zero top byte
        KeyPairEntry p521;
        do {
            p521 = UniversalSignerTest.newEntry(ECDSA_Secp521r1);
        } while (((ECPublicKey) p521.getPublicKey()).getW().getAffineX().bitLength() > 520
                || ((ECPrivateKey) p521.getPrivateKey()).getS().bitLength() > 520);
        for (Object member : List.of(p521.jwkPublicKey().get("x"), p521.jwkPublicKey().get("y"), p521.jwkPrivateKey().get("d"))) {
            assertEquals(66, decodedLength(member));
        }
    }

    private static PrivateKey decodePrefixed(byte[] prefix, byte[] key) throws KeyException {
        byte[] bytes = Arrays.copyOf(prefix, prefix.length + key.length);
        System.arraycopy(key, 0, bytes, prefix.length, key.length);
        return PrivateKeyDecoder.builder().mbPrivateKey(DidMultiBaseUtil.mbEncode(bytes, DidBaseType.BASE58)).hasMultiCodecPrefix(true).build().mbDecode();
    }

    @Test
    void multicodecPrefixedPrivateKeysCarryVarintCodesAndDecodeAsTheirOwnAlgorithm() throws Exception {
        // the writer's prefix is the unsigned varint of ed25519-priv (0x1300)
        KeyPairEntry ed = UniversalSignerTest.newEntry(EdDSA_Ed25519);
        String prefixed = PrivateKeyEncoder.builder().privateKey(ed.getPrivateKey()).keyAlgorithm(EdDSA_Ed25519)
                .keyMultibase(DidKeyMultibase.BASE58).includeMultiCodecPrefix(true).build().mbPrivateKey();
        assertArrayEquals(new byte[]{(byte) 0x80, 0x26}, Arrays.copyOf(DidMultiBaseUtil.mbDecode(prefixed), 2));
        assertSameKey(ed.getPrivateKey(), PrivateKeyDecoder.builder().mbPrivateKey(prefixed).hasMultiCodecPrefix(true).build().mbDecode(), "Ed25519");

        // a P-256 scalar behind p256-priv (0x1306), and a PKCS#8 RSA key behind rsa-priv (0x1305)
        KeyPairEntry p256 = UniversalSignerTest.newEntry(ECDSA_Secp256r1);
        byte[] scalar = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) p256.getPrivateKey()).getS());
        assertSameKey(p256.getPrivateKey(), decodePrefixed(new byte[]{(byte) 0x86, 0x26}, scalar), "P-256");
        KeyPairEntry rsa = UniversalSignerTest.newEntry(RS256);
        assertSameKey(rsa.getPrivateKey(), decodePrefixed(new byte[]{(byte) 0x85, 0x26}, rsa.getPrivateKey().getEncoded()), "RSA");
    }

    @Test
    void derivesListsDisablesAndRevokesPurposeKeys() {
        KeyManager keyManager = KeyManager.getInstance();
        String lastDid = null;
        for (CryptographicAlgorithm alg : SIGNING) {
            String rid = "j6-" + System.nanoTime();
            String did = keyer.masterGenerateKeyPair(rid, alg, "DsmKeyId").toShortDidString();
            DerivedPublicKey derived = keyer.deriveSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1");
            assertNotNull(derived, alg.name());
            assertEquals(alg, derived.getKeyAlgorithm());
            assertSameKey(derived.getPublicKey(), keyer.decodePublicKey(derived.getPublicKeyMultibase()), alg);
            assertEquals(derived.getPublicKeyMultibase(), keyer.mbMcDerivedSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1"));
            assertEquals(derived.getPublicKeyMultibase(), derived.copyWithNewPublicKey(derived.getPublicKey(), derived.getPublicKeyMultibase()).mbMcPublicKey());
            // deriving again gives the stored key
            assertEquals(derived.getPublicKeyMultibase(), keyer.deriveSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1").getPublicKeyMultibase());
            lastDid = did;
        }
        String did = lastDid;
        String rid = new UniversalTranslator().findRidByDid(did);
        for (CryptographicAlgorithm alg : List.of(ECDH_X448, ECDH_X25519)) {
            keyer.kaGenerateKeyPair(rid, alg, "KasKeyId");
            DerivedPublicKey agreement = keyer.deriveAgreementPublicKey(did, CryptographyPurpose.KEY_AGREEMENT, "a-" + alg);
            assertEquals(alg, agreement.getKeyAlgorithm());
            assertSameKey(agreement.getPublicKey(), keyer.decodePublicKey(agreement.getPublicKeyMultibase()), alg);
            assertEquals(agreement.getPublicKeyMultibase(), keyer.mbMcDerivedAgreementPublicKey(did, CryptographyPurpose.KEY_AGREEMENT, "a-" + alg));
        }
        assertThrows(OblaBexException.class, () -> keyer.deriveSignaturePublicKey(did, CryptographyPurpose.KEY_AGREEMENT, "x"));
        assertThrows(OblaBexException.class, () -> keyer.deriveAgreementPublicKey(did, CryptographyPurpose.AUTHENTICATION, "x"));

        keyer.deriveSignaturePublicKey(did, CryptographyPurpose.ASSERTION_METHOD, "d2");
        Map<CryptographyPurpose, Map<String, String>> all = keyManager.getAllDerivedPublicKeys(did, "DsmKeyId");
        assertEquals(List.of(CryptographyPurpose.AUTHENTICATION, CryptographyPurpose.ASSERTION_METHOD).stream().sorted().toList(),
                all.keySet().stream().sorted().toList());
        String mbMc = keyer.mbMcDerivedSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1");
        assertEquals(mbMc, all.get(CryptographyPurpose.AUTHENTICATION).get("publicKey"));

        keyManager.enableDerivedPubKey(did, "DsmKeyId", CryptographyPurpose.AUTHENTICATION, "d1", false);
        assertNull(keyer.mbMcDerivedSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1"));
        keyManager.enableDerivedPubKey(did, "DsmKeyId", CryptographyPurpose.AUTHENTICATION, "d1", true);
        assertEquals(mbMc, keyer.mbMcDerivedSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1"));
        assertTrue(keyManager.revokeDerivedPublicKey(did, "DsmKeyId", CryptographyPurpose.AUTHENTICATION, "d1"));
        assertNull(keyer.mbMcDerivedSignaturePublicKey(did, CryptographyPurpose.AUTHENTICATION, "d1"));
    }
}
