/*
 * Checks the alternative identifiers a DID document lists under alsoKnownAs and turns each into a
 * DidAlsoKnownAs result with a verification outcome. The public resolve overloads all lead to
 * resolveRecursive, which keeps a depth budget and a per-call visited set and then dispatches on
 * DidIdentifierType. DIDs go through UniversalResolver and the policy-based
 * verifyAssociationResult. Web-like and email identifiers fetch a well-known did.json and require
 * the DID it names to list them back, and telephone numbers are left pending. requirePublicHost
 * gates every HTTP fetch, both before the request and as the client's DNS, and failures during
 * resolution become result objects rather than exceptions.
 */
package top.oblabex.core.identity;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.stereotype.Component;

import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.DidIdentifierType;
import top.oblabex.api.enums.TrustVerificationPolicy;
import top.oblabex.api.enums.TrustVerificationResult;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidAlsoKnownAs;
import top.oblabex.api.model.DidDocument;
import top.oblabex.core.module.UniversalResolver;

/**
 * AlsoKnownAs（同一实体其他标识符）解析器
 * 
 * <p>本实现使用以下枚举类型：
 * 1. DidIdentifierType - AlsoKnownAs标识符类型
 * 2. TrustVerificationResult - 信任校验结果
 * 3. TrustVerificationPolicy - 信任验证策略
 * 
 * <p>按标识符类型处理：
 * <ul>
 *   <li>DID - 使用 UniversalResolver 解析并递归解析嵌套的 alsoKnownAs</li>
 *   <li>Web、GitHub、Twitter、Telegram、Keybase、LinkedIn - 请求 well-known did.json</li>
 *   <li>邮箱 - 请求邮箱域名下的 well-known did.json</li>
 *   <li>电话号码 - 返回待验证状态</li>
 * </ul>
 * </p>
 */
@Slf4j
@Component
public class AlsoKnownAsResolver {

    /**
     * Used both as the connect timeout and as the read timeout, so one fetch can take up to about
     * 10 s to connect plus 10 s between reads of the response.
     */
    private static final int HTTP_TIMEOUT_SECONDS = 10;
    private static final String WELL_KNOWN_DID_PATH = "/.well-known/did.json";
    /**
     * Depth budget for the overloads that take none; resolveRecursive stops with a FAILED_GENERAL
     * result once the budget it receives is 0 or less.
     */
    private static final int DEFAULT_MAX_DEPTH = 3;

    /**
     * Used for the DID branch and again by pointsBack, so one web or email check can cost an HTTP
     * fetch plus a DID resolution.
     */
    private final UniversalResolver resolver;
    private final OkHttpClient httpClient;

    /**
     * The resolver and HTTP client belong to this instance; Spring builds the bean through this
     * no-arg constructor. The client resolves host names through requirePublicHost and connects
     * only to the addresses it checked, and it does not follow redirects.
     */
    public AlsoKnownAsResolver() {
        this.resolver = new UniversalResolver(); 
        // The dns hook throws IllegalArgumentException for a rejected host from inside execute();
        // the web and email resolvers catch it like any other failure and report FAILED_GENERAL.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                .readTimeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                .followRedirects(false)
                .dns(this::requirePublicHost)
                .build();
    }
    
    /**
     * 从alsoKnownAs标识符字符串解析DID
     * @param alsoKnownAsStr alsoKnownAs标识符字符串
     * @return 解析结果，如果解析失败则返回包含验证失败信息的alsoKnownAs对象
     */
    public DidAlsoKnownAs resolve(String alsoKnownAsStr) throws OblaBexException {
        // A null or blank string never reaches parseFrom; the result carries the literal text
        // "null" as identifier, type UNKNOWN and FAILED_GENERAL. Anything parseFrom throws for
        // other input is not caught here and goes to the caller.
        if (alsoKnownAsStr == null || alsoKnownAsStr.trim().isEmpty()) {
            log.warn("Cannot resolve null or empty string");
            return createUnknownResult("null", TrustVerificationResult.FAILED_GENERAL);
        }
        DidAlsoKnownAs alsoKnownAs = DidAlsoKnownAs.parseFrom(alsoKnownAsStr);
        return resolve(alsoKnownAs);
    }

