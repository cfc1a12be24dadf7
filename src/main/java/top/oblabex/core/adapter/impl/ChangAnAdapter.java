/*
 * Resolves DIDs of method changan. resolve takes the third colon-separated segment of the DID as
 * the identifier, asks the lookup helper for a document and wraps the outcome in a
 * ResolutionResult. A null document becomes a notFound result. A document becomes a success result
 * whose document metadata records the chain name, the configured chain id and the identifier. An
 * exception thrown inside the try becomes a resolutionError result. Every returned result carries
 * a duration measured from the start of resolve.
 */
package top.oblabex.core.adapter.impl;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import top.oblabex.api.dto.resolver.DocumentMetadata;
import top.oblabex.api.dto.resolver.ResolutionMetadata;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.model.DidDocument;
import top.oblabex.core.adapter.DIDAdapter;

/**
 * 长安链（ChangAn Chain）适配器
 * 用于解析长安链上的DID
 * 注意：链上查询尚未实现
 */
@Slf4j
@Component
public class ChangAnAdapter implements DIDAdapter {
    
    @Value("${oblabex.adapter.changan.endpoint:http://localhost:8081}")
    private String endpoint;
    
    @Value("${oblabex.adapter.changan.chain-id:}")
    private String chainId;
    
    @Override
    public String getName() {
        return "changan-adapter";
    }
    
    @Override
    public String getSupportedMethod() {
        return "changan";
    }
    
    @Override
    public ResolutionResult resolve(String did) {
        log.debug("Resolving DID on ChangAn blockchain: {}", did);
        
        // The start time is taken before parsing, so durationMs covers the whole call in every
        // result this method returns.
        long startTime = System.currentTimeMillis();
        
        // 从DID中提取标识符
        String identifier = extractIdentifier(did);
        
        // extractIdentifier runs above this try, so a malformed DID throws
        // IllegalArgumentException to the caller instead of becoming a resolutionError result.
        try {
            // 模拟从链上查询
            DidDocument document = queryFromBlockchain(identifier);
            
            if (document == null) {
                return createNotFoundResult(did, startTime);
            }
            
            Map<String, Object> methodMetadata = new HashMap<>();
            methodMetadata.put("blockchain", "changan");
            // chainId comes from configuration and is copied as is, so every DID resolved by this
            // adapter reports the same value.
            methodMetadata.put("chainId", chainId);
            methodMetadata.put("identifier", identifier);
            
            // created is stamped with the moment of resolution, not a time read from the chain, so
            // two resolutions of the same DID report different values.
            DocumentMetadata docMetadata = DocumentMetadata.builder()
                    .created(Instant.now().toString())
                    .method(methodMetadata)
                    .build();
            
            return ResolutionResult.builder()
                    .didDocument(document)
                    .resolutionMetadata(ResolutionMetadata.builder()
                            .contentType("application/did+json")
                            .retrieved(Instant.now().toString())
                            .durationMs(System.currentTimeMillis() - startTime)
                            .build())
                    .documentMetadata(docMetadata)
                    .build();
            
        } catch (Exception e) {
            log.error("Failed to resolve DID on ChangAn: {}", did, e);
            // Only the exception message is passed on, and it is null for exceptions built without
            // one.
            return createErrorResult(did, e.getMessage(), startTime);
        }
    }
    
    /**
     * 从DID中提取标识符
     */
    private String extractIdentifier(String did) {
        String[] parts = did.split(":");
        // String.split drops trailing empty segments, so did:changan: gives two parts and is
        // rejected. did:changan:abc:x gives four parts and returns abc, ignoring the rest.
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid ChangAn DID format: " + did);
        }
        return parts[2];
    }
    
    /**
     * 从区块链查询
     */
    private DidDocument queryFromBlockchain(String identifier) {
        // 尚未实现，始终返回null
        log.debug("Querying ChangAn blockchain for identifier: {}", identifier);
        return null;
    }
    
    /**
     * 创建未找到结果
     */
    private ResolutionResult createNotFoundResult(String did, long startTime) {
        // A not-found result has no didDocument and no documentMetadata, so callers must read the
        // outcome from resolutionMetadata.error.
        return ResolutionResult.builder()
                .resolutionMetadata(ResolutionMetadata.builder()
                        .contentType("application/did+json")
                        .retrieved(Instant.now().toString())
                        .error("notFound")
                        .errorMessage("DID not found on ChangAn: " + did)
                        .durationMs(System.currentTimeMillis() - startTime)
                        .build())
                .build();
    }
    
    /**
     * 创建错误结果
     */
    private ResolutionResult createErrorResult(String did, String errorMessage, long startTime) {
        // Has the same shape as the not-found result, but carries error resolutionError and the
        // caught exception's message.
        return ResolutionResult.builder()
                .resolutionMetadata(ResolutionMetadata.builder()
                        .contentType("application/did+json")
                        .retrieved(Instant.now().toString())
                        .error("resolutionError")
                        .errorMessage(errorMessage)
                        .durationMs(System.currentTimeMillis() - startTime)
                        .build())
                .build();
    }
}
