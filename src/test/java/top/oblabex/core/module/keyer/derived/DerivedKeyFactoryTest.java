/*
 * Tests key derivation for eight curve algorithms. For each, it makes a fresh master key, derives
 * a child pair along a path string and checks it. A signature from the derived private key must
 * verify under the derived public key; this is skipped for X25519 and X448, which are key
 * agreement algorithms. The same path must give the same public key and a different path a
 * different one. A master key decoded back from its multibase form must derive the same key.
 */
package top.oblabex.core.module.keyer.derived;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.core.module.UniversalSigner;
import top.oblabex.core.module.keyer.KeyPairEntry;
import top.oblabex.core.module.keyer.codec.PrivateKeyDecoder;
import top.oblabex.core.module.keyer.pair.KeyPairFactory;

class DerivedKeyFactoryTest {

    @Test
    void derivedPublicKeyBelongsToTheDerivedPrivateKeyRepeatsAndDependsOnThePath() throws Exception {
        for (CryptographicAlgorithm alg : List.of(CryptographicAlgorithm.ECDSA_Secp256k1, CryptographicAlgorithm.ECDSA_Secp256r1,
                CryptographicAlgorithm.ECDSA_Secp384r1, CryptographicAlgorithm.ECDSA_Secp521r1, CryptographicAlgorithm.EdDSA_Ed25519,
                CryptographicAlgorithm.EdDSA_Ed448, CryptographicAlgorithm.ECDH_X25519, CryptographicAlgorithm.ECDH_X448)) {
            KeyPairEntry entry = KeyPairFactory.builder().build().createKeyPairEntry("m", alg, CryptographyPurpose.MASTER,
                    DidKeyMultibase.BASE58, null, null);
            PrivateKey master = entry.getPrivateKey();
            // The path here and at the two later calls differs from the one at the "3'" call only
            // in its third segment.
            DerivationResult result = DerivedKeyFactory.derivePublicKey(master, alg, "m/44'/0'/2'/0/0");
            // Key agreement keys cannot sign, so the signature check runs only for the signing
            // curves.
            if (!alg.isKeyAgreement()) {
                String signature = UniversalSigner.builder().privateKey(result.getPrivateKey()).keyAlgorithm(alg).build().signByPrivateKey("msg");
                assertTrue(UniversalSigner.builder().publicKey(result.getPublicKey()).keyAlgorithm(alg).build().verifyByPublicKey("msg", signature), alg.name());
            }

            byte[] encoded = result.getPublicKey().getEncoded();
            // The same master key and path derive the same encoded public key each time.
            assertArrayEquals(encoded, DerivedKeyFactory.derivePublicKey(master, alg, "m/44'/0'/2'/0/0").getPublicKey().getEncoded(), alg.name());
            // Changing one path segment changes the derived public key.
            assertFalse(Arrays.equals(encoded, DerivedKeyFactory.derivePublicKey(master, alg, "m/44'/0'/3'/0/0").getPublicKey().getEncoded()), alg.name());
            // the master key read back from its stored form (another provider's encoding) derives the same key
            PrivateKey reloaded = PrivateKeyDecoder.builder().keyAlgorithm(alg).mbPrivateKey(entry.mbPrivateKey()).build().mbDecode();
            assertArrayEquals(encoded, DerivedKeyFactory.derivePublicKey(reloaded, alg, "m/44'/0'/2'/0/0").getPublicKey().getEncoded(), alg.name());
        }
    }
}
