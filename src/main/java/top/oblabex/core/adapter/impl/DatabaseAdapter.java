/*
 * Resolves DIDs of method db from two in-memory ConcurrentHashMaps keyed by the full DID string,
 * one for documents and one for their created/updated metadata. register, update and delete write
 * to both maps, and resolve reads from them. resolve returns a notFound result when no document is
 * stored and supplies a fresh created timestamp when a document has no metadata. At startup init
 * stores one sample document under did:db:example123 through register. Contents live only in
 * process memory.
 */
package top.oblabex.core.adapter.impl;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import top.oblabex.api.dto.resolver.DocumentMetadata;
import top.oblabex.api.dto.resolver.ResolutionMetadata;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.DidKeyType;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.adapter.DIDAdapter;

/**
 * 数据库DID适配器
 * 用于解析存储在数据库中的DID文档
 */
@Slf4j
@Component
public class DatabaseAdapter implements DIDAdapter {
    
    /**
     * Keys are full DID strings such as did:db:example123, not the segment after the method, so
     * resolve matches the DID exactly as passed.
     */
    private final Map<String, DidDocument> didStore = new ConcurrentHashMap<>();
    private final Map<String, DocumentMetadata> metadataStore = new ConcurrentHashMap<>();
    
    @PostConstruct
    public void init() {
        log.info("DatabaseAdapter initialized");
        addSampleData();
    }
    
    @Override
    public String getName() {
        return "database-adapter";
    }
    
    @Override
    public String getSupportedMethod() {
        return "db";
    }
    
    @Override
    public ResolutionResult resolve(String did) {
        log.debug("Resolving DID from database: {}", did);
        
        long startTime = System.currentTimeMillis();
        
        // 从"数据库"中查询
        DidDocument document = didStore.get(did);
        // The two maps are read separately without a lock, so a concurrent register or delete
        // between the reads can leave a document without metadata for this call.
        DocumentMetadata docMetadata = metadataStore.get(did);
        
        if (document == null) {
            return ResolutionResult.builder()
                    .resolutionMetadata(ResolutionMetadata.builder()
                            .contentType("application/did+json")
                            .retrieved(Instant.now().toString())
                            .error("notFound")
                            .errorMessage("DID not found: " + did)
                            .durationMs(System.currentTimeMillis() - startTime)
                            .build())
                    .build();
        }
        
        // Reached when a document was stored through update without a prior register, or when the
        // maps changed between the two reads. created is then the resolution time and updated
        // stays unset.
        if (docMetadata == null) {
            docMetadata = DocumentMetadata.builder()
                    .created(Instant.now().toString())
                    .build();
        }
        
        return ResolutionResult.builder()
                .didDocument(document)
                .resolutionMetadata(ResolutionMetadata.builder()
                        .contentType("application/did+json")
                        .retrieved(Instant.now().toString())
                        .durationMs(System.currentTimeMillis() - startTime)
                        .build())
                .documentMetadata(docMetadata)
                .build();
    }
    
    /**
     * 注册DID到数据库
     */
    public void register(String did, DidDocument document) {
        // Overwrites any existing entry for the DID. created and updated are both reset, each by
        // its own Instant.now call, so they can differ slightly.
        didStore.put(did, document);
        metadataStore.put(did, DocumentMetadata.builder()
                .created(Instant.now().toString())
                .updated(Instant.now().toString())
                .build());
        log.info("Registered DID: {}", did);
    }
    
    /**
     * 更新DID文档
     */
    public void update(String did, DidDocument document) {
        didStore.put(did, document);
        DocumentMetadata existing = metadataStore.get(did);
        // Keeps the original created time. If the DID was never registered, the document is still
        // stored but no metadata is written, so resolve later supplies created on the fly.
        if (existing != null) {
            metadataStore.put(did, DocumentMetadata.builder()
                    .created(existing.getCreated())
                    .updated(Instant.now().toString())
                    .build());
        }
        log.info("Updated DID: {}", did);
    }
    
    /**
     * 删除DID
     */
    public void delete(String did) {
        // Removing an absent DID changes neither map, but the removal is still logged.
        didStore.remove(did);
        metadataStore.remove(did);
        log.info("Deleted DID: {}", did);
    }
    
    /**
     * 添加示例数据
     */
    private void addSampleData() {
        // The sample key's id and controller match the DID it is stored under, and authentication
        // refers to the key by the same #keys-1 id.
        VerificationMethod vm = VerificationMethod.builder()
                .id("did:db:example123#keys-1")
                .type(DidKeyType.ED25519_VERIFICATION_KEY_2020)
                .controller("did:db:example123")
                .publicKeyMultibase("z6MkpTHR8VNsBxYAAWHut2Geadd9jSwuBV8xRoAnwWsdvktH")
                .build();
        
        DidDocument sampleDoc = DidDocument.builder()
                .id(DidIdentity.parseFrom("did:db:example123"))
                .verificationMethod(List.of(vm))
                .authentication(List.of("did:db:example123#keys-1"))
                .build();
        
        // Goes through register so the sample gets the same created and updated metadata as any
        // other registered DID.
        register("did:db:example123", sampleDoc);
        log.info("Sample DID registered: did:db:example123");
    }
}
