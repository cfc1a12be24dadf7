/*
 * Credentials are issued, verified, revoked and selectively disclosed, and all of it is held in
 * two concurrent in-memory maps keyed by credential ID. The credential map holds every issued
 * entry, and the revocation map holds only the revoked ones. issue encodes the credential as a
 * Base64url string and signs that exact string with the issuer's master key. verify later reads
 * the stored string back instead of building it again. A credential must be issued before revoke,
 * getCredential or createSelectiveDisclosure can find it, and those three methods throw for an
 * unknown ID.
 */
package top.oblabex.core.credential;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.credential.CredentialInfo;
import top.oblabex.api.dto.credential.IssueRequest;
import top.oblabex.api.dto.credential.IssueResponse;
import top.oblabex.api.dto.credential.RevokeRequest;
import top.oblabex.api.dto.credential.SelectiveDisclosureRequest;
import top.oblabex.api.dto.credential.VerifyRequest;
import top.oblabex.api.dto.credential.VerifyResponse;
import top.oblabex.core.exception.OblaBexException;
import top.oblabex.core.service.utils.NonceSignatureUtil;

/**
 * 可验证凭证管理器
 * 
 * 功能：
 * - 凭证颁发 (Issue)
 * - 凭证验证 (Verify)
 * - 凭证撤销 (Revoke)
 * - 状态查询
 * - 选择性披露 (Selective Disclosure)
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class VerifiableCredentialManager {
    
    /**
     * 凭证存储 (内存存储)
     */
    private final Map<String, CredentialEntry> credentialStore = new ConcurrentHashMap<>();
    
    /**
     * 撤销存储
     */
    private final Map<String, RevocationEntry> revocationStore = new ConcurrentHashMap<>();
    
    /**
     * 颁发凭证
     * 
     * @param request 颁发请求
     * @return 颁发响应
     */
    public IssueResponse issue(IssueRequest request) {
        // The credential ID is made first, then the entry is filled, then the data is encoded and
        // signed, and only then is the entry stored, so no reader can see an entry that is not yet
        // signed.
        log.info("Issuing credential - issuer: {}, holder: {}", 
                request.getIssuerDid(), request.getHolderDid());
        
        // 1. 生成凭证 ID
        String credentialId = generateCredentialId();
        
        // 2. 构建凭证
        CredentialEntry entry = new CredentialEntry();
        entry.credentialId = credentialId;
        entry.issuerDid = request.getIssuerDid();
        entry.holderDid = request.getHolderDid();
        entry.credentialSubject = request.getCredentialSubject();
        // This timestamp is taken apart from the Instant written into credentialData, so the two
        // values are not guaranteed to match exactly.
        entry.issuanceDate = LocalDateTime.now(ZoneOffset.UTC);
        // A null expiration means the credential never expires: verify and checkStatus skip the
        // expiry test when it is null, and both compare it against the current UTC time.
        entry.expirationDate = request.getExpirationDate();
        // Only revoke changes this value; reaching the expiration date never updates it, so an
        // expired credential still reports ACTIVE here.
        entry.status = "ACTIVE";
        
        // 3. 生成凭证数据, 以颁发者主私钥签名 (私钥不在本地时签名为 null, 验证不通过)
        entry.credentialData = generateCredentialData(request, credentialId);
        // The signature covers the stored Base64url string, and verify checks against that same
        // stored string, so changing how credentialData is encoded does not affect credentials
        // already issued.
        entry.proofValue = NonceSignatureUtil.masterSign(entry.issuerDid, entry.credentialData);
        
        // 4. 存储凭证
        credentialStore.put(credentialId, entry);
        
        log.info("Credential issued successfully: {}", credentialId);
        
        // The response carries the encoded credential but not proofValue, which stays only in the
        // store.
        return IssueResponse.builder()
                .credentialId(credentialId)
                .credential(entry.credentialData)
                .issuanceDate(entry.issuanceDate)
                .expirationDate(entry.expirationDate)
                .status(entry.status)
                .build();
    }
    
    /**
     * 验证凭证
     * 
     * @param request 验证请求
     * @return 验证响应
     */
    public VerifyResponse verify(VerifyRequest request) {
        // Checks run in a fixed order: lookup, then expiry, then revocation, then signature; the
        // first failure returns at once.
        String credentialId = request.getCredentialId();
        
        log.info("Verifying credential: {}", credentialId);
        
        // 1. 查找凭证
        CredentialEntry entry = credentialStore.get(credentialId);
        if (entry == null) {
            // An unknown ID gives an invalid result with no details instead of an exception,
            // unlike revoke and getCredential.
            return VerifyResponse.builder()
                    .valid(false)
                    .errorMessage("Credential not found: " + credentialId)
                    .build();
        }
        
        // 2. 检查是否过期
        if (entry.expirationDate != null && 
            entry.expirationDate.isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
            // Expiry is tested before revocation, so a credential that is both expired and revoked
            // reports only the EXPIRATION check, and its signature is never checked.
            return VerifyResponse.builder()
                    .valid(false)
                    .details(List.of(
                            VerifyResponse.VerificationDetail.builder()
                                    .check("EXPIRATION")
                                    .passed(false)
                                    .message("Credential expired on: " + entry.expirationDate)
                                    .build()
                    ))
                    .errorMessage("Credential has expired")
                    .build();
        }
        
        // 3. 检查是否已撤销
        if (isRevoked(credentialId)) {
            // Revocation is read from the revocation map, not from entry.status.
            return VerifyResponse.builder()
                    .valid(false)
                    .details(List.of(
                            VerifyResponse.VerificationDetail.builder()
                                    .check("REVOCATION")
                                    .passed(false)
                                    .message("Credential has been revoked")
                                    .build()
                    ))
                    .errorMessage("Credential has been revoked")
                    .build();
        }
        
        // 4. 签名与颁发者检查: 以颁发者 DID 文档中的主公钥验证颁发时的签名
        boolean signatureValid = NonceSignatureUtil.masterVerify(entry.issuerDid, entry.credentialData, entry.proofValue);
        // The ISSUER detail takes the signature result; no separate issuer check is made.
        List<VerifyResponse.VerificationDetail> details = List.of(
                VerifyResponse.VerificationDetail.builder()
                        .check("SIGNATURE")
                        .passed(signatureValid)
                        .message(signatureValid ? "Signature valid" : "Signature invalid")
                        .build(),
                VerifyResponse.VerificationDetail.builder()
                        .check("ISSUER")
                        .passed(signatureValid)
                        .message("Issuer: " + entry.issuerDid)
                        .build()
        );
        
        // valid equals the signature result, and on a failed signature errorMessage is left unset;
        // the reason appears only in the details.
        return VerifyResponse.builder()
                .valid(signatureValid)
                .details(details)
                .build();
    }
    
    /**
     * 撤销凭证
     * 
     * @param credentialId 凭证 ID
     * @param request 撤销请求
     */
    public void revoke(String credentialId, RevokeRequest request) {
        // request must be non-null, since its reason is read here before the existence check.
        log.info("Revoking credential: {}, reason: {}", credentialId, request.getReason());
        
        // 检查凭证是否存在
        CredentialEntry entry = credentialStore.get(credentialId);
        if (entry == null) {
            throw new OblaBexException("Credential not found: " + credentialId);
        }
        
        // 记录撤销
        RevocationEntry revEntry = new RevocationEntry();
        revEntry.credentialId = credentialId;
        revEntry.reason = request.getReason();
        // When no revoke type is given, it defaults to USER_REQUEST.
        revEntry.revokeType = request.getRevokeType() != null ? request.getRevokeType() : "USER_REQUEST";
        revEntry.revokedAt = LocalDateTime.now(ZoneOffset.UTC);
        
        // Revoking again replaces the earlier record, so the latest reason, type and time are
        // kept.
        revocationStore.put(credentialId, revEntry);
        
        // 更新凭证状态
        entry.status = "REVOKED";
        
        log.info("Credential revoked: {}", credentialId);
    }
    
    /**
     * 获取凭证信息
     * 
     * @param credentialId 凭证 ID
     * @return 凭证信息
     */
    public CredentialInfo getCredential(String credentialId) {
        log.debug("Getting credential: {}", credentialId);
        
        // Unknown IDs throw OblaBexException instead of returning null.
        CredentialEntry entry = credentialStore.get(credentialId);
        if (entry == null) {
            throw new OblaBexException("Credential not found: " + credentialId);
        }
        
        // The revoked flag comes from the revocation map, while status comes from the entry;
        // revoke keeps the two in step.
        return CredentialInfo.builder()
                .id(entry.credentialId)
                .issuer(entry.issuerDid)
                .holder(entry.holderDid)
                .issuanceDate(entry.issuanceDate)
                .expirationDate(entry.expirationDate)
                .credentialSubject(entry.credentialSubject)
                .status(entry.status)
                .revoked(isRevoked(credentialId))
                .build();
    }
    
    /**
     * 检查凭证状态
     * 
     * @param credentialId 凭证 ID
     * @return 状态信息
     */
    public Map<String, Object> checkStatus(String credentialId) {
        log.debug("Checking status for credential: {}", credentialId);
        
        // This method never throws: an unknown ID gives status NOT_FOUND, valid false and revoked
        // false, because revoke refuses IDs that are not stored.
        CredentialEntry entry = credentialStore.get(credentialId);
        boolean revoked = isRevoked(credentialId);
        boolean expired = entry != null && entry.expirationDate != null &&
                entry.expirationDate.isBefore(LocalDateTime.now(ZoneOffset.UTC));
        
        Map<String, Object> status = new HashMap<>();
        status.put("credentialId", credentialId);
        status.put("status", entry != null ? entry.status : "NOT_FOUND");
        // valid ignores the signature, unlike verify. For example, an ACTIVE entry past its
        // expiration gives status ACTIVE, expired true and valid false.
        status.put("valid", entry != null && !revoked && !expired);
        status.put("expired", expired);
        status.put("revoked", revoked);
        status.put("updatedAt", LocalDateTime.now(ZoneOffset.UTC).toString());
        
        return status;
    }
    
    /**
     * 创建选择性披露
     * 
     * @param request 选择性披露请求
     * @return 选择性披露响应
     */
    public Map<String, Object> createSelectiveDisclosure(SelectiveDisclosureRequest request) {
        log.info("Creating selective disclosure for credential: {}, fields: {}", 
                request.getCredentialId(), request.getRevealFields());
        
        CredentialEntry entry = credentialStore.get(request.getCredentialId());
        if (entry == null) {
            throw new OblaBexException("Credential not found: " + request.getCredentialId());
        }
        
        // 提取要披露的字段
        Map<String, Object> disclosedSubject = new HashMap<>();
        // Requested names missing from the subject are left out of disclosedSubject but stay
        // listed in revealedFields. For example, revealing name and age from a subject holding
        // only name discloses just name.
        for (String field : request.getRevealFields()) {
            if (entry.credentialSubject.containsKey(field)) {
                disclosedSubject.put(field, entry.credentialSubject.get(field));
            }
        }
        
        // 生成衍生证明
        Map<String, Object> proof = new HashMap<>();
        proof.put("credentialId", request.getCredentialId());
        proof.put("revealedFields", request.getRevealFields());
        proof.put("disclosedSubject", disclosedSubject);
        proof.put("nonce", request.getNonce());
        proof.put("domain", request.getDomain());
        proof.put("issuer", entry.issuerDid);
        proof.put("holder", entry.holderDid);
        // This proof signs only the credential ID, nonce and domain, not the disclosed values.
        proof.put("proofValue", generateSelectiveDisclosureProof(entry, request));
        
        return proof;
    }
    
    private boolean isRevoked(String credentialId) {
        // A credential counts as revoked only when it has an entry in the revocation map.
        return revocationStore.containsKey(credentialId);
    }
    
    private String generateCredentialId() {
        // IDs take the form cred: followed by a random UUID, so each call yields a new ID.
        return "cred:" + UUID.randomUUID().toString();
    }
    
    /**
     * The credential is held as a HashMap whose toString output is not JSON and has no set key
     * order, and it is then Base64url-encoded with padding using the platform default charset.
     */
    private String generateCredentialData(IssueRequest request, String credentialId) {
        // 构建凭证数据
        Map<String, Object> credential = new HashMap<>();
        credential.put("id", credentialId);
        credential.put("type", request.getType());
        credential.put("issuer", request.getIssuerDid());
        credential.put("holder", request.getHolderDid());
        // Instant.toString gives an ISO-8601 UTC time such as 2020-01-01T00:00:00Z.
        credential.put("issuanceDate", Instant.now().toString());
        credential.put("credentialSubject", request.getCredentialSubject());
        if (request.getExpirationDate() != null) {
            credential.put("expirationDate", request.getExpirationDate().toString());
        }
        
        // 简单实现：返回 Base64 编码的凭证
        return Base64.getUrlEncoder().encodeToString(credential.toString().getBytes());
    }
    
    private String generateSelectiveDisclosureProof(CredentialEntry entry, SelectiveDisclosureRequest request) {
        // 证明值: 颁发者主私钥对凭证 ID、nonce 与 domain 拼接串的签名 (私钥不在本地时为 null)
        String data = entry.credentialId + request.getNonce() + request.getDomain();
        return NonceSignatureUtil.masterSign(entry.issuerDid, data);
    }
    
    /**
     * 凭证存储条目
     */
    private static class CredentialEntry {
        String credentialId;
        String issuerDid;
        String holderDid;
        /**
         * This holds the encoded credential string that proofValue signs.
         */
        String credentialData;
        /**
         * This holds the issuer's signature over credentialData; it is null when signing yields
         * null, and verify then fails.
         */
        String proofValue;
        LocalDateTime issuanceDate;
        LocalDateTime expirationDate;
        Map<String, Object> credentialSubject;
        String status;
    }
    
    /**
     * 撤销存储条目
     */
    private static class RevocationEntry {
        /**
         * Entries are keyed by this same ID in the revocation map, and revokedAt is recorded in
         * UTC.
         */
        String credentialId;
        String reason;
        String revokeType;
        LocalDateTime revokedAt;
    }
}
