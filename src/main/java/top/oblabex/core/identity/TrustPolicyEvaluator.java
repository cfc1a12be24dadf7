/*
 * Scores how far a DID's alsoKnownAs associations can be trusted, as a value from 0.0 to 1.0.
 * evaluate dispatches on the chosen policy to one private scorer per policy. Each scorer first
 * handles a null or empty association list, then combines some of these: each entry's verified
 * flag, its verification result, whether its own document lists the primary DID back, and whether
 * the primary document has a usable service endpoint. evaluateForResult maps a single verification
 * result to a fixed score. requiresVerification reports whether a policy needs any verification
 * step.
 */
package top.oblabex.core.identity;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import top.oblabex.api.enums.TrustVerificationPolicy;
import top.oblabex.api.enums.TrustVerificationResult;
import top.oblabex.api.model.DidAlsoKnownAs;
import top.oblabex.api.model.DidDocument;

/**
 * 信任策略评估器.
 * 根据TrustVerificationPolicy评估did:alsoKnownAs关联的信任分数.
 */
@Slf4j
@Component
public class TrustPolicyEvaluator {

    // 基础信任分数常量
    private static final double BASE_SCORE_NO_ASSOCIATIONS = 0.5;
    /**
     * Returned by VERIFY_ALL when no entry is verified, and by CUSTOM for a null or empty list.
     */
    private static final double BASE_SCORE_UNVERIFIED = 0.4;
    /**
     * STRICT returns this both for a null or empty list and for a list with any unverified entry.
     */
    private static final double STRICT_POLICY_MIN_SCORE = 0.2;
    private static final double WEB2_ONLY_MAX_SCORE = 0.7;

    /**
     * 根据信任策略评估关联的信任分数.
     *
     * @param primaryDocument 主DID文档
     * @param associatedIdentities 关联的身份列表
     * @param trustPolicy 信任策略
     * @return 信任分数 (0.0-1.0)
     */
    public Double evaluate(DidDocument primaryDocument,
                          List<DidAlsoKnownAs> associatedIdentities,
                          TrustVerificationPolicy trustPolicy) {
        // The fallback must come before the switch, because switching on a null enum throws
        // NullPointerException.
        if (trustPolicy == null) {
            log.warn("Trust policy is null, using VERIFY_ALL");
            trustPolicy = TrustVerificationPolicy.VERIFY_ALL;
        }

        log.debug("Evaluating trust score with policy: {}", trustPolicy.getValue());

        switch (trustPolicy) {
            case TRUST_ALL:
                return evaluateTrustAll(associatedIdentities);
            case VERIFY_ALL:
                return evaluateVerifyAll(associatedIdentities);
            case STRICT:
                return evaluateStrict(primaryDocument, associatedIdentities);
            case AUTHORITATIVE:
                return evaluateAuthoritative(primaryDocument, associatedIdentities);
            case CUSTOM:
                return evaluateCustom(primaryDocument, associatedIdentities);
            // Catches any enum constant not listed above and scores it as VERIFY_ALL.
            default:
                log.warn("Unknown trust policy: {}, using VERIFY_ALL", trustPolicy);
                return evaluateVerifyAll(associatedIdentities);
        }
    }

    /**
     * 基于验证结果评估信任分数.
     *
     * @param verificationResult 验证结果
     * @return 信任分数 (0.0-1.0)
     */
    public Double evaluateForResult(TrustVerificationResult verificationResult) {
        // A null result scores 0.0 here rather than reaching the switch, which would throw on
        // null.
        if (verificationResult == null) {
            return 0.0;
        }

        switch (verificationResult) {
            case VERIFIED_SIGNATURE:
                return 1.0;
            case VERIFIED_SERVICE:
                return 0.9;
            case VERIFIED_REVERSE:
                return 0.85;
            case PENDING:
                return 0.5;
            case FAILED_SERVICE:
                return 0.3;
            case FAILED_NOT_FOUND:
                return 0.1;
            case FAILED_GENERAL:
                return 0.0;
            case NOT_APPLICABLE:
                return 0.0;
            default:
                return 0.0;
        }
    }

    /**
     * TRUST_ALL策略: 信任所有关联.
     */
    private Double evaluateTrustAll(List<DidAlsoKnownAs> associatedIdentities) {
        // TRUST_ALL不验证，直接给默认信任分数
        if (associatedIdentities == null || associatedIdentities.isEmpty()) {
            log.debug("TRUST_ALL: No associations found, score = {}", BASE_SCORE_NO_ASSOCIATIONS);
            return BASE_SCORE_NO_ASSOCIATIONS;
        }

        // 如果有关联，给予较高信任分数
        log.debug("TRUST_ALL: {} associations found, score = 1.0", associatedIdentities.size());
        // A non-empty list scores the maximum without reading any entry, so a single unverified
        // association still gives 1.0.
        return 1.0;
    }

