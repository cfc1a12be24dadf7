/*
 * Tests DID resolution through the adapter chain. A document is registered on IPFS through
 * UniversalRegistry and then resolved by a UniversalResolver, which is either made with new or
 * taken as a bean whose cache and timeout settings come from property strings. The tests cover
 * caching, the not-found message that lists adapters in the order they were tried, cancelling an
 * adapter call that runs past the timeout, the answers of the chain adapters, and single-instance
 * creation under concurrent first calls. Adapters live in the shared UnifiedAdapter singleton, so
 * a test that adds one removes it in a finally block. The translator test reuses the
 * package-visible race helper.
 */
package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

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
import top.oblabex.core.widget.adapter.RuntimeCacheAdapter;

/**
 * J17: resolution through the adapter chain.
 */
class UniversalResolverTest {

    /**
     * Builds a did:key document with one Ed25519 verification method and a holder RID. The
     * nanoTime suffixes keep identifiers unique, because registrations go into stores that other
     * tests and runs also use.
     */
    static DidDocument newDocument() {
        DidIdentity did = DidIdentity.builder().method(DidMethod.KEY).identifier("z6MkResolver" + System.nanoTime())
                .paramName("DsmKeyId").build();
        VerificationMethod vm = VerificationMethod.builder().id(did.toFullDidString())
                .type(DidKeyType.ED25519_VERIFICATION_KEY_2020).controller(did.toShortDidString())
                .publicKeyMultibase("z6MkpTHR8VNsDJ2UMgkP7dA9kfezoXrNq11bM2y1X1q8ZM6Z").build();
        return DidDocument.builder().id(did).verificationMethod(List.of(vm))
                .readableId(RidIdentity.newHolderIdentity("res" + System.nanoTime())).build();
    }

    /**
     * The instances that threads get when they all find no singleton yet and then wait for its lock,
     * as on concurrent first calls; the singleton in place before is put back afterwards.
     */
    static Set<Object> instancesOfConcurrentFirstCalls(Class<?> type, Supplier<?> getInstance) throws Exception {
        // The singleton is reached by reflection on a static field named uniqueInstance. If the
        // type does not declare that field, getDeclaredField throws NoSuchFieldException before
        // any state is changed.
        Field instance = type.getDeclaredField("uniqueInstance");
        instance.setAccessible(true);
        Object kept = instance.get(null);
        Set<Object> instances = ConcurrentHashMap.newKeySet();
        List<Thread> threads = new ArrayList<>();
        // Clearing the field makes every thread find no instance, as on a real first call.
        instance.set(null, null);
        try {
            // Holding the class monitor makes each thread wait at that lock after its first null
            // check, so all three compete to create the instance at the same moment.
            synchronized (type) {
                for (int i = 0; i < 3; i++) {
                    Thread thread = new Thread(() -> instances.add(getInstance.get()));
                    thread.start();
                    threads.add(thread);
                }
                for (Thread thread : threads) {
                    // Waits until each thread is blocked on the monitor, or has already finished,
                    // before releasing the lock. This stops any thread from creating the instance
                    // before the others have reached the lock.
                    while (thread.isAlive() && thread.getState() != Thread.State.BLOCKED) {
                        Thread.sleep(1);
                    }
                }
            }
            // The threads take the lock one after another once the block is left. The set holds
            // one element only if each later thread saw the instance the first one stored.
            for (Thread thread : threads) {
                thread.join();
            }
        } finally {
            // Restoring the earlier singleton in finally keeps later tests on the instance they
            // had, even if an exception is thrown.
            instance.set(null, kept);
        }
        return instances;
    }

    private static ResolutionResult resolve(UniversalResolver resolver, String did) {
        return resolver.resolve(ResolutionRequest.builder().did(did).build());
    }

