package top.oblabex.core.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.DidKeyType;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.storage.facility.IpfsContentFacility;

/**
 * J2: DID documents on IPFS through the accessor, mapped by DID.
 */
class UnifiedAccessorTest {
    private final UnifiedAccessor accessor = new UnifiedAccessor();

    static DidDocument newDocument(DidMethod method) {
        DidIdentity did = DidIdentity.builder().method(method).identifier("z6MkAccessor" + System.nanoTime())
                .paramName("DsmKeyId").build();
        VerificationMethod vm = VerificationMethod.builder().id(did.toFullDidString())
                .type(DidKeyType.ED25519_VERIFICATION_KEY_2020).controller(did.toShortDidString())
                .publicKeyMultibase("z6MkpTHR8VNsDJ2UMgkP7dA9kfezoXrNq11bM2y1X1q8ZM6Z").build();
        return DidDocument.builder().id(did).verificationMethod(List.of(vm))
                .authentication(List.of(did.toFullDidString()))
                .readableId(RidIdentity.newHolderIdentity("acc" + System.nanoTime())).build();
    }

    @Test
    void uploadDownloadPinAndUnpinByDidAndByCid() throws Exception {
        DidDocument document = newDocument(DidMethod.KEY);
        String shortDid = document.toShortDidString();

        String cid = accessor.idaUpload(document);
        assertEquals(cid, document.getCid());
        // the CID is mapped to the DID, under its IPFS form as well
        assertEquals(cid, UnifiedMapper.getInstance().dcmResolveCid(shortDid));
        String ipfsDid = document.getId().newIdentityOfKeyParamType(DidMethod.IPFS).toShortDidString();
        DidDocument downloaded = accessor.idaDownload(ipfsDid);
        assertEquals(document.getId().toString(), downloaded.getId().toString());
        assertEquals(cid, downloaded.getCid());

        // the node pins what it adds
        assertTrue(accessor.idaIsPinned(shortDid));
        assertTrue(IpfsContentFacility.getInstance().listPinnedCids().contains(cid));
        assertTrue(accessor.idaUnpin(shortDid));
        assertFalse(accessor.idaIsPinned(shortDid));
        assertFalse(IpfsContentFacility.getInstance().listPinnedCids().contains(cid));
        assertFalse(accessor.idaUnpinByCid(cid), "not pinned any more");
        assertTrue(accessor.idaPinByCid(cid));
        assertTrue(accessor.idaIsPinned(shortDid));
        assertTrue(accessor.idaUnpinByCid(cid));
        assertTrue(accessor.idaPin(shortDid));
        assertTrue(accessor.idaIsPinned(shortDid));
    }

    @Test
    void unknownDidGivesNothingAndInvalidInputIsRefused() throws Exception {
        String unknown = "did:key:z6MkUnknown" + System.nanoTime();
        assertNull(accessor.idaDownload(unknown));
        assertFalse(accessor.idaPin(unknown));
        assertFalse(accessor.idaIsPinned(unknown));
        assertThrows(OblaBexException.class, () -> accessor.idaDownload(unknown + "#DsmKeyId"));

        DidDocument invalid = newDocument(DidMethod.KEY);
        invalid.setContext(null);
        assertThrows(OblaBexException.class, () -> accessor.idaUpload(invalid));
        assertNull(UnifiedMapper.getInstance().dcmResolveCid(invalid.toShortDidString()));
    }
}
