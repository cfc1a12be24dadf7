/*
 * Runs resolution inside a Spring Boot context started from SpringTestApplication, with the
 * resolver and the database adapter injected as beans. The tests check a did:db document's
 * register, update and delete steps against the resolution cache and forceRefresh. They also check
 * not-found answers from the chain adapters, exceptions for unsupported methods and for malformed
 * or null DIDs, and interruption of an adapter call that runs past the resolve timeout. The last
 * test builds its own registry, cache and config by hand, so its hanging adapter never enters the
 * shared context.
 */
package top.oblabex.core.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.SpringTestApplication;
import top.oblabex.core.adapter.AdapterRegistry;
import top.oblabex.core.adapter.DIDAdapter;
import top.oblabex.core.adapter.impl.DatabaseAdapter;
import top.oblabex.core.exception.OblaBexException;

/**
 * J27: DID resolution in a Spring Boot context that scans top.oblabex.core.
 */
@SpringBootTest(classes = SpringTestApplication.class)
class UniversalResolverTest {

    @Autowired
    private UniversalResolver resolver;

    @Autowired
    private DatabaseAdapter databaseAdapter;

    /**
     * With forceRefresh true the resolver skips any cached result for the DID.
     */
    private ResolutionResult resolve(String did, boolean forceRefresh) {
        return resolver.resolve(ResolutionRequest.builder().did(did).forceRefresh(forceRefresh).build());
    }

    @Test
    void resolvesRegisteredUpdatedAndDeletedDatabaseDid() {
        String did = "did:db:spring" + System.nanoTime();
        DidDocument first = DidDocument.builder().id(DidIdentity.parseFrom(did)).build();
        DidDocument second = DidDocument.builder().id(DidIdentity.parseFrom(did)).controller(did).build();

        databaseAdapter.register(did, first);
        ResolutionResult found = resolve(did, false);
        // Resolution returns the very document object that was registered.
        assertSame(first, found.getDidDocument());

        databaseAdapter.update(did, second);
        // After the update, a normal resolution still returns the cached result, and only
        // forceRefresh sees the second document.
        assertSame(found, resolve(did, false), "second resolution comes from the cache");
        assertSame(second, resolve(did, true).getDidDocument());

        databaseAdapter.delete(did);
        // After the delete, a forced resolution finds no document.
        ResolutionResult missed = resolve(did, true);
        assertNull(missed.getDidDocument());
    }

    @Test
    void chainAdaptersAnswerNotFoundAndOtherMethodsAreRefused() {
        // Each chain adapter answers an unknown DID with metadata but no document.
        for (String did : new String[] {"did:ethr:0x1234567890abcdef", "did:fisco:abc" + System.nanoTime(),
                "did:changan:abc" + System.nanoTime()}) {
            ResolutionResult missed = resolve(did, false);
            assertNull(missed.getDidDocument(), did);
            assertNotNull(missed.getResolutionMetadata(), did);
        }

        // The web method has no adapter, so resolution throws OblaBexException naming the method.
        // A string without the "did:" prefix and a null DID are refused the same way.
        assertEquals("Unsupported DID method: web",
                assertThrows(OblaBexException.class, () -> resolve("did:web:example.com", false)).getMessage());
        assertThrows(OblaBexException.class, () -> resolve("web:example.com", false));
        assertEquals("Invalid DID format: null", assertThrows(OblaBexException.class, () -> resolve(null, false)).getMessage());
    }

    @Test
    void adapterPastTheTimeoutIsInterrupted() throws Exception {
        CountDownLatch interrupted = new CountDownLatch(1);
        DIDAdapter hanging = new DIDAdapter() {
            @Override
            public String getName() { return "hanging-adapter"; }
            @Override
            public String getSupportedMethod() { return "hang"; }
            @Override
            public ResolutionResult resolve(String did) {
                try {
                    Thread.sleep(60_000);
                } catch (InterruptedException e) {
                    interrupted.countDown();
                }
                return null;
            }
        };
        // This registry holds only the hanging adapter, and init is called on it before the
        // resolver is built.
        AdapterRegistry registry = new AdapterRegistry(List.of(hanging));
        registry.init();
        ResolverConfig config = new ResolverConfig();
        // A 100 ms limit, far shorter than the adapter's one-minute sleep.
        config.setResolveTimeoutMs(100);
        UniversalResolver timed = new UniversalResolver(registry, new ResolutionCache(), config);

        ResolutionResult timedOut = timed.resolve(ResolutionRequest.builder().did("did:hang:x").build());
        assertEquals("notFound", timedOut.getResolutionMetadata().getError());
        // The latch reaching zero shows the timed-out task was interrupted.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS), "the timed-out task is cancelled");
        // This resolver was built outside the context, so the test shuts it down itself.
        timed.shutdown();
    }
}
