/*
 * Keeps an in-memory audit trail of security events (authentication, DID resolution, credential
 * issuance and verification, DIDComm encryption, configuration changes) and mirrors each one to
 * the application log. Every log method builds an AuditLog with a random id and an ISO-8601
 * timestamp, appends it to one shared concurrent queue, then writes a log line whose level depends
 * on the outcome. The query methods read that same queue in insertion order, so they reflect
 * whatever has been appended so far.
 */
package top.oblabex.core.audit;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AuditService {

    /**
     * Unbounded queue in insertion order, shared by all writers and readers; concurrent adds need
     * no locking, and iteration is weakly consistent.
     */
    private final ConcurrentLinkedQueue<AuditLog> auditLogs = new ConcurrentLinkedQueue<>();
    /**
     * Used only to build the details JSON for authentication and config events, so ip, userAgent
     * and values are escaped as JSON strings.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public void logAuth(String did, boolean success, String ipAddress, String userAgent) {
        AuditLog entry = AuditLog.builder()
            .id(UUID.randomUUID().toString())
            .timestamp(Instant.now().toString())
            .eventType("AUTHENTICATION")
            .userId(did)
            .outcome(success ? "SUCCESS" : "FAILURE")
            .details(objectMapper.createObjectNode().put("ip", ipAddress).put("userAgent", userAgent).toString())
            .build();
        auditLogs.add(entry);
        if (success) {
            log.info("AUDIT: Authentication successful for DID: {} from IP: {}", did, ipAddress);
        } else {
            log.warn("AUDIT: Authentication failed for DID: {} from IP: {}", did, ipAddress);
        }
    }

    /**
     * Details are assembled with String.format rather than the ObjectMapper, e.g. durationMs 42
     * and method "web" give {"durationMs":42,"method":"web"}; the DID goes in resource, and userId
     * stays null.
     */
    public void logResolution(String did, boolean success, long durationMs, String method) {
        AuditLog entry = AuditLog.builder()
            .id(UUID.randomUUID().toString())
            .timestamp(Instant.now().toString())
            .eventType("DID_RESOLUTION")
            .resource(did)
            .outcome(success ? "SUCCESS" : "FAILURE")
            .details(String.format("{\"durationMs\":%d,\"method\":\"%s\"}", durationMs, method))
            .build();
        auditLogs.add(entry);
        if (success) {
            log.debug("AUDIT: DID resolution successful for: {} in {} ms", did, durationMs);
        } else {
            log.warn("AUDIT: DID resolution failed for: {}", did);
        }
    }

    /**
     * The issuer is recorded as userId and the holder as target, and no details are set.
     */
    public void logCredentialIssuance(String credentialId, String issuerDid, String holderDid, boolean success) {
        AuditLog entry = AuditLog.builder()
            .id(UUID.randomUUID().toString())
            .timestamp(Instant.now().toString())
            .eventType("CREDENTIAL_ISSUANCE")
            .userId(issuerDid)
            .resource(credentialId)
            .target(holderDid)
            .outcome(success ? "SUCCESS" : "FAILURE")
            .build();
        auditLogs.add(entry);
        if (success) {
            log.info("AUDIT: Credential issued: {} by {} to {}", credentialId, issuerDid, holderDid);
        } else {
            log.warn("AUDIT: Credential issuance failed for: {}", credentialId);
        }
    }

    /**
     * Outcome here is VALID or INVALID rather than SUCCESS or FAILURE, which matters when
     * filtering on outcome.
     */
    public void logCredentialVerification(String credentialId, String verifierDid, boolean valid) {
        AuditLog entry = AuditLog.builder()
            .id(UUID.randomUUID().toString())
            .timestamp(Instant.now().toString())
            .eventType("CREDENTIAL_VERIFICATION")
            .userId(verifierDid)
            .resource(credentialId)
            .outcome(valid ? "VALID" : "INVALID")
            .build();
        auditLogs.add(entry);
        log.debug("AUDIT: Credential verification for: {} by {} result: {}", credentialId, verifierDid, valid);
    }

    public void logDidCommEncryption(String fromDid, String toDid, boolean success) {
        AuditLog entry = AuditLog.builder()
            .id(UUID.randomUUID().toString())
            .timestamp(Instant.now().toString())
            .eventType("DIDCOMM_ENCRYPTION")
            .userId(fromDid)
            .target(toDid)
            .outcome(success ? "SUCCESS" : "FAILURE")
            .build();
        auditLogs.add(entry);
        log.debug("AUDIT: DIDComm encryption from {} to {}: {}", fromDid, toDid, success ? "SUCCESS" : "FAILURE");
    }

    /**
     * Outcome is fixed to SUCCESS, so this should be called only after the change has been
     * applied.
     */
    public void logConfigChange(String adminDid, String configKey, String oldValue, String newValue) {
        AuditLog entry = AuditLog.builder()
            .id(UUID.randomUUID().toString())
            .timestamp(Instant.now().toString())
            .eventType("CONFIG_CHANGE")
            .userId(adminDid)
            .resource(configKey)
            .details(objectMapper.createObjectNode().put("oldValue", oldValue).put("newValue", newValue).toString())
            .outcome("SUCCESS")
            .build();
        auditLogs.add(entry);
        log.info("AUDIT: Configuration changed by {}: {} from {} to {}", adminDid, configKey, oldValue, newValue);
    }

    /**
     * Walks the queue in insertion order and keeps the last limit entries, the most recent ones,
     * oldest first. A limit of zero or less returns an empty, mutable list.
     */
    public List<AuditLog> getRecentLogs(int limit) {
        List<AuditLog> result = new ArrayList<>();
        // With 10 queued entries and limit 3, skip is 7, so the entries at positions 7, 8 and 9
        // are kept; if limit exceeds the size, skip is negative and every entry qualifies.
        int skip = auditLogs.size() - limit;
        int count = 0;
        for (AuditLog log : auditLogs) {
            // The size check caps the result at limit even if entries are appended after size()
            // was read and show up in the iteration.
            if (count >= skip && result.size() < limit) {
                result.add(log);
            }
            count++;
        }
        return result;
    }

    /**
     * Matches oldest first, so limit keeps the earliest entries for the user, not the latest.
     * userId must be non-null, entries without a userId never match, a negative limit makes
     * Stream.limit throw, and the list is unmodifiable.
     */
    public List<AuditLog> getLogsByUser(String userId, int limit) {
        return auditLogs.stream()
            .filter(log -> userId.equals(log.getUserId()))
            .limit(limit)
            .toList();
    }

    /**
     * eventType must be one of the literals the log methods write, such as "AUTHENTICATION"; the
     * same oldest-first limit and unmodifiable result apply.
     */
    public List<AuditLog> getLogsByEventType(String eventType, int limit) {
        return auditLogs.stream()
            .filter(log -> eventType.equals(log.getEventType()))
            .limit(limit)
            .toList();
    }
}
