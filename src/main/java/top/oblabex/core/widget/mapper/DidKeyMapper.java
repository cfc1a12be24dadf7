package top.oblabex.core.widget.mapper;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidKeyPair;
import top.oblabex.core.storage.RdbDidKeyMappingStorage;

/**
 * Did和密钥之间的映射器
 * <p>
 * - 管理DID->密钥对映射。 - 管理DID、主密钥和键用途对应的派生公钥。 - 提供密钥相关的统计信息。
 */
@Slf4j
public class DidKeyMapper {

    /**
     * Every method below calls this storage directly, with no null check.
     */
    private RdbDidKeyMappingStorage mappingService;

    public DidKeyMapper(DidRocksDBMode rocksDBMode) {
        mappingService = new RdbDidKeyMappingStorage(rocksDBMode);
    }

    /**
     * 注册DID->密钥映射.
     * <p>
     * This method stores a mapping between the given DID and the provided keys.
     *
     * @param shortDid   the DID to register; cannot be null or empty and must be valid as a short
     *                   DID
     * @param keyId      The id of the key to register.
     * @param publicKey  The public part of the key to register.
     * @param privateKey The private part of the key to register.
     * @return true if the DID->密钥映射 is registered successfully, false otherwise
     */
    public boolean registerKeyPair(
            String shortDid, String keyId, String publicKey, String privateKey) {
        // The DID is validated before the key fields, so a malformed DID throws even when a key
        // field is blank. Otherwise, any blank field returns false.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when registering it!");
            return false;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (keyId == null || keyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when registering it!");
            return false;
        }
        if (publicKey == null || publicKey.trim().isEmpty()) {
            log.warn("Null or empty PublicKey string when registering it!");
            return false;
        }
        if (privateKey == null || privateKey.trim().isEmpty()) {
            log.warn("Null or empty PrivateKey string when registering it!");
            return false;
        }

        // Storage exceptions become false here. Resolve, delete and the derived-key methods let
        // them propagate instead.
        try {
            mappingService.putKeyPair(shortDid, keyId, publicKey, privateKey);
            // Only the DID and key id are logged, so key material does not reach the logs.
            log.info("Registered the mapping between DID[{}] and KeyId[{}]", shortDid, keyId);
            return true;
        } catch (Exception ex) {
            log.error("Failed to register KeyId mapping: {} -> {}", shortDid, keyId, ex);
            return false;
        }
    }