    /**
     * 从alsoKnownAs标识符字符串解析DID
     * @param alsoKnownAsStr alsoKnownAs标识符字符串
     * @param verificationPolicy 信任验证严格程度
     * @param maxDepth 最大递归深度
     * @return 解析结果，如果解析失败则返回包含验证失败信息的alsoKnownAs对象
     */
    public DidAlsoKnownAs resolve(String alsoKnownAsStr, TrustVerificationPolicy verificationPolicy, int maxDepth) throws OblaBexException{
        // Same guard as the one-argument overload; the caller's policy and depth then pass through
        // unchanged.
        if (alsoKnownAsStr == null || alsoKnownAsStr.trim().isEmpty()) {
            log.warn("Cannot resolve null or empty string");
            return createUnknownResult("null", TrustVerificationResult.FAILED_GENERAL);
        }
        DidAlsoKnownAs alsoKnownAs = DidAlsoKnownAs.parseFrom(alsoKnownAsStr);
        return resolve(alsoKnownAs, verificationPolicy, maxDepth);
    }
    
    /**
     * 解析alsoKnownAs标识符，获取对应的DID文档
     * 
     * @param alsoKnownAs alsoKnownAs标识符
     * @return 解析结果，如果解析失败则返回包含验证失败信息的alsoKnownAs对象
     */
    public DidAlsoKnownAs resolve(DidAlsoKnownAs alsoKnownAs) {
        // Only this overload guards against a null object; the three-argument overload throws a
        // NullPointerException when resolveRecursive reads the identifier or its text.
        if (alsoKnownAs == null) {
            log.warn("Cannot resolve null identifier");
            return createUnknownResult("null", TrustVerificationResult.FAILED_GENERAL);
        }
        
        // Defaults are the VERIFY_ALL policy and a depth budget of 3, so resolve(x) behaves like
        // resolve(x, VERIFY_ALL, 3).
        return resolve(alsoKnownAs, TrustVerificationPolicy.VERIFY_ALL, DEFAULT_MAX_DEPTH);
    }

    public DidAlsoKnownAs resolve(DidAlsoKnownAs alsoKnownAs, 
                    TrustVerificationPolicy verificationPolicy,
                    int maxDepth) {
        log.info("Resolving alsoKnownAs identifier: {}, trustPolicy: {}, maxDepth: {}", 
                alsoKnownAs, verificationPolicy, maxDepth);
        
        // A fresh set for each top-level call, so cycle detection covers one traversal only; two
        // separate calls for the same identifier both resolve it fully. Membership relies on
        // DidAlsoKnownAs equality.
        Set<DidAlsoKnownAs> visited = new HashSet<>();
        
        return resolveRecursive(alsoKnownAs, verificationPolicy, maxDepth, visited);
    }
    
