/*
 * Builds an IdentityCluster from one identity query response: the primary DID and its document,
 * plus each DID-typed associated identity that came with a document, each linked to the primary by
 * an alsoKnownAs relation. The cluster gets a new random UUID on every call, so aggregating the
 * same response twice gives two different cluster ids.
 */
package top.oblabex.core.identity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import top.oblabex.api.dto.identity.IdentityCluster;
import top.oblabex.api.dto.identity.IdentityQueryResponse;
import top.oblabex.api.enums.DidIdentifierType;
import top.oblabex.api.model.DidAlsoKnownAs;
import top.oblabex.api.model.DidDocument;

/**
 * 身份聚合器
 * 负责将查询结果聚合为身份簇
 */
@Slf4j
@Component
public class IdentityAggregator {
    
    /**
     * 将身份查询响应聚合为身份簇
     */
    public IdentityCluster aggregate(IdentityQueryResponse response, int maxDepth) {
        log.info("Aggregating identity cluster for primary DID: {}", response.getPrimaryDid());
        
        List<String> dids = new ArrayList<>();
        Map<String, DidDocument> documents = new HashMap<>();
        List<IdentityCluster.AlsoKnownAsInfo> relations = new ArrayList<>();
        
        // 添加主DID
        dids.add(response.getPrimaryDid());
        // The primary document is stored under the primary DID even if it is null, and dids starts
        // with that DID, so an associated entry equal to it is not added a second time.
        documents.put(response.getPrimaryDid(), response.getPrimaryDocument());
        
        // 添加关联身份
        for (DidAlsoKnownAs associated : response.getAlsoKnownAs()) {
            // Entries that are not DIDs or that lack a document are dropped entirely, with no
            // relation. The list must not be null, or the loop throws a NullPointerException.
            if (associated.getType() == DidIdentifierType.DID && associated.getDidDocument() != null) {
                String associatedDid = associated.getIdentifier();
                // A duplicate keeps the first document seen, but a relation is still added for
                // every occurrence, so relations can outnumber the extra DIDs.
                if (!dids.contains(associatedDid)) {
                    dids.add(associatedDid);
                    documents.put(associatedDid, associated.getDidDocument());
                }
                
                // 添加关系
                IdentityCluster.AlsoKnownAsInfo relation = 
                    IdentityCluster.AlsoKnownAsInfo.builder()
                        .fromDid(response.getPrimaryDid())
                        .toIdentifier(associatedDid)
                        .relationshipType("alsoKnownAs")
                        .verified(associated.isVerified())
                        .build();
                relations.add(relation);
            }
        }
        
        // 构建身份簇
        String clusterId = UUID.randomUUID().toString();
        log.info("Identity cluster created: {} with {} DIDs, {} relations", 
                clusterId, dids.size(), relations.size());
        
        return IdentityCluster.builder()
                .clusterId(clusterId)
                .dids(dids)
                .documents(documents)
                .relations(relations)
                .build();
    }
}
