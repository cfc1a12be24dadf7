/*
 * Tests the links between RID, DID and CID. UniversalTranslator registers and looks up RID-to-DID
 * and CID-to-DID pairs. RidDidMapper changes an RID's status. RdbDidCidMappingStorage keeps a
 * history of CIDs for each DID, and the newest entry counts as the latest. Names carry nanoTime
 * suffixes so entries never collide with data from other runs. The last test reuses the resolver
 * test's race helper on UnifiedMapper.
 */
package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.module.keyer.pair.KeyPairFactory;
import top.oblabex.core.storage.RdbDidCidMappingStorage;
import top.oblabex.core.storage.RdbDidCidMappingStorage.VersionEntry;
import top.oblabex.core.widget.UnifiedMapper;
import top.oblabex.core.widget.mapper.RidDidMapper;

class UniversalTranslatorTest {

    /**
     * Returns the short did:key string of a fresh Ed25519 master key, giving each test a DID that
     * no store holds yet.
     */
    static String newDid() throws Exception {
        return KeyPairFactory.builder().build().createKeyPairEntry("k", CryptographicAlgorithm.EdDSA_Ed25519,
                CryptographyPurpose.MASTER, DidKeyMultibase.BASE58, null, null).newShortDidStringFromPublicKey();
    }

    @Test
    void mapsRidToDidAndDidToCidAndKeepsTheRidStatus() throws Exception {
        UniversalTranslator translator = new UniversalTranslator();
        String rid = "j10-" + System.nanoTime();
        String did = newDid();
        assertTrue(translator.registerRidByDid(rid, did));
        assertEquals(did, translator.findDidByRid(rid));
        assertEquals(rid, translator.findRidByDid(did));

        String cid1 = "QmJ10a" + System.nanoTime();
        String cid2 = "QmJ10b" + System.nanoTime();
        assertTrue(translator.registerCidByDid(cid1, did));
        assertTrue(translator.registerCidByDid(cid2, did));
        // The second CID registered for a DID becomes its latest.
        assertEquals(cid2, translator.findCidByDid(did));
        String ipfsDid = DidIdentity.parseFrom(did).newIdentityOfKeyParamType(DidMethod.IPFS).toShortDidString();
        // A reverse lookup of the first CID returns the DID in its IPFS-method form, not the
        // did:key form it was registered under.
        assertEquals(ipfsDid, UnifiedMapper.getInstance().dcmResolveDid(cid1));
        assertEquals(cid2, UnifiedMapper.getInstance().dcmResolveCid(did));

        RidDidMapper ridDidMapper = new RidDidMapper(DidRocksDBMode.READ_WRITE);
        // Registering the RID made it active. Suspend, revoke and activate each return true for a
        // known RID, and revoking sets the status to "revoked".
        assertTrue(ridDidMapper.isActive(rid));
        assertTrue(ridDidMapper.suspend(rid));
        assertFalse(ridDidMapper.isActive(rid));
        assertTrue(ridDidMapper.revoke(rid));
        assertEquals("revoked", ridDidMapper.getMetadata(rid).getStatus());
        assertTrue(ridDidMapper.activate(rid));
        assertTrue(ridDidMapper.isActive(rid));
        // Reactivating the RID keeps its mapping to the DID.
        assertEquals(did, translator.findDidByRid(rid));
        // For an RID that was never registered, suspend returns false.
        assertFalse(ridDidMapper.suspend("no-" + rid));
    }

    private static List<String> historyCids(RdbDidCidMappingStorage storage, String did) {
        return storage.getVersionHistory(did).stream().map(VersionEntry::getCid).toList();
    }

    @Test
    void batchPutKeepsEachCidOfOneDidInItsHistory() {
        RdbDidCidMappingStorage storage = new RdbDidCidMappingStorage(DidRocksDBMode.READ_WRITE);
        String did = "did:ipfs:j10-batch-" + System.nanoTime();
        Map<String, String> mappings = new LinkedHashMap<>();
        mappings.put("QmJ10c" + System.nanoTime(), did);
        mappings.put("QmJ10d" + System.nanoTime(), did);
        storage.batchPut(mappings);
        // The LinkedHashMap keeps insertion order, and the history lists the CIDs in that same
        // order with the second one as the latest.
        assertEquals(List.copyOf(mappings.keySet()), historyCids(storage, did));
        assertEquals(historyCids(storage, did).get(1), storage.getLatestCid(did));
    }

    @Test
    void deletingTheLatestCidGoesBackToTheVersionBefore() throws Exception {
        RdbDidCidMappingStorage storage = new RdbDidCidMappingStorage(DidRocksDBMode.READ_WRITE);
        String did = "did:ipfs:j10-delete-" + System.nanoTime();
        String cid1 = "QmJ10e" + System.nanoTime();
        String cid2 = "QmJ10f" + System.nanoTime();
        storage.putMapping(cid1, did);
        Thread.sleep(3); // history entries are keyed by their millisecond
        storage.putMapping(cid2, did);
        // Deleting the latest CID removes it from the history, and the earlier CID becomes the
        // latest again.
        assertTrue(storage.deleteMapping(cid2));
        assertEquals(cid1, storage.getLatestCid(did));
        assertEquals(List.of(cid1), historyCids(storage, did));
    }

    @Test
    void concurrentFirstCallsShareOneMapper() throws Exception {
        // Both the lazily created singleton and newInstance in read-write mode produce a single
        // object under concurrent first calls.
        assertEquals(1, UniversalResolverTest.instancesOfConcurrentFirstCalls(UnifiedMapper.class,
                UnifiedMapper::getInstance).size());
        assertEquals(1, UniversalResolverTest.instancesOfConcurrentFirstCalls(UnifiedMapper.class,
                () -> UnifiedMapper.newInstance(DidRocksDBMode.READ_WRITE)).size());
    }
}
