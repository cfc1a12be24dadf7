package top.oblabex.core.adapter;

import java.util.Map;

import top.oblabex.api.dto.resolver.ResolutionResult;

/**
 * DID方法适配器接口
 * 用于支持不同的DID方法
 */
public interface DIDAdapter {
    
    /**
     * 获取适配器名称
     * 
     * @return 适配器名称
     */
    String getName();
    
    /**
     * 获取支持的DID方法
     * 
     * @return DID方法标识符（如：ethr、fisco、changan、db等）
     */
    String getSupportedMethod();
    
    /**
     * 解析DID
     * 
     * @param did 要解析的DID
     * @return 解析结果
     */
    ResolutionResult resolve(String did);
    
    /**
     * 检查适配器是否健康
     * 
     * @return <code>true</code> 如果适配器工作正常
     */
    default boolean isHealthy() {
        // Adapters that do not override this always report healthy.
        return true;
    }
    
    /**
     * 获取配置信息
     * 
     * @return 配置Map
     */
    default Map<String, Object> getConfig() {
        // Map.of() is immutable, so callers cannot add entries to the default config.
        return Map.of();
    }
    
    /**
     * 支持批量解析
     * 
     * @return <code>true</code> 如果支持批量操作
     */
    default boolean supportsBatch() {
        return false;
    }
}
