/*
 * Turns a master private key and a path such as m/44'/0 into a child key pair for the algorithm
 * the caller names. derivePublicKey checks its inputs and dispatches on the algorithm. Each curve
 * branch takes the raw secret bytes out of the PKCS#8 encoding and runs deriveKeyMaterial over the
 * parsed path indices to get 32 bytes. The secp branches use those bytes directly as the scalar;
 * the Edwards and X curve branches use them to seed a SHA1PRNG that drives a KeyPairGenerator. The
 * RSA branch returns the master key with its public half. All methods are static and keep no state
 * between calls.
 */
package top.oblabex.core.module.keyer.derived;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.core.module.keyer.codec.PublicKeyEncoder;

/**
 * 派生密钥工厂类
 * 提供从主私钥派生子密钥的功能
 * 实现类似BIP32的层次确定性(HD)密钥派生
 */
@Slf4j
public class DerivedKeyFactory {
    
    /**
     * HMACSHA512 算法常量
     */
    private static final String HMAC_SHA512 = "HmacSHA512";
    
    /**
     * Ed25519/Ed448 派生使用的种子字符串
     */
    private static final String ED25519_SEED = "ed25519 seed";
    
    /**
     * secp曲线及X25519/X448 派生使用的种子字符串
     */
    private static final String BITCOIN_SEED = "Bitcoin seed";
    
    /**
     * 从父私钥派生公钥
     * 
     * @param masterPrivateKey 主私钥（用于派生）
     * @param algorithm 密码学算法
     * @param derivationPath 派生路径，格式如 "m/0/1/2" 或 "m/0'/0'" (单引号表示硬化派生)
     * @return 派生结果，包含公钥和（如果支持）私钥
     * @throws DerivationException 如果派生过程中出现错误
     */
    public static DerivationResult derivePublicKey(
            PrivateKey masterPrivateKey,
            CryptographicAlgorithm algorithm,
            String derivationPath) throws DerivationException {
        
        // These checks run before any parsing, so a null key, algorithm or path reaches the caller
        // as a DerivationException with one of these messages.
        if (masterPrivateKey == null) {
            throw new DerivationException("Master private key cannot be null");
        }
        
        if (algorithm == null) {
            throw new DerivationException("Cryptographic algorithm cannot be null");
        }
        
        // Only null and empty are rejected here; a path not of the form m/... fails later in
        // parseDerivationPath, inside the chosen branch.
        if (derivationPath == null || derivationPath.isEmpty()) {
            throw new DerivationException("Derivation path cannot be null or empty");
        }
        
        log.debug("Deriving public key with path: {} for algorithm: {}", derivationPath, algorithm);
        
        try {
            // The tests run in this order and the first true one wins; an algorithm that matches
            // none of them reaches the unsupported branch below.
            if (algorithm.isEdDSAEd25519()) {
                return deriveEd25519(masterPrivateKey, derivationPath);
            } else if (algorithm.isEdDSAEd448()) {
                return deriveEd448(masterPrivateKey, derivationPath);
            } else if (algorithm.isECDSASecp256k1()) {
                return deriveSecp256k1(masterPrivateKey, derivationPath);
            } else if (algorithm.isECDSASecp256r1()) {
                return deriveSecp256r1(masterPrivateKey, derivationPath);
            } else if (algorithm.isECDSASecp384r1()) {
                return deriveSecp384r1(masterPrivateKey, derivationPath);
            } else if (algorithm.isECDSASecp521r1()) {
                return deriveSecp521r1(masterPrivateKey, derivationPath);
            } else if (algorithm.isRSA()) {
                return deriveRSA(masterPrivateKey, derivationPath);
            } else if (algorithm.isECDHX25519()) {
                return deriveX25519(masterPrivateKey, derivationPath);
            } else if (algorithm.isECDHX448()) {
                return deriveX448(masterPrivateKey, derivationPath);
            } else {
                throw new DerivationException("Unsupported algorithm for key derivation: " + algorithm);
            }
        } catch (DerivationException e) {
            // Failures that are already DerivationExceptions from the branches pass through
            // unchanged; only other exception types are logged and wrapped below.
            throw e;
        } catch (Exception e) {
            log.error("Failed to derive public key for algorithm: {}", algorithm, e);
            throw new DerivationException("Failed to derive public key: " + e.getMessage(), e);
        }
    }
    
