/*
 * Generates, finds, deletes, exports, decodes and derives key pairs for a DID identity. Every
 * public method checks its string and enum arguments and then delegates to the KeyManager
 * instance. The ByRid variants first turn a readable id into a short DID through UnifiedMapper.
 * The five signing-purpose generators share one private dispatcher that maps the algorithm to a
 * KeyManager generator, while key agreement has its own generator. The fixed key ids "DsmKeyId"
 * and "KasKeyId" pick the master and slave keys, and derivation ties signing purposes to the first
 * and agreement purposes to the second.
 */
package top.oblabex.core.module;

import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.core.module.keyer.DerivedPublicKey;
import top.oblabex.core.module.keyer.KeyManager;
import top.oblabex.core.module.keyer.KeyPairEntry;
import top.oblabex.core.module.keyer.codec.PrivateKeyDecoder;
import top.oblabex.core.module.keyer.codec.PublicKeyDecoder;
import top.oblabex.core.widget.UnifiedMapper;

/**
 * 统一身份密钥中心。
 * <p>
 * 提供支持任何类型的数字身份文档中包含的身份密钥生成、存取及使用。这些密钥类型包含：
 * <ul>
 * <li>身份主密钥{@code DsmKeyPair}：第一把DID密钥对。</li>
 * <li>身份认证密钥{@code AuthKeyPair}：用于用户身份登录或认证文档请求合法性等目的的密钥对。</li>
 * <li>能力调用密钥{@code CiKeyPair}：用户控制或调用身份及其所拥有的文档等资产的操作密钥。</li>
 * <li>能力授权密钥{@code CdKeyPair}：用户授权给代理人如智能助理动态调用其所拥有的身份或资产的密钥。</li>
 * <li>证明方法密钥{@code AmKeyPair}：用于验证用户身份发行的文档，如DIDauth、DIDvc、DIDvp等文档的合法性的密钥对。</li>
 * <li>密钥授权密钥{@code KaKeyPair}：用于密钥授权或协商等场景的密钥对。</li>
 * </ul>
 * </p>
 */
@Slf4j
public final class UniversalKeyer {

    /**
     * Tags the pair with the MASTER purpose. This method and the next four differ only in the
     * purpose they pass, and all checks and algorithm dispatch happen in
     * innerDigitalSignatureGenerateKeyPair.
     */
    public KeyPairEntry masterGenerateKeyPair(String readableId, CryptographicAlgorithm algorithm, String keyId) {
        return innerDigitalSignatureGenerateKeyPair(CryptographyPurpose.MASTER, readableId, algorithm, keyId);
    }

    public KeyPairEntry authGenerateKeyPair(String readableId, CryptographicAlgorithm algorithm, String keyId) {
        return innerDigitalSignatureGenerateKeyPair(CryptographyPurpose.AUTHENTICATION, readableId, algorithm, keyId);
    }

    public KeyPairEntry ciGenerateKeyPair(String readableId, CryptographicAlgorithm algorithm, String keyId) {
        return innerDigitalSignatureGenerateKeyPair(CryptographyPurpose.CAPABILITY_INVOCATION, readableId, algorithm, keyId);
    }

    public KeyPairEntry cdGenerateKeyPair(String readableId, CryptographicAlgorithm algorithm, String keyId) {
        return innerDigitalSignatureGenerateKeyPair(CryptographyPurpose.CAPABILITY_DELEGATION, readableId, algorithm, keyId);
    }

    public KeyPairEntry amGenerateKeyPair(String readableId, CryptographicAlgorithm algorithm, String keyId) {
        return innerDigitalSignatureGenerateKeyPair(CryptographyPurpose.ASSERTION_METHOD, readableId, algorithm, keyId);
    }

