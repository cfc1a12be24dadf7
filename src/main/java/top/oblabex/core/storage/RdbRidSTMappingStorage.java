/*
 * Keeps two mappings in one key-value facility: short session token to complete session token in
 * one column family, and RID to a list of short tokens in another, stored as a quoted,
 * comma-separated string array. The facility is chosen once in the constructor by mode and shared
 * by every method. RID lists are updated by read-modify-write: getShortSessionTokensByRid loads
 * and parses the list, the add and remove methods change it, and saveShortSessionTokenListForRid
 * serializes and writes it back, or the key is deleted when the list becomes empty. The two
 * mappings are maintained independently, so removing one never touches the other.
 */
package top.oblabex.core.storage;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;

import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_SHORT_TOKEN_TO_SESSION;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_RID_TO_TOKEN_LIST;

/**
 * RID与ST之间的全量映射表存储单元。
 *
 * 工程说明：
 * 1、ST映射CT：使用key-value形式存储ST与CT之间的映射关系，key为ST，value为CT
 * 2、RID映射ST：使用key-value形式存储RID与ST之间的映射关系，key为RID，value为[ST1, ST2, ...]的字符串形式
 *
 */
@Slf4j
public class RdbRidSTMappingStorage {
    /**
     * Assigned only in the constructor and then used by every read and write below.
     */
    private RdbKeyValueFacility keyValueFacility; // 存储RID与ShortSessionToken之间的映射关系

    public RdbRidSTMappingStorage(DidRocksDBMode rocksDBMode) {
        // A null mode goes to the else branch, so it is treated like a writable mode; only a mode
        // whose isReadOnly() is true gets the read instance.
        if (rocksDBMode != null && rocksDBMode.isReadOnly()) {
            this.keyValueFacility = RdbKeyValueFacility.getReadInstance();
        } else {
            this.keyValueFacility = RdbKeyValueFacility.getInstance();
        }
    }

