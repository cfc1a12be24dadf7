package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.dto.registry.RegistryRequest;
import top.oblabex.api.dto.registry.RegistryResult;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.DidKeyType;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.widget.DidAdapter;
import top.oblabex.core.widget.UnifiedAdapter;

/**
 * J17: resolution through the adapter chain.
 */
class UniversalResolverTest {

    static DidDocument newDocument() {
        DidIdentity did = DidIdentity.builder().method(DidMethod.KEY).identifier("z6MkResolver" + System.nanoTime())
                .paramName("DsmKeyId").build();
        VerificationMethod vm = VerificationMethod.builder().id(did.toFullDidString())
                .type(DidKeyType.ED25519_VERIFICATION_KEY_2020).controller(did.toShortDidString())
                .publicKeyMultibase("z6MkpTHR8VNsDJ2UMgkP7dA9kfezoXrNq11bM2y1X1q8ZM6Z").build();
        return DidDocument.builder().id(did).verificationMethod(List.of(vm))
                .readableId(RidIdentity.newHolderIdentity("res" + System.nanoTime())).build();
    }

    private static ResolutionResult resolve(UniversalResolver resolver, String did) {
        return resolver.resolve(ResolutionRequest.builder().did(did).build());
    }

    @Test
    void documentOnIpfsResolvesByBothFormsAndUnknownDidIsNotFound() {
        DidDocument document = newDocument();
        String keyDid = document.toShortDidString();
        String ipfsDid = document.getId().newIdentityOfKeyParamType(DidMethod.IPFS).toShortDidString();
        RegistryResult registered = new UniversalRegistry().regDocument(RegistryRequest.builder()
                .did(keyDid).document(document).method(DidMethod.IPFS).build());
        assertNotNull(registered.getMetadata().getCid());

        UniversalResolver resolver = new UniversalResolver();
        ResolutionResult byIpfs = resolve(resolver, ipfsDid);
        assertEquals(keyDid, byIpfs.getDidDocument().toShortDidString());
        assertEquals(registered.getMetadata().getCid(), byIpfs.getDidDocument().getCid());
        assertEquals(ipfsDid, byIpfs.getResolutionMetadata().getDid());
        ResolutionResult byKey = resolve(resolver, keyDid);
        assertEquals(document.getReadableId(), byKey.getDidDocument().getReadableId());
        assertSame(byKey, resolve(resolver, keyDid), "a second resolution comes from the cache");

        String unknown = "did:key:z6MkUnknown" + System.nanoTime();
        ResolutionResult notFound = resolve(resolver, unknown);
        assertNull(notFound.getDidDocument());
        assertEquals("notFound", notFound.getResolutionMetadata().getError());
        // every adapter of the chain was reached
        assertEquals("DID not found in any adapter. Tried: [runtime-cache-adapter, ipfs-adapter, "
                + "fisco-bcos-adapter, changan-adapter, ethereum-adapter]",
                notFound.getResolutionMetadata().getErrorMessage());
        ResolutionResult onChain = resolve(resolver, "did:fisco:0xUnknown" + System.nanoTime());
        assertTrue(onChain.getResolutionMetadata().getErrorMessage().endsWith(
                "Tried: [fisco-bcos-adapter, runtime-cache-adapter, ipfs-adapter, changan-adapter, ethereum-adapter]"));
    }

    @Test
    void chainAdaptersAnswerNotFoundAndAcceptRegistrations() {
        DidDocument document = newDocument();
        for (String[] expected : new String[][] {
                {"fisco", "DID not found on FISCO BCOS: did:fisco:0xAB"},
                {"changan", "DID not found on ChangAn: did:changan:0xAB"},
                {"ethr", "DID not found on Ethereum: did:ethr:0xAB"}}) {
            DidAdapter adapter = UnifiedAdapter.getInstance().getAdapter(expected[0]).orElseThrow();
            ResolutionResult result = adapter.resolve(DidIdentity.parseFrom("did:" + expected[0] + ":0xAB"));
            assertNull(result.getDidDocument());
            assertEquals("notFound", result.getResolutionMetadata().getError());
            assertEquals(expected[1], result.getResolutionMetadata().getErrorMessage());
            RegistryResult registered = adapter.register(document);
            assertSame(document, registered.getDocument());
            assertNull(registered.getMetadata().getErrorCode());
        }
    }
}
