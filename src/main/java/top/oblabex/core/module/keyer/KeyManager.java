/*
 * Generates key pairs for many algorithms, stores them through UnifiedMapper (logged as RocksDB)
 * and keeps them in a size-limited in-memory cache; it also derives purpose-specific public keys
 * from master keys and keeps RID-to-DID mappings. A generator builds the entry with
 * KeyPairFactory, then storeAndRegister passes it to storeKeyPair, which writes to storage before
 * the cache. For a master key it then calls innerRegisterRidMapping, which reads the entry back
 * through getKeyPairEntry. Lookups try the cache first, then storage, and rebuild a KeyPairEntry
 * from the stored multibase strings. The cache, accessOrder and cacheLock are shared by all of
 * these paths, and every storage call first checks both persistenceEnabled and unifiedMapper.
 */
package top.oblabex.core.module.keyer;

import jakarta.annotation.PostConstruct;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

import top.oblabex.api.enums.AgreementDerivationPath;
import top.oblabex.api.enums.BlockchainDerivationPath;
import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.enums.SignatureDerivationPath;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.exception.DidRocksDBFailureException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidKeyPair;
import top.oblabex.api.util.LogFormatter;
import top.oblabex.core.module.keyer.codec.PrivateKeyDecoder;
import top.oblabex.core.module.keyer.codec.PublicKeyDecoder;
import top.oblabex.core.module.keyer.codec.PublicKeyEncoder;
import top.oblabex.core.module.keyer.derived.DerivationException;
import top.oblabex.core.module.keyer.derived.DerivationResult;
import top.oblabex.core.module.keyer.derived.DerivedKeyFactory;
import top.oblabex.core.module.keyer.pair.KeyPairFactory;
import top.oblabex.core.widget.UnifiedMapper;

import static top.oblabex.api.util.LogFormatter.line;

/**
 * 密钥管理器（单例，两级缓存和持久性）.
 * <p><b>用法：</b></p>
 * <ol>
 *     <li>初始化，{@code keyMgr = KeyManager.getInstance();}</li>
 *     <li>使用，{@code entry = keyMgr.method(...)}</li>
 * </ol>
 */
@Slf4j
public class KeyManager {
    /**
     * Storage gateway for key pairs, derived keys and RID mappings. It is null whenever
     * persistence is off, which is why each storage path tests it together with
     * persistenceEnabled.
     */
    private UnifiedMapper unifiedMapper;

    // =========================================================
    //  配置参数 → 注入自 xxx.properties
    // =========================================================
    @Value("${oblabex.keymanager.cache.max-size:100}")
    private int maxCacheSize = 100;                    // 内存缓存条目上限

    /**
     * Read together with unifiedMapper: storage is used only when this flag is true and the mapper
     * is non-null. enabledPersistence changes both at once.
     */
    @Value("${oblabex.keymanager.persistence.enabled:true}")
    private boolean persistenceEnabled = true;         // 是否启用持久化（RocksDB）

    /**
     * Multibase name, parsed with DidKeyMultibase.fromValue on every generation and every
     * reconstruction. Entries reloaded from storage therefore take the current setting, not the
     * one used when they were first stored.
     */
    @Value("${oblabex.keymanager.key.multibase:Base58}")
    private String sKeyMultibase = "Base58";

    /**
     * Keyed by the full DID string in key-parameter form, e.g. the string produced in
     * storeKeyPair. It is a concurrent map, but compound updates together with accessOrder still
     * run under the write lock of cacheLock.
     */
    private final Map<String, KeyPairEntry> cache = new ConcurrentHashMap<>();
    /**
     * The third constructor argument true makes iteration run from least to most recently
     * accessed, and each put moves its key to the end. enforceCacheSizeLimit evicts from the
     * front. The stored timestamps play no part in that order.
     */
    private final Map<String, Long> accessOrder = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Guards cache and accessOrder as one unit. It is reentrant, so methods that already hold the
     * write lock can call updateAccessOrder, which locks again.
     */
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    // 单例实例
    private static KeyManager uniqueInstance;

    /**
     * 私有化构造函数.
     */
    private KeyManager() {
        // Field initializers run before the constructor body, so this flag still holds its default
        // true here and the mapper is fetched at construction.
        if (persistenceEnabled) {
            this.unifiedMapper = UnifiedMapper.getInstance();
        }
    }

    /**
     * 获取单例的密钥管理器.
     *
     * @return 唯一的实例.
     */
    public static synchronized KeyManager getInstance() {
        // The method is synchronized, so concurrent first callers still create only one instance.
        if (uniqueInstance == null) {
            uniqueInstance = new KeyManager();
        }
        return uniqueInstance;
    }

    /**
     * Turning persistence off only drops the mapper reference. Cached entries stay, and later
     * stores go to the cache alone, with a warning instead of a write.
     */
    public void enabledPersistence(boolean _persistenceEnabled) {
        this.persistenceEnabled = _persistenceEnabled;
        if (this.persistenceEnabled) {
            this.unifiedMapper = UnifiedMapper.getInstance();
        } else {
            this.unifiedMapper = null;
        }
    }

    // =========================================================
    //  Spring Bean 初始化（可选）
    // =========================================================

    @PostConstruct
    public void init() {
        // Runs only when the instance is managed as a bean. It logs the three settings actually in
        // effect.
        log.info("KeyManager initialized with cache max size: {}, persistence enabled: {}, multibase: {}", maxCacheSize, persistenceEnabled, sKeyMultibase);
    }

