/*
 * Answers identity-graph queries for one DID: it resolves the DID's document, checks each
 * alsoKnownAs entry through AlsoKnownAsResolver under a trust policy parsed from the request,
 * keeps the verified entries and asks TrustPolicyEvaluator for a score. queryIdentity does the
 * work; queryIdentityCluster passes its response on to IdentityAggregator, and
 * queryIdentityWithPolicy only turns an enum into the request's string form. Exceptions from
 * resolving the primary DID reach the caller, while failures on single associated identifiers are
 * logged and skipped.
 */
package top.oblabex.core.identity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.identity.IdentityCluster;
import top.oblabex.api.dto.identity.IdentityQueryRequest;
import top.oblabex.api.dto.identity.IdentityQueryResponse;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.TrustVerificationPolicy;
import top.oblabex.api.model.DidAlsoKnownAs;
import top.oblabex.api.model.DidDocument;
import top.oblabex.core.exception.IdentityGraphException;
import top.oblabex.core.module.UniversalResolver;

/**
 * DID身份图服务
 * 负责图查询、簇聚合、信任检查
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class IdentityGraphService {
    
    /**
     * This field has an initializer, so Lombok's generated constructor takes only the three other
     * final fields; this resolver instance is separate from the one inside AlsoKnownAsResolver.
     */
    private final UniversalResolver resolver = new UniversalResolver();

    private final AlsoKnownAsResolver alsoKnownAsResolver;
    private final TrustPolicyEvaluator trustEvaluator;
    private final IdentityAggregator identityAggregator;
    
    /**
     * 查询DID身份图
     */
    public IdentityQueryResponse queryIdentity(IdentityQueryRequest request) {
        String primaryDid = request.getDid();
        log.info("Querying identity graph for DID: {}, maxDepth: {}, trustPolicy: {}", 
                primaryDid, request.getMaxDepth(), request.getTrustPolicy());
        
        long startTime = System.currentTimeMillis();
        
        // 1. 解析主DID
        ResolutionResult resolution = resolver.resolve(ResolutionRequest.builder()
                .did(primaryDid)
                .build());
        
        DidDocument primaryDocument = resolution.getDidDocument();
        if (primaryDocument == null) {
            // The message-only constructor is used, so the error code is DID_IDENTITY_1001.
            throw new IdentityGraphException("DID not found: " + primaryDid);
        }
        
        // 2. 转换信任策略
        TrustVerificationPolicy trustPolicy = convertToTrustPolicy(request.getTrustPolicy());
        
        // 3. 递归解析关联身份
        int effectiveMaxDepth = Math.max(1, request.getMaxDepth());
        // The depth is clamped to at least 1, and one level is spent on the primary DID: maxDepth
        // 3 passes 2 to the resolver, while maxDepth 1, 0 or a negative value passes 0, so every
        // entry comes back unverified from the depth check and none is kept.
        List<DidAlsoKnownAs> associatedIdentities = new ArrayList<>();
        
        if (primaryDocument.getAlsoKnownAs() != null && !primaryDocument.getAlsoKnownAs().isEmpty()) {
            for (DidAlsoKnownAs knownAs : primaryDocument.getAlsoKnownAs()) {
                try {
                    // Each entry is resolved with its own visited set, so an identifier reached
                    // from two entries is resolved twice.
                    DidAlsoKnownAs associated = alsoKnownAsResolver.resolve(
                            knownAs, trustPolicy, effectiveMaxDepth - 1);
                    // Unverified results, including PENDING telephone numbers, are dropped; only
                    // verified results reach scoring and the response.
                    if (associated != null && associated.isVerified()) {
                        associatedIdentities.add(associated);
                    }
                } catch (Exception e) {
                    // Only the message is logged, without the stack trace, and the remaining
                    // entries still run.
                    log.warn("Failed to resolve alsoKnownAs: {}, error: {}", knownAs, e.getMessage());
                }
            }
        }
        
        // 4. 计算信任分数
        Double trustScore = trustEvaluator.evaluate(primaryDocument, associatedIdentities, trustPolicy);
        
        // 5. 构建元数据
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("queryTime", Instant.now().toString());
        metadata.put("trustPolicy", trustPolicy.name());
        // Records the clamped depth, not the requested one.
        metadata.put("maxDepth", effectiveMaxDepth);
        // Timed from before the primary resolution, so the figure covers every associated
        // resolution and the trust evaluation as well.
        metadata.put("resolutionTimeMs", System.currentTimeMillis() - startTime);
        metadata.put("associatedCount", associatedIdentities.size());
        
        log.info("Identity query completed for DID: {}, found {} associations, trustScore: {}", 
                primaryDid, associatedIdentities.size(), trustScore);
        
        return IdentityQueryResponse.builder()
                .primaryDid(primaryDid)
                .primaryDocument(primaryDocument)
                .alsoKnownAs(associatedIdentities)
                .trustScore(trustScore)
                .metadata(metadata)
                .build();
    }
    
    /**
     * 转换信任策略字符串到枚举
     */
    private TrustVerificationPolicy convertToTrustPolicy(String trustPolicyStr) {
        if (trustPolicyStr == null || trustPolicyStr.trim().isEmpty()) {
            return TrustVerificationPolicy.VERIFY_ALL;
        }
        
        try {
            // valueOf needs the exact constant name, and the trim applies only to the emptiness
            // check: "strict" or " STRICT" with a leading space both fall back to VERIFY_ALL.
            return TrustVerificationPolicy.valueOf(trustPolicyStr);
        } catch (IllegalArgumentException e) {
            log.warn("Unknown trust policy: {}, using VERIFY_ALL", trustPolicyStr);
            return TrustVerificationPolicy.VERIFY_ALL;
        }
    }
    
    /**
     * 查询身份簇
     */
    public IdentityCluster queryIdentityCluster(String did, int maxDepth) {
        log.info("Building identity cluster for DID: {}, maxDepth: {}", did, maxDepth);
        
        // The policy goes by name through convertToTrustPolicy, which falls back to VERIFY_ALL if
        // TrustVerificationPolicy has no constant named exactly TRUST_ALL.
        IdentityQueryRequest request = IdentityQueryRequest.builder()
                .did(did)
                .maxDepth(maxDepth)
                .trustPolicy("TRUST_ALL")
                .build();
        
        IdentityQueryResponse response = queryIdentity(request);
        
        // maxDepth is passed to the aggregator as given, not the clamped value queryIdentity used.
        return identityAggregator.aggregate(response, maxDepth);
    }
    
    /**
     * 按指定信任策略查询身份图
     */
    public IdentityQueryResponse queryIdentityWithPolicy(
            String did, int maxDepth, TrustVerificationPolicy trustPolicy) {
        // trustPolicy must not be null, since name() is called on it; the enum becomes its name
        // here and is parsed back by convertToTrustPolicy.
        IdentityQueryRequest request = IdentityQueryRequest.builder()
                .did(did)
                .maxDepth(maxDepth)
                .trustPolicy(trustPolicy.name())
                .build();
        
        return queryIdentity(request);
    }
}
