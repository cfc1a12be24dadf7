package top.oblabex.core.storage.facility;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.extern.slf4j.Slf4j;

import org.rocksdb.AbstractNativeReference;
import org.rocksdb.BlockBasedTableConfig;
import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompressionType;
import org.rocksdb.DBOptions;
import org.rocksdb.LRUCache;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.springframework.beans.factory.annotation.Value;

import top.oblabex.api.exception.DidRocksDBFailureException;

/**
 * RocksDB Persistence Facility
 * 
 * Unified storage facility using RocksDB with Column Family support
 * for DID Hub platform. Provides logical storage separation through
 * 22 predefined column families.
 * 
 * Supports dual-instance architecture:
 * - Primary (Read-Write): Main instance for write operations
 * - Secondary (Read-Only): Read replica that tracks changes from primary
 * 
 * Column families:
 * 1. default - Default column family
 * 2. cid_to_primary - CID -> PrimaryDid mapping
 * 3. primary_to_cid - PrimaryDid -> CID inverse mapping
 * 4. version_history - CID -> version history (ZSTD compressed)
 * 5. key_to_public - public keys
 * 6. key_to_private - private keys
 * 7. did_to_keys - PrimaryDid -> key IDs
 * 8. derived_keys - derived keys
 * 9. rid_to_did - RID -> DID
 * 10. did_to_rids - DID -> RIDs
 * 11. rid_metadata - RID -> metadata (ZSTD compressed)
 * 12. did_to_ar - DID -> ARs
 * 13. ar_to_data - AR -> data (ZSTD compressed)
 * 14. ar_timeline - AR timeline
 * 15. did_to_vc - DID -> VCs
 * 16. vc_to_data - VC -> data (ZSTD compressed)
 * 17. vc_timeline - VC timeline
 * 18. vc_by_issuer - VCs by issuer
 * 19. vc_by_type - VCs by type
 * 20. rid_to_short_token - RID -> short token
 * 21. short_token_to_session - short token -> session data
 * 22. rid_to_token_list - RID -> token list (JSON)
 */
@Slf4j
public class RdbKeyValueFacility {

    static {
        // Load RocksDB native library once
        RocksDB.loadLibrary();
    }

    // --- Column Family Name Constants ---

    private static final String DEFAULT_COLUMN_FAMILY_NAME = "default";

    // Indexing
    public static final String CF_CID_TO_PRIMARY = "cid_to_primary";
    public static final String CF_PRIMARY_TO_CID = "primary_to_cid";

    // Versioning
    public static final String CF_VERSION_HISTORY = "version_history";

    // Identity
    public static final String CF_KEY_TO_PUBLIC = "key_to_public";
    public static final String CF_KEY_TO_PRIVATE = "key_to_private";
    public static final String CF_DID_TO_KEYS = "did_to_keys";
    public static final String CF_DERIVED_KEYS = "derived_keys";

    // Revocation
    public static final String CF_RID_TO_DID = "rid_to_did";
    public static final String CF_DID_TO_RIDS = "did_to_rids";
    public static final String CF_RID_METADATA = "rid_metadata";

    // Asset Registry
    public static final String CF_DID_TO_AR = "did_to_ar";
    public static final String CF_AR_TO_DATA = "ar_to_data";
    public static final String CF_AR_TIMELINE = "ar_timeline";

    // Verifiable Credentials
    public static final String CF_DID_TO_VC = "did_to_vc";
    public static final String CF_VC_TO_DATA = "vc_to_data";
    public static final String CF_VC_TIMELINE = "vc_timeline";
    public static final String CF_VC_BY_ISSUER = "vc_by_issuer";
    public static final String CF_VC_BY_TYPE = "vc_by_type";

    // Token cache
    public static final String CF_RID_TO_SHORT_TOKEN = "rid_to_short_token";
    public static final String CF_SHORT_TOKEN_TO_SESSION = "short_token_to_session";
    public static final String CF_RID_TO_TOKEN_LIST = "rid_to_token_list";

    // All column family names including default
    private static final List<String> ALL_COLUMN_FAMILIES = Arrays.asList(
        DEFAULT_COLUMN_FAMILY_NAME,
        CF_CID_TO_PRIMARY, CF_PRIMARY_TO_CID,
        CF_VERSION_HISTORY,
        CF_KEY_TO_PUBLIC, CF_KEY_TO_PRIVATE, CF_DID_TO_KEYS, CF_DERIVED_KEYS,
        CF_RID_TO_DID, CF_DID_TO_RIDS, CF_RID_METADATA,
        CF_DID_TO_AR, CF_AR_TO_DATA, CF_AR_TIMELINE,
        CF_DID_TO_VC, CF_VC_TO_DATA, CF_VC_TIMELINE, CF_VC_BY_ISSUER, CF_VC_BY_TYPE,
        CF_RID_TO_SHORT_TOKEN, CF_SHORT_TOKEN_TO_SESSION, CF_RID_TO_TOKEN_LIST
    );

    // --- Configuration ---

    // The factory methods build the instances, not Spring, so each setting is read from the system
    // property of the same key (-Doblabex.rocksdb.path=...) when the instance is built, with the
    // placeholder's default.

    @Value("${oblabex.rocksdb.path:./data/rocksdb/oblabex-storage}")
    private String dbPath = System.getProperty("oblabex.rocksdb.path", "./data/rocksdb/oblabex-storage");

    /**
     * Holds the secondary's own files. The data itself is always read from dbPath.
     */
    @Value("${oblabex.rocksdb.secondary-path:./data/rocksdb/oblabex-storage-secondary}")
    private String secondaryPath = System.getProperty("oblabex.rocksdb.secondary-path", "./data/rocksdb/oblabex-storage-secondary");

    /**
     * -1 keeps every table file open.
     */
    @Value("${oblabex.rocksdb.max-open-files:-1}")
    private int maxOpenFiles = Integer.getInteger("oblabex.rocksdb.max-open-files", -1); // -1 means unlimited

    /**
     * 67108864 = 64 × 1024 × 1024 bytes per memtable.
     */
    @Value("${oblabex.rocksdb.write-buffer-size:67108864}") // 64MB default
    private long writeBufferSize = Long.getLong("oblabex.rocksdb.write-buffer-size", 64 * 1024 * 1024);

    @Value("${oblabex.rocksdb.max-background-jobs:4}")
    private int maxBackgroundJobs = Integer.getInteger("oblabex.rocksdb.max-background-jobs", 4);

    /**
     * 268435456 = 256 × 1024 × 1024 bytes of block cache per opened instance.
     */
    @Value("${oblabex.rocksdb.block-cache-size:268435456}") // 256MB default
    private long blockCacheSize = Long.getLong("oblabex.rocksdb.block-cache-size", 256 * 1024 * 1024);

    /**
     * Also the upper bound on how stale secondary reads are between catch-ups.
     */
    @Value("${oblabex.rocksdb.secondary-catchup-interval-ms:5000}") // 5 seconds default
    private long secondaryCatchupIntervalMs = Long.getLong("oblabex.rocksdb.secondary-catchup-interval-ms", 5000);

    // --- Primary Instance (Read-Write) ---

