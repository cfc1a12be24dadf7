/*
 * Keeps login sessions in memory under random UUID session ids, with a second map from token to
 * session id for lookups by token. Every create and removal updates both maps together so that
 * they stay in step. Expiry is checked lazily whenever a token is looked up, and in bulk by
 * cleanupExpiredSessions. Both maps are ConcurrentHashMaps, so they can be called from several
 * threads.
 */
package top.oblabex.core.module.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 认证会话管理器
 */
@Slf4j
@Component("sessionAuthSessionManager")
public class AuthSessionManager {

  private final Map<String, AuthSessionEntry> sessions = new ConcurrentHashMap<>();
  /**
   * Holds one index entry per live token. It is removed whenever its session is removed.
   */
  private final Map<String, String> tokenToSessionId = new ConcurrentHashMap<>();

  /**
   * 创建授权会话
   */
  public String createSession(String did, String token, long expiresIn, String userAgent, String ipAddress) {
    AuthSessionEntry session = new AuthSessionEntry();
    session.did = did;
    session.token = token;
    session.createdAt = System.currentTimeMillis();
    // expiresIn is in seconds and stored as milliseconds, e.g. 3600 gives createdAt plus
    // 3,600,000.
    session.expiresAt = System.currentTimeMillis() + (expiresIn * 1000);
    session.userAgent = userAgent;
    session.ipAddress = ipAddress;

    String sessionId = UUID.randomUUID().toString();
    sessions.put(sessionId, session);
    // A token that is already stored is remapped to the newest session id. The older session stays
    // in sessions until it is removed.
    tokenToSessionId.put(token, sessionId);

    log.info("Created session {} for DID: {}", sessionId, did);
    return sessionId;
  }

  /**
   * 校验授权会话是否有效
   */
  public String validateSession(String token) {
    String sessionId = tokenToSessionId.get(token);
    if (sessionId == null) {
      return null;
    }

    AuthSessionEntry session = sessions.get(sessionId);
    if (session == null) {
      // Drops an index entry whose session is gone, so the next lookup stops early.
      tokenToSessionId.remove(token);
      return null;
    }

    // A session is still valid at exactly expiresAt and expires only after it, matching the <= in
    // getDidByToken.
    if (System.currentTimeMillis() > session.expiresAt) {
      invalidateSession(sessionId);
      return null;
    }

    return sessionId;
  }

  /**
   * 删除授权会话
   */
  public void invalidateSession(String sessionId) {
    AuthSessionEntry session = sessions.remove(sessionId);
    if (session != null) {
      tokenToSessionId.remove(session.token);
      log.info("Invalidated session: {}", sessionId);
    }
  }

  /**
   * 删除某个DID下所有会话
   */
  public int invalidateAllSessionsForDid(String did) {
    int count = 0;
    // Iteration over a ConcurrentHashMap tolerates removal during the loop, so no
    // ConcurrentModificationException is raised here.
    for (Map.Entry<String, AuthSessionEntry> entry : sessions.entrySet()) {
      if (entry.getValue().did.equals(did)) {
        tokenToSessionId.remove(entry.getValue().token);
        sessions.remove(entry.getKey());
        count++;
      }
    }
    log.info("Invalidated {} sessions for DID: {}", count, did);
    return count;
  }

  /**
   * 根据授权令牌获取所属DID
   */
  public String getDidByToken(String token) {
    // An expired session yields null, as in validateSession, even before a cleanup removes it.
    String sessionId = tokenToSessionId.get(token);
    if (sessionId == null) {
      return null;
    }
    AuthSessionEntry session = sessions.get(sessionId);
    return session != null && System.currentTimeMillis() <= session.expiresAt ? session.did : null;
  }

  /**
   * 统计会话数量
   */
  public int getActiveSessionCount() {
    // Counts every stored entry, including expired ones not yet removed by validation or cleanup.
    return sessions.size();
  }

  /**
   * 清理过期会话
   */
  public int cleanupExpiredSessions() {
    long now = System.currentTimeMillis();
    int count = 0;

    // Removes each expired entry from both maps during a single pass, using one timestamp taken
    // before the loop.
    for (Map.Entry<String, AuthSessionEntry> entry : sessions.entrySet()) {
      if (now > entry.getValue().expiresAt) {
        tokenToSessionId.remove(entry.getValue().token);
        sessions.remove(entry.getKey());
        count++;
      }
    }

    if (count > 0) {
      log.info("Cleaned up {} expired sessions", count);
    }

    return count;
  }

}
