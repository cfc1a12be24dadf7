/*
 * Checks that UniversalRegistry.regDocument sends each request to the adapter for its DidMethod.
 * Registering with IPFS gives the document a CID that the download path can find. Registering with
 * RUNTIME_CACHE keeps the same object, which can then be resolved by its cache-method DID. A
 * method with no adapter yields an error result, while an invalid request yields null and leaves
 * the document untouched.
 */
package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import top.oblabex.api.dto.registry.RegistryRequest;
import top.oblabex.api.dto.registry.RegistryResult;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.core.widget.UnifiedAccessor;

/**
 * J18: registration through the adapter of the request's method.
 */
class UniversalRegistryTest {
    /**
     * JUnit builds a new test instance for each test method, so this registry is shared only by
     * the calls inside one test.
     */
    private final UniversalRegistry registry = new UniversalRegistry();

    /**
     * Builds a request from the three arguments exactly as given, nulls included, so the tests can
     * make invalid requests.
     */
    private RegistryResult register(DidDocument document, String did, DidMethod method) {
        return registry.regDocument(RegistryRequest.builder().did(did).document(document).method(method).build());
    }

    @Test
    void registersThroughTheAdapterOfItsMethod() {
        DidDocument onIpfs = UniversalResolverTest.newDocument();
        RegistryResult ipfs = register(onIpfs, onIpfs.toShortDidString(), DidMethod.IPFS);
        // The CID in the result's metadata matches the one set on the document, and downloading by
        // the short DID returns a document with the same id.
        assertEquals(onIpfs.getCid(), ipfs.getMetadata().getCid());
        assertEquals(onIpfs.getId().toString(),
                new UnifiedAccessor().idaDownload(onIpfs.toShortDidString()).getId().toString());

        DidDocument inCache = UniversalResolverTest.newDocument();
        RegistryResult cached = register(inCache, inCache.toShortDidString(), DidMethod.RUNTIME_CACHE);
        // The runtime cache returns the very instance it was given and sets no CID.
        assertSame(inCache, cached.getDocument());
        assertNull(inCache.getCid(), "nothing went to IPFS");
        // The resolvable DID is the document's identity with its method switched to RUNTIME_CACHE.
        String rcDid = inCache.getId().newIdentityOfKeyParamType(DidMethod.RUNTIME_CACHE).toShortDidString();
        assertSame(inCache, new UniversalResolver().resolve(ResolutionRequest.builder().did(rcDid).build())
                .getDidDocument());
    }

    @Test
    void methodWithoutAdapterGivesErrorResultAndInvalidRequestsNothing() {
        DidDocument document = UniversalResolverTest.newDocument();
        // KEY has no adapter, so the result has no document and its metadata carries the error
        // code and a message naming the method.
        RegistryResult noAdapter = register(document, document.toShortDidString(), DidMethod.KEY);
        assertNull(noAdapter.getDocument());
        assertEquals("NotFoundAdapter", noAdapter.getMetadata().getErrorCode());
        assertEquals("Not found adapter with given method[KEY]!", noAdapter.getMetadata().getErrorMessage());

        assertNull(register(document, "did:key:z6MkOther", DidMethod.IPFS), "DID differs from the document's");
        // A null method or a null document also yields null instead of an error result.
        assertNull(register(document, document.toShortDidString(), null));
        assertNull(register(null, document.toShortDidString(), DidMethod.IPFS));
        // None of the rejected requests gave the document a CID.
        assertNull(document.getCid());
    }
}