    private RocksDB db;
    /**
     * A concurrent map, because handle lookups happen before the lock is taken.
     */
    private final Map<String, ColumnFamilyHandle> columnFamilyHandles = new ConcurrentHashMap<>();
    /**
     * The read lock covers gets, counts and iterator creation. The write lock covers writes,
     * clears, open and close, so a write excludes all reads on this instance.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private WriteOptions writeOptions;
    private ReadOptions readOptions;

    // --- Secondary Instance (Read-Only) ---

    private RocksDB secondaryDb;
    private final Map<String, ColumnFamilyHandle> secondaryColumnFamilyHandles = new ConcurrentHashMap<>();
    /**
     * Also taken in write mode by each catch-up, besides open and close.
     */
    private final ReadWriteLock secondaryLock = new ReentrantReadWriteLock();
    private ReadOptions secondaryReadOptions;
    private Thread catchUpThread;
    private AtomicBoolean catchUpRunning = new AtomicBoolean(false);

    /**
     * The DB and column family options and the block cache of this instance's database. They hold
     * native memory, and are closed once the database is closed.
     */
    private final Set<AbstractNativeReference> dbNativeOptions = new HashSet<>();

    // --- Singleton Instances ---

    /**
     * 主（primary）实例：进行写操作
     */
    private static volatile RdbKeyValueFacility uniquePrimaryInstance;
    /**
     * 从（secondary）实例：进行读操作，不影响对应的主数据库
     */
    private static volatile RdbKeyValueFacility uniqueSecondaryInstance;
    /**
     * Separate monitors let the primary and the secondary be created or reset without waiting on
     * each other.
     */
    private static final Object PRIMARY_INSTANCE_LOCK = new Object();
    private static final Object SECONDARY_INSTANCE_LOCK = new Object();

    /**
     * Instance type for distinguishing primary vs secondary
     */
    private enum InstanceType {
        PRIMARY,
        SECONDARY
    }

    /**
     * Fixed at construction. Every write, delete and clear checks it, and reads use it to pick the
     * database and handle map.
     */
    private InstanceType instanceType;

    // --- Private Constructor ---

    private RdbKeyValueFacility(InstanceType instanceType) {
        this.instanceType = instanceType;
    }

    // --- Factory Methods ---

    /**
     * 获取主（primary）实例：进行写操作
     */
    public static RdbKeyValueFacility getInstance() {
        // Double-checked locking on a volatile field. Only the first caller opens the database,
        // and later callers skip the lock. The field is set only once the open has succeeded, so
        // no caller sees an unopened instance and a failed open is tried again by the next call.
        if (uniquePrimaryInstance == null) {
            synchronized (PRIMARY_INSTANCE_LOCK) {
                if (uniquePrimaryInstance == null) {
                    RdbKeyValueFacility instance = new RdbKeyValueFacility(InstanceType.PRIMARY);
                    instance.initPrimary();
                    uniquePrimaryInstance = instance;
                }
            }
        }
        return uniquePrimaryInstance;
    }

    /**
     * 获取从（secondary）实例：进行读操作，不影响对应的主数据库
     */
    public static RdbKeyValueFacility getReadInstance() {
        // The same pattern for the secondary, under its own lock, so the two instances open
        // independently.
        if (uniqueSecondaryInstance == null) {
            synchronized (SECONDARY_INSTANCE_LOCK) {
                if (uniqueSecondaryInstance == null) {
                    RdbKeyValueFacility instance = new RdbKeyValueFacility(InstanceType.SECONDARY);
                    instance.initSecondary();
                    uniqueSecondaryInstance = instance;
                }
            }
        }
        return uniqueSecondaryInstance;
    }

    /**
     * Reset primary instance
     */
    public static void resetPrimaryInstance() {
        // Shutdown errors are logged, and the reference is cleared anyway. The next getInstance
        // opens a fresh primary.
        synchronized (PRIMARY_INSTANCE_LOCK) {
            if (uniquePrimaryInstance != null) {
                try {
                    uniquePrimaryInstance.shutdown();
                } catch (Exception e) {
                    log.warn("Error during primary shutdown: {}", e.getMessage());
                }
                uniquePrimaryInstance = null;
            }
        }
    }

    /**
     * Reset secondary instance
     */
    public static void resetSecondaryInstance() {
        synchronized (SECONDARY_INSTANCE_LOCK) {
            if (uniqueSecondaryInstance != null) {
                try {
                    uniqueSecondaryInstance.shutdownSecondary();
                } catch (Exception e) {
                    log.warn("Error during secondary shutdown: {}", e.getMessage());
                }
                uniqueSecondaryInstance = null;
            }
        }
    }

    /**
     * Reset all instances
     */
    public static void resetAllInstances() {
        // The secondary is closed first, so its catch-up thread stops before the primary it
        // follows is closed.
        resetSecondaryInstance();
        resetPrimaryInstance();
    }

    // --- Primary Initialization ---

    /**
     * Initialize Primary RocksDB database (Read-Write)
     */
    private void initPrimary() {
        if (instanceType != InstanceType.PRIMARY) {
            log.warn("init() called on non-primary instance, ignoring");
            return;
        }

        // Holding the write lock keeps reads from using db, options or handles while they are
        // being set.
        lock.writeLock().lock();
        try {
            String resolvedPath = resolveDbPath();
            log.info("Initializing RocksDB Primary (read-write) facility at path: {}", resolvedPath);

            // Initialize options
            writeOptions = new WriteOptions();
            // Every put, delete and batch waits until the write-ahead log is synced to disk before
            // returning.
            writeOptions.setSync(true);

            readOptions = new ReadOptions();
            // Every read on the primary checks block checksums.
            readOptions.setVerifyChecksums(true);

            // Configure database options
            DBOptions dbOptions = new DBOptions();
            dbOptions.setCreateIfMissing(true);
            // A name newly added to buildColumnFamilyDescriptors is created on the next primary
            // open. RocksDB refuses to open read-write if a column family on disk is left out of
            // that list, so names must not be dropped while data exists.
            dbOptions.setCreateMissingColumnFamilies(true);
            // A value of -1 keeps every table file open.
            dbOptions.setMaxOpenFiles(maxOpenFiles);
            dbOptions.setMaxBackgroundJobs(maxBackgroundJobs);

            // Create table format config with block cache
            BlockBasedTableConfig tableConfig = createTableConfig();

            // Create column family options
            ColumnFamilyOptions cfOptions = createColumnFamilyOptions(tableConfig, false);
            // Both option sets share one table config, and with it one block cache, across all
            // non-default column families of this instance.
            ColumnFamilyOptions cfCompressedOptions = createColumnFamilyOptions(tableConfig, true);

            // Build column family descriptors
            List<ColumnFamilyDescriptor> cfDescriptors = buildColumnFamilyDescriptors(cfOptions, cfCompressedOptions);
            dbNativeOptions.add(dbOptions);
            cfDescriptors.forEach(descriptor -> dbNativeOptions.add(descriptor.getOptions()));

            // Open database with column families
            List<ColumnFamilyHandle> cfHandles = new ArrayList<>();
            // Fills cfHandles in the same order as cfDescriptors.
            db = RocksDB.open(dbOptions, resolvedPath, cfDescriptors, cfHandles);

            // Store column family handles
            storeColumnFamilyHandles(cfDescriptors, cfHandles, columnFamilyHandles);

            log.info("RocksDB Primary initialized successfully");
            log.info("  Database path: {}", resolvedPath);
            log.info("  Total column families: {}", columnFamilyHandles.size());
            log.info("  Column families: {}", columnFamilyHandles.keySet());

        } catch (Exception ex) {
            log.error("Failed to initialize RocksDB Primary: {}", ex.getMessage(), ex);
            // Callers of getInstance see this wrapped exception, with the cause kept.
            throw new DidRocksDBFailureException("RocksDB Primary initialization failed: " + ex.getMessage(), ex);
        } finally {
            lock.writeLock().unlock();
        }
    }

