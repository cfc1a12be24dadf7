package top.oblabex.core.module;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.model.DidPublicKey;
import top.oblabex.core.module.keyer.codec.PrivateKeyDecoder;
import top.oblabex.core.module.keyer.codec.PublicKeyDecoder;
import top.oblabex.core.module.signer.Ed25519Signature;
import top.oblabex.core.module.signer.Ed448Signature;
import top.oblabex.core.module.signer.RSASignature;
import top.oblabex.core.module.signer.Secp256k1Signature;
import top.oblabex.core.module.signer.SecpR1Signature;

/**
 * Universal digital signature implementation supporting multiple cryptographic algorithms.
 *
 * <p><strong>Supported Algorithms:</strong></p>
 * <ul>
 *   <li><strong>EdDSA:</strong> Ed25519, Ed448</li>
 *   <li><strong>ECDSA:</strong> secp256k1 and the NIST curves</li>
 *   <li><strong>RSA</strong></li>
 * </ul>
 *
 * <p><strong>Security Note:</strong> X25519 and X448 are KEY AGREEMENT algorithms,
 * not SIGNATURE algorithms. They cannot be used for digital signatures.
 * Use Ed25519/Ed448 for signatures, and X25519/X448 for key agreement (encryption).</p>
 *
 * @see PublicKeyDecoder Converts from Multibase format to key objects
 * @see PrivateKeyDecoder Converts from Multibase format to key objects
 */
