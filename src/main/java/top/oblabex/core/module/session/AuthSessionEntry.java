package top.oblabex.core.module.session;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * 认证会话条目.
 */
@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthSessionEntry {

  /** DID标识符 */
  String did;

  /** 会话令牌 */
  String token;

  /** 创建时间 */
  long createdAt;

  /** 过期时间 */
  long expiresAt;

  /** 用户代理 */
  String userAgent;

  /** IP地址 */
  String ipAddress;
}
