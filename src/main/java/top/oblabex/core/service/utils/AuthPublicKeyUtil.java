package top.oblabex.core.service.utils;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.exception.DidAuthException;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidPublicKey;
import top.oblabex.core.module.UniversalKeyer;
import top.oblabex.core.module.UniversalResolver;

/**
 * The authentication public key util.
 *
 */
@Slf4j
public class AuthPublicKeyUtil {

    /**
     * Find the master public key of authentication according to the DID.
     *
     * @param shortDid the short text of Distributed Identifier which is concise.
     * @return the public key of authentication for the DID.
     */
    public static DidPublicKey masterAuthPublicKey(String shortDid) {
        // Every failure, including the DidAuthException thrown below, is caught and turned into a
        // null return, so callers must test the result for null rather than catch an exception.
        try {
            // 0. Create resolution request parameters DTO.
            ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                    .did(shortDid).forceRefresh(false).build();
            // 1. Resolve the DID to get DID Document.
            UniversalResolver resolver = new UniversalResolver();
            ResolutionResult resolutionResult = resolver.resolve(resolutionRequest);
            DidDocument document = resolutionResult.getDidDocument();
            // A resolution result without a document is treated the same as an unknown DID.
            if (document == null) {
                log.error("The DID[{}] not found or cannot be resolved!", shortDid);
                throw new DidAuthException("The DID[" + shortDid + "] not found or cannot be resolved!");
            }
            // 2. Read the master public key of authentication from DID Document.
            DidPublicKey didPublicKey = document.masterAuthPublicKey();
            if (didPublicKey == null) {
                log.error("No public key of authentication found for the DID[{}]!", shortDid);
                throw new DidAuthException("No public key of authentication found for the DID: " + shortDid);
            }
            // 3. Obtain the algorithm of master public key.
            CryptographicAlgorithm algorithm = document.getMasterKeyAlgorithm();
            // The algorithm recorded in the DID document takes precedence; the local keyer is
            // asked only when the document carries none.
            if (algorithm == null) {
                UniversalKeyer universalKeyer = new UniversalKeyer();
                algorithm = universalKeyer.masterKeyAlgorithm(shortDid);
            }
            // This check covers both sources, so the method never returns a key without an
            // algorithm.
            if (algorithm == null) {
                log.error("Null Cryptographic Algorithm of public key of authentication found for the DID[{}]!",
                        shortDid);
                throw new DidAuthException(
                        "Null Cryptographic Algorithm of public key of authentication found for the DID: " + shortDid);
            }
            // The algorithm is stored on the key itself, so callers such as masterVerify read it
            // from the key.
            didPublicKey.setKeyAlgorithm(algorithm);
            // 4. Return the public key of authentication.
            return didPublicKey;

        } catch (Exception ex) {
            log.error("Failed to resolve the DID[" + shortDid + "] with error: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Find the public key of authentication according to the DID; currently the
     * master public key of authentication is returned.
     *
     * @param shortDid the short text of Distributed Identifier which is concise.
     * @param keyId    the ID of public key (defined by the DID document).
     * @return the public key of authentication for the DID.
     */
    public static DidPublicKey findAuthPublicKey(String shortDid, String keyId) {
        // keyId appears only in log and exception messages; the master authentication key is
        // returned whatever keyId is passed.
        try {
            // 0. Create resolution request parameters DTO.
            ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                    .did(shortDid).forceRefresh(false).build();
            // 1. Resolve the DID to get DID Document.
            UniversalResolver resolver = new UniversalResolver();
            ResolutionResult resolutionResult = resolver.resolve(resolutionRequest);
            DidDocument document = resolutionResult.getDidDocument();
            if (document == null) {
                log.error("The DID[{}] with keyId[{}] not found or cannot be resolved!", shortDid, keyId);
                throw new DidAuthException(
                        "The DID[" + shortDid + "] with keyId[" + keyId + "] not found or cannot be resolved!");
            }
            // 2. Read the master public key of authentication from DID Document.
            DidPublicKey didPublicKey = document.masterAuthPublicKey();
            if (didPublicKey == null) {
                log.error("No public key of authentication found for the DID[{}] and keyId[{}]!", shortDid, keyId);
                throw new DidAuthException(
                        "No public key of authentication found for the DID=" + shortDid + " and keyId=" + keyId);
            }
            // 3. Obtain the algorithm of master public key.
            UniversalKeyer universalKeyer = new UniversalKeyer();
            // Unlike masterAuthPublicKey, the algorithm comes only from the local keyer and is not
            // checked for null, so the returned key may carry a null algorithm.
            CryptographicAlgorithm algorithm = universalKeyer.masterKeyAlgorithm(shortDid);
            didPublicKey.setKeyAlgorithm(algorithm);
            // 4. Return the public key of authentication.
            return didPublicKey;

        } catch (Exception ex) {
            log.error("Failed to resolve the DID[" + shortDid + "] with error: " + ex.getMessage(), ex);
            return null;
        }
    }
}