    /**
     * VERIFY_ALL策略: 验证所有关联.
     */
    private Double evaluateVerifyAll(List<DidAlsoKnownAs> associatedIdentities) {
        if (associatedIdentities == null || associatedIdentities.isEmpty()) {
            log.debug("VERIFY_ALL: No associations found, score = {}", BASE_SCORE_NO_ASSOCIATIONS);
            return BASE_SCORE_NO_ASSOCIATIONS;
        }

        // 计算验证通过的比例
        long verifiedCount = associatedIdentities.stream()
                .filter(DidAlsoKnownAs::isVerified)
                .count();

        // The score is the share of verified entries, e.g. 3 verified out of 4 gives 0.75.
        double score = (double) verifiedCount / associatedIdentities.size();

        // 如果全部验证失败，给予最低分数
        if (verifiedCount == 0) {
            // Zero verified entries give 0.4 rather than 0.0, e.g. 0 of 3.
            score = BASE_SCORE_UNVERIFIED;
        }

        log.debug("VERIFY_ALL: {} verified out of {}, score = {}",
                verifiedCount, associatedIdentities.size(), score);
        return score;
    }

    /**
     * STRICT策略: 严格验证.
     */
    private Double evaluateStrict(DidDocument primaryDocument,
                                 List<DidAlsoKnownAs> associatedIdentities) {
        if (associatedIdentities == null || associatedIdentities.isEmpty()) {
            log.debug("STRICT: No associations found, score = {}", STRICT_POLICY_MIN_SCORE);
            return STRICT_POLICY_MIN_SCORE;
        }

        // 检查是否所有关联都验证通过
        boolean allVerified = associatedIdentities.stream()
                .allMatch(DidAlsoKnownAs::isVerified);

        if (!allVerified) {
            log.debug("STRICT: Not all associations verified, score = {}", STRICT_POLICY_MIN_SCORE);
            return STRICT_POLICY_MIN_SCORE;
        }

        // 检查关联文档是否存在且有效
        boolean hasReverseAssociations = associatedIdentities.stream()
                .anyMatch(aka -> {
                    // Only an associated document whose alsoKnownAs lists the primary DID counts.
                    DidDocument doc = aka.getDidDocument();
                    // With a null primary document no entry passes this test, so
                    // hasReverseAssociations is false.
                    return doc != null && primaryDocument != null &&
                           doc.findAlsoKnownAsByShort(primaryDocument.toShortDidString()) != null;
                });

        // 检查服务端点是否有效
        boolean hasValidService = hasValidServiceEndpoint(primaryDocument);

        // STRICT策略: 最高分需要同时满足:
        // 1. 所有关联都验证通过
        // 2. 存在双向关联
        // 3. 有效的服务端点
        double score;
        // After the earlier return allVerified is already true here. A reverse link plus a usable
        // endpoint gives 0.95, a reverse link alone gives 0.85, and no reverse link gives 0.75
        // whether or not an endpoint exists.
        if (allVerified && hasReverseAssociations && hasValidService) {
            score = 0.95;
        } else if (allVerified && hasReverseAssociations) {
            score = 0.85;
        } else if (allVerified) {
            score = 0.75;
        } else {
            score = 0.3; // 不满足条件，给低分
        }

        log.debug("STRICT: allVerified={}, hasReverse={}, hasService={}, score={}",
                allVerified, hasReverseAssociations, hasValidService, score);
        return score;
    }