    // --- Secondary Initialization ---

    /**
     * Initialize Secondary RocksDB database (Read-Only)
     */
    private void initSecondary() {
        if (instanceType != InstanceType.SECONDARY) {
            log.warn("initSecondary() called on non-secondary instance, ignoring");
            return;
        }

        // The same holds for the secondary's fields during its open.
        secondaryLock.writeLock().lock();
        try {
            String resolvedPrimaryPath = resolveDbPath();
            String resolvedSecondaryPath = resolveSecondaryPath();

            log.info("Initializing RocksDB Secondary (read-only) facility");
            log.info("  Primary path: {}", resolvedPrimaryPath);
            log.info("  Secondary path: {}", resolvedSecondaryPath);

            // Initialize read options for secondary
            secondaryReadOptions = new ReadOptions();
            secondaryReadOptions.setVerifyChecksums(true);
            // Purge obsolete files in the background when iterators are cleaned up
            secondaryReadOptions.setBackgroundPurgeOnIteratorCleanup(true);

            // Configure database options
            DBOptions dbOptions = new DBOptions();
            // The secondary never creates anything. The primary must already have opened this
            // path, and every listed column family must exist there, or the open throws.
            dbOptions.setCreateIfMissing(false);
            dbOptions.setMaxOpenFiles(maxOpenFiles);
            // Integer division: the default 4 gives 2, and an odd value rounds down, so 5 gives 2
            // and 1 gives 0.
            dbOptions.setMaxBackgroundJobs(maxBackgroundJobs / 2); // Less background jobs for read-only

            // Create table format config with block cache
            BlockBasedTableConfig tableConfig = createTableConfig();

            // Create column family options (same as primary)
            ColumnFamilyOptions cfOptions = createColumnFamilyOptions(tableConfig, false);
            ColumnFamilyOptions cfCompressedOptions = createColumnFamilyOptions(tableConfig, true);

            // Build column family descriptors
            List<ColumnFamilyDescriptor> cfDescriptors = buildColumnFamilyDescriptors(cfOptions, cfCompressedOptions);
            dbNativeOptions.add(dbOptions);
            cfDescriptors.forEach(descriptor -> dbNativeOptions.add(descriptor.getOptions()));

            // Open database as Secondary instance
            List<ColumnFamilyHandle> cfHandles = new ArrayList<>();
            // The secondary reads the primary's files directly. It sees the primary's writes only
            // as of its last catch-up, never live.
            secondaryDb = RocksDB.openAsSecondary(
                dbOptions,
                resolvedPrimaryPath,    // primary_db_path - where the main DB is
                resolvedSecondaryPath,   // secondary_db_path - where Snd info files are stored
                cfDescriptors,
                cfHandles
            );

            // Store column family handles
            storeColumnFamilyHandles(cfDescriptors, cfHandles, secondaryColumnFamilyHandles);

            // Start catch-up thread to sync with primary database
            startCatchUpThread();

            log.info("RocksDB Secondary initialized successfully");
            log.info("  Total snd column families: {}", secondaryColumnFamilyHandles.size());
            log.info("  Snd column families: {}", secondaryColumnFamilyHandles.keySet());

        } catch (Exception ex) {
            log.error("Failed to initialize RocksDB Secondary: {}", ex.getMessage(), ex);
            throw new DidRocksDBFailureException("RocksDB Secondary initialization failed: " + ex.getMessage(), ex);
        } finally {
            secondaryLock.writeLock().unlock();
        }
    }

