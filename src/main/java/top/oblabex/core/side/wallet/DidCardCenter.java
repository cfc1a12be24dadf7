/*
 * Builds a DidCard for a real-world identity in a fixed order. It turns the identity's string form
 * into a short DID, resolves that DID to a document, then decodes the document's master public
 * key. queryCard stops at the first missing piece: a null identity, no document, no encoded key,
 * or a key that cannot be decoded. The last three cases are logged before the exception is thrown.
 * Each instance creates its own translator, keyer and resolver and keeps no other state.
 */
package top.oblabex.core.side.wallet;

import java.security.PublicKey;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.exception.DidNotFoundException;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidPublicKey;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.api.util.LogFormatter;
import top.oblabex.core.module.UniversalKeyer;
import top.oblabex.core.module.UniversalResolver;
import top.oblabex.core.module.UniversalTranslator;

@Slf4j
public final class DidCardCenter {

    private final UniversalTranslator universalTranslator;
    private final UniversalKeyer universalKeyer;
    private final UniversalResolver universalResolver;

    public DidCardCenter() {
        this.universalTranslator = new UniversalTranslator();
        this.universalKeyer = new UniversalKeyer();
        this.universalResolver = new UniversalResolver();
    }

    /**
     * None of the three exceptions is declared, so all are unchecked and pass straight through to
     * callers such as the side classes.
     */
    public DidCard queryCard(final RidIdentity ridIdentity) {
        if (null == ridIdentity) {
            throw new DidIllegalArgumentException("Null RID!");
        }
        // The RID's toString form is the lookup key for the translator. The returned short DID is
        // not checked before it goes into the request.
        final String readableId = ridIdentity.toString();
        final String shortDid = universalTranslator.findDidByRid(readableId);

        // 使用默认参数
        final ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                .did(shortDid)
                .forceRefresh(false)
                .build();
        // 从解析器进行DID解析
        final ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);

        final DidDocument document = resolutionResult.getDidDocument();
        // The error names the short DID that was looked up, since there is no document to read an
        // id from.
        if (null == document) {
            log.error("The DID[{}] not found or cannot be resolved!", shortDid);
            throw new DidNotFoundException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        final String mbMcPublicKey = document.getMasterKeyMbMc();
        // The encoded key is checked before decoding, so a missing key and an undecodable key
        // raise distinct messages.
        if (null == mbMcPublicKey) {
            log.error("No public key of the DID[{}] from DID Document!", shortDid);
            throw new DidInvalidValueException("No public key of the DID from DID Document: " + shortDid);
        }

        // A null result from decodePublicKey is treated as a decode failure.
        final PublicKey publicKey = universalKeyer.decodePublicKey(mbMcPublicKey);
        if (null == publicKey) {
            log.error("Failed to decode publicKey string in MultiBase & MultiCodec: {}", mbMcPublicKey);
            throw new DidInvalidValueException("Failed to decode publicKey string in MultiBase & MultiCodec: " + mbMcPublicKey);
        }

        // The card's DID comes from the resolved document, not from shortDid. The card and the log
        // therefore show the id the document declares.
        final DidIdentity didIdentity = document.getId(); // 从DID文档中获取DID身份

        final String shortDidString = didIdentity.toShortDidString(); // DID文档解析出的DID身份字符串

        // Holds both the decoded key and its encoded string, plus the algorithm and multibase
        // values copied from the document's master key.
        final DidPublicKey didPublicKey = DidPublicKey.builder()
                .shortDid(shortDidString)
                .publicKey(publicKey) // 解码后的公钥
                .mbMcPublicKey(mbMcPublicKey) // 编码后的公钥
                .keyAlgorithm(document.getMasterKeyAlgorithm())
                .keyMultibase(document.getMasterKeyMultibase())
                .build();

        // Pairs the resolved DID and document with the RidIdentity the caller passed in.
        final DidCard card = DidCard.builder()
                .didIdentity(didIdentity)
                .ridIdentity(ridIdentity)
                .document(document) // DID文档
                .publicKey(didPublicKey) // DID公开的公钥
                .build();

        // The two gateway lines embed the document's CID. They only affect logging; the card is
        // returned as built.
        final String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Found card with DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                      >>> DID String: {}", shortDidString),
                LogFormatter.line("                                                                                                      >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                      > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );

        log.info(message);

        return card;
    }
}
