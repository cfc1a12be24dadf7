/*
 * Registers a DID document by checking the request and handing the document to the adapter picked
 * by the DID method. Invalid requests, and a DID that does not match the document, log a warning
 * and return null without throwing. When no adapter matches the method, a built error result
 * carrying a code, message and elapsed time is returned. Otherwise the adapter's own result is
 * returned unchanged.
 */
package top.oblabex.core.module;

import java.time.Instant;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.dto.registry.RegistryMetadata;
import top.oblabex.api.dto.registry.RegistryRequest;
import top.oblabex.api.dto.registry.RegistryResult;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.core.widget.DidAdapter;
import top.oblabex.core.widget.UnifiedAdapter;

/**
 * 统一数字身份注册中心。
 * <p>
 * 提供数字身份文档的注册功能，按DID方法选择对应的适配器完成注册。
 * </p>
 */
@Slf4j
public final class UniversalRegistry {

    private final UnifiedAdapter unifiedAdapter = UnifiedAdapter.getInstance();

    /**
     * 注册数字身份文档。
     * <p>
     * 通过请求中的DID方法所对应的适配器注册请求中的DID文档。
     * </p>
     *
     * @param request 注册请求对象。
     * @return 返回注册结果对象；若未找到对应的适配器，返回包含错误码、错误信息及耗时的结果；若请求参数无效或DID与文档不一致，返回{@code null}。
     */
    public RegistryResult regDocument(RegistryRequest request) {
        String shortDid = request.getDid();
        if (shortDid == null || shortDid.isEmpty()) {
            log.warn("Null or empty DID string when registering it!");
            return null;
        }
        DidMethod method = request.getMethod();
        if (method == null) {
            log.warn("Null DID method when registering it!");
            return null;
        }
        DidDocument document = request.getDocument();
        if (document == null) {
            log.warn("Null DID document when registering it!");
            return null;
        }
        // The match ignores case, so a request DID "ABC" is accepted for a document whose short
        // DID is "abc".
        String shortDidInDoc = document.toShortDidString();
        if (shortDidInDoc == null || !shortDidInDoc.equalsIgnoreCase(shortDid)) {
            log.warn("Inconsistent did to the one in DID document when registering it!");
            return null;
        }
        RegistryResult result;
        // The timer starts only after all checks pass. It is used only on the error path, so
        // durationMs there covers just the adapter lookup.
        long startTime = System.currentTimeMillis();
        log.info("Registering document for the DID[{}].", shortDid);
        // Adapters are looked up by method.getValue(), the method's string value, not by the enum
        // constant.
        Optional<DidAdapter> optAdapter = unifiedAdapter.getAdapter(method.getValue());
        if (optAdapter.isPresent()) {
            DidAdapter adapter = optAdapter.get();
            result = adapter.register(document);
        } else {
            result = createErrorResult("NotFoundAdapter", "Not found adapter with given method[" + method + "]!", startTime);
        }
        return result;
    }

    /**
     * 创建错误结果。
     * <p>
     * 当注册过程出现错误时，创建包含错误信息的结果对象。
     * </p>
     *
     * @param errorCode 错误码。
     * @param errorMessage 错误信息。
     * @param startTime 开始时间。
     * @return 包含错误信息的注册结果。
     */
    private RegistryResult createErrorResult(String errorCode, String errorMessage, long startTime) {
        // The result holds elapsed milliseconds and an ISO-8601 submitted time from
        // Instant.toString, taken when the error is built. The content type is fixed to the DID
        // JSON media type.
        long durationMs = System.currentTimeMillis() - startTime;
        
        return RegistryResult.builder()
                .metadata(RegistryMetadata.builder()
                        .contentType("application/did+json")
                        .submitted(Instant.now().toString())
                        .errorCode(errorCode)
                        .errorMessage(errorMessage)
                        .durationMs(durationMs)
                        .build())
                .build();
    }
}
