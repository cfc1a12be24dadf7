/*
 * Keeps DID documents in process memory, keyed by the runtime-cache short DID, with a parallel map
 * of created and updated timestamps under the same keys. register and update write both maps,
 * resolve reads both, and delete removes from both, so a key's document and metadata are added and
 * removed together. Key-method identities are converted to the runtime-cache form with the same
 * key parameters, so they and runtime-cache identities reach the same entries. Nothing is kept
 * across a restart, and the two maps are written one after the other without a lock.
 */
package top.oblabex.core.widget.adapter;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.dto.registry.RegistryMetadata;
import top.oblabex.api.dto.registry.RegistryResult;
import top.oblabex.api.dto.resolver.DocumentMetadata;
import top.oblabex.api.dto.resolver.ResolutionMetadata;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidAlsoKnownAs;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.widget.DidAdapter;

/**
 * Runtime Cache Adapter - stores DID Documents in memory (non-persistent). This adapter is ideal
 * for testing, development, or temporary DID Document caching.
 *
 */
@Slf4j
public class RuntimeCacheAdapter implements DidAdapter {

  /**
   * ConcurrentHashMap allows concurrent single gets and puts, but a document and its metadata are
   * never written as one step.
   */
  private final Map<String, DidDocument> didStore = new ConcurrentHashMap<>();
  private final Map<String, DocumentMetadata> metadataStore = new ConcurrentHashMap<>();

  /**
   * Get the name of the adapter
   */
  @Override
  public String getName() {
    return "runtime-cache-adapter";
  }

  /**
   * Get the DID method ID supported by this adapter
   */
  @Override
  public DidMethod getSupportedMethod() {
    return DidMethod.RUNTIME_CACHE;
  }

  /**
   * Resolve DID Document from the runtime cache.
   */
  @Override
  public ResolutionResult resolve(DidIdentity identity) {
      if (identity == null) {
      	log.warn("Null identity object of DID document when resolving it!");
          return null;
      }
      
      DidMethod method = identity.getMethod();
      if (method == null) {
      	log.warn("Null method of DID identity when resolving it!");
          return null;
      }
      
      String shortDidRC = null;
      if (method.isKey()) {
  		// Same conversion as in IpfsAdapter.resolve: a key-method identity becomes the
  		// runtime-cache form, a runtime-cache identity is used as it is, and any other method
  		// gives null.
  		shortDidRC = identity.newIdentityOfKeyParamType(DidMethod.RUNTIME_CACHE).toShortDidString();
		} else if (method.isRuntimeCache()) {
			shortDidRC = identity.toShortDidString();
		} else {
    	log.warn("Not supported DID method[{}] for the adapter of runtime cache when resolving it!", method);
    	return null;
		}
      
      if (shortDidRC == null) {
      	log.warn("Null identity string of DID document when resolving it!");
        return null;
      }
    
    log.info("Resolving DID Document by the DID[{}] from runtime cache.", shortDidRC);
    long startTime = System.currentTimeMillis();

    // The two reads are separate, so a call landing between register's two puts can find a
    // document without metadata; the fallback below covers that.
    DidDocument document = this.didStore.get(shortDidRC);
    DocumentMetadata docMetadata = this.metadataStore.get(shortDidRC);

    // A missing document gives a notFound result rather than null, unlike the invalid-input cases
    // above.
    if (document == null) {
    	log.warn("DID Document with the DID[{}] was not found from runtime cache.", shortDidRC);
      return ResolutionResult.builder()
          .resolutionMetadata(
              ResolutionMetadata.builder()
                  .contentType("application/did+json")
                  .retrieved(Instant.now().toString())
                  .error("notFound")
                  .errorMessage("DID not found: " + shortDidRC)
                  .durationMs(System.currentTimeMillis() - startTime)
                  .build())
          .build();
    }

    if (docMetadata == null) {
      docMetadata = DocumentMetadata.builder().created(Instant.now().toString()).build();
    }

    log.info("DID Document with the ReadableId[{}] was resolved successfully from runtime cache.", document.getReadableId());
    return ResolutionResult.builder()
        .didDocument(document)
        .resolutionMetadata(
            ResolutionMetadata.builder()
                .contentType("application/did+json")
                .retrieved(Instant.now().toString())
                .durationMs(System.currentTimeMillis() - startTime)
                .build())
        .documentMetadata(docMetadata)
        .build();
  }

