package top.oblabex.core.module.keyer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.enums.DidKeyType;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.util.KeyAlgorithmUtil;
import top.oblabex.core.module.keyer.codec.PrivateKeyEncoder;
import top.oblabex.core.module.keyer.codec.PublicKeyEncoder;

/**
 *
 * 密钥对条目。
 * <p>
 * 封装与一个 DID 标识符关联的单个密钥对，包括
 * 公钥/私钥材料、密码算法、multibase
 * 前缀类型，并支持以下导出形式：
 * <ul>
 *   <li>Base64和Base58编码的公私钥</li>
 *   <li>基于Multibase的密钥（multikey / 多基础私钥）</li>
 *   <li>JSON Web Key（JWK）表示形式在 {@link java.util.Map} 和 JSON 字符串表单中</li>
 *   <li>PEM 格式的公钥和私钥</li>
 *   <li>去中心化ID字符串（短格式和完整格式）</li>
 * </ul>
 * </p>
 * <p>
 * 导出工作被委托给 {@link PublicKeyEncoder} 和 {@link PrivateKeyEncoder}。
 * 该类负责持有数据并在 {@link #resolveKeyType()} 方法中解析 DidKey 类型。
 * </p>
 *
 * @see PublicKeyEncoder
 * @see PrivateKeyEncoder
 * @see top.oblabex.api.enums.CryptographicAlgorithm
 * @see top.oblabex.api.enums.CryptographyPurpose
 * @see top.oblabex.api.enums.DidKeyMultibase
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class KeyPairEntry {
    /**
     * 此密钥的标识符。
     */
    String keyId;

    /**
     * 此密钥对的预期使用目的。
     */
    CryptographyPurpose purpose;

    /**
     * 与此密钥对关联的去中心化身份。
     */
    DidIdentity did;

    /**
     * 密钥对的公钥部分。
     */
    PublicKey publicKey;

    /**
     * 此密钥对的私钥部分。
     */
    PrivateKey privateKey;

    /**
     * 使用的密码算法。
     */
    CryptographicAlgorithm keyAlgorithm;

    /**
     * 密钥生成的时间点。
     */
    long createdAt;

    /**
     * 编码公钥和私钥时使用的 multibase 前缀类型。
     */
    DidKeyMultibase keyMultibase;

    /**
     * 密钥的友好标识符（例如别名）。
     * 与 {@link #keyId} 不同，这是一个供人类使用的
     * 标签。
     */
    String readableId;

    /**
     * This is static, so Lombok leaves it out of the builder, the all-args constructor and the
     * generated accessors. One instance is shared by every entry, and it is only used to write
     * values.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 返回Base64编码的公钥（无多基元前缀）。
     *
     * @return Base64编码的公钥字符串
     */
    public String base64PublicKey(){
        // A new encoder is built on each call from the current field values. A setter change
        // therefore takes effect on the next export with no cached state to refresh.
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(publicKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.base64PublicKey();
    }

    /**
     * 返回带 multibase 前缀的 Base64 编码公钥。
     *
     * @return 带 multibase 前缀的 Base64编码的公钥
     * @see PublicKeyEncoder#mbMcBase64PublicKey()
     */
    public String mbMcBase64PublicKey(){
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(publicKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.mbMcBase64PublicKey();
    }

    /**
     * 返回 Base58 编码的公钥（无多基元前缀）。
     *
     * @return Base58编码的公钥字符串。
     */
    public String base58PublicKey(){
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(publicKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.base58PublicKey();
    }

    /**
     * 返回带 multibase 前缀的 Base58 编码公钥。
     *
     * @return 带 multibase 前缀的 Base58编码的公钥
     */
    public String mbMcBase58PublicKey(){
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(publicKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.mbMcBase58PublicKey();
    }

    /**
     * 返回 JWK（JSON Web Key）格式的公钥。
     *
     * @return 包含 JWK 键值对的 {@link java.util.Map}
     */
    public Map<String, Object> jwkPublicKey(){
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(publicKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.jwkPublicKey();
    }

    /**
     * 返回 JWK 格式的私钥。
     *
     * @return 包含JWK私钥成员的 {@link java.util.Map}
     */
    public Map<String, Object> jwkPrivateKey(){
        PrivateKeyEncoder encoder = PrivateKeyEncoder.builder()
            .privateKey(privateKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.jwkPrivateKey();
    }

    /**
     * 返回JSON中的JWK公钥字符串。
     *
     * @return JSON对象字符串；如果没有 JWK 或序列化失败则返回null。
     */
    public String jwkPublicKeyJson(){
        Map<String,Object> jwk = jwkPublicKey();
        // Null here means the encoder produced no JWK. The same null is returned after a
        // serialization failure, so callers cannot tell the two cases apart without the log.
        if (jwk == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(jwk);
        } catch (JsonProcessingException e) {
            // The exception is logged and not rethrown, so this method never throws a
            // JsonProcessingException to its caller.
            log.error("Failed to serialize public key to JWK JSON",e);
            return null;
        }

    }

    /**
     * 返回 JSON 中的 JWK 私钥字符串。
     *
     * @return 包含JWK私钥字段的 JSON 对象字符串；如果没有 JWK 或序列化失败则返回null。
     */
    public String jwkPrivateKeyJson(){
        Map<String,Object> jwk = jwkPrivateKey();
        // This follows the same contract as jwkPublicKeyJson. Null covers both a missing JWK and a
        // failure to serialize, and the failure is logged.
        if (jwk == null) return null;
        try {
            return OBJECT_MAPPER.writeValueAsString(jwk);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize private key to JWK JSON",e);
            return null;
        }
    }

    /**
     * 返回 PEM 编码的公钥。
     *
     * @return PEM 格式的公钥字符串
     */
    public String pemPublicKey(){
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(publicKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.pemPublicKey();
    }

    /**
     * 返回 PEM 编码的私钥。
     *
     * @return PEM 格式的私钥字符串
     */
    public String pemPrivateKey(){
        PrivateKeyEncoder encoder = PrivateKeyEncoder.builder()
            .privateKey(privateKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.pemPrivateKey();
    }

    /**
     * 返回Base64编码的私钥。
     *
     * @return Base64编码的字符串
     */
    public String base64PrivateKey(){
        PrivateKeyEncoder encoder = PrivateKeyEncoder.builder()
            .privateKey(privateKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.base64PrivateKey();
    }

    /**
     * 返回带 multibase 前缀的 Base64 编码私钥。
     *
     * @return 带 multibase 前缀的 Base64 字串。
     */
    public String mbBase64PrivateKey(){
        PrivateKeyEncoder encoder = PrivateKeyEncoder.builder()
            .privateKey(privateKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.mbBase64PrivateKey();
    }

    /**
     * 返回Base58编码的私钥（无多基元前缀）。
     *
     * @return Base58编码的字符串。
     */
    public String base58PrivateKey(){
        PrivateKeyEncoder encoder = PrivateKeyEncoder.builder()
            .privateKey(privateKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.base58PrivateKey();
    }

    /**
     * 返回带 multibase 前缀的 Base58 编码私钥。
     *
     * @return 带 multibase 前缀的 Base58 字串。
     */
    public String mbBase58PrivateKey(){
        PrivateKeyEncoder encoder = PrivateKeyEncoder.builder()
            .privateKey(privateKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.mbBase58PrivateKey();
    }

    /**
     * 将此密钥的公钥转换为基于多基础的表单
     * （multikey / 多基公钥串格式）。
     *
     * @return Multibase 编码的公钥字符串
     */
    public String mbMcPublicKey(){
        PublicKeyEncoder encoder = PublicKeyEncoder.builder()
            .publicKey(publicKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.mbMcPublicKey();
    }

    /**
     * 将此密钥的私钥转换为基于多基础的表单。
     *
     * @return Multibase 编码的私钥字符串。
     */
    public String mbPrivateKey(){
        PrivateKeyEncoder encoder = PrivateKeyEncoder.builder()
            .privateKey(privateKey)
            .keyAlgorithm(keyAlgorithm)
            .keyMultibase(keyMultibase)
            .build();
        return encoder.mbPrivateKey();
    }

    /**
     * 由该密钥的 multibase 编码公钥生成简短的 did:key 字符串。
     *
     * @return "did:key:" 加 multibase 公钥，如果编码失败则返回null。
     * @see #newFullDidStringFromPublicKey()
     */
    public String newShortDidStringFromPublicKey(){
        // The did:key form is built from the public key alone and does not read the did field. It
        // can differ from toShortDidString when the two hold different identities.
        String multibase = mbMcPublicKey();
        // The prefix is added only to a non-null encoding, so a failed encoding never comes back
        // as a bare "did:key:".
        if (multibase == null) {
            return null;
        }
        return "did:key:" + multibase;
    }

    /**
     * 生成带 keyId 片段的完整 did:key 字符串，
     * 格式为 "did:key:&lt;multibase&gt;#&lt;keyId&gt;"。
     *
     * @return 完整的 DID 字符串，如果编码失败则返回null。
     */
    public String newFullDidStringFromPublicKey(){
        // Only a null from the short form is passed through as null. The fragment is appended
        // without checking keyId.
        String shortDid = newShortDidStringFromPublicKey();
        if (shortDid == null) {
            return null;
        }
        // String concatenation turns a null keyId into the text "null", so the result would end in
        // "#null" rather than returning null.
        return shortDid + "#" + keyId;
    }

    /**
     * 在不包含片段的情况下返回此条目的短DID字符串。
     *
     * @return 不带键id片段的did字符串；若 DID 未配置则返回 null。
     */
    public String toShortDidString(){
        // Without a DidIdentity, this returns null instead of building a DID from the public key.
        if (did == null) {
            return null;
        }
        return did.toShortDidString();
    }

    /**
     * 返回包含片段参数（keyID）的完整 DID 字符串。
     * <p>
     * 该方法将 `keyId` 写入 `did.paramName`，
     * 并委托给 `DidIdentity.toFullDidString()`。
     * </p>
     *
     * @return 带 keyId 片段的 DID 字符串；
     * 若 DID 未配置，则直接返回 null。
     */
    public String toFullDidString(){
        if (did == null) {
            return null;
        }
        // This writes keyId into the DidIdentity that this entry holds, not into a copy, so the
        // change stays on that object after the method returns. Any other holder of the same
        // object will see keyId as its paramName from then on.
        did.setParamName(keyId);
        // The result depends on the paramName set just above. Calling toFullDidString on the
        // DidIdentity directly, without that step, may give a different fragment.
        return did.toFullDidString();
    }

    /**
     * 根据密码算法解析默认的 DidKeyType。
     *
     * @return 匹配的{@link DidKeyType}
     */
    public DidKeyType resolveKeyType(){
        // Passing null for the JWK means the type is chosen from keyAlgorithm alone.
        return KeyAlgorithmUtil.getDefaultKeyType(keyAlgorithm, null);
    }

    /**
     * 根据密码算法和 JWK 内容解析 DidKeyType。
     *
     * @param jwkJson JWK的JSON对象字符串，可以为空。
     * @return 匹配的{@link DidKeyType}
     */
    public DidKeyType resolveKeyType(String jwkJson){
        // This is the same lookup as resolveKeyType(), with the JWK text passed through unchanged.
        // A null jwkJson gives the same call as the no-argument overload.
        return KeyAlgorithmUtil.getDefaultKeyType(keyAlgorithm,jwkJson);
    }
}
