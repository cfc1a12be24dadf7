package top.oblabex.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidKeyType;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.api.model.VerificationMethod;

class IpfsDidDocumentStorageTest {
    private final IpfsDidDocumentStorage storage = new IpfsDidDocumentStorage();

    @Test
    void documentSurvivesTheRoundTripWithItsFullDidAndAliases() throws IOException {
        DidIdentity did = DidIdentity.builder().method(DidMethod.KEY).identifier("z6MkRoundTrip" + System.nanoTime())
                .paramName("DsmKeyId").build();
        VerificationMethod vm = VerificationMethod.builder().id(did.toFullDidString())
                .type(DidKeyType.ED25519_VERIFICATION_KEY_2020).controller(did.toShortDidString())
                .publicKeyMultibase("z6MkpTHR8VNsDJ2UMgkP7dA9kfezoXrNq11bM2y1X1q8ZM6Z").build();
        DidDocument document = DidDocument.builder().id(did).verificationMethod(List.of(vm))
                .authentication(List.of(did.toFullDidString())).readableId(RidIdentity.newHolderIdentity("13800000000"))
                .masterKeyAlgorithm(CryptographicAlgorithm.EdDSA_Ed25519).build();
        document.addAlsoKnownAs(did.newIdentityOfKeyParamType(DidMethod.IPFS).toAlsoKnownAs());

        String cid = storage.upload(document);
        DidDocument downloaded = storage.download(cid);

        assertEquals(did.toFullDidString(), downloaded.getId().toString());
        assertEquals(List.of(vm), downloaded.getVerificationMethod());
        assertEquals(document.getContext(), downloaded.getContext());
        assertEquals(document.getReadableId(), downloaded.getReadableId());
        assertEquals(document.getAlsoKnownAs(), downloaded.getAlsoKnownAs());
        assertEquals(DidMethod.IPFS, downloaded.getAlsoKnownAs().get(0).getMethod());
        assertNull(downloaded.getCid(), "the CID stays out of the content");
    }

    @Test
    void unknownOrMalformedCidFails() {
        assertThrows(Exception.class, () -> storage.download("QmYwAPJzv5CZsnA625s3Xf2nemtYgPpHdWEz79ojWnPbdG"));
        assertThrows(Exception.class, () -> storage.download("not-a-cid"));
        assertFalse(storage.isPinned("not-a-cid"));
    }
}
