package top.oblabex.core.widget;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidKeyPair;
import top.oblabex.api.model.DidVerifiableCredential;
import top.oblabex.api.vo.PageResult;
import top.oblabex.core.widget.mapper.DidARMapper;
import top.oblabex.core.widget.mapper.DidCidMapper;
import top.oblabex.core.widget.mapper.DidKeyMapper;
import top.oblabex.core.widget.mapper.DidVCMapper;
import top.oblabex.core.widget.mapper.RidDidMapper;
import top.oblabex.core.widget.mapper.RidSTMapper;

/**
 * 统一——依赖器
 *
 * <p>维护DID标识符、短DID与各种数据的索引映射
 * <p>单例模式，实例唯一，全局共享
 *
 * <p>以下方法前缀含义：
 * <li>rdm ：RID Did Mapper</li>
 * <li>dcm ：DID Cid Mapper</li>
 * <li>dkm ：DID Key Mapper</li>
 * <li>dam ：DID AR Mapper</li>
 * <li>dvm ：DID VC Mapper</li>
 * <li>rsm ：RID ST Mapper</li>
 */
@Slf4j
public final class UnifiedMapper {

    // 修饰词：RID Did Mapper、DID Cid Mapper、DID Key Mapper、DID AR Mapper、DID VC Mapper、RID ST Mapper
    private final RidDidMapper ridDidMapper;
    private final DidCidMapper didCidMapper;
    private final DidKeyMapper didKeyMapper;
    private final DidARMapper didARMapper;
    private final DidVCMapper didVCMapper;
    private final RidSTMapper ridSTMapper;

    /**
     * Fixed at construction and passed to all six mappers, so they all share one access mode.
     */
    private DidRocksDBMode rocksDBMode;

    // 单例
    private static volatile UnifiedMapper uniqueInstance = null;

    /**
     * 构造：rdm + dcm + dkm + dam + dvm + rsm
     */
    private UnifiedMapper(DidRocksDBMode rocksDBMode)  {
        // Set before the mappers are built because each mapper is constructed with it.
        this.rocksDBMode = rocksDBMode;

        // RID Did Mapper
        this.ridDidMapper = new RidDidMapper(this.rocksDBMode);

        // DID Cid Mapper
        this.didCidMapper = new DidCidMapper(this.rocksDBMode);

        // DID Key Mapper
        this.didKeyMapper = new DidKeyMapper(this.rocksDBMode);

        // DID AR Mapper
        this.didARMapper = new DidARMapper(this.rocksDBMode);

        // DID VC Mapper
        this.didVCMapper = new DidVCMapper(this.rocksDBMode);

        // RID ST Mapper
        this.ridSTMapper = new RidSTMapper(this.rocksDBMode);
    }