    /**
     * The checks run in the order purpose, readableId, algorithm, keyId, and the first failure
     * throws before any key work starts. The X25519 and X448 agreement algorithms are not among
     * the branches below, so they are rejected here even though kaGenerateKeyPair accepts them.
     */
    private KeyPairEntry innerDigitalSignatureGenerateKeyPair(CryptographyPurpose purpose, String readableId, CryptographicAlgorithm algorithm, String keyId) {
        if (purpose == null) {
            throw new OblaBexException("Null purpose!");
        }
        if (readableId == null || readableId.isEmpty()) {
            throw new OblaBexException("Null or empty readableId!");
        }
        if (algorithm == null) {
            throw new OblaBexException("Null algorithm!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        // generate
        try {
            // The predicates are tested top to bottom and the first true one picks the generator.
            // An algorithm that matches none of them falls through to the throw at the end of the
            // block.
            if (algorithm.isEdDSAEd25519()) {
                return keyManager.generateEd25519KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isEdDSAEd448()) {
                return keyManager.generateEd448KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isECDSASecp256k1()) {
                return keyManager.generateSecp256k1KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isECDSASecp256r1()) {
                return keyManager.generateSecp256r1KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isECDSASecp384r1()) {
                return keyManager.generateSecp384r1KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isECDSASecp521r1()) {
                return keyManager.generateSecp521r1KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isRS256()) {
                return keyManager.generateRS256KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isRS256PSS()) {
                return keyManager.generateRS256PSSKeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isRS384()) {
                return keyManager.generateRS384KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isRS512()) {
                return keyManager.generateRS512KeyPair(keyId, purpose, readableId);
            }
            // This is thrown inside the try. So the catch below wraps it, and the caller gets a
            // OblaBexException that wraps another with the same message.
            throw new OblaBexException("Not supported cryptographic algorithm for identity authentication: " + algorithm);
        } catch (Exception ex) {
            // Exceptions from the KeyManager generators and from the unsupported-algorithm throw
            // all leave as OblaBexException with the original exception as the cause. The argument
            // checks above sit outside the try, so they throw their own exception without
            // wrapping.
            throw new OblaBexException(ex.getMessage(), ex);
        }
    }

    /**
     * Takes the same checks as the signing generators except the purpose check, because the
     * purpose is fixed to KEY_AGREEMENT. Only X25519 and X448 pass, so a signing algorithm such as
     * Ed25519 is rejected here.
     */
    public KeyPairEntry kaGenerateKeyPair(String readableId, CryptographicAlgorithm algorithm, String keyId) {
        if (readableId == null || readableId.isEmpty()) {
            throw new OblaBexException("Null or empty readableId!");
        }
        if (algorithm == null) {
            throw new OblaBexException("Null algorithm!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        CryptographyPurpose purpose = CryptographyPurpose.KEY_AGREEMENT;
        // generate
        try {
            if (algorithm.isECDHX25519()) {
                return keyManager.generateX25519KeyPair(keyId, purpose, readableId);
            }
            if (algorithm.isECDHX448()) {
                return keyManager.generateX448KeyPair(keyId, purpose, readableId);
            }
            // This throw is inside the try, so the catch below wraps it in a second
            // OblaBexException with the same message.
            throw new OblaBexException("Not supported cryptographic algorithm for key agreement: " + algorithm);
        } catch (Exception ex) {
            throw new OblaBexException(ex.getMessage(), ex);
        }
    }

    public boolean hasKeyPair(String shortDid, String keyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        return keyManager.hasKeyPair(shortDid, keyId);
    }

    /**
     * Unlike findKeyPairByRid, a readable id that does not resolve throws here. A false result
     * therefore means the DID resolved but KeyManager reported no pair for that keyId.
     */
    public boolean hasKeyPairByRid(String readableId, String keyId) {
        if (readableId == null || readableId.isEmpty()) {
            throw new OblaBexException("Null or empty readableId!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        // The resolved short DID is treated as missing when it is either null or empty.
        String shortDid = unifiedMapper.rdmResolveDid(readableId);
        if (shortDid == null || shortDid.isEmpty()) {
            log.error("Failed to resolve shortDid by readableId[{}] when hasKeyPairByRid!", readableId);
            throw new OblaBexException("Failed to resolve shortDid by readableId[" + readableId + "]!");
        }
        return keyManager.hasKeyPair(shortDid, keyId);
    }

    public KeyPairEntry findKeyPair(String shortDid, String keyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        return keyManager.findKeyPair(shortDid, keyId);
    }

    /**
     * Returns null when the readable id does not resolve, instead of throwing like the other ByRid
     * methods. A null result can therefore come either from a failed resolution or from
     * KeyManager.findKeyPair itself.
     */
    public KeyPairEntry findKeyPairByRid(String readableId, String keyId) {
        if (readableId == null || readableId.isEmpty()) {
            throw new OblaBexException("Null or empty readableId!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        String shortDid = unifiedMapper.rdmResolveDid(readableId);
        if (shortDid == null || shortDid.isEmpty()) {
            log.error("Failed to resolve shortDid by readableId[{}] when findKeyPairByRid!", readableId);
            return null;
        }
        log.info("Resolved the DID[{}] by the RID[{}].", shortDid, readableId);

        KeyPairEntry keyPairEntry = keyManager.findKeyPair(shortDid, keyId);
        if (keyPairEntry != null) {
            // Fills in the readable id only when the entry lacks one, and changes the returned
            // object in place. An existing value is kept even if it differs from the readableId
            // argument.
            if (keyPairEntry.getReadableId() == null) {
                keyPairEntry.setReadableId(readableId);
            }
        }
        return keyPairEntry;
    }

    public boolean deleteKeyPair(String shortDid, String keyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        return keyManager.deleteKeyPair(shortDid, keyId);
    }

    /**
     * Throws when resolution fails, in the same way as hasKeyPairByRid. The boolean result comes
     * straight from KeyManager.deleteKeyPair.
     */
    public boolean deleteKeyPairByRid(String readableId, String keyId) {
        if (readableId == null || readableId.isEmpty()) {
            throw new OblaBexException("Null or empty readableId!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        String shortDid = unifiedMapper.rdmResolveDid(readableId);
        if (shortDid == null || shortDid.isEmpty()) {
            log.error("Failed to resolve shortDid by readableId[{}] when deleteKeyPairByRid!", readableId);
            throw new OblaBexException("Failed to resolve shortDid by readableId[" + readableId + "]!");
        }
        return keyManager.deleteKeyPair(shortDid, keyId);
    }

    /**
     * Reads the public key stored under the fixed id "DsmKeyId". mbMcSlavePublicKey does the same
     * with "KasKeyId", and the private-key and algorithm helpers below follow the same pairing.
     */
    public String mbMcMasterPublicKey(String shortDid) {
        return mbMcPublicKey(shortDid, "DsmKeyId");
    }

    public String mbMcSlavePublicKey(String shortDid) {
        return mbMcPublicKey(shortDid, "KasKeyId");
    }

    /**
     * Checks only that both arguments are non-empty. Whether the key exists is left to KeyManager,
     * and its result is returned as is.
     */
    public String mbMcPublicKey(String shortDid, String keyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        return keyManager.mbMcPublicKey(shortDid, keyId);
    }

    public String mbMasterPrivateKey(String shortDid) {
        return mbPrivateKey(shortDid, "DsmKeyId");
    }

    public String mbSlavePrivateKey(String shortDid) {
        return mbPrivateKey(shortDid, "KasKeyId");
    }

    /**
     * Returns the private key in the string form produced by KeyManager.mbPrivateKey.
     */
    public String mbPrivateKey(String shortDid, String keyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        return keyManager.mbPrivateKey(shortDid, keyId);
    }

    public CryptographicAlgorithm masterKeyAlgorithm(String shortDid) {
        return findKeyAlgorithm(shortDid, "DsmKeyId");
    }

    public CryptographicAlgorithm slaveKeyAlgorithm(String shortDid) {
        return findKeyAlgorithm(shortDid, "KasKeyId");
    }

    /**
     * The algorithm comes from the stored pair, so callers can use it as the keyAlgorithm argument
     * of decodePrivateKey.
     */
    public CryptographicAlgorithm findKeyAlgorithm(String shortDid, String keyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (keyId == null || keyId.isEmpty()) {
            throw new OblaBexException("Null or empty keyId!");
        }
        return keyManager.findKeyAlgorithm(shortDid, keyId);
    }

    /**
     * Only an empty or null input throws. Any failure while decoding is logged and turned into a
     * null return, so callers must check for null.
     */
    public PublicKey decodePublicKey(String mbMcPublicKey) {
        if (mbMcPublicKey == null || mbMcPublicKey.isEmpty()) {
            throw new OblaBexException("Null or empty keyMbMc!");
        }
        PublicKey publicKey = null;
        try {
            // The decoder is built from the encoded string alone, and getPublicKey is read from
            // the object that mbMcDecode returns.
            PublicKeyDecoder decoder = PublicKeyDecoder.builder()
                    .mbMcPublicKey(mbMcPublicKey)
                    .build();
            publicKey = decoder.mbMcDecode().getPublicKey();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return publicKey;
    }

    /**
     * Unlike the public-key path, this decoder is given the algorithm explicitly together with the
     * encoded key. Decoding errors are logged and produce null, as in decodePublicKey.
     */
    public PrivateKey decodePrivateKey(CryptographicAlgorithm keyAlgorithm, String mbMcPrivateKey) {
        if (keyAlgorithm == null) {
            throw new OblaBexException("Null keyAlgorithm!");
        }
        if (mbMcPrivateKey == null || mbMcPrivateKey.isEmpty()) {
            throw new OblaBexException("Null or empty keyMbMc!");
        }
        PrivateKey privateKey = null;
        try {
            PrivateKeyDecoder decoder = PrivateKeyDecoder.builder()
                    .keyAlgorithm(keyAlgorithm)
                    .mbPrivateKey(mbMcPrivateKey)
                    .build();
            privateKey = decoder.mbDecode();
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return privateKey;
    }

    /**
     * Derives from the master key "DsmKeyId", and the purpose must satisfy isAnySigningPurpose.
     * Only shortDid and purpose are checked here, and derivedKeyId reaches KeyManager as given.
     */
    public DerivedPublicKey deriveSignaturePublicKey(String shortDid, CryptographyPurpose signaturePurpose, String derivedKeyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (signaturePurpose == null || !signaturePurpose.isAnySigningPurpose()) {
            throw new OblaBexException("Null or non-signature purpose!");
        }
        return keyManager.deriveNewPublicKey(shortDid, "DsmKeyId", signaturePurpose, derivedKeyId);
    }

    /**
     * Uses the same master key and purpose rule as deriveSignaturePublicKey, but calls
     * getDerivedPublicKey and returns its String result instead of a DerivedPublicKey.
     */
    public String mbMcDerivedSignaturePublicKey(String shortDid, CryptographyPurpose signaturePurpose, String derivedKeyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (signaturePurpose == null || !signaturePurpose.isAnySigningPurpose()) {
            throw new OblaBexException("Null or non-signature purpose!");
        }
        return keyManager.getDerivedPublicKey(shortDid, "DsmKeyId", signaturePurpose, derivedKeyId);
    }

    /**
     * Agreement keys derive from "KasKeyId", not the master key, and the purpose must satisfy
     * isAnyKeyAgreementPurpose.
     */
    public DerivedPublicKey deriveAgreementPublicKey(String shortDid, CryptographyPurpose agreementPurpose, String derivedKeyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (agreementPurpose == null || !agreementPurpose.isAnyKeyAgreementPurpose()) {
            throw new OblaBexException("Null or non-agreement purpose!");
        }
        return keyManager.deriveNewPublicKey(shortDid, "KasKeyId", agreementPurpose, derivedKeyId);
    }

    /**
     * This is the agreement counterpart of mbMcDerivedSignaturePublicKey and reads from the
     * "KasKeyId" key through getDerivedPublicKey.
     */
    public String mbMcDerivedAgreementPublicKey(String shortDid, CryptographyPurpose agreementPurpose, String derivedKeyId) {
        if (shortDid == null || shortDid.isEmpty()) {
            throw new OblaBexException("Null or empty shortDid!");
        }
        if (agreementPurpose == null || !agreementPurpose.isAnyKeyAgreementPurpose()) {
            throw new OblaBexException("Null or non-agreement purpose!");
        }
        return keyManager.getDerivedPublicKey(shortDid, "KasKeyId", agreementPurpose, derivedKeyId);
    }

    /**
     * These fields are declared last but are set from getInstance when the object is built, so
     * every method above can use them.
     */
    private final KeyManager keyManager = KeyManager.getInstance();
    private final UnifiedMapper unifiedMapper = UnifiedMapper.getInstance();
}