@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class UniversalSigner {
    // Initialize BouncyCastle provider for additional algorithms
    static {
        // Runs once when the class loads. If BouncyCastle is already registered, addProvider
        // returns -1 and changes nothing.
        java.security.Security.addProvider(new BouncyCastleProvider());
    }
        
    /**
     * The public key object.
     */
    PublicKey publicKey;
            
    /**
     * The public key in the Multibase format.
     */
    String mbMcPublicKey;
        
    /**
     * The private key object.
     */
    PrivateKey privateKey;
            
    /**
     * The private key in the Multibase format.
     */
    String mbPrivateKey;

    /**
     * The cryptographic algorithm information. 
     */
    CryptographicAlgorithm keyAlgorithm;
    
    /**
     * Signs with the private key.
     *
     * @param plainString The plain string needed to be signed.
     * @return The encoded signature string.
     * @throws KeyException if signing fails.
     */
    public String signByPrivateKey(String plainString) throws KeyException {
        // Defaults to a non-Ethereum signature.
        return signByPrivateKey(plainString, false);
    }

    /**
     * Signs with the private key, decoding it from Multibase first if only that form is set.
     *
     * @param plainString   The plain string to be signed.
     * @param forEthereum   Whether to produce an Ethereum-compatible signature
     *                      (used by the ECDSA signers).
     * @return The encoded signature string.
     * @throws KeyException if signing fails.
     */
    public String signByPrivateKey(String plainString, boolean forEthereum) throws KeyException {
        // Ensure private key is decoded if only multibase is provided
        if (privateKey == null) {
            // Decoding stores the key in privateKey, so later calls skip it. It throws
            // KeyException when mbPrivateKey is null or empty. keyAlgorithm must already be set,
            // because the private decoder is given it and, unlike the public path, does not set
            // it.
            this.toConvertFromPrivateKeyMultibase();
        }
        String result = null;
        
        // A null keyAlgorithm fails here with NullPointerException, not KeyException. Each call
        // builds a new signer holding both keys.
        if (this.keyAlgorithm.isEdDSAEd25519()) {
            Ed25519Signature signature = Ed25519Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.signByPrivateKey(plainString);
        } else if (this.keyAlgorithm.isEdDSAEd448()) {
            Ed448Signature signature = Ed448Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.signByPrivateKey(plainString);
        } else if (this.keyAlgorithm.isECDSASecp256k1()) {
            Secp256k1Signature signature = Secp256k1Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            // forEthereum reaches only the two ECDSA signers; the EdDSA and RSA branches ignore
            // it.
            result = signature.signByPrivateKey(plainString, forEthereum);
        } else if (this.keyAlgorithm.isNistECDSA()) {
            SecpR1Signature signature = SecpR1Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.signByPrivateKey(plainString, forEthereum);
        } else if (this.keyAlgorithm.isRSA()) {
            RSASignature signature = RSASignature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.signByPrivateKey(plainString);
        } else if (this.keyAlgorithm.isKeyAgreement()) {
            // Key agreement algorithms are refused with an explanatory KeyException rather than
            // the generic unsupported one.
            throw new KeyException(
                    String.format("Algorithm %s is a KEY AGREEMENT algorithm, " +
                                  "not a SIGNATURE algorithm. Key agreement algorithms (X25519, X448, ECDH) " +
                                  "are used for establishing shared secrets, not for creating digital signatures. " +
                                  "Please use Ed25519, Ed448, ECDSA, or RSA for signing.",
                                  this.keyAlgorithm));
        } else {
            throw new KeyException("Unsupported cryptographic algorithm for signing: " + this.keyAlgorithm);
        }
        return result;
    }

    /**
     * Signature verification with the public key via byte array.
     *
     * @param origBytes    The plain byte array used for the signature.
     * @param signatureBytes The signature bytes.
     * @return Whether the signature is verifiable.
     * @throws KeyException if verification fails or signature format is invalid.
     */
    public boolean verifyByPublicKey(byte[] origBytes, byte[] signatureBytes) throws KeyException{
        // Defaults to a non-Ethereum signature.
        return this.verifyByPublicKey(origBytes, signatureBytes, false);
    }

    /**
     * Signature verification with the public key via byte array, decoding the public key
     * from Multibase first if only that form is set.
     *
     * @param origBytes    The plain byte array used for the signature.
     * @param signatureBytes The signature bytes.
     * @param forEthereum  Whether the signature is Ethereum-compatible
     *                     (used by the ECDSA verifiers).
     * @return Whether the signature is verifiable.
     * @throws KeyException if verification fails or signature format is invalid.
     */
    public boolean verifyByPublicKey(byte[] origBytes, byte[] signatureBytes, boolean forEthereum)
                throws KeyException{
        // Ensure public key is decoded if only multibase is provided
        if (publicKey == null) {
            // Decoding sets both publicKey and keyAlgorithm from the Multibase key, overwriting
            // any keyAlgorithm set before. If publicKey was already set, the caller must have set
            // keyAlgorithm. Throws KeyException when mbMcPublicKey is null or empty.
            this.toConvertFromPublicKeyMultibase();
        }
        boolean result = false;
        
        if (this.keyAlgorithm.isEdDSAEd25519()) {
            Ed25519Signature signature = Ed25519Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origBytes, signatureBytes);
        } else if (this.keyAlgorithm.isEdDSAEd448()) {
            Ed448Signature signature = Ed448Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origBytes, signatureBytes);
        } else if (this.keyAlgorithm.isECDSASecp256k1()) {
            Secp256k1Signature signature = Secp256k1Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            // As in signing, forEthereum only affects the ECDSA branches.
            result = signature.verifyByPublicKey(origBytes, signatureBytes, forEthereum);
        } else if (this.keyAlgorithm.isNistECDSA()) {
            SecpR1Signature signature = SecpR1Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origBytes, signatureBytes, forEthereum);
        } else if (this.keyAlgorithm.isRSA()) {
            RSASignature signature = RSASignature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origBytes, signatureBytes);
        } else if (this.keyAlgorithm.isKeyAgreement()) {
            throw new KeyException(
                    String.format("Algorithm %s is a KEY AGREEMENT algorithm, " +
                                  "not a SIGNATURE algorithm. Key agreement algorithms (X25519, X448, ECDH) " +
                                  "are used for establishing shared secrets, not for verifying digital signatures. " +
                                  "Please use Ed25519, Ed448, ECDSA, or RSA for signature verification.",
                                  this.keyAlgorithm));
        } else {
            throw new KeyException("Unsupported cryptographic algorithm for signature verification: " + this.keyAlgorithm);
        }
        return result;
    }
        
    /**
     * Signature verification with the public key via string.
     *
     * @param origString The plain string used for the signature.
     * @param signature The encoded signature string.
     * @return Whether the signature is verifiable.
     * @throws KeyException if verification fails or signature format is invalid.
     */
    public boolean verifyByPublicKey(String origString, String signature) throws KeyException{
        // Defaults to a non-Ethereum signature.
        return this.verifyByPublicKey(origString, signature, false);
    }

    /**
     * Signature verification with the public key via string, decoding the public key
     * from Multibase first if only that form is set.
     *
     * <p>Results are logged at debug/warn level to assist with debugging
     * signature verification issues.</p>
     *
     * @param origString The plain string used for the signature.
     * @param strSignature The encoded signature string.
     * @param forEthereum Whether the signature is Ethereum-compatible
     *                    (used by the ECDSA verifiers).
     * @return Whether the signature is verifiable.
     * @throws KeyException if verification fails or signature format is invalid.
     */
    public boolean verifyByPublicKey(String origString, String strSignature, boolean forEthereum)
                                                throws KeyException{
        // Ensure public key is decoded if only multibase is provided
        if (publicKey == null) {
            // Same lazy decoding as the byte variant; it also replaces keyAlgorithm with the one
            // carried by the Multibase key.
            this.toConvertFromPublicKeyMultibase();
        }
        boolean result = false;
        
        if (this.keyAlgorithm.isEdDSAEd25519()) {
            Ed25519Signature signature = Ed25519Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origString, strSignature);
        } else if (this.keyAlgorithm.isEdDSAEd448()) {
            Ed448Signature signature = Ed448Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origString, strSignature);
        } else if (this.keyAlgorithm.isECDSASecp256k1()) {
            Secp256k1Signature signature = Secp256k1Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origString, strSignature, forEthereum);
        } else if (this.keyAlgorithm.isNistECDSA()) {
            SecpR1Signature signature = SecpR1Signature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origString, strSignature, forEthereum);
        } else if (this.keyAlgorithm.isRSA()) {
            RSASignature signature = RSASignature
                    .builder()
                    .privateKey(privateKey)
                    .publicKey(publicKey)
                    .algorithm(keyAlgorithm)
                    .build();
            result = signature.verifyByPublicKey(origString, strSignature);
        } else {
            // This variant has no key agreement branch, so key agreement algorithms get this
            // generic message instead of the explanatory one the byte variant throws.
            throw new KeyException("Not support CryptographicAlgorithm: " + this.keyAlgorithm);
        }

        // Log verification result
        if (result) {
            // Only this string variant logs the outcome. A false result is logged at warn, while
            // exceptions from the signer skip this logging and propagate.
            log.debug("Signature verified successfully using algorithm: {}", this.keyAlgorithm);
        } else {
            log.warn("Signature verification failed using algorithm: {}", this.keyAlgorithm);
        }

        return result;
    }
    
        
    /**
     * Decode the public key from Multibase to the object format of JVM, and set the value
     * of publicKey and keyAlgorithm.
     *
     * @return The cryptographic algorithm information. 
     */
    private CryptographicAlgorithm toConvertFromPublicKeyMultibase() throws KeyException{
        // Null and empty are rejected alike, before any decoding.
        if (this.mbMcPublicKey != null && (!this.mbMcPublicKey.isEmpty())) {
            PublicKeyDecoder decoder = PublicKeyDecoder
                    .builder()
                    .mbMcPublicKey(mbMcPublicKey)
                    .build();
            // The algorithm comes from the key itself, so verification needs no keyAlgorithm up
            // front when only the Multibase form is set.
            DidPublicKey didPublicKey = decoder.mbMcDecode();
            this.publicKey = didPublicKey.getPublicKey();
            this.keyAlgorithm = didPublicKey.getKeyAlgorithm();
        } else {
            throw new KeyException("Null or empty mbMcPublicKey");
        }  
        return keyAlgorithm;
    }
        
    /**
     * Decode the private key from Multibase to the object format of JVM, and set the value
     * of privateKey.
     */
    private void toConvertFromPrivateKeyMultibase() throws KeyException{
        // Null and empty are rejected alike, before any decoding.
        if (this.mbPrivateKey != null && (!this.mbPrivateKey.isEmpty())) {
            PrivateKeyDecoder decoder = PrivateKeyDecoder
                    .builder()
                    .mbPrivateKey(mbPrivateKey)
                    .keyAlgorithm(keyAlgorithm)
                    .build();
            // Only privateKey is set; keyAlgorithm stays as the caller gave it.
            this.privateKey = decoder.mbDecode();
        } else {
            throw new KeyException("Null or empty mbPrivateKey");
        }
    }

}
