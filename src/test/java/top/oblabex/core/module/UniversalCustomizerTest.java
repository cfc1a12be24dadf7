package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.exception.DidRocksDBFailureException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;
import top.oblabex.core.widget.UnifiedMapper;

class UniversalCustomizerTest {

    @Test
    void readOnlyRocksDBServesReadsAndRefusesWrites() throws Exception {
        String rid = "j12-" + System.nanoTime();
        String did = UniversalTranslatorTest.newDid();
        assertTrue(new UniversalTranslator().registerRidByDid(rid, did));

        // The mode is fixed when the process-wide mapper is first made: stand in for a fresh process
        // and put the read-write mapper back afterwards, so the other tests of this JVM keep writing.
        Field instance = UnifiedMapper.class.getDeclaredField("uniqueInstance");
        instance.setAccessible(true);
        Object readWrite = instance.get(null);
        instance.set(null, null);
        try {
            UniversalCustomizer.readOnlyRocksDB();
            UniversalTranslator translator = new UniversalTranslator();
            assertEquals(did, translator.findDidByRid(rid));
            assertEquals(rid, translator.findRidByDid(did));
            assertFalse(translator.registerRidByDid(rid + "-2", did));
            assertNull(new UniversalRecorder().putLoginReceipt(did, "n", did, "t", "DsmKeyId", CryptographicAlgorithm.EdDSA_Ed25519, "z"));
        } finally {
            instance.set(null, readWrite);
            RdbKeyValueFacility.resetSecondaryInstance();
        }
        assertNull(new UniversalTranslator().findDidByRid(rid + "-2"));
        assertEquals(0, new UniversalRecorder().listARs(did).size());
    }

    @Test
    void aFailedOpenIsTriedAgainByTheNextCall() throws Exception {
        // The primary open fails while this process holds the database: set the open one aside.
        RdbKeyValueFacility primary = RdbKeyValueFacility.getInstance();
        Field primaryInstance = RdbKeyValueFacility.class.getDeclaredField("uniquePrimaryInstance");
        primaryInstance.setAccessible(true);
        primaryInstance.set(null, null);
        try {
            assertThrows(DidRocksDBFailureException.class, RdbKeyValueFacility::getInstance);
            assertThrows(DidRocksDBFailureException.class, RdbKeyValueFacility::getInstance);
        } finally {
            primaryInstance.set(null, primary);
        }

        // The read instance fails on a configured path that holds no database, then opens on the real one.
        String key = "j12-" + System.nanoTime();
        primary.put("rid_to_did", key, "did:key:z6MkJ12");
        RdbKeyValueFacility.resetSecondaryInstance();
        System.setProperty("oblabex.rocksdb.path", "data/rocksdb/j12-none-" + System.nanoTime());
        try {
            assertThrows(DidRocksDBFailureException.class, RdbKeyValueFacility::getReadInstance);
        } finally {
            System.clearProperty("oblabex.rocksdb.path");
        }
        try {
            assertEquals("did:key:z6MkJ12", RdbKeyValueFacility.getReadInstance().get("rid_to_did", key));
        } finally {
            RdbKeyValueFacility.resetSecondaryInstance();
        }
    }
}
