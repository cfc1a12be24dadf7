/*
 * Keeps a table from DID method name to adapter. init fills it at startup from every DIDAdapter
 * bean the container injects, and register and unregister can change it later. getAdapter looks up
 * by method name and returns an empty Optional on a miss. The table is a ConcurrentHashMap, so
 * lookups can run alongside registration, and a null method name throws NullPointerException.
 */
package top.oblabex.core.adapter;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 适配器注册表
 * 管理和分发所有DID适配器
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AdapterRegistry {
    
    /**
     * All DIDAdapter beans, injected through the Lombok-generated constructor and read only once,
     * in init.
     */
    private final List<DIDAdapter> didAdapters;
    
    private final Map<String, DIDAdapter> adapters = new ConcurrentHashMap<>();
    
    /**
     * 注册适配器
     * 
     * @param adapter DID适配器
     */
    public void registerAdapter(DIDAdapter adapter) {
        String method = adapter.getSupportedMethod();
        // A second adapter with the same method replaces the first without warning, so the last
        // one registered wins.
        adapters.put(method, adapter);
        log.info("Registered adapter for DID method '{}': {}", method, adapter.getName());
    }
    
    /**
     * 获取适配器
     * 
     * @param method DID方法名
     * @return 适配器（如果存在）
     */
    public Optional<DIDAdapter> getAdapter(String method) {
        return Optional.ofNullable(adapters.get(method));
    }
    
    /**
     * 获取所有支持的方法
     * 
     * @return 方法名集合
     */
    public Collection<String> getSupportedMethods() {
        // Returns a live view backed by the map, so it reflects later registrations and removals.
        return adapters.keySet();
    }
    
    /**
     * 获取所有适配器
     * 
     * @return 适配器集合
     */
    public Collection<DIDAdapter> getAllAdapters() {
        return adapters.values();
    }
    
    /**
     * 卸载适配器
     * 
     * @param method DID方法名
     */
    public void unregisterAdapter(String method) {
        adapters.remove(method);
        log.info("Unregistered adapter for DID method: {}", method);
    }
    
    /**
     * 初始化时注册所有适配器并记录数量
     */
    @PostConstruct
    public void init() {
        didAdapters.forEach(this::registerAdapter);
        log.info("AdapterRegistry initialized with {} adapters", adapters.size());
    }
}