    /**
     * 添加Short Session Token与Complete Session Token的映射关系
     *
     * @param completeSessionToken   完整的长会话令牌
     * @param shortSessionToken  短会话令牌
     */
    public void putMapping(String shortSessionToken, String completeSessionToken) {
        // trim() makes whitespace-only tokens count as empty, so they are rejected, but the key
        // that is stored is the untrimmed string.
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }
        if (completeSessionToken == null || completeSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Complete Session Token cannot be null or empty");
        }
        // Only the short-to-complete column family is written; RID lists are kept through
        // addRidToShortSessionToken.
        keyValueFacility.put(CF_SHORT_TOKEN_TO_SESSION, shortSessionToken, completeSessionToken);
        log.debug("Put the mapping between ShortSessionToken[{}] and CompleteSessionToken[{}] into the RocksDB.",
                shortSessionToken, completeSessionToken);
    }

    /**
     * 删除Short Session Token与Complete Session Token的映射关系
     *
     * @param shortSessionToken  短会话令牌
     */
    public void delMapping(String shortSessionToken) {
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }

        // Any RID list that still contains this token keeps it until
        // removeRidFromShortSessionToken is called.
        keyValueFacility.delete(CF_SHORT_TOKEN_TO_SESSION, shortSessionToken);
        log.debug("Deleted the mapping between ShortSessionToken[{}] and CompleteSessionToken from the RocksDB.",
                shortSessionToken);
    }

    /**
     * 根据Short Session Token获取对应的Session Token
     *
     * @param shortSessionToken 短会话令牌
     * @return Complete Session Token，如果找不到则返回null
     */
    public String getSessionTokenByShortOne(String shortSessionToken) {
        // Unlike the write methods, blank input returns null instead of throwing, which matches
        // the documented not-found result.
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            return null;
        }

        return keyValueFacility.get(CF_SHORT_TOKEN_TO_SESSION, shortSessionToken);
    }

    /**
     * 根据RID获取对应的第一个ShortSessionToken
     *
     * @param rid 资源Id
     * @return 第一个ShortSessionToken，如果找不到则返回null
     */
    public String getFirstShortSessionTokenByRid(String rid) {
        List<String> tokenList = getShortSessionTokensByRid(rid);
        // The shown list source never returns null, and addRidToShortSessionToken appends, so
        // index 0 is the earliest-added token still present.
        return tokenList != null && tokenList.size() != 0 ? tokenList.get(0) : null;
    }

    /**
     * 根据RID获取对应的所有ShortSessionToken
     *
     * @param rid 资源ID
     * @return 包含RID的所有ShortSessionToken的字符串列表，对于同一个RID，可能会对应多个ShortSessionToken
     */
    public List<String> getShortSessionTokensByRid(String rid) {
        // Returns a fresh mutable list rather than null, which lets addRidToShortSessionToken
        // append to the result directly.
        if (rid == null || rid.trim().isEmpty()) {
            return new ArrayList<>();
        }

        String json = keyValueFacility.get(CF_RID_TO_TOKEN_LIST, rid);
        // An empty stored string is treated the same as a missing key.
        return json != null && !json.isEmpty() ? parseShortSessionTokenListFromJson(json) : new ArrayList<>();
    }

    /**
     * 添加RID到ShortSessionToken的映射关系
     *
     * @param rid 资源ID
     * @param shortSessionToken 短会话令牌
     */
    public void addRidToShortSessionToken(String rid, String shortSessionToken) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("RID cannot be null or empty");
        }
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }

        // 检查是否是新的ShortSessionToken
        List<String> tokens = getShortSessionTokensByRid(rid);
        // Skipping existing tokens keeps each token at most once per RID; e.g. stored ["a"] plus
        // "b" writes ["a","b"], while adding "a" again writes nothing.
        if (!tokens.contains(shortSessionToken)) {
            tokens.add(shortSessionToken);
            saveShortSessionTokenListForRid(rid, tokens);
            log.debug("Added RID {} to ShortSessionToken: {}", rid, shortSessionToken);
        }
    }

    /**
     * 从RID的映射关系中删除ShortSessionToken
     *
     * @param rid 资源ID
     * @param shortSessionToken 短会话令牌
     * @return 是否删除成功，当shortSessionToken不存在映射值时，返回false
     */
    public boolean removeRidFromShortSessionToken(String rid, String shortSessionToken) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("RID cannot be null or empty");
        }
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }

        List<String> shortSessionTokens = getShortSessionTokensByRid(rid);
        // List.remove(Object) drops the first equal element and reports whether one existed; on
        // false nothing is written.
        if (shortSessionTokens.remove(shortSessionToken)) {
            // The key is deleted rather than saved empty because saveShortSessionTokenListForRid
            // rejects empty lists; e.g. ["a"] minus "a" deletes the key, while ["a","b"] minus "a"
            // stores ["b"].
            if (shortSessionTokens.isEmpty()) {
                keyValueFacility.delete(CF_RID_TO_TOKEN_LIST, rid);
            } else {
                saveShortSessionTokenListForRid(rid, shortSessionTokens);
            }
            log.debug("Removed shortSessionToken {} from RID: {}", shortSessionToken, rid);
            return true;
        }
        return false;
    }

    /**
     * 为RID保存ShortSessionToken列表
     */
    private void saveShortSessionTokenListForRid(String rid, List<String> shortSessionTokens) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("RID cannot be null or empty");
        }
        if (shortSessionTokens == null || shortSessionTokens.size() == 0) {
            throw new IllegalArgumentException("Short Session Token list cannot be null or empty");
        }

        String json = toShortSessionTokenListJson(shortSessionTokens);
        // The whole list is written under the RID each time, replacing the earlier string.
        keyValueFacility.put(CF_RID_TO_TOKEN_LIST, rid, json);
    }

    /**
     * 将json字符串解析为shortSessionToken列表
     *
     * @param json json字符串
     * @return shortSessionToken列表
     */
    private List<String> parseShortSessionTokenListFromJson(String json) {
        List<String> tokens = new ArrayList<>();
        // Null, blank and the exact text "[]" all give an empty list before any parsing.
        if (json == null || json.trim().isEmpty() || "[]".equals(json)) {
            return tokens;
        }

        String trimmed = json.trim();
        // Text not wrapped in brackets gives an empty list rather than an error.
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            String content = trimmed.substring(1, trimmed.length() - 1);
            if (content.isEmpty()) {
                return tokens;
            }

            // Each comma-separated item is trimmed and loses one pair of surrounding quotes; e.g.
            // ["a", "b"] splits into "a" and  "b", giving a and b.
            String[] items = content.split(",");
            for (String item : items) {
                String cleaned = item.trim();
                if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
                    cleaned = cleaned.substring(1, cleaned.length() - 1);
                }
                tokens.add(cleaned);
            }
        }

        return tokens;
    }

    /**
     * 将shortSessionToken列表转换为json字符串
     *
     * @param tokens shortSessionToken列表
     * @return json字符串
     */
    private String toShortSessionTokenListJson(List<String> tokens) {
        // The save path never passes an empty list, so this branch only serves direct callers.
        if (tokens == null || tokens.isEmpty()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < tokens.size(); i++) {
            if (i > 0) sb.append(",");
            // Each token is quoted and joined with commas, e.g. [a, b] becomes ["a","b"], the form
            // parseShortSessionTokenListFromJson reads back.
            sb.append("\"").append(tokens.get(i)).append("\"");
        }
        sb.append("]");
        return sb.toString();
    }
}