    /**
     * 派生公钥并返回多基编码
     * 
     * @param masterPrivateKey 主私钥
     * @param algorithm 密码学算法
     * @param derivationPath 派生路径
     * @param keyMultibase 目标多基编码格式
     * @return 多基编码的公钥
     * @throws DerivationException 如果派生过程中出现错误
     */
    public static String derivePublicKeyMultibase(
            PrivateKey masterPrivateKey,
            CryptographicAlgorithm algorithm,
            String derivationPath,
            DidKeyMultibase keyMultibase) throws DerivationException {
        
        // Any DerivationException from the derivation propagates to the caller; only the public
        // key is used from here on, and the derived private key is dropped.
        DerivationResult result = derivePublicKey(masterPrivateKey, algorithm, derivationPath);
        
        // The encoder gets the same algorithm value that selected the derivation branch, together
        // with the requested multibase format.
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(result.getPublicKey())
            .keyAlgorithm(algorithm)
            .keyMultibase(keyMultibase)
            .build();
        
        return encoder.mbMcPublicKey();
    }
    
    /**
     * 使用Ed25519算法派生公钥
     */
    private static DerivationResult deriveEd25519(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            // 从主私钥提取材料（这里简化实现，实际BIP32需要更复杂的处理）
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            
            // 使用HMAC-SHA512进行子密钥派生
            byte[] derivedKeyMaterial = deriveKeyMaterial(masterSeed, derivationPath, ED25519_SEED);
            
            // 确保密钥长度正确（Ed25519需要32字节）
            byte[] privateKeyBytes = derivedKeyMaterial;
            if (privateKeyBytes.length > 32) {
                privateKeyBytes = Arrays.copyOfRange(privateKeyBytes, 0, 32);
            }
            
            // 生成Ed25519密钥对
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("Ed25519");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG"); // 输出只由种子决定
            // setSeed is called before any output is drawn; the returned private key is what the
            // generator builds from this random stream, not the derived bytes taken as they are.
            random.setSeed(privateKeyBytes);
            // 255 is the key size the JDK Ed25519 generator takes; passing the seeded random makes
            // it the source of the generator's randomness.
            keyGen.initialize(255, random);
            KeyPair keyPair = keyGen.generateKeyPair();
            
            log.debug("Derived Ed25519 public key from path: {}", derivationPath);
            
            return new DerivationResult(
                keyPair.getPublic(),
                keyPair.getPrivate(),
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive Ed25519 public key", e);
        }
    }
    
    /**
     * 使用Ed448算法派生公钥
     */
    private static DerivationResult deriveEd448(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            // Ed448 uses the same HMAC key string as Ed25519, so for the same seed bytes and path
            // both curves start from identical 32-byte material.
            byte[] derivedKeyMaterial = deriveKeyMaterial(masterSeed, derivationPath, ED25519_SEED);
            
            // 确保密钥长度正确（Ed448需要57字节）
            byte[] privateKeyBytes = derivedKeyMaterial;
            if (privateKeyBytes.length > 57) {
                privateKeyBytes = Arrays.copyOfRange(privateKeyBytes, 0, 57);
            }
            
            // 生成Ed448密钥对
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("Ed448");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG"); // 输出只由种子决定
            random.setSeed(privateKeyBytes);
            // 448 is the key size the Ed448 generator takes.
            keyGen.initialize(448, random);
            KeyPair keyPair = keyGen.generateKeyPair();
            
            log.debug("Derived Ed448 public key from path: {}", derivationPath);
            
            return new DerivationResult(
                keyPair.getPublic(),
                keyPair.getPrivate(),
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive Ed448 public key", e);
        }
    }
    
