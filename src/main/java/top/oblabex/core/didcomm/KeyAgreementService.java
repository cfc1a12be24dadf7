package top.oblabex.core.didcomm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 密钥协商服务
 * 
 * 管理 keyAgreement 私钥，用于消息解密
 */
@Slf4j
@Component
public class KeyAgreementService {
    
    /**
     * 私钥存储结构
     */
    private static class KeyEntry {
        byte[] privateKey;
        String keyId;
        String did;
        long createdAt;
    }
    
    /**
     * 私钥存储
     * Key: did + "#" + keyId
     */
    private final Map<String, KeyEntry> privateKeys = new ConcurrentHashMap<>();
    
    /**
     * 存储私钥
     * 
     * @param did DID
     * @param keyId Key ID
     * @param privateKey 私钥字节
     */
    public void storePrivateKey(String did, String keyId, byte[] privateKey) {
        KeyEntry entry = new KeyEntry();
        entry.did = did;
        entry.keyId = keyId;
        entry.privateKey = privateKey.clone(); // 防御性复制
        entry.createdAt = System.currentTimeMillis();
        
        privateKeys.put(did + "#" + keyId, entry);
        log.info("Stored private key for DID: {}, keyId: {}", did, keyId);
    }
    
    /**
     * 获取私钥
     * 
     * @param did DID
     * @param keyId Key ID
     * @return 私钥字节，如果不存在返回 null
     */
    public byte[] getPrivateKey(String did, String keyId) {
        KeyEntry entry = privateKeys.get(did + "#" + keyId);
        if (entry == null) {
            log.warn("Private key not found for DID: {}, keyId: {}", did, keyId);
            return null;
        }
        return entry.privateKey.clone(); // 防御性复制
    }
    
    /**
     * 删除私钥
     * 
     * @param did DID
     * @param keyId Key ID
     */
    public void removePrivateKey(String did, String keyId) {
        privateKeys.remove(did + "#" + keyId);
        log.info("Removed private key for DID: {}, keyId: {}", did, keyId);
    }
    
    /**
     * 检查是否存在私钥
     * 
     * @param did DID
     * @param keyId Key ID
     * @return 是否存在
     */
    public boolean hasPrivateKey(String did, String keyId) {
        return privateKeys.containsKey(did + "#" + keyId);
    }
    
    /**
     * 清空所有私钥
     */
    public void clear() {
        privateKeys.clear();
        log.info("Cleared all private keys");
    }
}
