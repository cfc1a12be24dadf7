package top.oblabex.core.service.utils;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.exception.DidAuthException;
import top.oblabex.api.model.DidPublicKey;
import top.oblabex.core.module.UniversalKeyer;
import top.oblabex.core.module.UniversalSigner;

/**
 * The nonce signature util.
 *
 */
@Slf4j
public class NonceSignatureUtil {

    /**
     * Sign the WCD Challenge with the Multi-base Multicodec Master Private Key.
     *
     * @param shortDid     the short text of Distributed Identifier which is
     *                     concise.
     * @param challengeWcd the challenge text storing as WCD(web chain data).
     * @return the MBase MCodec signature data.
     */
    public static String masterSign(String shortDid, String challengeWcd) {
        // Any failure, including a missing key or algorithm, is logged and returned as null, never
        // thrown.
        try {
            // 1. Open the universal private keyer.
            UniversalKeyer universalKeyer = new UniversalKeyer();
            // 2. Read the Master Private Key of the DID.
            String mbMcPrivateKey = universalKeyer.mbMasterPrivateKey(shortDid);
            // A key that is null, empty or only whitespace counts as missing.
            if (mbMcPrivateKey == null || mbMcPrivateKey.trim().isEmpty()) {
                throw new DidAuthException("Not found master private key by the DID[" + shortDid + "]!");
            }
            // 3. Obtain the algorithm of the Master Private Key.
            CryptographicAlgorithm algorithm = universalKeyer.masterKeyAlgorithm(shortDid);
            if (algorithm == null) {
                throw new DidAuthException("Not found algorithm of master private key by the DID[" + shortDid + "]!");
            }
            // 4. Generate the signature.
            UniversalSigner universalSigner = UniversalSigner.builder()
                    .keyAlgorithm(algorithm).mbPrivateKey(mbMcPrivateKey).build();
            String mbMcSignature = universalSigner.signByPrivateKey(challengeWcd);
            // At debug level this writes the challenge and the resulting signature to the log.
            log.debug("Signed challenge[{}] into signature[{}] with master private key successfully for the DID[{}].",
                    challengeWcd, mbMcSignature, shortDid);
            return mbMcSignature;
        } catch (Exception ex) {
            log.error("Failed to sign the challenge with error: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Sign the WCD Challenge with the Multi-base Multicodec Specified Private Key.
     *
     * @param shortDid     the short text of Distributed Identifier which is
     *                     concise.
     * @param keyId        the ID of algorithm plus public key which is a part of
     *                     DID document.
     * @param challengeWcd the challenge text storing as WCD(web chain data).
     * @return the MBase MCodec signature data.
     */
    public static String signByKeyId(String shortDid, String keyId, String challengeWcd) {
        // 1. Open the universal private keyer.
        UniversalKeyer universalKeyer = new UniversalKeyer();
        // 2. Read the Private Key of the DID.
        String mbMcPrivateKey = universalKeyer.mbPrivateKey(shortDid, keyId);
        // Unlike masterSign, these checks sit outside the try, so a missing key or algorithm
        // reaches the caller as DidAuthException, while a signing failure still returns null.
        if (mbMcPrivateKey == null || mbMcPrivateKey.trim().isEmpty()) {
            throw new DidAuthException("Not found private key by the DID[" + shortDid
                    + "] and keyId[" + keyId + "]!");
        }
        // 3. Obtain the algorithm of the Private Key.
        CryptographicAlgorithm algorithm = universalKeyer.findKeyAlgorithm(shortDid, keyId);
        if (algorithm == null) {
            throw new DidAuthException("Not found algorithm of private key by the DID["
                    + shortDid + "] and keyId[" + keyId + "]!");
        }
        // 4. Generate the signature.
        try {
            UniversalSigner universalSigner = UniversalSigner.builder()
                    .keyAlgorithm(algorithm).mbPrivateKey(mbMcPrivateKey).build();
            String mbMcSignature = universalSigner.signByPrivateKey(challengeWcd);
            log.debug("Signed successfully using did={} algorithm={} for challenge={} and signature={}",
                    shortDid, algorithm, challengeWcd, mbMcSignature);
            return mbMcSignature;
        } catch (Exception ex) {
            log.error("Failed to sign the challenge with error: {}", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Sign the WCD Challenge with the Multi-base Multicodec Specified Private Key.
     *
     * @param mbPrivateKey the specified private key.
     * @param keyAlgorithm the algorithm of the private key.
     * @param challengeWcd the challenge text storing as WCD(web chain data).
     * @return the MBase MCodec signature data.
     */
    public static String signByKeyId(String mbPrivateKey, CryptographicAlgorithm keyAlgorithm,
            String challengeWcd) {
        // 1. Generate the signature for the input data.
        try {
            // The inputs are passed through unchecked; any exception while building the signer or
            // signing yields null.
            UniversalSigner universalSigner = UniversalSigner.builder()
                    .keyAlgorithm(keyAlgorithm).mbPrivateKey(mbPrivateKey).build();
            String mbMcSignature = universalSigner.signByPrivateKey(challengeWcd);
            log.debug("Signed successfully using algorithm={} for challenge={} and signature={}",
                    keyAlgorithm, challengeWcd, mbMcSignature);
            return mbMcSignature;
        } catch (Exception ex) {
            log.error("Failed to sign the challenge with error: {}", ex.getMessage(), ex);
            return null;
        }
    }
    
    /**
     * Verify the signature by the public key of authentication of the DID.
     * @param shortDid the short text of Distributed Identifier which is concise.
     * @param challengeWcd the challenge text storing as WCD(web chain data).
     * @param signature the data after the signature was signed.
     * @return true or false
     */
    public static boolean masterVerify(String shortDid, String challengeWcd, String signature) {
        // 1. Read the Public Key of authentication from the DID document.
        try {
            // masterAuthPublicKey returns null on any failure, and the dereference on the next
            // line then throws inside this try, so an unresolvable DID yields false.
            DidPublicKey didPublicKey = AuthPublicKeyUtil.masterAuthPublicKey(shortDid);
            CryptographicAlgorithm algorithm = didPublicKey.getKeyAlgorithm();
            String mbMcPublicKey = didPublicKey.getMbMcPublicKey();
            // 2. Verify the signature.
            UniversalSigner universalSigner = UniversalSigner.builder()
                    .keyAlgorithm(algorithm).mbMcPublicKey(mbMcPublicKey).build();
            // The algorithm comes from the resolved key, where masterAuthPublicKey has set it.
            boolean result = universalSigner.verifyByPublicKey(challengeWcd, signature);
            if (result) {
                log.debug(
                        "Signature verified successfully using algorithm={} for did={}, signature={} and challenge={}",
                        algorithm, shortDid, signature, challengeWcd);
            } else {
                log.warn(
                        "Signature verification failed using algorithm={} for did={}, signature={} and challenge={}",
                        algorithm, shortDid, signature, challengeWcd);
            }
            return result;
        } catch (Exception ex) {
            log.error("Failed to verify the signature with error: {}", ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Verify the WCD Challenge with the given public key of authentication.
     *
     * @param mbMcPublicKey the public key of authentication in MBase MCodec
     *                      format.
     * @param challengeWcd  the challenge text storing as WCD(web chain data).
     * @param signature     the data generated after the signature was signed by
     *                      sender with the private key.
     * @return true or false
     */
    public static boolean verify(String mbMcPublicKey, String challengeWcd, String signature) {
        // 1. Verify the signature with the public key.
        try {
            // Only the public key is handed to the builder; unlike masterVerify, no algorithm is
            // set on the signer.
            UniversalSigner universalSigner = UniversalSigner.builder()
                    .mbMcPublicKey(mbMcPublicKey).build();
            boolean result = universalSigner.verifyByPublicKey(challengeWcd, signature);
            if (result) {
                log.debug(
                        "Signature verified successfully for signature={} and challenge={}",
                        signature, challengeWcd);
            } else {
                log.warn(
                        "Signature verification failed for signature={} and challenge={}",
                        signature, challengeWcd);
            }
            return result;
        } catch (Exception ex) {
            log.error("Failed to verify the signature with error: {}", ex.getMessage(), ex);
            // An error yields false just like a signature that does not match, so callers cannot
            // tell the two apart from the return value.
            return false;
        }
    }
}