    /**
     * 解析DID->密钥映射.
     * <p>
     * 这个方法通过给定的DID来解析映射的公钥和私钥.
     *
     * @param shortDid 要解析的DID; 不能空且必须是一个合法的DID
     * @param keyId    要解析的公私钥对ID; 不能空
     * @return 给定DID和KeyID对应的密钥对, 或者没找到时返回null
     */
    public DidKeyPair resolveKeyPair(String shortDid, String keyId) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when resolving it!");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (keyId == null || keyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when resolving it!");
            return null;
        }

        // Returns whatever storage returns, null included. Storage exceptions are not caught.
        return mappingService.getKeyPair(shortDid, keyId);
    }

    /**
     * 删除DID->密钥映射.
     *
     * @param shortDid 要删除的DID; 不能空且必须是一个合法的DID
     * @param keyId    要删除的公私钥对ID; 不能空
     * @return 存在并删除成功返回true
     */
    public boolean deleteKeyPair(String shortDid, String keyId) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when deleting it!");
            return false;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (keyId == null || keyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when deleting it!");
            return false;
        }

        // The result comes straight from storage. The contract above returns true only when the
        // pair existed and was removed.
        return mappingService.deleteKeyPair(shortDid, keyId);
    }

    /**
     * 根据给定的DID获取映射的全部密钥对.
     *
     * @param shortDid 要查询的DID; 不能空且必须是一个合法的DID
     * @return 存在时返回DID的密钥对列表，否则返回null。
     */
    public List<DidKeyPair> resolveAllKeyPairs(String shortDid) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when deleting all key pairs related to it!");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        // A blank DID returns null. Otherwise the list is whatever storage holds for the DID.
        return mappingService.getAllKeyPairsForDid(shortDid);
    }

    // derived key

    /**
     * 保存指定 DID、主密钥、键用途的派生公钥.
     *
     * @param shortDid          the DID to bind; cannot be null or empty and must be valid as a short
     *                          DID
     * @param masterKeyId       the id of the master keys to bind; cannot be null
     * @param purpose           the purpose of the masterKey to be booked; cannot be null
     * @param derivedKeyId      a unique identifier for the derived key
     * @param publicKey         the public part of the key to bind; cannot be null
     * @param derivationPath    the derivation path of the key
     */
    public void saveDerivedPublicKey(
            String shortDid,
            String masterKeyId,
            CryptographyPurpose purpose,
            String derivedKeyId,
            String publicKey,
            String derivationPath) {
        // Unlike the key-pair methods, the blank and null checks in this and the following
        // derived-key methods only log. The call still goes on to storage with those values. Only
        // a malformed DID stops it, by throwing OblaBexException. derivedKeyId and derivationPath
        // are not checked at all.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when saving it!");
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (masterKeyId == null || masterKeyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when saving it!");
        }
        if (purpose == null) {
            log.warn("Null KeyPurpose when saving it!");
        }
        if (publicKey == null || publicKey.trim().isEmpty()) {
            log.warn("Null or empty derived PublicKey string when saving it!");
        }
        // Nothing is returned, so the only failure signal is an exception from the format check or
        // from storage.
        mappingService.saveDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId, publicKey,
                derivationPath);
    }

    /**
     * 通过绑定的DID、主密钥、键用途和索引检索派生公钥.
     *
     * @param shortDid          the DID to search; cannot be null or empty and must be valid as a short
     *                          DID
     * @param masterKeyId       the id of the master keys to search; cannot be null
     * @param purpose           the purpose of the masterKey to be booked; cannot be null
     * @param derivedKeyId      a unique identifier for the derived key
     * @return derivation info with the derived public key
     */
    public Map<String, String> loadDerivedPublicKey(
            String shortDid,
            String masterKeyId,
            CryptographyPurpose purpose,
            String derivedKeyId) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when loading it!");
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (masterKeyId == null || masterKeyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when loading it!");
        }
        if (purpose == null) {
            log.warn("Null KeyPurpose when loading it!");
        }

        // derivedKeyId goes to storage unchecked. The map holds the derivation info together with
        // the derived public key.
        return mappingService.loadDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId);
    }

    /**
     * 检索与 DID、主密钥相关的所有派生公钥.
     *
     * @param shortDid          the DID to search; cannot be null or empty and must be valid as a short
     *                          DID
     * @param masterKeyId       the id of the master keys to search; cannot be null
     * @return a map of key purposes to derivation info with the derived public keys
     */
    public Map<CryptographyPurpose, Map<String, String>> loadAllDerivedPublicKeys(
            String shortDid, String masterKeyId) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when loading all derived public keys!");
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (masterKeyId == null || masterKeyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when loading all derived public keys!");
        }

        // The result is keyed by purpose, and each value is the derivation info map for that
        // purpose's derived key.
        return mappingService.loadAllDerivedPublicKeys(shortDid, masterKeyId);
    }

    /**
     * 删除保存的公钥.
     *
     * @param shortDid     the DID to search; cannot be null or empty and must be valid as a short
     *                     DID
     * @param masterKeyId  the id of the master keys to search; cannot be null
     * @param purpose      the purpose of the masterKey to be booked; cannot be null
     * @param derivedKeyId a unique identifier for the derived key
     * @return true if deleted successfully, false otherwise
     */
    public boolean deleteDerivedPublicKey(
            String shortDid,
            String masterKeyId,
            CryptographyPurpose purpose,
            String derivedKeyId) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when deleting all derived public keys!");
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (masterKeyId == null || masterKeyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when deleting all derived public keys!");
        }
        if (purpose == null) {
            log.warn("Null KeyPurpose when deleting all derived public keys!");
        }

        // The boolean comes straight from storage.
        return mappingService.deleteDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId);
    }

    /**
     * Update a derived key's enabled status.
     */
    public void updateDerivedKeyEnabled(
            String shortDid,
            String masterKeyId,
            CryptographyPurpose purpose,
            String derivedKeyId,
            boolean enabled) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when updating all derived public keys!");
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        if (masterKeyId == null || masterKeyId.trim().isEmpty()) {
            log.warn("Null or empty KeyID string when updating all derived public keys!");
        }
        if (purpose == null) {
            log.warn("Null KeyPurpose when updating all derived public keys!");
        }

        // The enabled flag is written as given. Nothing is returned, so failures show only as
        // exceptions.
        mappingService.updateDerivedKeyEnabled(shortDid, masterKeyId, purpose, derivedKeyId, enabled);
    }

    // -------------------------------------
    // ---- 获取相关统计信息
    // --------------------------------------

    /**
     * 获取公钥总数.
     *
     * @return 内部存储中公钥的总数
     */
    public long getTotalPublicKeys() {
        // These counters come straight from storage and cover the whole store, not a single DID.
        return mappingService.getTotalPublicKeys();
    }

    /**
     * 获取私钥总数.
     *
     * @return 内部存储中私钥的总数
     */
    public long getTotalPrivateKeys() {
        return mappingService.getTotalPrivateKeys();
    }

    /**
     * 获取 DID 映射总数.
     *
     * @return 内部存储中所有 DID 的总数
     */
    public long getTotalDidKeyMappings() {
        return mappingService.getTotalDidKeyMappings();
    }

    /**
     * 获取派生公钥总数.
     *
     * @return 内部存储中派生公钥的总数
     */
    public long getTotalDerivedPublicKeys() {
        return mappingService.getTotalDerivedPublicKeys();
    }

}
