/*
 * Starts a local HTTP server on a free port that echoes each request's method, path, query, body
 * and X-H6 header as JSON, or answers 418 for paths ending in /fail. Against this server the tests
 * drive DidWebApiCaller's synchronous and asynchronous calls, the holder network handler and the
 * interchange handler. A last test checks the DID, RID and empty-value argument checks shared by
 * the handler and service bases. The server is static and shared: it starts once before all tests
 * and stops after them.
 */
package top.oblabex.core.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidApiCallException;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.core.handler.api.DidWebApiCaller;
import top.oblabex.core.handler.api.DidWebApiResponse;
import top.oblabex.core.module.UniversalTranslator;
import top.oblabex.core.service.DidServiceExtended;

/**
 * J26: web API calls against a local HTTP server, and the argument checks of the handler and
 * service bases.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class WebApiHandlerTest {

    /** The request sent: fields become a JSON body or query parameters. */
    public static class Ask {
        /**
         * Jackson writes these public fields; the tests expect name before count in both JSON
         * bodies and query strings.
         */
        public String name;
        public int count;

        Ask(String name, int count) {
            this.name = name;
            this.count = count;
        }
    }

    /** The server's echo of what reached it. */
    public static class Echo {
        /**
         * Public fields let Jackson fill this class from the server's JSON reply.
         */
        public String method;
        public String path;
        public String query;
        public String body;
        public String header;
    }

    /**
     * One mapper serves both the server, to write echoes, and the assertions, to parse an echoed
     * body back.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static HttpServer server;
    private static String baseUrl;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and baseUrl is built from the bound port once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] reply;
            int status;
            if (path.endsWith("/fail")) {
                status = 418;
                reply = "teapot refuses".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 200;
                reply = MAPPER.writeValueAsBytes(Map.of(
                        "method", exchange.getRequestMethod(),
                        "path", path,
                        "query", String.valueOf(exchange.getRequestURI().getQuery()),
                        "body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                        "header", String.valueOf(exchange.getRequestHeaders().getFirst("X-H6"))));
            }
            // The reply length is known in advance, so it is sent as a fixed Content-Length.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // baseUrl ends in a slash; the tests join paths onto it both with and without a leading
        // slash.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    @Test
    void callerSendsBodiesAndQueriesAndReadsRepliesAndErrors() throws Exception {
        // The header map given at creation goes with each request, as the echoed header "yes"
        // shows.
        DidWebApiCaller<Ask, Echo> caller = DidWebApiCaller.create(baseUrl, Echo.class, Map.of("X-H6", "yes"));
        Ask ask = new Ask("alice smith", 2);

        // GET turns the request object's fields into query parameters. "items" without a leading
        // slash still reaches /items, and getQuery returns the decoded form, so the space appears
        // as a space.
        Echo get = caller.get("items", ask).getData();
        assertEquals("GET", get.method);
        assertEquals("/items", get.path);
        assertEquals("name=alice smith&count=2", get.query);
        assertEquals("yes", get.header);

        DidWebApiResponse<Echo> post = caller.post("/items", ask);
        assertTrue(post.isSuccess());
        assertEquals(200, post.getStatusCode());
        assertEquals("POST", post.getData().method);
        // The POST body is compared as a parsed map, while the PUT check below compares the exact
        // JSON text.
        assertEquals(Map.of("name", "alice smith", "count", 2), MAPPER.readValue(post.getData().body, Map.class));

        Echo put = caller.put("/items/1", ask).getData();
        assertEquals("PUT", put.method);
        assertEquals("{\"name\":\"alice smith\",\"count\":2}", put.body);

        Echo delete = caller.delete("/items/1", ask).getData();
        assertEquals("DELETE", delete.method);
        assertEquals("name=alice smith&count=2", delete.query);
        // Delete without a request object sends no query at all.
        assertEquals("null", caller.delete("/items/1").getData().query);

        // Each async call returns a future; the 20-second bound makes a hang fail here rather than
        // running into the class-wide 60-second timeout.
        assertEquals("GET", caller.getAsync("/a", ask).get(20, TimeUnit.SECONDS).getData().method);
        assertEquals("null", caller.getAsync("/a").get(20, TimeUnit.SECONDS).getData().query);
        assertEquals("POST", caller.postAsync("/a", ask).get(20, TimeUnit.SECONDS).getData().method);
        assertEquals("PUT", caller.putAsync("/a", ask).get(20, TimeUnit.SECONDS).getData().method);
        assertEquals("DELETE", caller.deleteAsync("/a", ask).get(20, TimeUnit.SECONDS).getData().method);
        assertEquals("DELETE", caller.deleteAsync("/a").get(20, TimeUnit.SECONDS).getData().method);

        // An error status is returned rather than thrown: isSuccess is false, the status is kept,
        // the body text becomes the error message and there is no data.
        DidWebApiResponse<Echo> error = caller.post("/fail", ask);
        assertFalse(error.isSuccess());
        assertEquals(418, error.getStatusCode());
        assertEquals("teapot refuses", error.getErrorMessage());
        assertNull(error.getData());
    }

    /**
     * This minimal subclass lets the test construct the holder network base with a relying-party
     * URL and a certifier URL.
     */
    static class HolderNet extends DidHolderNetHandler {
        HolderNet(String relyingerBaseUrl, String certifierBaseUrl) {
            super(relyingerBaseUrl, certifierBaseUrl);
        }
    }

    static class Interchange extends DidHandlerInterchange {
        Interchange() {
            super(DidSideEnd.RELYINGER);
        }
    }

    @Test
    void handlersReachTheServerAndRaiseErrorReplies() {
        Ask ask = new Ask("bob", 7);
        HolderNet holder = new HolderNet(baseUrl + "rp", baseUrl + "ca");
        // The relying-party base ends in "rp", so the path "login" is echoed as /rp/login, which
        // shows a slash is put between them.
        assertEquals("/rp/login", holder.relyingerApiPost(ask, "login", Echo.class).path);
        assertEquals("PUT", holder.relyingerApiPut(ask, "/login", Echo.class).method);
        assertEquals("name=bob&count=7", holder.relyingerApiGet(ask, "/login", Echo.class).query);
        // This overload sends the given header map; the certifier call below sends a different
        // value for the same header.
        assertEquals("yes", holder.relyingerApiGet(ask, "/login", Echo.class, Map.of("X-H6", "yes")).header);
        Echo certifierPost = holder.certifierApiPost(ask, "/challenge", Echo.class, Map.of("X-H6", "ca"));
        assertEquals("/ca/challenge", certifierPost.path);
        assertEquals("ca", certifierPost.header);
        assertEquals("PUT", holder.certifierApiPut(ask, "/challenge", Echo.class).method);
        assertEquals("GET", holder.certifierApiGet(ask, "/challenge", Echo.class).method);
        // Unlike the raw caller, handler methods throw DidApiCallException on an error reply, with
        // the server's body text as the message.
        DidApiCallException refused = assertThrows(DidApiCallException.class,
                () -> holder.certifierApiPost(ask, "/fail", Echo.class));
        assertEquals("teapot refuses", refused.getMessage());

        Interchange interchange = new Interchange();
        // A null header map is accepted here, and apiGet below also takes an empty one.
        assertEquals("POST", interchange.apiPost(baseUrl, ask, "/x", Echo.class, null).method);
        assertEquals("{\"name\":\"bob\",\"count\":7}", interchange.apiPut(baseUrl, ask, "/x", Echo.class, null).body);
        assertEquals("name=bob&count=7", interchange.apiGet(baseUrl, ask, "/x", Echo.class, Map.of()).query);
        assertThrows(DidApiCallException.class, () -> interchange.apiGet(baseUrl, ask, "/fail", Echo.class, null));
        // A blank base URL, a null request and an empty path each fail with
        // DidIllegalArgumentException.
        assertThrows(DidIllegalArgumentException.class, () -> interchange.apiPost(" ", ask, "/x", Echo.class, null));
        assertThrows(DidIllegalArgumentException.class, () -> interchange.apiPut(baseUrl, null, "/x", Echo.class, null));
        assertThrows(DidIllegalArgumentException.class, () -> holder.relyingerApiGet(ask, "", Echo.class));
    }

    static class Standalone extends DidHandlerStandalone {
        Standalone() {
            super(DidSideEnd.HOLDER);
        }
    }

    static class SimStandalone extends DidHandlerSimStandalone {
        SimStandalone() {
            super(DidSideEnd.HOLDER);
        }
    }

    /** The service base lives in another package: a caller's subclass opens its checks. */
    static class Extended extends DidServiceExtended {
        Extended() {
            super(DidSideEnd.CERTIFIER);
        }

        /**
         * These wrappers let the test call the service base's checks from this package.
         */
        String translate(String shortDidOrRid) {
            return translateRid(shortDidOrRid);
        }

        void shortDid(String did) {
            checkShortDid(did);
        }

        void fullDid(String did) {
            checkFullDid(did);
        }

        void notEmpty(String value) {
            checkStringIfEmpty(value, "value");
        }
    }

    @Test
    void argumentChecksOfHandlerAndServiceBases() {
        // A RID registered through a new UniversalTranslator is seen by the handlers below, so
        // registrations are shared; the nanoTime tag keeps this run's DID and RID from clashing
        // with earlier ones.
        String tag = String.valueOf(System.nanoTime());
        String did = "did:key:z6MkH6Web" + tag;
        String rid = "rid:holder:h6-web-" + tag;
        assertTrue(new UniversalTranslator().registerRidByDid(rid, did));
        String unknownRid = "rid:holder:h6-none-" + tag;

        Standalone standalone = new Standalone();
        Interchange interchange = new Interchange();
        Extended extended = new Extended();
        // In all three bases, a registered RID translates to its DID, a DID passes through
        // unchanged, blank or null input gives null, and an unregistered RID throws
        // DidInvalidValueException.
        assertEquals(did, standalone.translateRid(rid));
        assertEquals(did, interchange.translateRid(rid));
        assertEquals(did, extended.translate(rid));
        assertEquals(did, standalone.translateRid(did));
        assertEquals(did, interchange.translateRid(did));
        assertEquals(did, extended.translate(did));
        assertNull(standalone.translateRid(" "));
        assertNull(interchange.translateRid(null));
        assertNull(extended.translate(""));
        assertThrows(DidInvalidValueException.class, () -> standalone.translateRid(unknownRid));
        assertThrows(DidInvalidValueException.class, () -> interchange.translateRid(unknownRid));
        assertThrows(DidInvalidValueException.class, () -> extended.translate(unknownRid));

        SimStandalone simStandalone = new SimStandalone();
        HolderNet holder = new HolderNet(baseUrl, baseUrl);
        // checkRid accepts a registered RID and throws for a DID or an unknown RID.
        standalone.checkRid(rid);
        simStandalone.checkRid(rid);
        assertThrows(DidInvalidValueException.class, () -> standalone.checkRid(did));
        assertThrows(DidInvalidValueException.class, () -> simStandalone.checkRid("rid:nobody:x"));
        // A short DID has no fragment, while a full DID has one after '#'. Each check accepts its
        // own form and rejects the other form, a RID, null and the bare "did:".
        for (Runnable ok : new Runnable[] {
                () -> standalone.checkShortDid(did), () -> simStandalone.checkShortDid(did),
                () -> interchange.checkShortDid(did), () -> holder.checkShortDid(did),
                () -> extended.shortDid(did), () -> standalone.checkFullDid(did + "#DsmKeyId"),
                () -> simStandalone.checkFullDid(did + "#DsmKeyId"), () -> interchange.checkFullDid(did + "#DsmKeyId"),
                () -> holder.checkFullDid(did + "#DsmKeyId"), () -> extended.fullDid(did + "#DsmKeyId")}) {
            ok.run();
        }
        for (Executable bad : new Executable[] {
                () -> standalone.checkShortDid(rid), () -> simStandalone.checkShortDid(did + "#k"),
                () -> interchange.checkShortDid(null), () -> holder.checkShortDid("did:"),
                () -> extended.shortDid(did + "#k"), () -> standalone.checkFullDid(did),
                () -> simStandalone.checkFullDid(did), () -> interchange.checkFullDid(rid),
                () -> holder.checkFullDid(did), () -> extended.fullDid(null)}) {
            assertThrows(DidInvalidValueException.class, bad);
        }
        // A blank string and a null object raise DidIllegalArgumentException rather than
        // DidInvalidValueException.
        assertThrows(DidIllegalArgumentException.class, () -> extended.notEmpty(" "));
        assertThrows(DidIllegalArgumentException.class, () -> holder.checkObjectIfEmpty(null, "x"));
    }
}