    /**
     * AUTHORITATIVE策略: 权威验证.
     */
    private Double evaluateAuthoritative(DidDocument primaryDocument,
                                        List<DidAlsoKnownAs> associatedIdentities) {
        // An empty list scores 0.3, which is above the 0.2 given when entries exist but none is
        // authoritative.
        if (associatedIdentities == null || associatedIdentities.isEmpty()) {
            log.debug("AUTHORITATIVE: No associations found, score = 0.3");
            return 0.3;
        }

        // AUTHORITATIVE策略关注验证结果的权威性
        long authoritativeCount = associatedIdentities.stream()
                .filter(aka -> {
                    // Only VERIFIED_SERVICE counts here, so entries with VERIFIED_SIGNATURE or
                    // VERIFIED_REVERSE are not authoritative.
                    TrustVerificationResult result = aka.getVerificationResult();
                    return result != null &&
                           result == TrustVerificationResult.VERIFIED_SERVICE;
                })
                .count();

        double score;
        // All entries authoritative gives 1.0. Some gives their share, e.g. 2 of 5 gives 0.4. None
        // gives 0.2.
        if (authoritativeCount == associatedIdentities.size()) {
            score = 1.0;
        } else if (authoritativeCount > 0) {
            score = (double) authoritativeCount / associatedIdentities.size();
        } else {
            score = 0.2;
        }

        log.debug("AUTHORITATIVE: {} authoritative out of {}, score = {}",
                authoritativeCount, associatedIdentities.size(), score);
        return score;
    }

    /**
     * CUSTOM策略: 自定义评估逻辑.
     */
    private Double evaluateCustom(DidDocument primaryDocument,
                                 List<DidAlsoKnownAs> associatedIdentities) {
        // A null or empty list returns early, which also keeps the later divisions by list size
        // away from zero.
        if (associatedIdentities == null || associatedIdentities.isEmpty()) {
            return BASE_SCORE_UNVERIFIED;
        }

        // 自定义策略逻辑: 基于多维度评估
        // 1. 验证结果比例
        long verifiedCount = associatedIdentities.stream()
                .filter(DidAlsoKnownAs::isVerified)
                .count();
        double verificationScore = (double) verifiedCount / associatedIdentities.size();

        // 2. 服务端点状态
        boolean hasValidService = hasValidServiceEndpoint(primaryDocument);
        // A missing or unusable endpoint halves this term instead of zeroing it. The next count
        // term grows by 0.2 per association and caps at 1.0 from five entries on, e.g. 3 entries
        // give 0.6.
        double serviceScore = hasValidService ? 1.0 : 0.5;

        // 3. 关联数量(越多越好，但有上限)
        double countScore = Math.min(1.0, associatedIdentities.size() / 5.0);

        // 4. 双向关联比例
        long reverseCount = associatedIdentities.stream()
                .filter(aka -> {
                    DidDocument doc = aka.getDidDocument();
                    return doc != null && primaryDocument != null &&
                           doc.findAlsoKnownAsByShort(primaryDocument.toShortDidString()) != null;
                })
                .count();
        // Same reverse test as STRICT, e.g. 1 of 4 listing the primary DID back gives 0.25.
        double reverseScore = (double) reverseCount / associatedIdentities.size();

        // 加权计算
        double score = verificationScore * 0.3 + serviceScore * 0.3 +
                      countScore * 0.2 + reverseScore * 0.2;

        // The weights 0.3, 0.3, 0.2 and 0.2 sum to 1.0. For example, 2 of 4 verified (0.5), a
        // valid service (1.0), count 0.8 and 1 of 4 reverse (0.25) give 0.15 + 0.3 + 0.16 + 0.05 =
        // 0.66. A non-empty list never scores below 0.19.
        log.debug("CUSTOM: verification={}, service={}, count={}, reverse={}, score={}",
                verificationScore, serviceScore, countScore, reverseScore, score);
        return score;
    }

    /**
     * 检查primaryDocument中是否有有效的服务端点.
     */
    private boolean hasValidServiceEndpoint(DidDocument document) {
        // A null document, a null service list or an empty service list each means no usable
        // endpoint.
        if (document == null || document.getService() == null || document.getService().isEmpty()) {
            return false;
        }

        // 检查是否有至少一个有效的HTTP服务
        return document.getService().stream()
                .anyMatch(service -> {
                    // Entries without an endpoint are skipped, so startsWith is never called on
                    // null.
                    if (service.getServiceEndpoint() == null) {
                        return false;
                    }
                    String endpoint = service.getServiceEndpoint();
                    return endpoint.startsWith("https://") ||
                           endpoint.startsWith("http://localhost");
                });
    }

    /**
     * 检查信任策略是否需要验证.
     */
    public boolean requiresVerification(TrustVerificationPolicy trustPolicy) {
        // With no policy given, verification is treated as required.
        if (trustPolicy == null) {
            return true;
        }

        // True when the policy needs at least one of reverse verification, service validation or
        // authoritative endorsement.
        return trustPolicy.requiresReverseVerification() ||
               trustPolicy.requiresServiceValidation() ||
               trustPolicy.requiresAuthoritativeEndorsement();
    }
}
