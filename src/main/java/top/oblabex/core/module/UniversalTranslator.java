package top.oblabex.core.module;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.core.widget.UnifiedMapper;

/**
 * 统一标识符翻译器。
 *
 */
@Slf4j
public final class UniversalTranslator {

    private final UnifiedMapper unifiedMapper;

    /**
     * Every translator shares the UnifiedMapper singleton, so all instances see the same mappings.
     */
    public UniversalTranslator() {
        unifiedMapper = UnifiedMapper.getInstance();
    }

    /**
     * 查询指定 RID 的所属 DID。
     *
     * @param rid 资源标识符
     * @return DID值
     */
    public String findDidByRid(String rid) {
        // Reverse of registerRidByDid: looks up the DID stored for this RID.
        return unifiedMapper.rdmResolveDid(rid);
    }

    /**
     * 为用户 DID 注册 RID。
     *
     * @param rid 资源标识符
     * @param shortDid 用户 DID（不带域名前缀）
     * @return 是否成功
     */
    public boolean registerRidByDid(String rid, String shortDid) {
        return unifiedMapper.rdmRegister(rid, shortDid);
    }

    /**
     * 查询用户 DID 的 RID。
     *
     * @param shortDid 用户 DID（不带域名前缀）
     * @return 资源标识符
     */
    public String findRidByDid(String shortDid) {
        return unifiedMapper.rdmResolveRid(shortDid);
    }

    /**
     * 为用户 DID 注册 CID。
     * 
     * @param cid CID
     * @param shortDid 用户 DID（不带域名前缀）
     * @return 操作是否成功
     */
    public boolean registerCidByDid(String cid,String shortDid) {
        // Stores the CID against the short DID; findCidByDid reads it back by that same key.
        return unifiedMapper.dcmRegister(cid, shortDid);
    }

    /**
     * 查询用户 DID 的 CID。
     *
     * @param shortDid 用户 DID（不带域名前缀）
     * @return CID
     */
    public String findCidByDid(String shortDid) {
        return unifiedMapper.dcmResolveCid(shortDid);
    }
}