  /**
   * Register (store) DID Document into the runtime cache.
   */
  @Override
  public RegistryResult register(final DidDocument document) {
		if (document == null) {
      	log.warn("Null DID document when registering it!");
          return null;
      }
		
		DidIdentity identity = document.getId();
		if (identity == null) {
      	log.warn("Null identity object of DID document when registering it!");
          return null;
      }
      
      DidMethod method = identity.getMethod();
      if (method == null) {
      	log.warn("Null method of DID identity when registering it!");
          return null;
      }
      
      if (!method.isKey() && !method.isRuntimeCache()) {
      	log.warn("Not supported method[{}] of DID identity when registering it!", method);
          return null;
		} 
      
      String shortDidRC = null;
      // Same key choice as IpfsAdapter.register: an alias for this method with the same identifier
      // wins, otherwise the key is derived from the identity's key parameters.
      DidAlsoKnownAs aka = document.findAlsoKnownAsByMethod(DidMethod.RUNTIME_CACHE, identity.getIdentifier());
      if (aka != null) {
      	shortDidRC = aka.toShortDidString();
      }
      if (shortDidRC == null) {
  		shortDidRC = identity.newIdentityOfKeyParamType(DidMethod.RUNTIME_CACHE).toShortDidString();
      } 
      if (shortDidRC == null) {
      	log.warn("Null identity string of DID document when registering it!");
          return null;
      }
      
    long startTime = System.currentTimeMillis();

    log.info("Registering DID Document by the DID[{}] into runtime cache.", shortDidRC);
    // put replaces any earlier document under the key and the metadata is rebuilt too, so
    // registering again resets created to now; update keeps the original created time.
    this.didStore.put(shortDidRC, document);

    DocumentMetadata metadata =
        DocumentMetadata.builder()
            .created(Instant.now().toString())
            .updated(Instant.now().toString())
            .build();
    this.metadataStore.put(shortDidRC, metadata);

    log.info("DID Document with the ReadableId[{}] was registered successfully into runtime cache.", document.getReadableId());
    long durationMs = System.currentTimeMillis() - startTime;
    return RegistryResult.builder()
        .document(document)
        .metadata(
            RegistryMetadata.builder()
                .contentType("application/did+json")
                .submitted(Instant.now().toString())
                .durationMs(durationMs)
                .build())
        .build();
  }

  /**
   * Update DID Document in the runtime cache.
   */
  public ResolutionResult update(final DidDocument document) {
    // No null checks here: document and its id must be non-null, and the identity's method is not
    // checked, unlike register.
    long startTime = System.currentTimeMillis();
    
		DidIdentity identity = document.getId();
		
		String shortDidRC = null;
      DidAlsoKnownAs aka = document.findAlsoKnownAsByMethod(DidMethod.RUNTIME_CACHE, identity.getIdentifier());
      if (aka != null) {
      	shortDidRC = aka.toShortDidString();
      }
      if (shortDidRC == null) {
  		shortDidRC = identity.newIdentityOfKeyParamType(DidMethod.RUNTIME_CACHE).toShortDidString();
      } 
      if (shortDidRC == null) {
      	log.warn("Null identity string of DID document when updating it!");
          return null;
      }
      
    log.info("Updating DID Document by the DID[{}] into runtime cache.", shortDidRC);
    this.didStore.put(shortDidRC, document);

    DocumentMetadata existing = this.metadataStore.get(shortDidRC);
    // Metadata is refreshed only when an entry exists; updating a key that was never registered
    // stores the document with no metadata.
    if (existing != null) {
      this.metadataStore.put(
          shortDidRC,
          DocumentMetadata.builder()
              .created(existing.getCreated())
              .updated(Instant.now().toString())
              .build());
    }

    log.info("DID Document with the ReadableId[{}] was updated successfully into runtime cache.", document.getReadableId());
    long durationMs = System.currentTimeMillis() - startTime;
    // documentMetadata is the value read before the update, so its updated field shows the
    // previous time, and it is null when there was no entry.
    return ResolutionResult.builder()
        .didDocument(document)
        .resolutionMetadata(
            ResolutionMetadata.builder()
                .contentType("application/did+json")
                .retrieved(Instant.now().toString())
                .durationMs(durationMs)
                .build())
        .documentMetadata(existing)
        .build();
  }

  /**
   * Delete DID Document from the runtime cache.
   */
  public void delete(final DidIdentity identity) {
      // A key-method identity maps to the runtime-cache key under which register stores it, as in
      // resolve. Any other identity's own short form is used as the key.
      String shortDidRC = identity.getMethod().isKey()
          ? identity.newIdentityOfKeyParamType(DidMethod.RUNTIME_CACHE).toShortDidString()
          : identity.toShortDidString();
		
      // If the identity's own short form is null, the derived runtime-cache key is tried instead;
      // for a key-method identity this repeats the same derivation.
      if (shortDidRC == null) {
  		shortDidRC = identity.newIdentityOfKeyParamType(DidMethod.RUNTIME_CACHE).toShortDidString();
      } 
      if (shortDidRC == null) {
      	log.warn("Null identity string of DID document when deleting it!");
        return;
      }
      
    // Removing an absent key does nothing, so deleting twice does not fail and still logs success.
    this.didStore.remove(shortDidRC);
    this.metadataStore.remove(shortDidRC);
    log.info("DID Document was deleted successfully by the DID[{}] from runtime cache.", shortDidRC);
  }
}
