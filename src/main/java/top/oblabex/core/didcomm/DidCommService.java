/*
 * Messages are encrypted for a DID and decrypted for one of our own DIDs. encrypt resolves the
 * recipient's DID Document, takes its first keyAgreement reference, passes that key's public value
 * to JweEncryptor, and writes the reference into the first recipient header as kid. decrypt reads
 * that kid back, splits it at '#' into DID and key ID, gets the matching private key from
 * KeyAgreementService, and hands it to JweDecryptor. Only the first recipient entry is ever read
 * or written.
 */
package top.oblabex.core.didcomm;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.didcomm.DecryptRequest;
import top.oblabex.api.dto.didcomm.DecryptResponse;
import top.oblabex.api.dto.didcomm.EncryptRequest;
import top.oblabex.api.dto.didcomm.EncryptResponse;
import top.oblabex.api.dto.didcomm.JweStructure;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.exception.DidCommException;
import top.oblabex.core.resolver.UniversalResolver;

/**
 * DIDComm 服务
 * 
 * 实现 DIDComm 消息加密
 * 使用 DID Document 中的 keyAgreement 公钥进行 JWE 加密
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DidCommService {
    
    private final UniversalResolver resolver;
    private final JweEncryptor encryptor;
    private final JweDecryptor decryptor;
    private final KeyAgreementService keyAgreementService;
    
    /**
     * 加密消息
     * 
     * 流程:
     * 1. 解析 recipientDid 获取 DID Document
     * 2. 从 keyAgreement 提取接收方公钥
     * 3. 使用 X25519 + AES-256-GCM 加密
     * 4. 返回 JWE
     * 
     * @param request 加密请求
     * @return 加密结果
     */
    public EncryptResponse encrypt(EncryptRequest request) {
        log.info("Encrypting message for recipient: {}", request.getRecipientDid());
        
        // 1. 解析 DID Document
        ResolutionResult resolution = resolver.resolve(
                ResolutionRequest.builder().did(request.getRecipientDid()).build()
        );
        
        // A result with no document is treated as not found, and DidCommException is thrown.
        DidDocument recipientDoc = resolution.getDidDocument();
        if (recipientDoc == null) {
            throw new DidCommException("Recipient DID not found: " + request.getRecipientDid());
        }
        
        // 2. 提取接收方公钥 (keyAgreement)
        String publicKey = extractKeyAgreementPublicKey(recipientDoc);
        // The key ID is the keyAgreement reference string itself, such as did:example:bob#key-1,
        // and decrypt later splits it at '#'.
        String keyId = extractKeyAgreementKeyId(recipientDoc);
        
        // Both values come from keyAgreement index 0, so they describe the same key, and both must
        // be present.
        if (publicKey == null || keyId == null) {
            throw new DidCommException("No key agreement key found for recipient: " + request.getRecipientDid());
        }
        
        // 3. 使用 JWE 加密
        JweStructure jwe = encryptor.encrypt(
                request.getPlaintext(),
                publicKey,
                request.getAlgorithm()
        );
        
        // 4. 添加 kid 到 JWE header
        if (jwe.getRecipients() != null && !jwe.getRecipients().isEmpty()) {
            // createHeader in JweEncryptor returns a mutable HashMap, so kid is added in place;
            // the new map covers a null header.
            Map<String, Object> header = jwe.getRecipients().get(0).getHeader();
            if (header == null) {
                header = new HashMap<>();
            }
            header.put("kid", keyId);
            jwe.getRecipients().get(0).setHeader(header);
        }
        
        log.info("Message encrypted successfully for recipient: {}", request.getRecipientDid());
        
        return EncryptResponse.builder()
                .jwe(jwe)
                .recipientDid(request.getRecipientDid())
                .keyId(keyId)
                .build();
    }
    
    /**
     * 解密消息
     * 
     * @param request 解密请求
     * @return 解密结果
     */
    public DecryptResponse decrypt(DecryptRequest request) {
        // The kid must be a DID and a key fragment joined by exactly one '#'.
        JweStructure jwe = request.getJwe();
        
        // 1. 从 JWE header 提取 kid
        String kid = extractKidFromJwe(jwe);
        if (kid == null) {
            throw new DidCommException("No kid found in JWE header");
        }
        
        // 2. 从 kid 提取 DID 和 keyId
        String[] parts = kid.split("#");
        // split drops trailing empty strings: did:a#k gives two parts, while did:a gives one part
        // and did:a#k#x gives three, and both of those are rejected.
        if (parts.length != 2) {
            throw new DidCommException("Invalid kid format: " + kid);
        }
        String myDid = parts[0];
        String keyId = parts[1];
        
        // 3. 获取对应私钥
        byte[] privateKey = keyAgreementService.getPrivateKey(myDid, keyId);
        if (privateKey == null) {
            throw new DidCommException("Private key not found for: " + kid);
        }
        
        // 4. 解密
        String plaintext = decryptor.decrypt(jwe, privateKey);
        
        log.info("Message decrypted successfully for DID: {}", myDid);
        
        // senderDid comes from a from header entry; the encrypt path here never sets one, so for
        // those messages it is null.
        return DecryptResponse.builder()
                .plaintext(plaintext)
                .senderDid(extractSenderDid(jwe))
                .keyId(keyId)
                .build();
    }
    
    /**
     * 从 DID Document 提取 keyAgreement 公钥
     */
    private String extractKeyAgreementPublicKey(DidDocument document) {
        // Missing and empty keyAgreement lists are handled the same way.
        if (document.getKeyAgreement() == null || document.getKeyAgreement().isEmpty()) {
            return null;
        }
        
        // 获取第一个 keyAgreement 引用
        String keyRef = document.getKeyAgreement().get(0);
        
        // 从 verificationMethod 中查找
        VerificationMethod vm = document.getVerificationMethod(keyRef);
        // The reference must resolve to a verification method in the same document, or no key is
        // returned.
        if (vm == null) {
            return null;
        }
        
        // 提取公钥
        if (vm.getPublicKeyMultibase() != null) {
            // The value is returned as stored, without decoding. Formats are tried in order:
            // multibase, then Base58, then the JWK x member.
            return vm.getPublicKeyMultibase();
        } else if (vm.getPublicKeyBase58() != null) {
            return vm.getPublicKeyBase58();
        } else if (vm.getPublicKeyJwk() != null && vm.getPublicKeyJwk().containsKey("x")) {
            return (String) vm.getPublicKeyJwk().get("x");
        }
        
        return null;
    }
    
    /**
     * 提取 keyAgreement 的 keyId
     */
    private String extractKeyAgreementKeyId(DidDocument document) {
        if (document.getKeyAgreement() == null || document.getKeyAgreement().isEmpty()) {
            return null;
        }
        // Index 0 matches the key chosen in extractKeyAgreementPublicKey.
        return document.getKeyAgreement().get(0);
    }
    
    /**
     * 从 JWE 提取 kid
     */
    private String extractKidFromJwe(JweStructure jwe) {
        // Only the first recipient's per-recipient header is searched, matching where encrypt
        // wrote kid.
        if (jwe.getRecipients() == null || jwe.getRecipients().isEmpty()) {
            return null;
        }
        Map<String, Object> header = jwe.getRecipients().get(0).getHeader();
        if (header != null && header.containsKey("kid")) {
            return (String) header.get("kid");
        }
        return null;
    }
    
    /**
     * 从 JWE 提取发送方 DID
     */
    private String extractSenderDid(JweStructure jwe) {
        if (jwe.getRecipients() == null || jwe.getRecipients().isEmpty()) {
            return null;
        }
        Map<String, Object> header = jwe.getRecipients().get(0).getHeader();
        // The from value must be a String, or the cast throws ClassCastException.
        if (header != null && header.containsKey("from")) {
            return (String) header.get("from");
        }
        return null;
    }
}
