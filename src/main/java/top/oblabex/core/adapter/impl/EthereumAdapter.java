/*
 * Resolves DIDs of method ethr. It takes the third colon-separated segment of the DID as the
 * address, asks the lookup helper for a document and turns the outcome into a ResolutionResult. A
 * null document becomes a notFound result. A document becomes a success result whose metadata
 * names the chain, the configured RPC URL and the address. An exception inside the try becomes a
 * resolutionError result. Every returned result reports elapsed milliseconds since resolve began.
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
 * 以太坊DID适配器
 * 用于解析以太坊区块链上的DID（did:ethr）
 * 注意：链上查询尚未实现
 */
@Slf4j
@Component
public class EthereumAdapter implements DIDAdapter {
    
    @Value("${oblabex.adapter.ethereum.rpc-url:https://mainnet.infura.io/v3/demo}")
    private String rpcUrl;
    
    @Override
    public String getName() {
        return "ethereum-adapter";
    }
    
    @Override
    public String getSupportedMethod() {
        return "ethr";
    }
    
    @Override
    public ResolutionResult resolve(String did) {
        log.debug("Resolving DID on Ethereum: {}", did);
        
        // Taken before address extraction, so durationMs covers parsing, lookup and result
        // building.
        long startTime = System.currentTimeMillis();
        
        // 从DID中提取地址
        // did:ethr:0x1234567890abcdef1234567890abcdef12345678
        String address = extractAddress(did);
        
        // The address is extracted above this try, so a DID with fewer than three segments throws
        // IllegalArgumentException to the caller rather than producing a resolutionError result.
        try {
            // 模拟查询
            DidDocument document = queryFromBlockchain(address);
            
            if (document == null) {
                return createNotFoundResult(did, startTime);
            }
            
            Map<String, Object> methodMetadata = new HashMap<>();
            methodMetadata.put("blockchain", "ethereum");
            // The configured RPC URL is copied into the document metadata, so it appears in every
            // successful result returned to callers.
            methodMetadata.put("rpcUrl", rpcUrl);
            methodMetadata.put("identifier", address);
            
            // created is the resolution time, not a value read from the chain, so repeated
            // resolutions of one DID differ.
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
            log.error("Failed to resolve DID on Ethereum: {}", did, e);
            // e.getMessage() may be null, in which case the error result carries no message text.
            return createErrorResult(did, e.getMessage(), startTime);
        }
    }
    
    /**
     * 从DID中提取地址
     */
    private String extractAddress(String did) {
        String[] parts = did.split(":");
        // split drops trailing empty strings, so did:ethr: yields only two parts and is rejected.
        // did:ethr:a:b yields four parts and returns a, so any later segments are ignored.
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid Ethereum DID format: " + did);
        }
        return parts[2]; // 0x地址
    }
    
    /**
     * 从区块链查询
     */
    private DidDocument queryFromBlockchain(String address) {
        // 尚未实现，始终返回null
        log.debug("Querying Ethereum for address: {}", address);
        return null;
    }
    
    /**
     * 创建未找到结果
     */
    private ResolutionResult createNotFoundResult(String did, long startTime) {
        // Sets no didDocument or documentMetadata. The notFound code in resolutionMetadata is the
        // only signal of the outcome.
        return ResolutionResult.builder()
                .resolutionMetadata(ResolutionMetadata.builder()
                        .contentType("application/did+json")
                        .retrieved(Instant.now().toString())
                        .error("notFound")
                        .errorMessage("DID not found on Ethereum: " + did)
                        .durationMs(System.currentTimeMillis() - startTime)
                        .build())
                .build();
    }
    
    /**
     * 创建错误结果
     */
    private ResolutionResult createErrorResult(String did, String errorMessage, long startTime) {
        // Mirrors the not-found builder, but uses error code resolutionError and the message of
        // the caught exception.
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