    private DidAlsoKnownAs resolveRecursive(
            DidAlsoKnownAs alsoKnownAs, 
            TrustVerificationPolicy verificationPolicy,
            int remainingDepth, 
            Set<DidAlsoKnownAs> visited) {
        
        log.debug("Resolving alsoKnownAs identifier: {}, depth remaining: {}", 
                alsoKnownAs, remainingDepth);
        
        // Depth is checked before the visited set, so an identifier reached with no budget left is
        // reported but never marked visited. The result is typed UNKNOWN even when the input was a
        // DID.
        if (remainingDepth <= 0) {
            log.warn("Maximum recursion depth reached for identifier: {}", alsoKnownAs);
            return createUnknownResult(alsoKnownAs.getIdentifier(), TrustVerificationResult.FAILED_GENERAL);
        }
        
        // Catches cycles such as A listing B and B listing A: when B's document leads back to A, A
        // is already in the set and gets FAILED_GENERAL instead of a second resolution.
        if (visited.contains(alsoKnownAs)) {
            log.warn("Circular reference detected for identifier: {}", alsoKnownAs);
            return createUnknownResult(alsoKnownAs.getIdentifier(), TrustVerificationResult.FAILED_GENERAL);
        }
        
        // Marked before dispatch so that a document listing its own identifier is caught when the
        // nested identifiers are walked.
        visited.add(alsoKnownAs);
        
        // The type comes from the identifier's text form, not from any type field the object may
        // already carry.
        DidIdentifierType type = DidIdentifierType.fromIdentifier(alsoKnownAs.toString());
        DidAlsoKnownAs result;
        
        switch (type) {
            case DID:
                // The DID branch gets a budget one lower: with remainingDepth 3, resolveDid
                // receives 2 and hands each nested identifier a budget of 1.
                result = resolveDid(alsoKnownAs, verificationPolicy, remainingDepth - 1, visited);
                break;
            case EMAIL:
                result = resolveEmailIdentifier(alsoKnownAs.getIdentifier());
                break;
            case WEB:
            case GITHUB:
            case TWITTER:
            case TELEGRAM:
            case KEYBASE:
            case LINKEDIN:
                // All six web-like kinds use the identifier text itself as the base URL for the
                // did.json fetch.
                result = resolveWebIdentifier(alsoKnownAs.getIdentifier());
                break;
            case TELEPHONE:
                result = resolveTelephoneIdentifier(alsoKnownAs.getIdentifier());
                break;
            default:
                log.warn("Unsupported alsoKnownAs identifier type: {} for identifier: {}", 
                        type, alsoKnownAs);
                // Types with no branch come back NOT_APPLICABLE rather than FAILED_GENERAL, still
                // unverified and typed UNKNOWN.
                result = createUnknownResult(alsoKnownAs.getIdentifier(), TrustVerificationResult.NOT_APPLICABLE);
        }
        
        // Second walk over the nested identifiers, taken only when the result carries a document
        // and more than one level of budget remains; the web, email and telephone builders set no
        // document. With remainingDepth 3 for a DID, resolveDid has already walked the list with
        // budget 1, and this pass retries any still unvisited with budget 2. The values these
        // nested calls return are not kept: they add to visited and trigger resolutions, and the
        // method returns only the result for this identifier.
        if (result != null && result.getDidDocument() != null && remainingDepth > 1) {
            DidDocument document = result.getDidDocument();
            List<DidAlsoKnownAs> nestedIdentifiers = document.getAlsoKnownAs();
            
            if (nestedIdentifiers != null && !nestedIdentifiers.isEmpty()) {
                log.debug("Found {} nested alsoKnownAs identifiers for: {}", 
                        nestedIdentifiers.size(), alsoKnownAs);
                
                for (DidAlsoKnownAs nestedId : nestedIdentifiers) {
                    if (!visited.contains(nestedId)) {
                        resolveRecursive(nestedId, verificationPolicy, remainingDepth - 1, visited);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * 解析DID标识符
     * 使用UniversalResolver验证DID的存在性
     */
    private DidAlsoKnownAs resolveDid(
            DidAlsoKnownAs alsoKnownAs, 
            TrustVerificationPolicy trustVerificationPolicy,
            int remainingDepth, 
            Set<DidAlsoKnownAs> visited) {
        
        log.debug("Resolving DID identifier: {}, trustPolicy: {}, remainingDepth: {}", 
                alsoKnownAs, trustVerificationPolicy, remainingDepth);
        
        // Every failure in this branch, including exceptions from the resolver and from the
        // reverse-association lookups, ends in the catch below with FAILED_GENERAL and no
        // document.
        try {
            // 使用UniversalResolver解析DID
            ResolutionRequest request = ResolutionRequest.builder()
                    .did(alsoKnownAs.toFullDidString())
                    .forceRefresh(false)
                    .build();
            
            ResolutionResult result = resolver.resolve(request);
            DidDocument document = result.getDidDocument();
            
            // A resolution without a document yields FAILED_NOT_FOUND and skips both verification
            // and the nested walk.
            if (document == null) {
                log.warn("DID document not found for: {}", alsoKnownAs);
                return createDidResult(alsoKnownAs, null, TrustVerificationResult.FAILED_NOT_FOUND);
            }
            
            List<DidAlsoKnownAs> nestedIdentifiers = document.getAlsoKnownAs();
            
            // Verification runs before the nested walk, so its outcome depends only on this
            // document and on the documents pointsBack resolves, not on what the nested calls
            // find.
            TrustVerificationResult verificationResult = 
                verifyAssociationResult(document, trustVerificationPolicy);
            
            // remainingDepth has already been reduced by resolveRecursive, so a budget of 0 here
            // skips the walk; nested results are discarded and leave only their entries in
            // visited.
            if (remainingDepth > 0 && nestedIdentifiers != null) {
                for (DidAlsoKnownAs nestedIdentifier : nestedIdentifiers) {
                    if (!visited.contains(nestedIdentifier)) {
                        log.debug("Recursively resolving nested alsoKnownAs: {}", nestedIdentifier);
                        resolveRecursive(nestedIdentifier, trustVerificationPolicy, remainingDepth - 1, visited);
                    }
                }
            }

            // The document is returned even when verification failed; only the verified flag and
            // the result show the outcome.
            return createDidResult(alsoKnownAs, document, verificationResult);
            
        } catch (Exception e) {
            log.error("Failed to resolve DID in alsoKnownAs: {}", alsoKnownAs, e);
            return createDidResult(alsoKnownAs, null, TrustVerificationResult.FAILED_GENERAL);
        }
    }
    
    /**
     * 创建DID类型的结果对象
     */
    private DidAlsoKnownAs createDidResult(DidAlsoKnownAs did, DidDocument document, 
                                          TrustVerificationResult verificationResult) {
        // verified is derived from the outcome's isSuccess, so the two fields agree; linkedAt is
        // the current instant as ISO-8601 text.
        return DidAlsoKnownAs.builder()
                .identifier(did.getIdentifier())
                .method(did.getMethod())  // 传递method信息
                .type(DidIdentifierType.DID)
                .didDocument(document)
                .verified(verificationResult.isSuccess())
                .verificationResult(verificationResult)
                .linkedAt(Instant.now().toString())
                .build();
    }

    /**
     * 创建未知类型的结果对象
     */
    private DidAlsoKnownAs createUnknownResult(String identifier, 
                                              TrustVerificationResult verificationResult) {
        // Used for null input, depth exhaustion, cycles and unsupported types; the caller's
        // identifier is kept, but its original type is replaced by UNKNOWN.
        return DidAlsoKnownAs.builder()
                .identifier(identifier)
                .type(DidIdentifierType.UNKNOWN)
                .didDocument(null)
                .verified(false)
                .verificationResult(verificationResult)
                .linkedAt(Instant.now().toString())
                .build();
    }

    private DidAlsoKnownAs resolveWebIdentifier(String url) {
        log.debug("Resolving web identifier: {}", url);
        
        try {
            // The type is recomputed from the URL text, so the result keeps GITHUB, TWITTER and so
            // on rather than a generic WEB.
            DidIdentifierType type = DidIdentifierType.fromIdentifier(url);
            String wellKnownUrl = normalizeUrl(url) + WELL_KNOWN_DID_PATH;
            URI wellKnownUri = URI.create(wellKnownUrl);
            // The host check runs before any request (an address literal never reaches the client's
            // DNS lookup), and again on the addresses the client connects to. Its exceptions land
            // in the catch block and give FAILED_GENERAL.
            requirePublicHost(wellKnownUri.getHost());
            
            Request request = new Request.Builder()
                    .url(wellKnownUrl)
                    .get()
                    .build();
            
            Response response = httpClient.newCall(request).execute();
            // Reading the body also closes the response.
            String body = response.body().string();
            
            // Only an exact 200 counts, and its body must name a DID whose document lists this
            // identifier back. The client does not follow redirects, so a 3xx yields FAILED_SERVICE.
            boolean verified = response.code() == 200 && pointsBack(extractDidFromWellKnown(body), url);
            TrustVerificationResult verificationResult = verified ? 
                    TrustVerificationResult.VERIFIED_SERVICE : TrustVerificationResult.FAILED_SERVICE;
            
            return DidAlsoKnownAs.builder()
                    .identifier(url)
                    .type(type)
                    .verified(verified)
                    .verificationResult(verificationResult)
                    .linkedAt(Instant.now().toString())
                    .build();
            
        } catch (Exception ex) {
            log.debug("Failed to resolve web identifier: {}", url, ex);
            // Any exception, whether from building the URL, the host check, the fetch or the DID
            // lookups, gives FAILED_GENERAL; a reply that arrives but fails the checks gives
            // FAILED_SERVICE instead.
            return DidAlsoKnownAs.builder()
                    .identifier(url)
                    .type(DidIdentifierType.fromIdentifier(url))
                    .verified(false)
                    .verificationResult(TrustVerificationResult.FAILED_GENERAL)
                    .linkedAt(Instant.now().toString())
                    .build();
        }
    }
    
    /**
     * 解析邮箱标识符
     * 通过did.json发现验证
     */
    private DidAlsoKnownAs resolveEmailIdentifier(String email) {
        log.debug("Resolving email identifier: {}", email);
        
        try {
            String domain = email.substring(email.indexOf('@') + 1);
            String wellKnownUrl = "https://" + domain + WELL_KNOWN_DID_PATH;
            URI wellKnownUri = URI.create(wellKnownUrl);
            // Same pre-request host check as for web identifiers; a rejection falls to the catch
            // and gives FAILED_GENERAL.
            requirePublicHost(wellKnownUri.getHost());
            
            Request request = new Request.Builder()
                    .url(wellKnownUrl)
                    .get()
                    .build();
            
            Response response = httpClient.newCall(request).execute();
            String body = response.body().string();
            
            // As for web identifiers, the body must name a DID whose document lists this email back.
            boolean verified = response.code() == 200 && pointsBack(extractDidFromWellKnown(body), email);
            TrustVerificationResult verificationResult = verified ? 
                    TrustVerificationResult.VERIFIED_SERVICE : TrustVerificationResult.FAILED_SERVICE;
            
            return DidAlsoKnownAs.builder()
                    .identifier(email)
                    .type(DidIdentifierType.EMAIL)
                    .verified(verified)
                    .verificationResult(verificationResult)
                    .linkedAt(Instant.now().toString())
                    .build();
            
        } catch (Exception e) {
            log.debug("Failed to resolve email identifier: {}", email, e);
            return DidAlsoKnownAs.builder()
                    .identifier(email)
                    .type(DidIdentifierType.EMAIL)
                    .verified(false)
                    .verificationResult(TrustVerificationResult.FAILED_GENERAL)
                    .linkedAt(Instant.now().toString())
                    .build();
        }
    }
    
    /**
     * 解析电话号码标识符
     */
    private DidAlsoKnownAs resolveTelephoneIdentifier(String telephone) {
        // No network call and no use of the depth budget; the result is always unverified with
        // PENDING.
        log.debug("Resolving telephone identifier: {}", telephone);
        
        // 电话号码验证通常不直接
        // 这里返回未验证状态
        return DidAlsoKnownAs.builder()
                .identifier(telephone)
                .type(DidIdentifierType.TELEPHONE)
                .verified(false)
                .verificationResult(TrustVerificationResult.PENDING)
                .linkedAt(Instant.now().toString())
                .build();
    }
    
    /**
     * 根据反向关联和服务端点按策略计算信任校验结果
     */
    private TrustVerificationResult verifyAssociationResult(
            DidDocument document, 
            TrustVerificationPolicy trustVerificationPolicy) {
        
        if (document == null) {
            return TrustVerificationResult.FAILED_GENERAL;
        }
        
        // Both checks feed fromPolicyAndStatus, which decides how the policy weighs them; the
        // reverse check may resolve several DIDs and is the costly part.
        boolean reverseVerified = verifyReverseAssociation(document);
        boolean serviceValid = hasValidServiceEndpoint(document);

        return TrustVerificationResult.fromPolicyAndStatus(
                trustVerificationPolicy, 
                reverseVerified, 
                serviceValid
        );
    }
    
    /**
     * Reverse-verified only when another identity listed in alsoKnownAs points back: it resolves to
     * a document whose alsoKnownAs lists this document's DID.
     */
    private boolean verifyReverseAssociation(DidDocument document) {
        List<DidAlsoKnownAs> alsoKnownAs = document.getAlsoKnownAs();
        String did = document.toShortDidString();
        // Only DID-typed entries are tried, and an entry equal to this document's own short DID is
        // skipped. anyMatch stops at the first entry whose document lists this DID back, so
        // did:example:a listing did:example:b counts only if did:example:b's document lists
        // did:example:a.
        return alsoKnownAs != null && did != null && alsoKnownAs.stream()
                .filter(aka -> DidIdentifierType.fromIdentifier(aka.toString()) == DidIdentifierType.DID)
                .anyMatch(aka -> !did.equals(aka.toShortDidString()) && pointsBack(aka.toShortDidString(), did));
    }
    
    /**
     * Whether the DID resolves to a document whose alsoKnownAs lists the identifier (a short DID,
     * or the text of any other identifier). A null DID gives false.
     */
    private boolean pointsBack(String did, String identifier) {
        if (did == null) {
            return false;
        }
        // Uses cached resolution (forceRefresh false); an exception from the resolver is not
        // caught here and reaches the catch block of the calling resolve method.
        DidDocument document = resolver.resolve(ResolutionRequest.builder()
                .did(did)
                .forceRefresh(false)
                .build()).getDidDocument();
        return document != null && document.findAlsoKnownAsByShort(identifier) != null;
    }
    
    private boolean hasValidServiceEndpoint(DidDocument document) {
        if (document.getService() == null || document.getService().isEmpty()) {
            return false;
        }
        
        return document.getService().stream()
                .anyMatch(service -> 
                    service.getServiceEndpoint() != null && 
                    service.getServiceEndpoint().startsWith("https://")
                );
    }
    
    private boolean verifyAuthoritativeEndorsement(DidDocument document) {
        return verifyReverseAssociation(document);
    }
    
    /**
     * Every resolved address must be public; one private, loopback, link-local, multicast or
     * wildcard address rejects the host. A name that does not resolve throws UnknownHostException.
     * Returns the addresses checked: as the HTTP client's DNS it connects only to those, so a
     * second, different answer for the name is never used.
     */
    private List<InetAddress> requirePublicHost(String host) throws UnknownHostException {
        // A null or empty host, as from a URI without an authority, is rejected before any lookup.
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Missing host");
        }
        List<InetAddress> addresses = List.of(InetAddress.getAllByName(host));
        for (InetAddress address : addresses) {
            // The last clause covers the IPv6 unique local range fc00::/7: a first byte of 0xfd
            // masked with 0xfe gives 0xfc.
            if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                    || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isMulticastAddress()
                    || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                throw new IllegalArgumentException("Host resolves to a non-public address: " + host);
            }
        }
        return addresses;
    }
    
    private String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.replaceFirst("/$", "");
    }
    
    private String extractDidFromWellKnown(String content) {
        try {
            // A text search rather than a JSON parse: it returns the first "id" whose string value
            // starts with "did:", wherever that pair appears in the body. For {"id":
            // "did:web:example.com"} it returns did:web:example.com, and a body with no such pair
            // gives null.
            String pattern = "\"id\"\\s*:\\s*\"(did:[^\"]+)\"";
            java.util.regex.Pattern p = java.util.regex.Pattern.compile(pattern);
            java.util.regex.Matcher m = p.matcher(content);
            
            if (m.find()) {
                return m.group(1);
            }
        } catch (Exception e) {
            // A null body makes the matcher throw; this is logged and turns into null, which
            // pointsBack treats as not verified.
            log.debug("Failed to extract DID from well-known content", e);
        }
        
        return null;
    }
    
    /**
     * 解析并验证指定的alsoKnownAs标识符
     * 执行完整的验证流程
     */
    public DidAlsoKnownAs resolveWithFullVerification(DidAlsoKnownAs identifier) {
        log.info("Performing full verification for identifier: {}", identifier);
        // Same traversal as resolve, but under the STRICT policy with the default depth of 3.
        return resolve(identifier, TrustVerificationPolicy.STRICT, DEFAULT_MAX_DEPTH);
    }
    
    /**
     * 检查identifier1和identifier2是否相互关联
     * 用于验证alsoKnownAs关系
     */
    public boolean areAssociated(DidAlsoKnownAs identifier1, DidAlsoKnownAs identifier2) {
        // A budget of 1 resolves identifier1 alone: resolveDid gets 0, and the second nested walk
        // needs more than 1, so no nested identifiers are visited.
        DidAlsoKnownAs result1 = resolve(identifier1, TrustVerificationPolicy.VERIFY_ALL, 1);
        
        // Only a verified result with a document counts, so a web, email or telephone identifier1,
        // whose result is built without a document, gives false. The check is one-way: identifier2
        // must be listed in identifier1's document by DidAlsoKnownAs equality, and identifier2
        // itself is not resolved.
        if (result1 != null && result1.isVerified()) {
            DidDocument document1 = result1.getDidDocument();
            if (document1 != null && document1.getAlsoKnownAs() != null) {
                return document1.getAlsoKnownAs().contains(identifier2);
            }
        }
        
        return false;
    }
}
