/*
 * Checks a recorder that keeps login receipts and verifiable credentials per DID and returns them
 * newest first, as a full list, as the top N and as pages. Receipts are written through the
 * recorder itself, while credentials go in through the mapper's dvmPutVC and are read back through
 * the recorder. The later tests cover three edge cases: an expired credential with no subject, a
 * credential stored twice under one id, and a receipt put over an id list that cannot be parsed.
 */
package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidVerifiableCredential;
import top.oblabex.api.vo.PageResult;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;
import top.oblabex.core.widget.UnifiedMapper;

class UniversalRecorderTest {

    @Test
    void putsListsTopsAndPagesReceiptsAndCredentials() throws Exception {
        UniversalRecorder recorder = new UniversalRecorder();
        String user = UniversalTranslatorTest.newDid();
        String issuer = UniversalTranslatorTest.newDid();
        List<DidAuthReceipt> receipts = new ArrayList<>();
        List<DidVerifiableCredential> vcs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Inserting at index 0 builds the expected list newest first, so after the loop it is
            // [receipt2, receipt1, receipt0], the order the recorder returns.
            receipts.add(0, recorder.putLoginReceipt(user, "nonce" + i, issuer, "target", "DsmKeyId",
                    CryptographicAlgorithm.EdDSA_Ed25519, "z6Mk" + i));
            // Each credential's issuance date is i seconds later than now, so the third one is the
            // newest and vcs, also filled at index 0, ends up newest first.
            DidVerifiableCredential vc = DidVerifiableCredential.builder().id("vc-" + System.nanoTime()).type(List.of("VerifiableCredential"))
                    .issuerDid(issuer).subjectId(user).issuanceDate(Instant.now().plusSeconds(i).toString()).build();
            assertTrue(UnifiedMapper.getInstance().dvmPutVC(user, vc));
            vcs.add(0, vc);
            Thread.sleep(3); // receipts are ordered by their time
        }
        assertEquals(receipts, recorder.listARs(user));
        assertEquals(receipts.subList(0, 2), recorder.topARs(user, 2));
        // Page 2 of size 2 over three receipts holds only the item at index 2, the oldest receipt,
        // while the total still reports all three.
        PageResult<DidAuthReceipt> arPage = recorder.pageARs(user, 2, 2);
        assertEquals(3, arPage.getTotal());
        assertEquals(receipts.subList(2, 3), arPage.getItems());

        assertEquals(vcs, recorder.listVCs(user));
        assertEquals(vcs.subList(0, 2), recorder.topVCs(user, 2));
        // Page 1 of size 2 holds the two newest credentials, the same as topVCs(user, 2).
        PageResult<DidVerifiableCredential> vcPage = recorder.pageVCs(user, 1, 2);
        assertEquals(3, vcPage.getTotal());
        assertEquals(vcs.subList(0, 2), vcPage.getItems());
        // The issuer signed every receipt yet has none listed, because receipts are filed under
        // the user's DID only; an empty list comes back, not null.
        assertEquals(List.of(), recorder.listARs(issuer));
    }

    @Test
    void anExpiredCredentialWithoutSubjectLeavesItsHolder() throws Exception {
        String holder = UniversalTranslatorTest.newDid();
        // The credential has no subject id and its expiration date is one second in the past.
        DidVerifiableCredential vc = DidVerifiableCredential.builder().id("vc-" + System.nanoTime())
                .issuanceDate(Instant.now().minusSeconds(60).toString()).expirationDate(Instant.now().minusSeconds(1).toString()).build();
        assertTrue(UnifiedMapper.getInstance().dvmPutVC(holder, vc));
        assertEquals(List.of(), new UniversalRecorder().listVCs(holder));
    }

    @Test
    void aCredentialStoredAgainWithANewDateIsListedOnce() throws Exception {
        String holder = UniversalTranslatorTest.newDid();
        DidVerifiableCredential vc = DidVerifiableCredential.builder().id("vc-" + System.nanoTime()).subjectId(holder)
                .issuanceDate(Instant.now().minusSeconds(60).toString()).build();
        assertTrue(UnifiedMapper.getInstance().dvmPutVC(holder, vc));
        // The same object is stored again under the same id with a later issuance date, and top 10
        // must still contain it just once, carrying the new date.
        vc.setIssuanceDate(Instant.now().toString());
        assertTrue(UnifiedMapper.getInstance().dvmPutVC(holder, vc));
        assertEquals(List.of(vc), new UniversalRecorder().topVCs(holder, 10));
    }

    @Test
    void aReceiptIsNotStoredOverAnIdListThatCannotBeRead() throws Exception {
        UniversalRecorder recorder = new UniversalRecorder();
        String user = UniversalTranslatorTest.newDid();
        recorder.putLoginReceipt(user, "n1", user, "t", "DsmKeyId", CryptographicAlgorithm.EdDSA_Ed25519, "z1");
        // Overwrites the stored id list for this user in the did_to_ar table with text that does
        // not parse as a list.
        RdbKeyValueFacility.getInstance().put("did_to_ar", user, "[unreadable");
        // The put returns null, and the check after it shows the unparseable value was left in
        // place rather than replaced by a fresh list.
        assertNull(recorder.putLoginReceipt(user, "n2", user, "t", "DsmKeyId", CryptographicAlgorithm.EdDSA_Ed25519, "z2"));
        assertEquals("[unreadable", RdbKeyValueFacility.getInstance().get("did_to_ar", user));
    }
}
