/*
 * Generates a fresh key pair for a requested algorithm and wraps it in a KeyPairEntry, together
 * with the key id, purpose, multibase, readable id, creation time and an optional owner DID.
 * createKeyPairEntry first calls generateKeyPair, which sets up a KeyPairGenerator for the
 * algorithm's family and turns every security failure into a KeyException. It then parses and
 * annotates the DID, and finally builds the entry. The factory keeps no per-instance state, so
 * results depend only on the arguments and the random generator.
 */
package top.oblabex.core.module.keyer.pair;

import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import lombok.Builder;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.module.keyer.KeyPairEntry;

/**
 * Generates new key pairs and wraps them in {@link KeyPairEntry} objects.
 */
@Builder
public class KeyPairFactory {

    /**
     * RSA modulus size in bits, shared by all four RSA variants; RS384 and RS512 get the same
     * 2048-bit key as RS256.
     */
    private static final int RSA_KEY_SIZE = 2048;

    /**
     * Generates a key pair of the algorithm and fills a new entry with it.
     *
     * @param shortDid DID of the owner; null (always so for master keys) leaves the entry's DID null
     * @throws KeyException when the key pair cannot be generated
     */
    public KeyPairEntry createKeyPairEntry(String keyId, CryptographicAlgorithm keyAlgorithm,
                                           CryptographyPurpose purpose, DidKeyMultibase keyMultibase,
                                           String readableId, String shortDid) throws KeyException {
        // Generation comes first, so an unsupported algorithm or a provider failure throws before
        // the DID is parsed and no entry is returned.
        KeyPair keyPair = generateKeyPair(keyAlgorithm);

        DidIdentity did = null;
        if (shortDid != null) {
            did = DidIdentity.parseFrom(shortDid);
            // An unparsable DID stays null; storing the entry then rejects it
            if (did != null) {
                // The parsed DID is given the key's algorithm, its multibase and the key id as its
                // param name, so the entry's DID also records which key it belongs to.
                did.setKeyAlgorithm(keyAlgorithm);
                did.setKeyMultibase(keyMultibase);
                did.setParamName(keyId);
            }
        }

        // createdAt is taken here, after generation, as epoch milliseconds.
        return KeyPairEntry.builder()
                .keyId(keyId)
                .purpose(purpose)
                .did(did)
                .publicKey(keyPair.getPublic())
                .privateKey(keyPair.getPrivate())
                .keyAlgorithm(keyAlgorithm)
                .createdAt(System.currentTimeMillis())
                .keyMultibase(keyMultibase)
                .readableId(readableId)
                .build();
    }

    /**
     * Maps each supported algorithm to a configured KeyPairGenerator. The Ed and X curves need no
     * parameters because the algorithm name itself fixes the curve. Any constant not listed falls
     * to the default branch and surfaces as a KeyException through the catch below.
     */
    private static KeyPair generateKeyPair(CryptographicAlgorithm keyAlgorithm) throws KeyException {
        try {
            KeyPairGenerator generator;
            switch (keyAlgorithm) {
                case EdDSA_Ed25519:
                case EdDSA_Ed448:
                case ECDH_X25519:
                case ECDH_X448:
                    generator = KeyPairGenerator.getInstance(keyAlgorithm.getNameInKeyFactory());
                    break;
                case ECDSA_Secp256k1:
                    // SunEC of JDK 17 rejects secp256k1
                    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
                        // Provider registration is process-wide, so later calls find it and skip
                        // this step.
                        Security.addProvider(new BouncyCastleProvider());
                    }
                    generator = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
                    generator.initialize(new ECGenParameterSpec("secp256k1"));
                    break;
                case ECDSA_Secp256r1:
                case ECDSA_Secp384r1:
                case ECDSA_Secp521r1:
                    // the curve is the constant's name without "ECDSA_", e.g. secp256r1
                    generator = KeyPairGenerator.getInstance("EC");
                    // "ECDSA_" is six characters, so for example ECDSA_Secp384r1 becomes Secp384r1
                    // and then secp384r1.
                    generator.initialize(new ECGenParameterSpec(keyAlgorithm.name().substring(6).toLowerCase()));
                    break;
                case RS256:
                case RS256PSS:
                case RS384:
                case RS512:
                    generator = KeyPairGenerator.getInstance("RSA");
                    generator.initialize(RSA_KEY_SIZE);
                    break;
                default:
                    throw new NoSuchAlgorithmException("Unsupported cryptographic algorithm: " + keyAlgorithm);
            }
            return generator.generateKeyPair();
        } catch (GeneralSecurityException ex) {
            // This catch takes both the NoSuchAlgorithmException from the default branch and any
            // parameter or provider error; the message names the algorithm and the cause is kept.
            throw new KeyException("Failed to generate key pair of " + keyAlgorithm + ": " + ex.getMessage(), ex);
        }
    }
}