    // =========================================================
    //  密钥生成
    // =========================================================

    private String getShortDidByRid(CryptographyPurpose cryptographyPurpose, String readableId) {
        // A null purpose fails here, before any key material is generated.
        if (cryptographyPurpose == null) {
            throw new DidIllegalArgumentException("Null purpose!");
        }
        // Master keys have no DID to look up. storeKeyPair later builds their DID from the new
        // public key.
        if (cryptographyPurpose.isMaster()) {
            return null;
        }
        // Without storage there is no RID mapping to resolve, so no DID either.
        if (!persistenceEnabled || unifiedMapper == null) {
            // Returning null here leaves a non-master entry without a DID, and storeKeyPair then
            // rejects it unless the factory set one.
            log.warn("Skipped to resolve the DID by the RID[{}]: persistence disabled.", readableId);
            return null;
        }
        // This reads the RID mapping that this class writes only for master keys through
        // rdmRegister. A non-master key for an RID therefore normally comes after that RID's
        // master key.
        final String shortDid = unifiedMapper.rdmResolveDid(readableId);
        log.info("Resolved DID[{}] by the RID[{}].", shortDid, readableId);
        return shortDid;
    }

    /** 生成Ed25519密钥对. */
    public KeyPairEntry generateEd25519KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws Exception {
        // Every generator follows the same steps: a fresh factory, the configured multibase, a DID
        // looked up by RID (null for master keys), an entry for one fixed algorithm, then
        // storeAndRegister. The methods differ only in the algorithm constant and the declared
        // exception.
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // shortDid is null for master purposes. In that case storeKeyPair derives the DID from the
        // generated public key.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.EdDSA_Ed25519, cryptographyPurpose, keyMultibase, readableId, shortDid);
        // The entry returned is the one that was stored and cached, with its DID filled in for
        // master keys.
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成Ed448密钥对. */
    public KeyPairEntry generateEd448KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws Exception {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // Same flow as Ed25519. Like Ed25519, this method declares Exception rather than
        // KeyException.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.EdDSA_Ed448, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成secp256k1密钥对. */
    public KeyPairEntry generateSecp256k1KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // The ECDSA generators on secp256k1, secp256r1, secp384r1 and secp521r1 declare only
        // KeyException.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.ECDSA_Secp256k1, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成secp256r1密钥对. */
    public KeyPairEntry generateSecp256r1KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.ECDSA_Secp256r1, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成secp384r1密钥对. */
    public KeyPairEntry generateSecp384r1KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // Uses the NIST P-384 curve constant; otherwise the same as the other generators.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.ECDSA_Secp384r1, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成secp521r1密钥对. */
    public KeyPairEntry generateSecp521r1KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // Uses the P-521 curve constant; otherwise the same as the other generators.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.ECDSA_Secp521r1, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成RS256密钥对. */
    public KeyPairEntry generateRS256KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // The RSA generators (RS256, RS256PSS, RS384, RS512) differ from each other only in the
        // constant passed here.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.RS256, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成RS256PSS密钥对. */
    public KeyPairEntry generateRS256PSSKeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.RS256PSS, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成RS384密钥对. */
    public KeyPairEntry generateRS384KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.RS384, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成RS512密钥对. */
    public KeyPairEntry generateRS512KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.RS512, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成x25519密钥对. */
    public KeyPairEntry generateX25519KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // Key-agreement algorithms run through the same path. If a stored pair is later rebuilt,
        // reconstructKeyPairEntry gives it a purpose from the algorithm's key-agreement flag.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.ECDH_X25519, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    /** 生成x448密钥对. */
    public KeyPairEntry generateX448KeyPair(String keyId, CryptographyPurpose cryptographyPurpose, String readableId) throws KeyException {
        final KeyPairFactory keyPairFactory = KeyPairFactory.builder().build();
        final DidKeyMultibase keyMultibase = DidKeyMultibase.fromValue(sKeyMultibase);
        final String shortDid = getShortDidByRid(cryptographyPurpose, readableId);
        // Same flow as X25519, with the X448 constant.
        final KeyPairEntry keyPairEntry = keyPairFactory.createKeyPairEntry(keyId, CryptographicAlgorithm.ECDH_X448, cryptographyPurpose, keyMultibase, readableId, shortDid);
        return storeAndRegister(keyPairEntry, readableId);
    }

    // =========================================================
    //  内部工具
    // =========================================================

    private KeyPairEntry storeAndRegister(KeyPairEntry entry, String readableId) {
        // 1. 持久化并写入内存缓存，返回完整实体
        final KeyPairEntry stored = storeKeyPair(entry);

        // 2. 注册 RID ↔ DID 映射（如提供）
        if (readableId != null && !readableId.isEmpty()) {
            // A null or empty readableId skips this whole block, so no mapping is attempted.
            final CryptographyPurpose purpose = entry.getPurpose();
            // Only master keys register RID to DID. The boolean result of innerRegisterRidMapping
            // is ignored, so a failed registration is visible only in its log lines.
            if (purpose.isMaster()) {
                // 使用短 DID 注册映射
                innerRegisterRidMapping(readableId, stored.toShortDidString(), stored.getKeyId());
                log.info("Registered the mapping between RID[{}] and DID[{}] for master key pair.", readableId, stored.toFullDidString());
            } else {
                log.info("Skipped to register the mapping between RID[{}] and DID[{}] for non-master key pair.", readableId, stored.toFullDidString());
            }
        }

        // 3. 日志
        log.info("Generated and stored key pair of Algorithm[{}] in Multibase[{}] for DID[{}] with readableId[{}]", stored.getKeyAlgorithm().getValue(), sKeyMultibase, stored.toFullDidString(), stored.getReadableId());
        // This is the same object that was passed in; storeKeyPair mutates it and returns it.
        return stored;
    }

    /**
     * Returns the entry it was given after possibly setting its DID. The order is DID check,
     * storage write, then cache insert, so a failed write throws before anything is cached.
     */
    private KeyPairEntry storeKeyPair(KeyPairEntry entry) {
        // 主密钥缺少 DID 时由公钥生成
        DidIdentity did = entry.getDid();
        // A master entry without a DID gets one parsed from the short DID string of its own public
        // key, tagged with the entry's algorithm, multibase and keyId. Any other entry must
        // already have a DID.
        if (did == null && entry.getPurpose() != null && entry.getPurpose().isMaster()) {
            did = DidIdentity.parseFrom(entry.newShortDidStringFromPublicKey());
            did.setKeyAlgorithm(entry.getKeyAlgorithm());
            did.setKeyMultibase(entry.getKeyMultibase());
            did.setParamName(entry.getKeyId());
            entry.setDid(did);
        }
        if (did == null) {
            // Reached, for example, by a non-master key whose RID had no mapped DID.
            throw new DidInvalidValueException("Null DID in KeyPairEntry!");
        }

        DidIdentity keyDid = did;
        // Non-key-method DIDs are converted to key-parameter form named by keyId. The cache key is
        // that form, while storage below is keyed by the short DID plus keyId.
        if (!keyDid.getMethod().isKey()) {
            keyDid = did.newKeyIdentityOfKeyParamType();
            keyDid.setParamName(entry.getKeyId());
        }

        final String cacheKey = keyDid.toFullDidString();

        // 1. 持久化到RocksDB
        if (persistenceEnabled && unifiedMapper != null) {
            boolean registered;
            try {
                // 使用短 DID 存储（写入失败时映射层返回 false）
                registered = unifiedMapper.dkmRegisterKeyPair(did.toShortDidString(), entry.getKeyId(), entry.mbMcPublicKey(), entry.mbPrivateKey());
            } catch (Exception e) {
                // Any exception from the mapper becomes a DidRocksDBFailureException carrying the
                // cache key, so the caller gets no entry.
                log.error("Failed to store key pair to the RocksDB: {}", cacheKey, e);
                throw new DidRocksDBFailureException("Failed to store key pair to the RocksDB: " + cacheKey, e);
            }
            // The caller must not get a key that looks saved but is lost on eviction or restart.
            if (!registered) {
                // A false return from the mapper is treated like a thrown error.
                throw new DidRocksDBFailureException("Failed to store key pair to the RocksDB: " + cacheKey, null);
            }
            log.info("Registered key pair to the RocksDB by the key[{}].", cacheKey);
        } else {
            // With persistence off the key lives only in memory and is lost on eviction,
            // clearCache or restart.
            log.warn("Skipped to register key pair to the RocksDB by the key[{}].", cacheKey);
        }

        // 2. 存入内存缓存（使用完整 DID）
        cacheLock.writeLock().lock();
        try {
            // Insert, reorder and evict all happen under one write lock, so other threads never
            // see the cache above its limit.
            cache.put(cacheKey, entry);
            updateAccessOrder(cacheKey);
            // This call has no lock of its own and relies on the write lock held here.
            enforceCacheSizeLimit();
            log.info("Stored key pair into cache by the key[{}].", cacheKey);
        } finally {
            cacheLock.writeLock().unlock();
        }
        return entry;
    }

    // =========================================================
    //  密钥查询
    // =========================================================

    /**
     * 获取公钥（MultiBase & MultiCodec格式）.
     *
     * @param shortDid /
     * @param keyId    /
     * @return /
     */
    public String mbMcPublicKey(String shortDid, String keyId) {
        // Blank inputs return null with a warning instead of throwing. A miss in both cache and
        // storage also returns null.
        if (shortDid == null || shortDid.isEmpty()) {
            log.warn("Null or empty shortDid when getting public key in MultiBase & MultiCodec!");
            return null;
        }
        if (keyId == null || keyId.isEmpty()) {
            log.warn("Null or empty keyId when getting public key in MultiBase & MultiCodec!");
            return null;
        }
        // A cache miss may load the pair from storage and cache it as a side effect.
        KeyPairEntry entry = getKeyPairEntry(shortDid, keyId);
        if (entry == null) {
            return null;
        }
        return entry.mbMcPublicKey();
    }

    /**
     * 获取私钥（MultiBase格式）.<br>
     * <p><span style="color:indianred">一般情况下禁止向外公开该私钥。</span></p>
     *
     * @param shortDid /
     * @param keyId    /
     * @return /
     */
    public String mbPrivateKey(String shortDid, String keyId) {
        // The same guard and lookup as mbMcPublicKey, but it returns the private key string.
        if (shortDid == null || shortDid.isEmpty()) {
            log.warn("Null or empty shortDid when getting private key in MultiBase & MultiCodec!");
            return null;
        }
        if (keyId == null || keyId.isEmpty()) {
            log.warn("Null or empty keyId when getting private key in MultiBase & MultiCodec!");
            return null;
        }
        // A lookup through this method also refreshes the entry's LRU position.
        KeyPairEntry entry = getKeyPairEntry(shortDid, keyId);
        if (entry == null) {
            return null;
        }
        // Null when the stored pair had no private key, because reconstruction then leaves
        // privateKey null.
        return entry.mbPrivateKey();
    }

    /**
     * 获取密钥的算法.
     *
     * @param shortDid /
     * @param keyId    /
     * @return /， 如果不存在，则返回null.
     */
    public CryptographicAlgorithm findKeyAlgorithm(String shortDid, String keyId) {
        // Null inputs, an unparseable DID and a missing pair all return null, so callers cannot
        // tell these cases apart.
        if (shortDid == null || shortDid.isEmpty()) {
            log.warn("Null or empty shortDid when getting algorithm of private/public key!");
            return null;
        }
        if (keyId == null || keyId.isEmpty()) {
            log.warn("Null or empty keyId when getting algorithm of private/public key!");
            return null;
        }
        KeyPairEntry entry = getKeyPairEntry(shortDid, keyId);
        if (entry == null) {
            return null;
        }
        return entry.getKeyAlgorithm();
    }

    /**
     * Cache-first lookup. It builds the cache key from shortDid and keyId the same way
     * storeKeyPair does, then on a miss reads storage with the original strings, rebuilds the
     * entry and caches it. Every failure returns null.
     */
    private KeyPairEntry getKeyPairEntry(String shortDid, String keyId) {
        // 复原 DID（从传入格式解析）
        final DidIdentity didIdentity = DidIdentity.parseFrom(shortDid);
        if (didIdentity == null) {
            log.warn("Failed to parse given did string: {}", shortDid);
            return null;
        }
        // Setting the parameter name first makes keyId part of the full DID string that forms the
        // cache key.
        didIdentity.setParamName(keyId);

        String cacheKeyWithFullDid = null;
        // Uses the same rule as storeKeyPair: key-method DIDs are used as they are, and others are
        // converted to key-parameter form.
        if (didIdentity.getMethod().isKey()) {
            cacheKeyWithFullDid = didIdentity.toFullDidString();
        } else {
            DidIdentity keyDidIdentity = didIdentity.newKeyIdentityOfKeyParamType();
            cacheKeyWithFullDid = keyDidIdentity.toFullDidString();
        }

        // 1. 检查内存缓存
        KeyPairEntry cachedEntry = null;
        // The read lock lets concurrent lookups proceed, but the LRU update must wait until it is
        // released.
        cacheLock.readLock().lock();
        try {
            cachedEntry = cache.get(cacheKeyWithFullDid);
            if (cachedEntry != null) {
                log.debug("Cache hit for the key[{}].", cacheKeyWithFullDid);
            }
        } finally {
            cacheLock.readLock().unlock();
        }

        // 如果在缓存中找到则直接返回
        if (cachedEntry != null) {
            // 更新LRU访问时间
            updateAccessOrder(cacheKeyWithFullDid);
            return cachedEntry;
        }

        // 2. Cache miss - 尝试从RocksDB加载
        log.debug("Cache miss for the key[{}], trying RocksDB", cacheKeyWithFullDid);

        // With persistence off, a cache miss is final.
        if (persistenceEnabled && unifiedMapper != null) {
            try {
                // 从RocksDB加载（使用接收到的标识字符串）
                DidKeyPair stored = unifiedMapper.dkmResolveKeyPair(shortDid, keyId);

                // A stored record without a public key counts as absent, because the algorithm is
                // inferred from that key.
                if (stored == null || stored.getMbMcPublicKey() == null) {
                    log.warn("Not found key pair from RocksDB and cached by the DID[{}]!", cacheKeyWithFullDid);
                    return null;
                }

                // 3. 重建KeyPairEntry对象
                KeyPairEntry entry = reconstructKeyPairEntry(shortDid, keyId, stored);

                if (entry == null) {
                    log.warn("Failed to construct key pair from RocksDB by the DID[{}]!", cacheKeyWithFullDid);
                    return null;
                }

                // 4. 存入内存缓存（带LRU管理）
                cacheLock.writeLock().lock();
                try {
                    cache.put(cacheKeyWithFullDid, entry);
                    updateAccessOrder(cacheKeyWithFullDid);
                    enforceCacheSizeLimit();
                } finally {
                    cacheLock.writeLock().unlock();
                }

                log.debug("Loaded key pair from RocksDB and cached: {}", cacheKeyWithFullDid);
                return entry;

            } catch (Exception e) {
                log.error("Failed to load key pair from RocksDB: {}", cacheKeyWithFullDid, e);
                return null;
            }
        }

        log.warn("Not found key pair from cached by the DID[{}]!", cacheKeyWithFullDid);
        return null;
    }

    /**
     * 从RocksDB存储的数据重建KeyPairEntry对象.
     */
    private KeyPairEntry reconstructKeyPairEntry(String shortDid, String keyId, DidKeyPair stored) {
        // Rebuilds an entry from the stored multibase strings. Only the public key is required for
        // the algorithm; a missing private key leaves privateKey null.
        if (stored == null) {
            log.warn("Cannot reconstruct KeyPairEntry: stored data is null");
            return null;
        }

        try {
            // 1. 从存储的公钥推断密钥算法
            CryptographicAlgorithm algorithm = CryptographicAlgorithm.fromMbMcPublicKey(stored.getMbMcPublicKey());

            // 2. 解码公钥
            PublicKey publicKey = null;
            if (stored.getMbMcPublicKey() != null && !stored.getMbMcPublicKey().isEmpty()) {
                PublicKeyDecoder publicKeyDecoder = PublicKeyDecoder.builder().mbMcPublicKey(stored.getMbMcPublicKey()).build();
                publicKey = publicKeyDecoder.mbMcDecode().getPublicKey();
                log.debug("Decoded public key for: {}#{}", shortDid, keyId);
            }

            // 3. 解码私钥
            PrivateKey privateKey = null;
            // The private key needs the algorithm inferred above, because its stored multibase
            // form carries no codec.
            if (stored.getMbPrivateKey() != null && !stored.getMbPrivateKey().isEmpty()) {
                PrivateKeyDecoder privateKeyDecoder = PrivateKeyDecoder.builder().mbPrivateKey(stored.getMbPrivateKey()).keyAlgorithm(algorithm).build();
                privateKey = privateKeyDecoder.mbDecode();
                log.debug("Decoded private key for: {}#{}", shortDid, keyId);
            }

            // 4. 组装条目并确定密钥用途
            KeyPairEntry entry = new KeyPairEntry();
            entry.setKeyMultibase(DidKeyMultibase.fromValue(sKeyMultibase));
            entry.setKeyId(keyId);
            entry.setKeyAlgorithm(algorithm);
            // The creation time is the reload moment; the original creation time is not restored.
            entry.setCreatedAt(System.currentTimeMillis());
            entry.setPublicKey(publicKey);
            entry.setPrivateKey(privateKey);
            // The RID is looked up in reverse from the short DID, so keys sharing one DID get the
            // same RID.
            if (unifiedMapper != null) {
                entry.setReadableId(unifiedMapper.rdmResolveRid(shortDid));
            }
            // The original purpose is not stored, so a reloaded master key comes back as
            // KEY_AGREEMENT or DIGITAL_SIGNATURE depending on the algorithm flag.
            if (algorithm.isKeyAgreement()) {
                entry.setPurpose(CryptographyPurpose.KEY_AGREEMENT);
            } else {
                entry.setPurpose(CryptographyPurpose.DIGITAL_SIGNATURE);
            }
            // This result is not null-checked; a failure here surfaces as an exception, which the
            // catch below turns into null.
            DidIdentity primaryDid = DidIdentity.parseFrom(shortDid);
            primaryDid.setKeyAlgorithm(entry.getKeyAlgorithm());
            primaryDid.setKeyMultibase(entry.getKeyMultibase());
            entry.setDid(primaryDid);

            log.debug("Reconstructed KeyPairEntry: {}#{} with algorithm: {}", shortDid, keyId, algorithm);
            return entry;

        } catch (Exception e) {
            log.error("Failed to reconstruct KeyPairEntry: {}#{}, error: {}", shortDid, keyId, e.getMessage(), e);
            return null;
        }
    }

    // =========================================================
    //  公钥派生与撤销
    // =========================================================

    /**
     * 由主密钥派生新的公钥.
     * <p> 派生路径由用途推断；若已存在启用的派生公钥，则直接返回该公钥 </p>
     *
     * @param shortDid    /
     * @param masterKeyId 主密钥的 KeyID
     * @param purpose     生成目标用途
     * @param derivedKeyId /
     * @return /
     */
    public DerivedPublicKey deriveNewPublicKey(String shortDid, String masterKeyId, CryptographyPurpose purpose, String derivedKeyId) {
        // Unlike the query methods, these guards throw. trim() means a whitespace-only DID or
        // keyId is rejected too.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            throw new OblaBexException("Null or empty DID!");
        }

        if (masterKeyId == null || masterKeyId.trim().isEmpty()) {
            throw new OblaBexException("Null or empty master keyId!");
        }

        if (purpose == null) {
            throw new OblaBexException("Null cryptographyPurpose!");
        }

        // The master pair may come from storage; its private key is needed for derivation below.
        KeyPairEntry masterKeyPair = getKeyPairEntry(shortDid, masterKeyId);
        if (masterKeyPair == null) {
            log.warn("Not found entry of keyPair by the full DID[{}#{}]!", shortDid, masterKeyId);
            return null;
        }

        // 2. 检查是否已存在该路径的公钥（无持久化时没有已存的派生公钥）
        Map<String, String> existingDerivedInfo = persistenceEnabled && unifiedMapper != null
                ? unifiedMapper.loadDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId) : null;
        // Only an enabled stored key is reused. A disabled one falls through and is derived and
        // registered again.
        if (existingDerivedInfo != null && "true".equals(existingDerivedInfo.get("enabled"))) {
            final String message = LogFormatter.buildLogMessage(
                    line("Existed derived public key for the DID: {}", shortDid),
                    line("                                                                                             >>> master keyId: {}", masterKeyId),
                    line("                                                                                             >>> keyAlgorithm: {}", masterKeyPair.getKeyAlgorithm()),
                    line("                                                                                             >>> keyMultibase: {}", masterKeyPair.getKeyMultibase()),
                    line("                                                                                             > derivedPurpose: {}", purpose.getValue()),
                    line("                                                                                             >>> derivedKeyId: {}", derivedKeyId),
                    line("                                                                                             > derivationPath: {}", existingDerivedInfo.get("derivationPath")),
                    line("                                                                                             derivedPublicKey: {}", existingDerivedInfo.get("publicKey"))
            );
            log.info(message);
            // A missing createdAt becomes 0. A non-numeric value makes Long.parseLong throw before
            // the try block, so that exception reaches the caller.
            return DerivedPublicKey.builder().purpose(purpose).publicKeyMultibase(existingDerivedInfo.get("publicKey")).derivationPath(existingDerivedInfo.get("derivationPath")).createdAt(Long.parseLong(existingDerivedInfo.getOrDefault("createdAt", "0"))).enabled("true".equals(existingDerivedInfo.get("enabled"))).keyMultibase(masterKeyPair.getKeyMultibase()).keyAlgorithm(masterKeyPair.getKeyAlgorithm()).build();
        }

        // 3. 生成新的派生密钥
        try {
            // The path depends only on the purpose. An unsupported purpose throws
            // OblaBexException, which the generic catch turns into null.
            final String path = getDerivationPath(purpose); // 推断派生路径
            // Derivation uses the master private key and the master algorithm, so the derived key
            // shares the master's algorithm and multibase.
            final DerivationResult result = DerivedKeyFactory.derivePublicKey(masterKeyPair.getPrivateKey(), masterKeyPair.getKeyAlgorithm(), path);

            final PublicKeyEncoder encoder = PublicKeyEncoder.builder().publicKey(result.getPublicKey()).keyAlgorithm(masterKeyPair.getKeyAlgorithm()).keyMultibase(masterKeyPair.getKeyMultibase()).build();
            final String publicKeyMultibase = encoder.mbMcPublicKey();

            // 4. 存储到db
            final DerivedPublicKey newDerivedPublicKey = DerivedPublicKey.builder().purpose(purpose).publicKey(result.getPublicKey()).publicKeyMultibase(publicKeyMultibase).keyMultibase(masterKeyPair.getKeyMultibase()).keyAlgorithm(masterKeyPair.getKeyAlgorithm()).derivationPath(path).createdAt(System.currentTimeMillis()).enabled(true).build();

            // The return values of both writes are ignored. With persistence off the derived key
            // is returned but not kept, so the next call derives it again.
            if (persistenceEnabled && unifiedMapper != null) {
                unifiedMapper.dkmRegisterDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId, publicKeyMultibase, path);
                // 主密钥对也持久化到rocksdb
                unifiedMapper.dkmRegisterKeyPair(shortDid, masterKeyId, masterKeyPair.mbMcPublicKey(), masterKeyPair.mbPrivateKey());
            }

            final String message = LogFormatter.buildLogMessage(
                    line("Derived new public key for the DID: {}", shortDid),
                    line("                                                                                             >>> master keyId: {}", masterKeyId),
                    line("                                                                                             >>> keyAlgorithm: {}", masterKeyPair.getKeyAlgorithm()),
                    line("                                                                                             >>> keyMultibase: {}", masterKeyPair.getKeyMultibase()),
                    line("                                                                                             > derivedPurpose: {}", purpose.getValue()),
                    line("                                                                                             >>> derivedKeyId: {}", derivedKeyId),
                    line("                                                                                             > derivationPath: {}", path),
                    line("                                                                                             derivedPublicKey: {}", publicKeyMultibase)
            );
            log.info(message);
            return newDerivedPublicKey;
        } catch (DerivationException e) {
            // Derivation failures are logged with their message and produce null instead of an
            // exception.
            log.error("Failed to derive public key: {}#{} for purpose: {}, error: {}", shortDid, masterKeyId, purpose, e.getMessage(), e);
            return null;
        } catch (Exception e) {
            log.error("Failed to derive public key: {}#{} for purpose: {}", shortDid, masterKeyId, purpose, e);
            return null;
        }
    }

    // 工具方法：推断派生路径
    private String getDerivationPath(CryptographyPurpose purpose) {
        // Checks run in the order signing, key agreement, blockchain; a purpose matching several
        // groups takes the first.
        if (purpose.isAnySigningPurpose()) {
            SignatureDerivationPath derivationPath = purpose.toSignatureDerivationPath();
            return derivationPath.getPath();
        }
        if (purpose.isAnyKeyAgreementPurpose()) {
            AgreementDerivationPath derivationPath = purpose.toAgreementDerivationPath();
            return derivationPath.getPath();
        }
        if (purpose.isBlockchainPurpose()) {
            BlockchainDerivationPath derivationPath = purpose.toBlockchainDerivationPath();
            return derivationPath.getPath();
        }
        // Purposes in none of the three groups are rejected.
        throw new OblaBexException("Not supported cryptographyPurpose for deriving public key!");
    }

    /**
     * 查询特定派生公钥.
     *
     * @param shortDid     /
     * @param masterKeyId  /
     * @param purpose      /
     * @param derivedKeyId /
     * @return /
     */
    public String getDerivedPublicKey(String shortDid, String masterKeyId, CryptographyPurpose purpose, String derivedKeyId) {
        // Derived keys live only in storage, so with persistence off none is found.
        if (!persistenceEnabled || unifiedMapper == null) {
            return null;
        }
        // A stored but disabled key reads as absent, the same as a missing one.
        Map<String, String> derivedInfo = unifiedMapper.loadDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId);
        if (derivedInfo != null && "true".equals(derivedInfo.get("enabled"))) {
            return derivedInfo.get("publicKey");
        }
        return null;
    }

    /**
     * 查询指定 DID 下所有用途的公钥.
     *
     * @param shortDid    /
     * @param masterKeyId /
     * @return /
     */
    public Map<CryptographyPurpose, Map<String, String>> getAllDerivedPublicKeys(String shortDid, String masterKeyId) {
        // Returns a new empty map, not null, when storage is unavailable.
        if (!persistenceEnabled || unifiedMapper == null) {
            return new LinkedHashMap<>();
        }
        return unifiedMapper.loadAllDerivedPublicKeys(shortDid, masterKeyId);
    }

    /**
     * 启用/禁用特定派生密钥.
     *
     * @param shortDid     /
     * @param masterKeyId  /
     * @param purpose      /
     * @param derivedKeyId /
     * @param enabled      /
     */
    public void enableDerivedPubKey(String shortDid, String masterKeyId, CryptographyPurpose purpose, String derivedKeyId, boolean enabled) {
        // With persistence off nothing changes, yet the log line below still reports the new
        // state.
        if (persistenceEnabled && unifiedMapper != null) {
            unifiedMapper.dkmUpdateDerivedKeyEnabled(shortDid, masterKeyId, purpose, derivedKeyId, enabled);
        }
        log.info("Derived key for purpose {} is now {}", purpose, enabled ? "enabled" : "disabled");
    }

    /**
     * 撤销派生公钥.
     *
     * @param shortDid     /
     * @param masterKeyId  /
     * @param purpose      /
     * @param derivedKeyId /
     * @return 撤销结果
     */
    public boolean revokeDerivedPublicKey(String shortDid, String masterKeyId, CryptographyPurpose purpose, String derivedKeyId) {
        // Returns the mapper's result: true only when a stored derived key was deleted. It is
        // always false with persistence off.
        if (persistenceEnabled && unifiedMapper != null) {
            boolean deleted = unifiedMapper.dkmDeleteDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId);
            if (deleted) {
                log.info("Revoked derived public key for purpose: {} from {}#{}", purpose, shortDid, masterKeyId);
            }
            return deleted;
        }
        return false;
    }

    // =========================================================
    //  RID（可读标识符 / Readable Identifier）映射
    // =========================================================

    private boolean innerRegisterRidMapping(String rid, String shortDid, String keyId) {
        // Any failure returns false instead of throwing; storeAndRegister ignores that result.
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("RID is null or empty, cannot register mapping");
            return false;
        }
        // trim() treats a whitespace-only DID as empty.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot register mapping");
            return false;
        }

        // 获取并更新密钥对条目
        KeyPairEntry entry = getKeyPairEntry(shortDid, keyId);
        // The pair must be findable, from the cache or storage, before a mapping is written.
        if (entry == null) {
            log.warn("Key pair not found for DID: {}#{}", shortDid, keyId);
            return false;
        }

        // 注册 RID ↔ DID 映射
        if (persistenceEnabled && unifiedMapper != null) {
            // The storage mapping is written first; the in-memory RID and cache entries change
            // only if that write does not throw.
            try {
                unifiedMapper.rdmRegister(rid, shortDid);
                log.info("Registered RID mapping: {} -> {}", rid, shortDid);

                // 在内存中更新
                entry.setReadableId(rid);
                // Also caches the entry under a second key built from the short DID, so one pair
                // can occupy two cache slots.
                updateCacheEntry(shortDid, keyId, entry);
                return true;
            } catch (Exception e) {
                log.error("Failed to register RID mapping: {} -> {}", rid, shortDid, e);
                return false;
            }
        } else {
            log.warn("Persistence disabled or unifiedMapper not available");
            return false;
        }
    }

    // =========================================================
    //  缓存管理
    // =========================================================

    private void updateCacheEntry(String shortDid, String keyId, KeyPairEntry entry) {
        // 更新基于短且含KID的 DID 和已部分解析的 DID 的缓存条目（两种标识）
        DidIdentity didIdentity = DidIdentity.parseFrom(shortDid);
        // An unparseable DID leaves the cache untouched.
        if (didIdentity == null) {
            log.warn("Failed to parse the DID[{}] when updating the entry of cache.", shortDid);
            return;
        }

        // The first key is the parsed DID string joined to keyId with '#'. The second is the
        // key-parameter form, which is the one lookups use.
        String primaryCacheKey = didIdentity.toString() + "#" + keyId;
        String keyDidCacheKey = didIdentity.newKeyIdentityOfKeyParamType().toFullDidString();

        // Both keys point to the same entry object and each counts toward maxCacheSize. No
        // eviction check runs here.
        cacheLock.writeLock().lock();
        try {
            cache.put(primaryCacheKey, entry);
            cache.put(keyDidCacheKey, entry);
            updateAccessOrder(primaryCacheKey);
            updateAccessOrder(keyDidCacheKey);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * Reordering an access-ordered LinkedHashMap changes its structure, so even updates made after
     * a read need the write lock; reentrancy allows calls from code already holding it.
     */
    private void updateAccessOrder(String key) {
        cacheLock.writeLock().lock();
        try {
            // put moves the key to the most recently used end. The timestamp value is only
            // recorded.
            accessOrder.put(key, System.currentTimeMillis());
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * Must run with the write lock held, because it iterates and removes from accessOrder, which
     * is not thread-safe. It evicts from the least recently used end until the size is back at the
     * limit.
     */
    private void enforceCacheSizeLimit() {
        int currentSize = cache.size();
        if (currentSize <= maxCacheSize) {
            return;
        }

        // Example: with maxCacheSize 100 and size 103, the loop collects the first three keys in
        // access order and stops.
        List<String> keysToEvict = new ArrayList<>();

        // 按访问顺序淘汰最久未访问的条目
        for (Map.Entry<String, Long> entry : accessOrder.entrySet()) {
            keysToEvict.add(entry.getKey());
            // The check runs after each add, so at least one key is taken whenever the size is
            // over the limit.
            if (keysToEvict.size() >= currentSize - maxCacheSize) {
                break;
            }
        }

        for (String keyToEvict : keysToEvict) {
            cache.remove(keyToEvict);
            accessOrder.remove(keyToEvict);
            log.debug("Evicted from cache: {}", keyToEvict);
        }

        // Reports the size before and after eviction.
        log.info("Cache size reduced from {} to {} (max: {})", currentSize, cache.size(), maxCacheSize);
    }

    /**
     * 获取内存缓存大小.
     *
     * @return 内存缓存大小.
     */
    public int getCacheSize() {
        // Under the read lock, the size is not read during a writer's compound update.
        cacheLock.readLock().lock();
        try {
            return cache.size();
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    /**
     * 删除缓存.
     */
    public void clearCache() {
        // Clears memory only. Stored pairs remain and are reloaded on the next lookup when
        // persistence is on.
        cacheLock.writeLock().lock();
        try {
            cache.clear();
            accessOrder.clear();
            log.info("Memory cache cleared");
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * 预加载 DID 相关的所有密钥到内存缓存.
     */
    public void preloadKeysForDid(String shortDid) {
        // With persistence off there is nothing to preload.
        if (!persistenceEnabled || unifiedMapper == null) {
            return;
        }

        try {
            // A listing failure is caught below and only logged, so the method never throws.
            List<DidKeyPair> keyPairs = unifiedMapper.dkmResolveAllKeyPairs(shortDid);
            log.info("Preloading {} key pairs for DID: {} into cache", keyPairs.size(), shortDid);

            for (DidKeyPair info : keyPairs) {
                // Each pair goes through the normal lookup, which caches it. If there are more
                // than maxCacheSize pairs, earlier ones are evicted again.
                getKeyPairEntry(shortDid, info.getKeyId());
            }
        } catch (Exception e) {
            log.error("Failed to preload keys for DID: {}", shortDid, e);
        }
    }

    // 查找并返回密钥对条目
    public KeyPairEntry findKeyPair(String shortDid, String keyId) {
        // Same result as the private lookup, including loading from storage and caching on a miss.
        return getKeyPairEntry(shortDid, keyId);
    }

    public boolean hasKeyPair(String shortDid, String keyId) {
        // As a side effect, this check may load and cache the pair and refreshes its LRU position.
        return getKeyPairEntry(shortDid, keyId) != null;
    }

    // 删除密钥对条目
    public boolean deleteKeyPair(String shortDid, String keyId) {
        // 从parse did获取完整的 DID 字符串用于缓存
        DidIdentity didIdentity = DidIdentity.parseFrom(shortDid);
        // Only an unparseable DID returns false.
        if (didIdentity == null) {
            log.warn("Failed to parse did string: {}", shortDid);
            return false;
        }
        // Builds the cache key the way getKeyPairEntry does, before the key-form variant below.
        didIdentity.setParamName(keyId);
        String cacheKey = didIdentity.toFullDidString();

        cacheLock.writeLock().lock();
        try {
            // Both cache forms are removed under one write lock, so no reader sees just one of
            // them gone.
            cache.remove(cacheKey);
            accessOrder.remove(cacheKey);

            // 同时删除 key 参数类型标识下的缓存条目
            DidIdentity keyDidIdentity = didIdentity.newKeyIdentityOfKeyParamType();
            String altCacheKey = keyDidIdentity.toFullDidString();
            cache.remove(altCacheKey);
            accessOrder.remove(altCacheKey);
        } finally {
            cacheLock.writeLock().unlock();
        }

        // 从 RocksDB 中删除
        if (persistenceEnabled && unifiedMapper != null) {
            // A storage delete failure is only logged. The method still returns true once the DID
            // parsed, whatever the storage outcome.
            try {
                unifiedMapper.dkmDeleteKeyPair(shortDid, keyId);
                log.debug("Deleted key pair from RocksDB: {}#{}", shortDid, keyId);
            } catch (Exception e) {
                log.error("Failed to delete key pair from RocksDB: {}#{}", shortDid, keyId, e);
            }
        }

        log.info("Deleted key pair for: {}#{}", shortDid, keyId);
        return true;
    }

    /**
     * Returns a new ordered map of cache settings and, when storage is on, the storage counts.
     */
    public Map<String, Object> getCacheStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        // Goes through getCacheSize, so the size is read under the read lock.
        stats.put("cacheSize", getCacheSize());
        stats.put("maxCacheSize", maxCacheSize);
        stats.put("persistenceEnabled", persistenceEnabled);
        stats.put("keyMultibase", sKeyMultibase);

        // The storage counts are added only when persistence is on and the mapper is present.
        if (persistenceEnabled && unifiedMapper != null) {
            stats.put("rocksdbPublicKeys", unifiedMapper.dkmTotalPublicKeys());
            stats.put("rocksdbPrivateKeys", unifiedMapper.dkmTotalPrivateKeys());
            stats.put("rocksdbDidKeyMappings", unifiedMapper.dkmTotalDidKeyMappings());
            stats.put("rocksdbDerivedKeys", unifiedMapper.dkmTotalDerivedPublicKeys());
        }

        // 如果 RID 映射可用则添加 RID 统计
        if (persistenceEnabled && unifiedMapper != null) {
            // The RID count uses the same condition as the block above, so it appears only
            // alongside the other storage counts.
            stats.put("rocksdbRidMappings", unifiedMapper.rdmTotalMappings());
        }

        return stats;
    }
}