    /**
     * 获取单例
     *
     * @return 实例
     */
    public static UnifiedMapper getInstance() {
        // An instance created through this path always uses READ_WRITE.
        if (uniqueInstance == null) {
            synchronized (UnifiedMapper.class) {
                // 默认给于读写权限
                if (uniqueInstance == null) {
                    uniqueInstance = new UnifiedMapper(DidRocksDBMode.READ_WRITE);
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * 按指定模式创建（仅当尚未创建实例时）
     *
     * @param rocksDBMode 指定读写/只读
     * @return 实例
     */
    public static UnifiedMapper newInstance(DidRocksDBMode rocksDBMode) {
        // The requested mode only applies when no instance exists yet. Otherwise the existing
        // instance is returned with the mode it was built with. A read-only caller must therefore
        // reach this before any getInstance call.
        if (uniqueInstance == null) {
            synchronized (UnifiedMapper.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new UnifiedMapper(rocksDBMode);
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * RID Did Mapper 注册
     *
     * @param rid      RID
     * @param shortDid 短的DID字符
     * @return true:注册成功, false:注册失败
     */
    public boolean rdmRegister(String rid, String shortDid) {
        return this.ridDidMapper.register(rid, shortDid);
    }

    /**
     * RID Did Mapper 由RID解析DID
     * <p>若含有非系统标准的did，将其变更为短did
     *
     * @param rid RID字符
     * @return DID字符串
     */
    public String rdmResolveDid(String rid) {
        // The stored value may be a full DID. It is converted to short form, so callers always
        // receive a short DID. A null means no mapping and is returned unchanged.
        String did = this.ridDidMapper.resolveDid(rid);
        // 含有非系统标准的did，变更为短did
        if (did != null && !DidIdentity.isShortDid(did)) {
            DidIdentity didIdentity = DidIdentity.parseFrom(did);
            did = didIdentity.toShortDidString();
        }
        return did;
    }

    /**
     * RID Did Mapper 由DID解析RID
     *
     * @param shortDid 标准的短的did
     * @return RID字符串
     */
    public String rdmResolveRid(String shortDid) {
        // The input is passed through unchanged, so it must be the same short form given to
        // rdmRegister.
        return this.ridDidMapper.resolveRid(shortDid);
    }

    /**
     * RID Did Mapper 获取总映射数量
     *
     * @return 总映射数量
     */
    public long rdmTotalMappings() {
        return this.ridDidMapper.getTotalMappings();
    }

    /**
     * DID Cid Mapper 注册
     *
     * @param cid      CID字符串
     * @param shortDid 短的DID字符
     * @return true:注册成功, false:注册失败
     */
    public boolean dcmRegister(String cid, String shortDid) {
        return this.didCidMapper.register(cid, shortDid);
    }

    /**
     * DID Cid Mapper 由DID地址解析Cid地址
     *
     * @param shortDid 短的did
     * @return CID字符串
     */
    public String dcmResolveCid(String shortDid) {
        // The lookup key must be the short DID given to dcmRegister, since no normalization
        // happens here.
        return this.didCidMapper.resolveCid(shortDid);
    }

    /**
     * DID Cid Mapper 由Cid地址解析DID地址
     *
     * @param cid cid
     * @return did
     */
    public String dcmResolveDid(String cid) {
        String did = this.didCidMapper.resolveDid(cid);
        // 含有非系统标准的did，变更为短did
        if (did != null && !DidIdentity.isShortDid(did)) {
            DidIdentity didIdentity = DidIdentity.parseFrom(did);
            did = didIdentity.toShortDidString();
        }
        return did;
    }

    /**
     * DID KEy Mapper 公钥私钥对注册
     *
     * @param shortDid   短的DID字符
     * @param keyId      密钥ID
     * @param publicKey  公钥字符串
     * @param privateKey 私钥字符串
     * @return true:注册成功, false:注册失败
     */
    public boolean dkmRegisterKeyPair(String shortDid, String keyId, String publicKey, String privateKey) {
        // A key pair is addressed by the short DID plus keyId together.
        return this.didKeyMapper.registerKeyPair(shortDid, keyId, publicKey, privateKey);
    }

    /**
     * DID KEy Mapper 公钥私钥对解析
     *
     * @param shortDid 短的DID字符
     * @param keyId    密钥ID
     * @return 公钥私钥Keypair对象
     */
    public DidKeyPair dkmResolveKeyPair(String shortDid, String keyId) {
        return this.didKeyMapper.resolveKeyPair(shortDid, keyId);
    }

    /**
     * DID KEy Mapper 删除公钥私钥对
     *
     * @param shortDid 短的DID字符
     * @param keyId    密钥ID
     * @return true:删除成功, false:删除失败
     */
    public boolean dkmDeleteKeyPair(String shortDid, String keyId) {
        return this.didKeyMapper.deleteKeyPair(shortDid, keyId);
    }

    /**
     * DID KEy Mapper 列出私钥和公钥
     *
     * @param shortDid 短的DID字符
     * @return List<DidKeyPair>
     */
    public List<DidKeyPair> dkmResolveAllKeyPairs(String shortDid) {
        return this.didKeyMapper.resolveAllKeyPairs(shortDid);
    }

    /**
     * DID KEy Mapper 注册派生公钥
     *
     * @param shortDid       短的DID字符
     * @param masterKeyId    主密钥ID
     * @param purpose        密钥用途
     * @param derivedKeyId   派生密钥ID
     * @param publicKey      公钥字符串
     * @param derivationPath 派生路径
     */
    public void dkmRegisterDerivedPublicKey(String shortDid,
                                            String masterKeyId,
                                            CryptographyPurpose purpose,
                                            String derivedKeyId,
                                            String publicKey,
                                            String derivationPath) {
        // A derived key is addressed by short DID, master key ID, purpose and derived key ID
        // together. No success flag is returned, unlike dkmRegisterKeyPair.
        this.didKeyMapper.saveDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId, publicKey, derivationPath);
    }

    /**
     * DID KEy Mapper 加载派生公钥信息
     *
     * @param shortDid     短的DID字符
     * @param masterKeyId  主密钥ID
     * @param purpose      密钥用途
     * @param derivedKeyId 派生密钥ID
     * @return Map<String, String> 包含公钥及其标识等信息
     */
    public Map<String, String> loadDerivedPublicKey(String shortDid,
                                                    String masterKeyId,
                                                    CryptographyPurpose purpose,
                                                    String derivedKeyId) {
        return this.didKeyMapper.loadDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId);
    }

    /**
     * DID KEy Mapper 加载并列出所有派生公钥信息
     *
     * @param shortDid    短的DID字符
     * @param masterKeyId 主密钥ID
     * @return Map，键为用途，值为派生公钥信息，如 Map<CryptographyPurpose, Map<String, String>>
     */
    public Map<CryptographyPurpose, Map<String, String>> loadAllDerivedPublicKeys(String shortDid, String masterKeyId) {
        // The result is grouped by purpose, with one entry of public key details per purpose.
        return this.didKeyMapper.loadAllDerivedPublicKeys(shortDid, masterKeyId);
    }


    /**
     * DID KEy Mapper 删除派生公钥
     *
     * @param shortDid     短的DID字符
     * @param masterKeyId  主密钥ID
     * @param purpose      密钥用途
     * @param derivedKeyId 派生密钥ID
     * @return true:删除成功, false:删除失败
     */
    public boolean dkmDeleteDerivedPublicKey(String shortDid, String masterKeyId, CryptographyPurpose purpose, String derivedKeyId) {
        return this.didKeyMapper.deleteDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId);
    }


    /**
     * DID Key Mapper 更新派生公钥的enabled状态
     *
     * @param shortDid     短的DID字符
     * @param masterKeyId  主密钥ID
     * @param purpose      密钥用途
     * @param derivedKeyId 派生密钥ID
     * @param enabled      新的状态：true 表示启用，false 表示禁用
     */
    public void dkmUpdateDerivedKeyEnabled(
            String shortDid,
            String masterKeyId,
            CryptographyPurpose purpose,
            String derivedKeyId,
            boolean enabled) {
        // This changes the enabled flag of an existing derived key and keeps the entry in place.
        this.didKeyMapper.updateDerivedKeyEnabled(shortDid, masterKeyId, purpose, derivedKeyId, enabled);
    }


    /**
     * DID KEy Mapper 获取总公钥注册数量
     *
     * @return 总公钥注册数量
     */
    public long dkmTotalPublicKeys() {
        return this.didKeyMapper.getTotalPublicKeys();
    }

    /**
     * DID KEy Mapper 获取总私钥注册数量
     *
     * @return 总私钥注册数量
     */
    public long dkmTotalPrivateKeys() {
        return this.didKeyMapper.getTotalPrivateKeys();
    }

    /**
     * DID KEy Mapper 获取总映射数量
     *
     * @return 总映射数量
     */
    public long dkmTotalDidKeyMappings() {
        return this.didKeyMapper.getTotalDidKeyMappings();
    }


    /**
     * DID KEy Mapper 获取总派生公钥数量
     *
     * @return 总派生公钥数量
     */
    public long dkmTotalDerivedPublicKeys() {
        return this.didKeyMapper.getTotalDerivedPublicKeys();
    }

    /**
     * DID AR Mapper 写入一条AR存储:AR_CF
     *
     * @param shortDid 短的DID字符串
     * @param ar       认证收据对象(AR)
     * @return true:成功, false:失败
     */
    public boolean damPutAR(String shortDid, DidAuthReceipt ar) {
        return this.didARMapper.putAR(shortDid, ar);
    }

    /**
     * DID AR Mapper 按DID列出AR明细:AR_CF
     *
     * @param shortDid 短的DID字符串
     * @return AR 列表
     */
    public List<DidAuthReceipt> damListARsByDid(String shortDid) {
        return this.didARMapper.listARsByDid(shortDid);
    }

    /**
     * DID AR Mapper 列出该DID下最近的N条AR:AR_CF
     *
     * @param shortDid 短的DID字符串
     * @param top      需要返回的最近条数
     * @return 最近的 n 条AR
     */
    public List<DidAuthReceipt> damRecentARsByDid(String shortDid, int top) {
        // top caps how many receipts come back, taken from the most recent for this DID.
        return this.didARMapper.listRecentARsByDid(shortDid, top);
    }

    /**
     * DID AR Mapper AR分页查询:AR_CF
     *
     * @param shortDid 短的DID字符串
     * @param pageNo   页码
     * @param pageSize 页大小
     * @return 分页结果
     */
    public PageResult<DidAuthReceipt> damPageARsByDid(String shortDid, int pageNo, int pageSize) {
        // Paging is scoped to one DID; pageNo and pageSize are passed through unchanged.
        return this.didARMapper.pageARsByDid(shortDid, pageNo, pageSize);
    }


    /**
     * DID VC Mapper 写入一条 VC 存储:VC_CF
     *
     * @param shortDid 短的DID字符串
     * @param vc       可验证凭证对象(VC)
     * @return true:成功, false:失败
     */
    public boolean dvmPutVC(String shortDid, DidVerifiableCredential vc) {
        return this.didVCMapper.putVC(shortDid, vc);
    }

    /**
     * DID VC Mapper 按DID列出 VC 明细:VC_CF
     *
     * @param shortDid 短的DID字符串
     * @return VC 列表
     */
    public List<DidVerifiableCredential> dvmListVCsByDid(String shortDid) {
        return this.didVCMapper.listVCsByDid(shortDid);
    }

    /**
     * DID VC Mapper 列出该DID下最近的N条 VC:VC_CF
     *
     * @param shortDid 短的DID字符串
     * @param n        需要返回的最近条数
     * @return 最近的 n 条VC
     */
    public List<DidVerifiableCredential> dvmRecentVCsByDid(String shortDid, int n) {
        return this.didVCMapper.listRecentVCsByDid(shortDid, n);
    }

    /**
     * DID VC Mapper VC分页查询:VC_CF
     *
     * @param shortDid 短的DID字符串
     * @param pageNo   页码
     * @param pageSize 页大小
     * @return 分页结果
     */
    public PageResult<DidVerifiableCredential> dvmPageVCsByDid(String shortDid, int pageNo, int pageSize) {
        return this.didVCMapper.pageVCsByDid(shortDid, pageNo, pageSize);
    }

    /**
     * RID ST Mapper 注册短会话令牌与完整会话令牌的映射
     *
     * @param shortSessionToken     短会话令牌
     * @param completeSessionToken  完整的会话令牌
     * @return true:注册成功, false:注册失败
     */
    public boolean rsmRegister(String shortSessionToken, String completeSessionToken) {
        // Pairs a short token with its complete token so that rsmResolveST can read it back.
        return this.ridSTMapper.register(shortSessionToken, completeSessionToken);
    }

    /**
     * RID ST Mapper 根据短会话令牌注销映射和会话
     *
     * @param shortSessionToken 短会话令牌
     * @return true:注销成功, false:注销失败
     */
    public boolean rsmUnregister(String shortSessionToken) {
        return this.ridSTMapper.unregister(shortSessionToken);
    }

    /**
     * RID ST Mapper 根据短会话令牌解析出完整会话令牌
     *
     * @param shortSessionToken 短会话令牌
     * @return 完整会话令牌
     */
    public String rsmResolveST(String shortSessionToken) {
        return this.ridSTMapper.resolveSessionToken(shortSessionToken);
    }


    /**
     * RID ST Mapper 根据RID解析出默认短会话令牌
     *
     * @param rid RID字符串
     * @return 默认短会话令牌
     */
    public String rsmResolveShortST(String rid) {
        // One RID can hold several short tokens added through rsmAddShortST. This returns the
        // default one, and rsmResolveShortSTs returns them all.
        return this.ridSTMapper.resolveShortSessionToken(rid);
    }

    /**
     * RID ST Mapper 根据RID解析出所有短会话令牌列表
     *
     * @param rid RID字符串
     * @return 短会话令牌列表
     */
    public List<String> rsmResolveShortSTs(String rid) {
        return this.ridSTMapper.resolveShortSessionTokens(rid);
    }

    /**
     * RID ST Mapper 向指定RID追加短会话令牌映射
     *
     * @param rid                 RID字符串
     * @param shortSessionToken   短会话令牌
     * @return true:注册成功, false:注册失败
     */
    public boolean rsmAddShortST(String rid, String shortSessionToken) {
        return this.ridSTMapper.addShortSessionToken(rid, shortSessionToken);
    }

    /**
     * RID ST Mapper 从指定RID移除短会话令牌映射
     *
     * @param rid                 RID字符串
     * @param shortSessionToken   短会话令牌
     * @return true:移除成功, false:移除失败
     */
    public boolean rsmRemoveShortST(String rid, String shortSessionToken) {
        return this.ridSTMapper.removeShortSessionToken(rid, shortSessionToken);
    }

}