    /** A resolver bean whose settings come from the given properties. */
    private static UniversalResolver configured(String... properties) {
        // TestPropertyValues writes the key=value strings into the context environment before
        // refresh, so the bean's settings are bound from them. The context closes when the method
        // returns, and the tests only call resolve on the returned bean.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            TestPropertyValues.of(properties).applyTo(context);
            context.registerBean(UniversalResolver.class);
            context.refresh();
            return context.getBean(UniversalResolver.class);
        }
    }

    /**
     * Registers the document with method IPFS through a new UniversalRegistry and returns the CID
     * from the result metadata.
     */
    private static String registerOnIpfs(DidDocument document) {
        RegistryResult registered = new UniversalRegistry().regDocument(RegistryRequest.builder()
                .did(document.toShortDidString()).document(document).method(DidMethod.IPFS).build());
        return registered.getMetadata().getCid();
    }

    @Test
    void documentOnIpfsResolvesByBothFormsAndUnknownDidIsNotFound() {
        DidDocument document = newDocument();
        String keyDid = document.toShortDidString();
        // The same identifier under the IPFS method, so the document can be looked up in both
        // forms.
        String ipfsDid = document.getId().newIdentityOfKeyParamType(DidMethod.IPFS).toShortDidString();
        String cid = registerOnIpfs(document);
        assertNotNull(cid);

        UniversalResolver resolver = new UniversalResolver();
        ResolutionResult byIpfs = resolve(resolver, ipfsDid);
        assertEquals(keyDid, byIpfs.getDidDocument().toShortDidString());
        assertEquals(cid, byIpfs.getDidDocument().getCid());
        assertEquals(ipfsDid, byIpfs.getResolutionMetadata().getDid());
        // The did:key form also resolves to the registered document, and its readable ID matches.
        ResolutionResult byKey = resolve(resolver, keyDid);
        assertEquals(document.getReadableId(), byKey.getDidDocument().getReadableId());
        // Getting back the very same result object shows the cache answered the second lookup, not
        // the chain.
        assertSame(byKey, resolve(resolver, keyDid), "a second resolution comes from the cache");

        String unknown = "did:key:z6MkUnknown" + System.nanoTime();
        // An unknown did:key goes through the whole chain and ends with the notFound error.
        ResolutionResult notFound = resolve(resolver, unknown);
        assertNull(notFound.getDidDocument());
        assertEquals("notFound", notFound.getResolutionMetadata().getError());
        // every adapter of the chain was reached
        assertEquals("DID not found in any adapter. Tried: [runtime-cache-adapter, ipfs-adapter, "
                + "fisco-bcos-adapter, changan-adapter, ethereum-adapter]",
                notFound.getResolutionMetadata().getErrorMessage());
        // For a did:fisco identifier the FISCO BCOS adapter leads the list and the others follow
        // in the default order.
        ResolutionResult onChain = resolve(resolver, "did:fisco:0xUnknown" + System.nanoTime());
        assertTrue(onChain.getResolutionMetadata().getErrorMessage().endsWith(
                "Tried: [fisco-bcos-adapter, runtime-cache-adapter, ipfs-adapter, changan-adapter, ethereum-adapter]"));
    }

    @Test
    void disabledOrExpiredCacheResolvesAgain() {
        DidDocument document = newDocument();
        registerOnIpfs(document);
        // One setting turns the cache off and the other gives it a zero-second lifetime. Either
        // way, a second resolution must build a new result.
        for (String setting : List.of("oblabex.resolver.cache.enabled=false", "oblabex.resolver.cache.ttl.seconds=0")) {
            UniversalResolver resolver = configured(setting);
            ResolutionResult first = resolve(resolver, document.toShortDidString());
            assertNotNull(first.getDidDocument());
            assertNotSame(first, resolve(resolver, document.toShortDidString()), setting);
        }
    }

    @Test
    void adapterCallPastTheTimeoutIsCancelled() throws Exception {
        CountDownLatch interrupted = new CountDownLatch(1);
        // Adds an adapter for the DB method whose resolve sleeps for a minute and counts the latch
        // down only if it is interrupted.
        UnifiedAdapter.getInstance().registerAdapter(new DidAdapter() {
            public String getName() {
                return "hanging-adapter";
            }

            public DidMethod getSupportedMethod() {
                return DidMethod.DB;
            }

            public ResolutionResult resolve(DidIdentity did) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException ex) {
                    interrupted.countDown();
                }
                return null;
            }

            public RegistryResult register(DidDocument document) {
                return null;
            }
        });
        try {
            UniversalResolver resolver = configured("oblabex.resolver.timeout.ms=300");
            // With a 300 ms timeout the resolver gives up on the sleeping adapter and reports
            // notFound.
            assertEquals("notFound", resolve(resolver, "did:db:zHanging" + System.nanoTime())
                    .getResolutionMetadata().getError());
            // The latch reaching zero shows the timed-out call was interrupted, not just left
            // running.
            assertTrue(interrupted.await(5, TimeUnit.SECONDS), "the timed-out adapter call is cancelled");
        } finally {
            // Unregistering by method value keeps the hanging adapter out of the shared chain for
            // other tests.
            UnifiedAdapter.getInstance().unregisterAdapter(DidMethod.DB.getValue());
        }
    }

    @Test
    void chainAdaptersAnswerNotFoundAndAcceptRegistrations() {
        DidDocument document = newDocument();
        // Each row pairs a method value with the exact not-found message its adapter gives.
        for (String[] expected : new String[][] {
                {"fisco", "DID not found on FISCO BCOS: did:fisco:0xAB"},
                {"changan", "DID not found on ChangAn: did:changan:0xAB"},
                {"ethr", "DID not found on Ethereum: did:ethr:0xAB"}}) {
            // orElseThrow fails the test if no adapter is registered for that method value.
            DidAdapter adapter = UnifiedAdapter.getInstance().getAdapter(expected[0]).orElseThrow();
            ResolutionResult result = adapter.resolve(DidIdentity.parseFrom("did:" + expected[0] + ":0xAB"));
            assertNull(result.getDidDocument());
            assertEquals("notFound", result.getResolutionMetadata().getError());
            assertEquals(expected[1], result.getResolutionMetadata().getErrorMessage());
            // These adapters accept a registration, hand back the same document object and set no
            // error code.
            RegistryResult registered = adapter.register(document);
            assertSame(document, registered.getDocument());
            assertNull(registered.getMetadata().getErrorCode());
        }
    }

    @Test
    void concurrentFirstCallsShareOneAdapterChain() throws Exception {
        // Exactly one adapter chain exists after three concurrent first calls.
        assertEquals(1, instancesOfConcurrentFirstCalls(UnifiedAdapter.class, UnifiedAdapter::getInstance).size());
    }

    @Test
    void keyDidDeletesTheRuntimeCacheEntryItRegistered() {
        DidDocument document = newDocument();
        RuntimeCacheAdapter adapter = new RuntimeCacheAdapter();
        adapter.register(document);
        // Deleting by the document's DidIdentity removes the entry that register stored, so a
        // later resolve reports notFound.
        adapter.delete(document.getId());
        assertEquals("notFound", adapter.resolve(document.getId()).getResolutionMetadata().getError());
    }
}
