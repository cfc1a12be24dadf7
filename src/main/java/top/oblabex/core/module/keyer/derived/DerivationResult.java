/*
 * Holds the outcome of one derivation: the public key, the private key when one was produced, and
 * the path string. Lombok supplies accessors, the builder and both constructors. hasPrivateKey
 * only tests the private key for null.
 */
package top.oblabex.core.module.keyer.derived;

import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 密钥派生结果类
 * 包含派生得到的公钥和私钥（如果支持）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DerivationResult {
    
    /**
     * 派生得到的公钥
     */
    private PublicKey publicKey;
    
    /**
     * 派生得到的私钥（如果算法支持且有父私钥）
     */
    private PrivateKey privateKey;
    
    /**
     * 派生路径
     */
    private String derivationPath;
    
    /**
     * 检查是否包含私钥
     * 
     * @return 如果包含私钥返回true，否则返回false
     */
    public boolean hasPrivateKey() {
        return privateKey != null;
    }
}