    /**
     * Start the catch-up thread to periodically sync secondary with primary
     */
    private void startCatchUpThread() {
        // Keeps a repeated call from starting a second catch-up thread.
        if (catchUpRunning.get()) {
            return;
        }

        catchUpRunning.set(true);
        catchUpThread = new Thread(() -> {
            log.info("Secondary catch-up thread started, interval: {} ms", secondaryCatchupIntervalMs);
            // The thread sleeps before its first catch-up. With the 5000 ms default, the first
            // sync comes five seconds after the open.
            while (catchUpRunning.get()) {
                try {
                    Thread.sleep(secondaryCatchupIntervalMs);
                    if (secondaryDb != null) {
                        tryCatchUpWithPrimary();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop exits. This is how
                    // stopCatchUpThread ends the thread.
                    Thread.currentThread().interrupt();
                    log.info("Secondary catch-up thread interrupted");
                    break;
                } catch (Exception e) {
                    // Any other error is logged and the loop keeps running, so one failed catch-up
                    // does not stop later ones.
                    log.error("Error during secondary catch-up", e);
                }
            }
            log.info("Secondary catch-up thread stopped");
        }, "rocksdb-secondary-catchup");
        // A daemon thread does not keep the JVM alive at exit.
        catchUpThread.setDaemon(true);
        catchUpThread.start();
    }

    /**
     * Stop the catch-up thread
     */
    private void stopCatchUpThread() {
        if (catchUpRunning.get()) {
            // The flag is cleared before the interrupt, so the loop will not run again once the
            // sleep is woken.
            catchUpRunning.set(false);
            if (catchUpThread != null) {
                catchUpThread.interrupt();
                try {
                    // Waits at most 5000 ms. Shutdown then proceeds whether or not the thread has
                    // ended.
                    catchUpThread.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Manually trigger catch-up with primary database
     * Can be called externally if needed
     */
    public void tryCatchUpWithPrimary() {
        if (instanceType != InstanceType.SECONDARY) {
            log.warn("tryCatchUpWithPrimary() called on non-secondary instance");
            return;
        }

        if (secondaryDb == null) {
            log.warn("Secondary database is null, cannot catch up");
            return;
        }

        // Catch-up takes the write lock, so secondary reads and iterator creation wait until it
        // finishes.
        secondaryLock.writeLock().lock();
        try {
            secondaryDb.tryCatchUpWithPrimary();
        } catch (RocksDBException e) {
            log.error("Failed to catch up with primary", e);
        } finally {
            secondaryLock.writeLock().unlock();
        }
    }

    // --- Helper Methods for Initialization ---

    /**
     * Create BlockBasedTableConfig with block cache
     */
    private BlockBasedTableConfig createTableConfig() {
        BlockBasedTableConfig tableConfig = new BlockBasedTableConfig();
        // Each call builds its own cache. The primary and the secondary therefore hold separate
        // caches, with a 256 MiB default each, or 512 MiB if both are open.
        LRUCache blockCache = new LRUCache(blockCacheSize);
        dbNativeOptions.add(blockCache);
        tableConfig.setBlockCache(blockCache);
        // 16 × 1024 = 16384 bytes per data block.
        tableConfig.setBlockSize(16 * 1024);
        tableConfig.setCacheIndexAndFilterBlocks(true);
        // Index and filter blocks live in the block cache and compete with data blocks. Pinning
        // keeps the top-level ones from being evicted.
        tableConfig.setPinTopLevelIndexAndFilter(true);
        return tableConfig;
    }

    /**
     * Create ColumnFamilyOptions with appropriate compression
     */
    private ColumnFamilyOptions createColumnFamilyOptions(BlockBasedTableConfig tableConfig, boolean useCompression) {
        ColumnFamilyOptions cfOptions = new ColumnFamilyOptions();
        cfOptions.setWriteBufferSize(writeBufferSize);
        
        if (useCompression) {
            cfOptions.setCompressionType(CompressionType.ZSTD_COMPRESSION);
            cfOptions.setBottommostCompressionType(CompressionType.ZSTD_COMPRESSION);
        } else {
            cfOptions.setCompressionType(CompressionType.LZ4_COMPRESSION);
            // The bottommost level uses ZSTD in both variants. The flag only changes the upper
            // levels, which use ZSTD here and LZ4 otherwise.
            cfOptions.setBottommostCompressionType(CompressionType.ZSTD_COMPRESSION);
        }
        
        cfOptions.setTableFormatConfig(tableConfig);
        // Level sizes are derived from the size of the last level rather than fixed targets.
        cfOptions.setLevelCompactionDynamicLevelBytes(true);
        // Up to 4 memtables of writeBufferSize each may be held per column family. At the 64 MiB
        // default that is 4 × 64 MiB = 256 MiB per family. A flush waits until at least 2 can be
        // merged.
        cfOptions.setMaxWriteBufferNumber(4);
        cfOptions.setMinWriteBufferNumberToMerge(2);
        return cfOptions;
    }

    /**
     * Build column family descriptors list
     */
    private List<ColumnFamilyDescriptor> buildColumnFamilyDescriptors(
            ColumnFamilyOptions cfOptions,
            ColumnFamilyOptions cfCompressedOptions) {
        
        // The default column family is listed first with fresh default options. It does not use
        // the shared block cache or the compression chosen above.
        List<ColumnFamilyDescriptor> cfDescriptors = new ArrayList<>();
        
        // Default column family
        cfDescriptors.add(new ColumnFamilyDescriptor(
            DEFAULT_COLUMN_FAMILY_NAME.getBytes(StandardCharsets.UTF_8),
            new ColumnFamilyOptions()
        ));
        
        // Indexing
        addColumnFamilyDescriptor(cfDescriptors, CF_CID_TO_PRIMARY, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_PRIMARY_TO_CID, cfOptions);
        
        // Versioning (compressed)
        addColumnFamilyDescriptor(cfDescriptors, CF_VERSION_HISTORY, cfCompressedOptions);
        
        // Identity
        addColumnFamilyDescriptor(cfDescriptors, CF_KEY_TO_PUBLIC, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_KEY_TO_PRIVATE, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_DID_TO_KEYS, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_DERIVED_KEYS, cfOptions);
        
        // Revocation
        addColumnFamilyDescriptor(cfDescriptors, CF_RID_TO_DID, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_DID_TO_RIDS, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_RID_METADATA, cfCompressedOptions);
        
        // Asset Registry
        addColumnFamilyDescriptor(cfDescriptors, CF_DID_TO_AR, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_AR_TO_DATA, cfCompressedOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_AR_TIMELINE, cfOptions);
        
        // Verifiable Credentials
        addColumnFamilyDescriptor(cfDescriptors, CF_DID_TO_VC, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_VC_TO_DATA, cfCompressedOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_VC_TIMELINE, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_VC_BY_ISSUER, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_VC_BY_TYPE, cfOptions);
        
        // Token cache
        addColumnFamilyDescriptor(cfDescriptors, CF_RID_TO_SHORT_TOKEN, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_SHORT_TOKEN_TO_SESSION, cfOptions);
        addColumnFamilyDescriptor(cfDescriptors, CF_RID_TO_TOKEN_LIST, cfOptions);
        
        // The order here decides how storeColumnFamilyHandles pairs names with handles.
        return cfDescriptors;
    }

    /**
     * Store column family handles mapping
     */
    private void storeColumnFamilyHandles(
            List<ColumnFamilyDescriptor> descriptors,
            List<ColumnFamilyHandle> handles,
            Map<String, ColumnFamilyHandle> targetMap) {
        
        // Pairs names with handles by index, which holds because RocksDB.open fills the handle
        // list in the same order as the descriptor list. Reordering either list breaks the
        // mapping.
        for (int i = 0; i < descriptors.size(); i++) {
            String cfName = new String(descriptors.get(i).getName(), StandardCharsets.UTF_8);
            targetMap.put(cfName, handles.get(i));
        }
    }

    /**
     * Resolve and ensure database directory exists
     */
    private String resolveDbPath() {
        String path = dbPath;
        File dbDir = new File(path);
        
        // An existing directory is returned as given. Relative paths resolve against the working
        // directory.
        if (!dbDir.exists()) {
            boolean created = dbDir.mkdirs();
            if (created) {
                log.info("Created database directory: {}", path);
            } else {
                try {
                    Path absPath = Paths.get(path).toAbsolutePath();
                    File absDir = absPath.toFile();
                    if (!absDir.exists()) {
                        absDir.mkdirs();
                        log.info("Created absolute database directory: {}", absPath);
                    }
                    // Only this fallback branch returns the absolute form of the path.
                    path = absPath.toString();
                } catch (Exception e) {
                    log.warn("Failed to create directory: {}", path);
                }
            }
        }
        
        return path;
    }

    /**
     * Resolve and ensure secondary database directory exists
     */
    private String resolveSecondaryPath() {
        String path = secondaryPath;
        File secondaryDir = new File(path);
        
        if (!secondaryDir.exists()) {
            boolean created = secondaryDir.mkdirs();
            if (created) {
                log.info("Created secondary directory: {}", path);
            } else {
                try {
                    Path absPath = Paths.get(path).toAbsolutePath();
                    File absDir = absPath.toFile();
                    if (!absDir.exists()) {
                        absDir.mkdirs();
                        log.info("Created absolute secondary directory: {}", absPath);
                    }
                    path = absPath.toString();
                } catch (Exception e) {
                    log.warn("Failed to create secondary directory: {}", path);
                }
            }
        }
        
        return path;
    }

    /**
     * Helper method to add Column Family descriptor
     */
    private void addColumnFamilyDescriptor(List<ColumnFamilyDescriptor> descriptors, String name, ColumnFamilyOptions options) {
        descriptors.add(new ColumnFamilyDescriptor(name.getBytes(StandardCharsets.UTF_8), options));
    }

    // --- Lifecycle Methods ---

    /**
     * Shutdown Primary database
     */
    @PreDestroy
    public void shutdown() {
        // The secondary is not closed by this; shutdownSecondary does that.
        if (instanceType != InstanceType.PRIMARY) {
            log.warn("shutdown() called on non-primary instance, ignoring");
            return;
        }

        // Waiting for the write lock lets in-flight reads and writes finish before anything is
        // closed.
        lock.writeLock().lock();
        try {
            log.info("Shutting down RocksDB Primary...");

            // Close read and write options
            if (readOptions != null) {
                readOptions.close();
                readOptions = null;
            }
            if (writeOptions != null) {
                writeOptions.close();
                writeOptions = null;
            }

            // Close all column family handles
            for (ColumnFamilyHandle handle : columnFamilyHandles.values()) {
                // Column family handles are closed before the database, as RocksDB requires.
                if (handle != null) {
                    handle.close();
                }
            }
            columnFamilyHandles.clear();

            // Close database
            if (db != null) {
                db.close();
                db = null;
            }
            // The options and the block cache are closed only after the database that uses them.
            dbNativeOptions.forEach(AbstractNativeReference::close);
            dbNativeOptions.clear();

            log.info("RocksDB Primary shutdown complete");
        } catch (Exception e) {
            log.error("Error during primary shutdown", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Shutdown Secondary database
     */
    public void shutdownSecondary() {
        if (instanceType != InstanceType.SECONDARY) {
            log.warn("shutdownSecondary() called on non-secondary instance, ignoring");
            return;
        }

        secondaryLock.writeLock().lock();
        try {
            // The catch-up thread is stopped first, so no catch-up runs while the handles and the
            // database are being closed.
            log.info("Shutting down RocksDB Secondary...");

            // Stop catch-up thread first
            stopCatchUpThread();

            // Close read options
            if (secondaryReadOptions != null) {
                secondaryReadOptions.close();
                secondaryReadOptions = null;
            }

            // Close all column family handles
            for (ColumnFamilyHandle handle : secondaryColumnFamilyHandles.values()) {
                if (handle != null) {
                    handle.close();
                }
            }
            secondaryColumnFamilyHandles.clear();

            // Close database
            if (secondaryDb != null) {
                secondaryDb.close();
                secondaryDb = null;
            }
            // The options and the block cache are closed only after the database that uses them.
            dbNativeOptions.forEach(AbstractNativeReference::close);
            dbNativeOptions.clear();

            log.info("RocksDB Secondary shutdown complete");
        } catch (Exception e) {
            log.error("Error during secondary shutdown", e);
        } finally {
            secondaryLock.writeLock().unlock();
        }
    }

    /**
     * Check if this is a primary (writable) instance
     */
    public boolean isPrimary() {
        return instanceType == InstanceType.PRIMARY;
    }

    /**
     * Check if this is a secondary (read-only) instance
     */
    public boolean isSecondary() {
        return instanceType == InstanceType.SECONDARY;
    }

    // --- CRUD Operations ---

    /**
     * Put a key-value pair into the specified column family (Primary only)
     * 
     * @param columnFamily Column family name
     * @param key Key to store
     * @param value Value to store
     */
    public void put(String columnFamily, String key, String value) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Write operations are only supported on Primary instance");
        }

        // The trim applies only to this check. The stored key keeps its spaces, so " a" and "a"
        // are different keys, and a key made only of spaces is rejected.
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }

        // The handle is looked up before locking. An unknown column family throws
        // IllegalArgumentException without taking the lock.
        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.writeLock().lock();
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
            db.put(cfHandle, writeOptions, keyBytes, valueBytes);
            log.debug("Put columnFamily[{}] with key[{}] -> value[{} chars].", columnFamily, key, value.length());
        } catch (RocksDBException e) {
            log.error("Failed to put value for key: {} in column family: {}", key, columnFamily, e);
            // Storage errors reach the caller as an unchecked RuntimeException with the
            // RocksDBException as its cause.
            throw new RuntimeException("Failed to put value", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Put a key-value pair with byte arrays (Primary only)
     * 
     * @param columnFamily Column family name
     * @param key Key bytes
     * @param value Value bytes
     */
    public void put(String columnFamily, byte[] key, byte[] value) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Write operations are only supported on Primary instance");
        }

        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        if (value == null) {
            throw new IllegalArgumentException("Value cannot be null");
        }

        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.writeLock().lock();
        try {
            db.put(cfHandle, writeOptions, key, value);
            log.debug("Put columnFamily[{}] key[{} bytes] -> value[{} bytes].", 
                    columnFamily, key.length, value.length);
        } catch (RocksDBException e) {
            log.error("Failed to put value in column family: {}", columnFamily, e);
            throw new RuntimeException("Failed to put value", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Get a value by key from the specified column family
     * Routes to Primary or Secondary based on instance type
     * 
     * @param columnFamily Column family name
     * @param key Key to lookup
     * @return Value as String, or null if not found
     */
    public String get(String columnFamily, String key) {
        // Blank keys return null without a lookup, the same as a missing key.
        if (key == null || key.trim().isEmpty()) {
            return null;
        }

        if (instanceType == InstanceType.PRIMARY) {
            return getFromPrimary(columnFamily, key);
        } else {
            return getFromSecondary(columnFamily, key);
        }
    }

    /**
     * Get from Primary database
     */
    private String getFromPrimary(String columnFamily, String key) {
        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.readLock().lock();
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] value = db.get(cfHandle, readOptions, keyBytes);
            return value != null ? new String(value, StandardCharsets.UTF_8) : null;
        } catch (RocksDBException e) {
            // A read failure is logged and returns null, so the caller cannot tell it from a
            // missing key.
            log.error("Failed to get value for key: {} in column family: {}", key, columnFamily, e);
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get from Secondary database
     */
    private String getFromSecondary(String columnFamily, String key) {
        ColumnFamilyHandle cfHandle = getSecondaryColumnFamilyHandle(columnFamily);

        secondaryLock.readLock().lock();
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] value = secondaryDb.get(cfHandle, secondaryReadOptions, keyBytes);
            return value != null ? new String(value, StandardCharsets.UTF_8) : null;
        } catch (RocksDBException e) {
            log.error("Failed to get value for key: {} in column family: {} (secondary)", key, columnFamily, e);
            return null;
        } finally {
            secondaryLock.readLock().unlock();
        }
    }

    /**
     * Get a value by byte array key from the specified column family
     * Routes to Primary or Secondary based on instance type
     * 
     * @param columnFamily Column family name
     * @param key Key bytes
     * @return Value bytes, or null if not found
     */
    public byte[] get(String columnFamily, byte[] key) {
        if (key == null || key.length == 0) {
            return null;
        }

        if (instanceType == InstanceType.PRIMARY) {
            return getFromPrimary(columnFamily, key);
        } else {
            return getFromSecondary(columnFamily, key);
        }
    }

    /**
     * Get from Primary database (byte array)
     */
    private byte[] getFromPrimary(String columnFamily, byte[] key) {
        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.readLock().lock();
        try {
            return db.get(cfHandle, readOptions, key);
        } catch (RocksDBException e) {
            log.error("Failed to get value in column family: {}", columnFamily, e);
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get from Secondary database (byte array)
     */
    private byte[] getFromSecondary(String columnFamily, byte[] key) {
        ColumnFamilyHandle cfHandle = getSecondaryColumnFamilyHandle(columnFamily);

        secondaryLock.readLock().lock();
        try {
            return secondaryDb.get(cfHandle, secondaryReadOptions, key);
        } catch (RocksDBException e) {
            log.error("Failed to get value in column family: {} (secondary)", columnFamily, e);
            return null;
        } finally {
            secondaryLock.readLock().unlock();
        }
    }

    /**
     * Delete a key from the specified column family (Primary only)
     * 
     * @param columnFamily Column family name
     * @param key Key to delete
     * @return true if successful, false otherwise
     */
    public boolean delete(String columnFamily, String key) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Delete operations are only supported on Primary instance");
        }

        // A blank key returns false here instead of throwing, unlike put.
        if (key == null || key.trim().isEmpty()) {
            return false;
        }

        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.writeLock().lock();
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            // Deleting a key that is not present still succeeds, so this returns true either way.
            db.delete(cfHandle, writeOptions, keyBytes);
            log.debug("Deleted the record with key[{}] in columnFamily[{}] .", key, columnFamily);
            return true;
        } catch (RocksDBException e) {
            log.error("Failed to delete key: {} in column family: {}", key, columnFamily, e);
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Delete with byte array key (Primary only)
     * 
     * @param columnFamily Column family name
     * @param key Key bytes
     * @return true if successful, false otherwise
     */
    public boolean delete(String columnFamily, byte[] key) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Delete operations are only supported on Primary instance");
        }

        if (key == null || key.length == 0) {
            return false;
        }

        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.writeLock().lock();
        try {
            db.delete(cfHandle, writeOptions, key);
            log.debug("Deleted the record with key[{} bytes] in columnFamily[{}] ", key.length, columnFamily);
            return true;
        } catch (RocksDBException e) {
            log.error("Failed to delete key in column family: {}", columnFamily, e);
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Check if a key exists in the specified column family
     * 
     * @param columnFamily Column family name
     * @param key Key to check
     * @return true if exists, false otherwise
     */
    public boolean exists(String columnFamily, String key) {
        // A read failure counts as absent, because get returns null on error.
        return get(columnFamily, key) != null;
    }

    /**
     * Execute batch operations (Primary only)
     * 
     * @param batch WriteBatch containing operations
     * @throws RocksDBException if batch write fails
     */
    public void writeBatch(WriteBatch batch) throws RocksDBException {
        // The batch must be built with handles from this primary's getColumnFamilyHandle.
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Batch write operations are only supported on Primary instance");
        }

        lock.writeLock().lock();
        try {
            // Unlike put, a RocksDBException here propagates to the caller unwrapped.
            db.write(writeOptions, batch);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Create a new WriteBatch for batch operations (Primary only)
     * 
     * @return WriteBatch instance
     */
    public WriteBatch createWriteBatch() {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("WriteBatch creation is only supported on Primary instance");
        }
        // The caller owns the batch and must close it to free its native memory.
        return new WriteBatch();
    }

    /**
     * Create an iterator for a column family
     * Routes to Primary or Secondary based on instance type
     * 
     * @param columnFamily Column family name
     * @return RocksIterator instance
     */
    public RocksIterator newIterator(String columnFamily) {
        // The read lock guards only the creation of the iterator. The caller uses it unlocked,
        // must close it, and must do so before shutdown or reset closes the database.
        if (instanceType == InstanceType.PRIMARY) {
            ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);
            lock.readLock().lock();
            try {
                return db.newIterator(cfHandle, readOptions);
            } finally {
                lock.readLock().unlock();
            }
        } else {
            ColumnFamilyHandle cfHandle = getSecondaryColumnFamilyHandle(columnFamily);
            secondaryLock.readLock().lock();
            try {
                // On the secondary the iterator reflects the state as of the last catch-up.
                return secondaryDb.newIterator(cfHandle, secondaryReadOptions);
            } finally {
                secondaryLock.readLock().unlock();
            }
        }
    }

    /**
     * Get approximate key count for a column family
     * Routes to Primary or Secondary based on instance type
     * 
     * @param columnFamily Column family name
     * @return Approximate number of keys
     */
    public long getApproximateCount(String columnFamily) {
        if (instanceType == InstanceType.PRIMARY) {
            return getPrimaryApproximateCount(columnFamily);
        } else {
            return getSecondaryApproximateCount(columnFamily);
        }
    }

    /**
     * Get approximate count from Primary
     */
    private long getPrimaryApproximateCount(String columnFamily) {
        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.readLock().lock();
        try {
            String value = db.getProperty(cfHandle, "rocksdb.estimate-num-keys");
            // The property is an estimate kept by RocksDB, not an exact count. An empty or missing
            // value is reported as 0.
            if (value == null || value.isEmpty()) {
                return 0;
            }
            return Long.parseLong(value);
        } catch (NumberFormatException | RocksDBException e) {
            log.warn("Failed to get approximate count for column family: {}", columnFamily, e);
            // -1 marks a failed read, and getEntryCounts leaves such families out.
            return -1;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Get approximate count from Secondary
     */
    private long getSecondaryApproximateCount(String columnFamily) {
        ColumnFamilyHandle cfHandle = getSecondaryColumnFamilyHandle(columnFamily);

        secondaryLock.readLock().lock();
        try {
            String value = secondaryDb.getProperty(cfHandle, "rocksdb.estimate-num-keys");
            if (value == null || value.isEmpty()) {
                return 0;
            }
            return Long.parseLong(value);
        } catch (NumberFormatException | RocksDBException e) {
            log.warn("Failed to get approximate count for column family: {} (secondary)", columnFamily, e);
            return -1;
        } finally {
            secondaryLock.readLock().unlock();
        }
    }

    /**
     * Get database statistics
     * 
     * @return Map containing statistics information
     */
    public Map<String, Object> getStatistics() {
        // A LinkedHashMap, so entries come out in the order they are added.
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("instanceType", instanceType.name());
        // This is the configured path, not the one resolveDbPath may have turned absolute.
        stats.put("dbPath", dbPath);
        stats.put("totalColumnFamilies", instanceType == InstanceType.PRIMARY 
                ? columnFamilyHandles.size() 
                : secondaryColumnFamilyHandles.size());

        // Per Column Family approximate counts
        Map<String, Long> counts = getEntryCounts();
        // Column family names become top-level keys in the same map as instanceType, dbPath and
        // the other entries.
        stats.putAll(counts);

        // Get RocksDB internal statistics (Primary only)
        if (instanceType == InstanceType.PRIMARY) {
            // RocksDB's internal stats are gathered only on the primary.
            try {
                String statsStr = db.getProperty("rocksdb.stats");
                if (statsStr != null) {
                    stats.put("rocksdbStats", statsStr);
                }
                stats.put("estimateLiveDataSize", db.getProperty("rocksdb.estimate-live-data-size"));
            } catch (RocksDBException e) {
                stats.put("error", e.getMessage());
            }
        } else {
            stats.put("secondaryCatchupIntervalMs", secondaryCatchupIntervalMs);
        }

        return stats;
    }

    // --- Column Family Management ---

    /**
     * Get ColumnFamilyHandle by name (Primary only)
     * 
     * @param columnFamily Column family name
     * @return ColumnFamilyHandle
     * @throws IllegalArgumentException if column family not found
     */
    public ColumnFamilyHandle getColumnFamilyHandle(String columnFamily) {
        // Only for the primary; secondary paths use getSecondaryColumnFamilyHandle. A returned
        // handle is closed by shutdown or resetDatabase and must not be used afterwards.
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Column family handle access is only supported on Primary instance");
        }

        ColumnFamilyHandle handle = columnFamilyHandles.get(columnFamily);
        if (handle == null) {
            log.warn("Column family '{}' not found, available: {}", columnFamily, columnFamilyHandles.keySet());
            throw new IllegalArgumentException("Unknown column family: " + columnFamily + ". Available: " + columnFamilyHandles.keySet());
        }
        return handle;
    }

    /**
     * Get ColumnFamilyHandle from secondary by name
     * 
     * @param columnFamily Column family name
     * @return ColumnFamilyHandle
     * @throws IllegalArgumentException if column family not found
     */
    private ColumnFamilyHandle getSecondaryColumnFamilyHandle(String columnFamily) {
        if (instanceType != InstanceType.SECONDARY) {
            throw new UnsupportedOperationException("This method is only for Secondary instance");
        }

        ColumnFamilyHandle handle = secondaryColumnFamilyHandles.get(columnFamily);
        if (handle == null) {
            log.warn("Column family '{}' not found in secondary, available: {}", columnFamily, secondaryColumnFamilyHandles.keySet());
            throw new IllegalArgumentException("Unknown column family in secondary: " + columnFamily + ". Available: " + secondaryColumnFamilyHandles.keySet());
        }
        return handle;
    }

    /**
     * Check if a column family exists
     * 
     * @param columnFamily Column family name
     * @return true if exists
     */
    public boolean hasColumnFamily(String columnFamily) {
        if (instanceType == InstanceType.PRIMARY) {
            return columnFamilyHandles.containsKey(columnFamily);
        } else {
            return secondaryColumnFamilyHandles.containsKey(columnFamily);
        }
    }

    /**
     * Get all column family names
     * 
     * @return Set of column family names
     */
    public Set<String> getColumnFamilyNames() {
        if (instanceType == InstanceType.PRIMARY) {
            // Returns a copy, so callers cannot change the handle map through it.
            return new HashSet<>(columnFamilyHandles.keySet());
        } else {
            return new HashSet<>(secondaryColumnFamilyHandles.keySet());
        }
    }

    // --- Clear/Reset Methods ---

    /**
     * Clear all data from all column families (Primary only)
     * 
     * @return Number of column families cleared
     */
    public int clearAllColumnFamilies() {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Clear operations are only supported on Primary instance");
        }

        lock.writeLock().lock();
        try {
            int clearedCount = 0;
            // This includes the default column family, so a full set reports 22. Each family is
            // cleared in separate batches, so a failure part way leaves earlier families already
            // emptied.
            for (Map.Entry<String, ColumnFamilyHandle> entry : columnFamilyHandles.entrySet()) {
                String cfName = entry.getKey();
                ColumnFamilyHandle cfHandle = entry.getValue();

                // The private overload takes no lock of its own, so it relies on the caller
                // already holding the write lock.
                clearColumnFamily(cfHandle, cfName);
                clearedCount++;
                log.debug("Cleared column family: {}", cfName);
            }

            log.info("Cleared all {} column families", clearedCount);
            return clearedCount;
        } catch (RocksDBException e) {
            log.error("Failed to clear all column families", e);
            throw new RuntimeException("Failed to clear all column families", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Clear all data from a column family (Primary only)
     * 
     * @param columnFamily Column family name
     * @throws IllegalArgumentException if column family not found
     */
    public void clearColumnFamily(String columnFamily) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Clear operations are only supported on Primary instance");
        }

        // An unknown name throws before the lock is taken.
        ColumnFamilyHandle cfHandle = getColumnFamilyHandle(columnFamily);

        lock.writeLock().lock();
        try {
            clearColumnFamily(cfHandle, columnFamily);
            log.info("Cleared column family: {}", columnFamily);
        } catch (RocksDBException e) {
            log.error("Failed to clear column family: {}", columnFamily, e);
            throw new RuntimeException("Failed to clear column family: " + columnFamily, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Helper method to clear a column family using iterator
     */
    private void clearColumnFamily(ColumnFamilyHandle cfHandle, String cfName) throws RocksDBException {
        // The iterator reads from the view at the moment it was created. Deleting through the
        // batch while iterating does not disturb the walk.
        try (RocksIterator iterator = db.newIterator(cfHandle, readOptions)) {
            iterator.seekToFirst();

            try (WriteBatch batch = new WriteBatch()) {
                int batchSize = 0;
                int totalDeleted = 0;
                // Keys are deleted in synced batches of at most 1000. For example, 2500 keys give
                // writes of 1000, 1000, then a remainder of 500 below.
                final int BATCH_LIMIT = 1000;

                while (iterator.isValid()) {
                    byte[] key = iterator.key();
                    batch.delete(cfHandle, key);
                    batchSize++;
                    totalDeleted++;

                    if (batchSize >= BATCH_LIMIT) {
                        db.write(writeOptions, batch);
                        // The batch is reused after clear, so only one native batch exists per
                        // clear.
                        batch.clear();
                        batchSize = 0;
                    }

                    iterator.next();
                }

                // Writes the final partial batch of fewer than 1000 deletes.
                if (batchSize > 0) {
                    db.write(writeOptions, batch);
                }

                log.debug("Deleted {} entries from column family: {}", totalDeleted, cfName);
            }
        }
    }

    /**
     * Reset entire database by deleting and recreating it (Primary only)
     * WARNING: This is a destructive operation!
     * 
     * @return true if reset was successful
     */
    public boolean resetDatabase() {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Reset database operation is only supported on Primary instance");
        }

        log.warn("!!! Resetting entire database - this operation is DESTRUCTIVE and IRREVERSIBLE !!!");

        // initPrimary below takes this same write lock again. ReentrantReadWriteLock lets the
        // holding thread re-enter, so the reset does not deadlock.
        lock.writeLock().lock();
        try {
            // Close read and write options
            if (readOptions != null) {
                readOptions.close();
                readOptions = null;
            }
            if (writeOptions != null) {
                writeOptions.close();
                writeOptions = null;
            }

            // Close all column family handles
            for (ColumnFamilyHandle handle : columnFamilyHandles.values()) {
                if (handle != null) {
                    handle.close();
                }
            }
            columnFamilyHandles.clear();

            // Close database
            if (db != null) {
                db.close();
                db = null;
            }
            // The options and the block cache are closed only after the database that uses them.
            dbNativeOptions.forEach(AbstractNativeReference::close);
            dbNativeOptions.clear();

            // Delete database directory
            File dbDir = new File(dbPath);
            // Deletes the whole directory, including every column family. initPrimary then
            // recreates it empty.
            if (dbDir.exists()) {
                deleteDirectory(dbDir);
                log.info("Deleted database directory: {}", dbPath);
            }

            // Reinitialize
            initPrimary();

            log.info("Database reset successfully");
            return true;

        } catch (Exception e) {
            log.error("Failed to reset database", e);
            // A failure during reinitialization also lands here. This instance then has no open
            // database.
            return false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Recursively delete a directory
     */
    private boolean deleteDirectory(File directory) {
        if (directory == null || !directory.exists()) {
            return true;
        }

        // listFiles returns null on an I/O error or for a non-directory. In that case only the
        // directory itself is tried.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // A nested failure is not checked here. It shows up when deleting the parent
                    // fails because it is not empty.
                    deleteDirectory(file);
                } else {
                    if (!file.delete()) {
                        log.warn("Failed to delete file: {}", file.getAbsolutePath());
                    }
                }
            }
        }

        // The result covers only the top directory, and is false if anything inside it remained.
        return directory.delete();
    }

    // --- Statistics Methods ---

    /**
     * Get all column family entry counts
     * 
     * @return Map of column family name to approximate count
     */
    public Map<String, Long> getEntryCounts() {
        Map<String, Long> counts = new LinkedHashMap<>();

        if (instanceType == InstanceType.PRIMARY) {
            // Keys come in the handle map's order, not in descriptor order. The LinkedHashMap
            // keeps whatever order that is.
            for (String cfName : columnFamilyHandles.keySet()) {
                long count = getPrimaryApproximateCount(cfName);
                // A family missing from the result means its count could not be read.
                if (count >= 0) {
                    counts.put(cfName, count);
                }
            }
        } else {
            for (String cfName : secondaryColumnFamilyHandles.keySet()) {
                long count = getSecondaryApproximateCount(cfName);
                if (count >= 0) {
                    counts.put(cfName, count);
                }
            }
        }

        return counts;
    }

    // --- Convenience Methods for RocksDB-specific column families ---
    
    /**
     * Store RID to short token mapping in rid_to_short_token CF (Primary only)
     * 这是 RID 到短 token 的映射，用于快速查找
     * 
     * @param rid Request ID
     * @param shortToken Short token
     */
    public void putRidToShortToken(String rid, String shortToken) {
        // put would throw the same exception. This check just fails before put is called.
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Write operations are only supported on Primary instance");
        }
        put(CF_RID_TO_SHORT_TOKEN, rid, shortToken);
        // shortToken cannot be null here, because put already rejects a null value.
        log.debug("Mapped RID[{}] -> ShortToken[{} chars]", rid, shortToken.length());
    }
    
    /**
     * Get short token by RID from rid_to_short_token CF
     * Works on both Primary and Secondary
     * 
     * @param rid Request ID
     * @return Short token, or null if not found
     */
    public String getShortTokenByRid(String rid) {
        // On the secondary the answer can be one catch-up interval old, 5000 ms by default, plus
        // the time catch-up itself takes.
        return get(CF_RID_TO_SHORT_TOKEN, rid);
    }
    
    /**
     * Delete RID to short token mapping (Primary only)
     * 
     * @param rid Request ID
     * @return true if successful
     */
    public boolean deleteRidToShortToken(String rid) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Delete operations are only supported on Primary instance");
        }
        return delete(CF_RID_TO_SHORT_TOKEN, rid);
    }
    
    /**
     * Store short token to complete session data mapping (Primary only)
     * 这是短 token 到完整 session 数据的映射，用于验证
     * 
     * @param shortToken Short token (the key)
     * @param completeToken Complete token data (the value)
     */
    public void putShortTokenToSession(String shortToken, String completeToken) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Write operations are only supported on Primary instance");
        }
        put(CF_SHORT_TOKEN_TO_SESSION, shortToken, completeToken);
        log.debug("Mapped ShortToken[{} chars] -> CompleteToken[{} chars]", 
                shortToken.length(), completeToken.length());
    }
    
    /**
     * Get complete token by short token from short_token_to_session CF
     * Works on both Primary and Secondary
     * 
     * @param shortToken Short token
     * @return Complete token data, or null if not found
     */
    public String getCompleteTokenByShortToken(String shortToken) {
        return get(CF_SHORT_TOKEN_TO_SESSION, shortToken);
    }
    
    /**
     * Delete short token to session mapping (Primary only)
     * 
     * @param shortToken Short token
     * @return true if successful
     */
    public boolean deleteShortTokenToSession(String shortToken) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Delete operations are only supported on Primary instance");
        }
        return delete(CF_SHORT_TOKEN_TO_SESSION, shortToken);
    }
    
    /**
     * Store RID to token list mapping (Primary only)
     * 存储 RID 到 token 列表的映射
     * 
     * @param rid Request ID
     * @param tokenIdsJson JSON array string of token IDs
     */
    public void putRidToTokenList(String rid, String tokenIdsJson) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Write operations are only supported on Primary instance");
        }
        put(CF_RID_TO_TOKEN_LIST, rid, tokenIdsJson);
        // Logs the whole JSON list at debug level.
        log.debug("Mapped RID[{}] -> TokenList[{}]", rid, tokenIdsJson);
    }
    
    /**
     * Get token list by RID from rid_to_token_list CF
     * Works on both Primary and Secondary
     * 
     * @param rid Request ID
     * @return JSON array string of token IDs, or null if not found
     */
    public String getTokenListByRid(String rid) {
        return get(CF_RID_TO_TOKEN_LIST, rid);
    }
    
    /**
     * Delete RID to token list mapping (Primary only)
     * 
     * @param rid Request ID
     * @return true if successful
     */
    public boolean deleteRidToTokenList(String rid) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Delete operations are only supported on Primary instance");
        }
        return delete(CF_RID_TO_TOKEN_LIST, rid);
    }
    
    /**
     * 存储完整的 session 映射（atomic batch operation, Primary only）
     * 同时更新 rid_to_short_token 和 short_token_to_session，tokenListJson 非空时也更新 rid_to_token_list
     * 
     * @param rid Request ID
     * @param shortToken Short token
     * @param completeToken Complete token data
     * @param tokenListJson Updated token list JSON
     */
    public void putSessionMapping(String rid, String shortToken, String completeToken, String tokenListJson) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Write operations are only supported on Primary instance");
        }

        lock.writeLock().lock();
        try (WriteBatch batch = new WriteBatch()) {
            ColumnFamilyHandle ridToShortCf = getColumnFamilyHandle(CF_RID_TO_SHORT_TOKEN);
            ColumnFamilyHandle shortToSessionCf = getColumnFamilyHandle(CF_SHORT_TOKEN_TO_SESSION);
            ColumnFamilyHandle ridToListCf = getColumnFamilyHandle(CF_RID_TO_TOKEN_LIST);

            byte[] ridBytes = rid.getBytes(StandardCharsets.UTF_8);
            // A null rid, shortToken or completeToken throws NullPointerException here before
            // anything is written. An empty rid is not rejected, unlike in put.
            byte[] shortTokenBytes = shortToken.getBytes(StandardCharsets.UTF_8);
            byte[] completeTokenBytes = completeToken.getBytes(StandardCharsets.UTF_8);

            batch.put(ridToShortCf, ridBytes, shortTokenBytes);
            batch.put(shortToSessionCf, shortTokenBytes, completeTokenBytes);
            // A null list leaves any existing rid_to_token_list entry unchanged.
            if (tokenListJson != null) {
                byte[] tokenListBytes = tokenListJson.getBytes(StandardCharsets.UTF_8);
                batch.put(ridToListCf, ridBytes, tokenListBytes);
            }

            // All puts in the batch apply together or not at all, and the write is synced.
            db.write(writeOptions, batch);
            log.info("Session mapping written for RID[{}]: ShortToken[{} chars]", rid, shortToken.length());
        } catch (RocksDBException e) {
            log.error("Failed to write session mapping for RID: {}", rid, e);
            throw new RuntimeException("Failed to write session mapping", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 删除 session 映射（atomic batch operation, Primary only）
     * 同时删除 rid_to_short_token 和 short_token_to_session
     *
     * @param rid Request ID
     * @param shortToken Short token
     */
    public void deleteSessionMapping(String rid, String shortToken) {
        if (instanceType != InstanceType.PRIMARY) {
            throw new UnsupportedOperationException("Delete operations are only supported on Primary instance");
        }

        lock.writeLock().lock();
        try (WriteBatch batch = new WriteBatch()) {
            ColumnFamilyHandle ridToShortCf = getColumnFamilyHandle(CF_RID_TO_SHORT_TOKEN);
            ColumnFamilyHandle shortToSessionCf = getColumnFamilyHandle(CF_SHORT_TOKEN_TO_SESSION);

            byte[] ridBytes = rid.getBytes(StandardCharsets.UTF_8);
            byte[] shortTokenBytes = shortToken.getBytes(StandardCharsets.UTF_8);

            // Only these two entries are removed, and rid_to_token_list keeps its value.
            batch.delete(ridToShortCf, ridBytes);
            batch.delete(shortToSessionCf, shortTokenBytes);

            db.write(writeOptions, batch);
            log.info("Session mapping deleted for RID[{}]", rid);
        } catch (RocksDBException e) {
            log.error("Failed to delete session mapping for RID: {}", rid, e);
            throw new RuntimeException("Failed to delete session mapping", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 检查某个 token 是否存在于 short_token_to_session CF 中且对应数据非空
     * 
     * @param shortToken Token to check
     * @return true if token exists in short_token_to_session CF
     */
    public boolean isValidShortToken(String shortToken) {
        if (shortToken == null || shortToken.trim().isEmpty()) {
            return false;
        }
        
        String completeToken = get(CF_SHORT_TOKEN_TO_SESSION, shortToken);
        // An empty stored value also counts as invalid, not only a missing one.
        return completeToken != null && !completeToken.isEmpty();
    }

    /**
     * 获取完整的 session 数据（用于验证）
     * 
     * @param shortToken Short token
     * @return Complete token data, or null if not found
     */
    public String getCompleteSession(String shortToken) {
        // The same lookup as getCompleteTokenByShortToken, and it may lag on the secondary.
        return getCompleteTokenByShortToken(shortToken);
    }

    /**
     * 获取指定 RID 的当前 short token
     * 
     * @param rid Request ID
     * @return Current short token, or null if not found
     */
    public String getCurrentShortToken(String rid) {
        return getShortTokenByRid(rid);
    }
}