    /**
     * 使用secp256k1算法派生公钥
     */
    private static DerivationResult deriveSecp256k1(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            // For an EC master key this is the scalar from the ECPrivateKey structure;
            // deriveKeyMaterial needs at least 32 bytes and reads only the first 32.
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            // Both key builders below read the 32 returned bytes as an unsigned big-endian scalar
            // d, after normalizePrivateKey has turned an all-zero value into 1.
            byte[] derivedPrivateKey = deriveKeyMaterial(masterSeed, derivationPath, BITCOIN_SEED);
            
            // 确保私钥不为零
            derivedPrivateKey = normalizePrivateKey(derivedPrivateKey, 
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141");
            
            // 生成公钥
            PublicKey publicKey = generatePublicKeyFromECPrivateKey(derivedPrivateKey, "secp256k1");
            
            // 创建EC私钥
            PrivateKey privateKey = generateECPrivateKey(derivedPrivateKey, "secp256k1");
            
            log.debug("Derived secp256k1 public key from path: {}", derivationPath);
            
            // The public key comes from BouncyCastle point multiplication and the private key from
            // the default EC KeyFactory; both are built separately from the same scalar bytes.
            return new DerivationResult(
                publicKey,
                privateKey,
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive secp256k1 public key", e);
        }
    }
    
    /**
     * 使用secp256r1算法派生公钥
     */
    private static DerivationResult deriveSecp256r1(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            byte[] derivedPrivateKey = deriveKeyMaterial(masterSeed, derivationPath, BITCOIN_SEED);
            
            // 确保私钥不为零
            derivedPrivateKey = normalizePrivateKey(derivedPrivateKey,
                "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551");
            
            // Same scalar flow as secp256k1; only the curve name passed to both builders changes.
            PublicKey publicKey = generatePublicKeyFromECPrivateKey(derivedPrivateKey, "secp256r1");
            PrivateKey privateKey = generateECPrivateKey(derivedPrivateKey, "secp256r1");
            
            log.debug("Derived secp256r1 public key from path: {}", derivationPath);
            
            return new DerivationResult(
                publicKey,
                privateKey,
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive secp256r1 public key", e);
        }
    }
    
    /**
     * 使用secp384r1算法派生公钥
     */
    private static DerivationResult deriveSecp384r1(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            // deriveKeyMaterial returns 32 bytes here too, so BigInteger reads a value below 2^256
            // even on this 384-bit curve.
            byte[] derivedPrivateKey = deriveKeyMaterial(masterSeed, derivationPath, BITCOIN_SEED);
            
            // 确保私钥不为零
            derivedPrivateKey = normalizePrivateKey(derivedPrivateKey,
                "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFC7634D81F4372DDF581A0DB248B0A77AECEC196ACCC52973");
            
            PublicKey publicKey = generatePublicKeyFromECPrivateKey(derivedPrivateKey, "secp384r1");
            PrivateKey privateKey = generateECPrivateKey(derivedPrivateKey, "secp384r1");
            
            log.debug("Derived secp384r1 public key from path: {}", derivationPath);
            
            return new DerivationResult(
                publicKey,
                privateKey,
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive secp384r1 public key", e);
        }
    }
    
    /**
     * 使用secp521r1算法派生公钥
     */
    private static DerivationResult deriveSecp521r1(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            // SEC 1 encodes a secp521r1 scalar in 66 bytes; deriveKeyMaterial copies only the
            // first 32 of them into each HMAC input.
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            byte[] derivedPrivateKey = deriveKeyMaterial(masterSeed, derivationPath, BITCOIN_SEED);
            
            // 确保私钥不为零
            derivedPrivateKey = normalizePrivateKey(derivedPrivateKey,
                "01FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFA51868783BF2F966B7FCC0148F709A5D03BB5C9B8899C47AEBB6FB71E91386409");
            
            PublicKey publicKey = generatePublicKeyFromECPrivateKey(derivedPrivateKey, "secp521r1");
            PrivateKey privateKey = generateECPrivateKey(derivedPrivateKey, "secp521r1");
            
            log.debug("Derived secp521r1 public key from path: {}", derivationPath);
            
            return new DerivationResult(
                publicKey,
                privateKey,
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive secp521r1 public key", e);
        }
    }
    
    /**
     * 使用RSA算法派生公钥
     */
    private static DerivationResult deriveRSA(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        // No HMAC step runs for RSA; the path is only logged and echoed in the result.
        try {
            // 注意：RSA密钥派生实际上并不适用BIP32标准
            // 这里不做派生，直接返回原私钥及其对应公钥
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            
            // 从现有私钥获取公钥（CRT私钥包含模数和公钥指数）
            PublicKey publicKey;
            // A CRT key carries the public exponent, so the public key is rebuilt from it and the
            // modulus without reading the encoding.
            if (masterPrivateKey instanceof RSAPrivateCrtKey crtKey) {
                publicKey = keyFactory.generatePublic(
                    new RSAPublicKeySpec(crtKey.getModulus(), crtKey.getPublicExponent()));
            } else {
                publicKey = keyFactory.generatePublic(
                    new X509EncodedKeySpec(masterPrivateKey.getEncoded()));
            }
            
            PrivateKey privateKey = masterPrivateKey; // 使用相同私钥
            
            // Logged at warn level so callers can see that the path had no effect on the key.
            log.warn("RSA keys do not support hierarchical derivation. Returning original key with path: {}", derivationPath);
            
            return new DerivationResult(
                publicKey,
                privateKey,
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive RSA public key", e);
        }
    }
    
    /**
     * 使用X25519算法派生公钥
     */
    private static DerivationResult deriveX25519(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            // X25519 and X448 use the Bitcoin seed string rather than the Ed25519 one, so an X key
            // and an Ed key with the same seed bytes and path get different material.
            byte[] derivedKeyMaterial = deriveKeyMaterial(masterSeed, derivationPath, BITCOIN_SEED);
            
            // 确保密钥长度正确（X25519需要32字节）
            byte[] privateKeyBytes = derivedKeyMaterial;
            if (privateKeyBytes.length > 32) {
                privateKeyBytes = Arrays.copyOfRange(privateKeyBytes, 0, 32);
            }
            
            // 生成X25519密钥对
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("X25519");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG"); // 输出只由种子决定
            random.setSeed(privateKeyBytes);
            // 255 selects X25519 in the XDH generator; as with Ed25519, the seeded random drives
            // generation.
            keyGen.initialize(255, random);
            KeyPair keyPair = keyGen.generateKeyPair();
            
            log.debug("Derived X25519 public key from path: {}", derivationPath);
            
            return new DerivationResult(
                keyPair.getPublic(),
                keyPair.getPrivate(),
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive X25519 public key", e);
        }
    }
    
    /**
     * 使用X448算法派生公钥
     */
    private static DerivationResult deriveX448(PrivateKey masterPrivateKey, String derivationPath) throws DerivationException {
        try {
            byte[] masterSeed = extractSeedFromPrivateKey(masterPrivateKey);
            byte[] derivedKeyMaterial = deriveKeyMaterial(masterSeed, derivationPath, BITCOIN_SEED);
            
            // 确保密钥长度正确（X448需要56字节）
            byte[] privateKeyBytes = derivedKeyMaterial;
            if (privateKeyBytes.length > 56) {
                privateKeyBytes = Arrays.copyOfRange(privateKeyBytes, 0, 56);
            }
            
            // 生成X448密钥对
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("X448");
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG"); // 输出只由种子决定
            random.setSeed(privateKeyBytes);
            // 448 selects X448 in the XDH generator.
            keyGen.initialize(448, random);
            KeyPair keyPair = keyGen.generateKeyPair();
            
            log.debug("Derived X448 public key from path: {}", derivationPath);
            
            return new DerivationResult(
                keyPair.getPublic(),
                keyPair.getPrivate(),
                derivationPath
            );
        } catch (Exception e) {
            throw new DerivationException("Failed to derive X448 public key", e);
        }
    }
    
    /**
     * 使用HMAC-SHA512派生密钥材料
     * 这是BIP32中实现确定性密钥派生的核心算法简化实现
     */
    private static byte[] deriveKeyMaterial(byte[] masterSeed, String derivationPath, String seedString) throws DerivationException {
        // Each path index runs one HMAC round, and the first half of its output becomes the key
        // for the next round.
        try {
            // 解析派生路径
            int[] indices = parseDerivationPath(derivationPath);
            
            // key starts as the master seed, which must be at least 32 bytes because each round
            // copies its first 32; a shorter seed makes arraycopy throw, and that is wrapped
            // below.
            byte[] key = masterSeed;
            byte[] chainCode = null;
            
            // parseDerivationPath returns at least one index on success, so the loop always runs
            // and the returned key is the 32 bytes from the last round.
            for (int i = 0; i < indices.length; i++) {
                byte[] data;
                
                // Both branches build the same 37-byte layout: a zero byte, the current 32-byte
                // key, then the index as 4 big-endian bytes, with bit 31 masked off in the
                // hardened case.
                if ((indices[i] & 0x80000000) != 0) { // 硬化派生 (hardened derivation)
                    data = new byte[37];
                    data[0] = 0; // 0x00 + key
                    System.arraycopy(key, 0, data, 1, 32);
                    
                    // 添加去掉最高位后的索引
                    int hardenedIndex = indices[i] & 0x7FFFFFFF;
                    data[33] = (byte)(hardenedIndex >> 24);
                    data[34] = (byte)(hardenedIndex >> 16);
                    data[35] = (byte)(hardenedIndex >> 8);
                    data[36] = (byte)hardenedIndex;
                } else { // 普通派生 (non-hardened derivation)
                    data = new byte[37];
                    data[0] = 0; // 0x00 + key
                    System.arraycopy(key, 0, data, 1, 32);
                    
                    // 添加索引
                    data[33] = (byte)(indices[i] >> 24);
                    data[34] = (byte)(indices[i] >> 16);
                    data[35] = (byte)(indices[i] >> 8);
                    data[36] = (byte)indices[i];
                }
                
                // 使用HMAC-SHA512计算派生数据
                Mac mac = Mac.getInstance(HMAC_SHA512);
                // The HMAC key is the fixed seedString in every round, so each round's output
                // depends only on that string, the previous key and the index.
                SecretKeySpec hmacKey = new SecretKeySpec(seedString.getBytes(), HMAC_SHA512);
                mac.init(hmacKey);
                
                // HMAC-SHA512 yields 64 bytes, which is why the two 32-byte slices below are
                // always in range.
                byte[] hmacResult = mac.doFinal(data);
                
                // 前32字节作为新密钥，后32字节作为新链码
                key = Arrays.copyOfRange(hmacResult, 0, 32);
                chainCode = Arrays.copyOfRange(hmacResult, 32, 64);
            }
            
            return key;
        } catch (Exception e) {
            // Any failure, including a malformed path, is rethrown with the path in the message.
            throw new DerivationException("Failed to derive key material from path: " + derivationPath, e);
        }
    }
    
    /**
     * 解析派生路径字符串为索引数组
     */
    private static int[] parseDerivationPath(String path) throws DerivationException {
        if (path == null || path.isEmpty()) {
            throw new DerivationException("Derivation path cannot be null or empty");
        }
        
        // Only a lowercase "m/" prefix is accepted, so a bare "m" or "M/0" is rejected.
        if (!path.startsWith("m/")) {
            throw new DerivationException("Invalid derivation path format. Must start with 'm/'");
        }
        
        // split drops trailing empty strings, so "m/0/" yields one part, while "m/" yields a
        // single empty part that then fails to parse; "m/44'/0" yields "44'" and "0".
        String[] parts = path.substring(2).split("/");
        int[] indices = new int[parts.length];
        
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // A trailing apostrophe marks hardening and is stripped before parsing, so "3'" parses
            // as 3.
            boolean hardened = part.endsWith("'");
            String indexStr = hardened ? part.substring(0, part.length() - 1) : part;
            
            try {
                // parseInt rejects non-digit text and values above 2147483647; for example, "1x"
                // reaches the catch below.
                int index = Integer.parseInt(indexStr);
                // 如果是硬化派生，设置最高位
                if (hardened) {
                    // Setting bit 31 turns 44' into 0x8000002C, a negative int, which
                    // deriveKeyMaterial tests with the same mask.
                    index |= 0x80000000; // 设置最高位表示硬化派生
                }
                indices[i] = index;
            } catch (NumberFormatException e) {
                throw new DerivationException("Invalid index in derivation path: " + part, e);
            }
        }
        
        return indices;
    }
    
    /**
     * 从私钥中提取种子材料
     * 这是BIP32规范中的一种简化实现
     */
    private static byte[] extractSeedFromPrivateKey(PrivateKey privateKey) throws DerivationException {
        try {
            // The match uses getAlgorithm(): "EC" and names containing "Ed" hit the first tests,
            // "XDH", "X25519" and "X448" hit the prefix test, and "RSA" takes the else branch.
            byte[] encoded = privateKey.getEncoded();
            
            // 针对不同算法的处理（X25519/X448 的算法名为 XDH、X25519 或 X448）
            if (privateKey.getAlgorithm().contains("EC") || privateKey.getAlgorithm().contains("Ed")
                    || privateKey.getAlgorithm().startsWith("X")) {
                // 对于椭圆曲线、Ed或X算法，取PKCS#8中私钥OCTET STRING的内容：EC为ECPrivateKey中的标量，
                // 其余为原始私钥；与提供者的编码方式（长度、可选的参数和公钥）无关
                ASN1Encodable privateKeyContent = PrivateKeyInfo.getInstance(encoded).parsePrivateKey();
                // An EC key parses to the ECPrivateKey SEQUENCE, whose element 0 is the version
                // integer, so element 1 is the scalar OCTET STRING; Ed and X keys parse directly
                // to an OCTET STRING and skip this step.
                if (privateKeyContent instanceof ASN1Sequence ecPrivateKey) {
                    privateKeyContent = ecPrivateKey.getObjectAt(1);
                }
                // getInstance throws if the content is not an OCTET STRING, and that failure
                // surfaces as the DerivationException below.
                return ASN1OctetString.getInstance(privateKeyContent).getOctets();
            } else {
                // 对于其他算法，使用整个编码作为种子材料
                return encoded;
            }
        } catch (Exception e) {
            throw new DerivationException("Failed to extract seed from private key", e);
        }
    }
    
    /**
     * 规范化私钥：若私钥全为零则将最后一个字节置为1
     * 曲线阶参数未被使用
     */
    private static byte[] normalizePrivateKey(byte[] privateKey, String orderHex) {
        // The loop stops at the first non-zero byte; only an array whose bytes are all zero
        // counts.
        boolean allZero = true;
        for (byte b : privateKey) {
            if (b != 0) {
                allZero = false;
                break;
            }
        }
        
        // 如果私钥为零，则返回一个最小的有效私钥
        if (allZero) {
            // For example, 32 zero bytes become 00…01, which is the scalar 1.
            privateKey[privateKey.length - 1] = 1;
        }
        
        // The array is changed in place and the same reference is returned, so the caller's buffer
        // is altered too.
        return privateKey;
    }
    
    /**
     * 由私钥标量计算EC公钥对象：Q = d·G（BouncyCastle，JDK默认提供者不含secp256k1）
     */
    private static PublicKey generatePublicKeyFromECPrivateKey(byte[] privateKeyBytes, String curveName) throws Exception {
        // Named-curve parameters come from BouncyCastle's table, which has all four secp curves
        // used above.
        ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec(curveName);
        // BigInteger(1, …) reads the bytes as unsigned, so a leading 0x80 byte does not make the
        // scalar negative; normalize() turns the point into affine coordinates for the key spec.
        ECPoint q = ecSpec.getG().multiply(new BigInteger(1, privateKeyBytes)).normalize();
        // A new BouncyCastle provider instance is passed directly, so nothing has to be registered
        // with Security.
        return KeyFactory.getInstance("EC", new BouncyCastleProvider()).generatePublic(new ECPublicKeySpec(q, ecSpec));
    }
    
    /**
     * 从私钥字节生成EC私钥对象
     * 这是一个简化实现，实际应用中需要更复杂的椭圆曲线点操作
     */
    private static PrivateKey generateECPrivateKey(byte[] privateKeyBytes, String curveName) throws Exception {
        // 获取对应椭圆曲线参数
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        // The curve is resolved by name through whichever installed provider supplies EC
        // AlgorithmParameters, then read back as a JDK ECParameterSpec.
        params.init(new ECGenParameterSpec(curveName));
        
        ECParameterSpec ecSpec = params.getParameterSpec(ECParameterSpec.class);
        
        // 未检查私钥是否小于曲线阶n
        BigInteger privateKeyInt = new BigInteger(1, privateKeyBytes);
        
        // 创建ECPrivateKeySpec
        ECPrivateKeySpec privSpec = new ECPrivateKeySpec(privateKeyInt, ecSpec);
        
        // 生成私钥
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        // The default EC KeyFactory builds the key from the same scalar bytes that produced the
        // public key.
        return keyFactory.generatePrivate(privSpec);
    }
}
