/*
 * Serves DID documents for the IPFS method by turning an identity into an IPFS short DID and
 * handing upload, download and pinning to a UnifiedAccessor built in the constructor. resolve and
 * register follow the same shape: early checks on null input or an unsupported method return null,
 * while failures after timing has started come back as result objects whose metadata carries an
 * error code and message. Both record a start time, so success and error results alike report
 * elapsed milliseconds. exists is a lighter check that downloads the document and only reports
 * whether one came back.
 */
package top.oblabex.core.widget.adapter;

import java.time.Instant;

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
import top.oblabex.api.util.LogFormatter;
import top.oblabex.core.widget.DidAdapter;
import top.oblabex.core.widget.UnifiedAccessor;

/**
 * Did Adapter via the IPFS service
 */
@Slf4j
public class IpfsAdapter implements DidAdapter {

    /**
     * Assigned only in the constructor; each public operation checks it for null first and answers
     * with a serviceNotAvailable error (or false in exists) instead of calling it.
     */
    private UnifiedAccessor unifiedAccessor;
	
	public IpfsAdapter() {
		this.unifiedAccessor = new UnifiedAccessor();
	}

    /**
     * Get the name of the adapter
     */
    @Override
    public String getName() {
        return "ipfs-adapter";
    }

    /**
     * Get the DID method ID supported by this adapter
     */
    @Override
    public DidMethod getSupportedMethod() {
        return DidMethod.IPFS;
    }

    /**
     * Resolve DID Document from IPFS.
     */
	@Override
	public ResolutionResult resolve(DidIdentity identity) {
        // Invalid input returns null rather than an error result, so callers must handle both a
        // null result and a result whose metadata holds an error.
        if (identity == null) {
        	log.warn("Null identity object of DID document when resolving it!");
            return null;
        }
        
        DidMethod method = identity.getMethod();
        if (method == null) {
        	log.warn("Null method of DID identity when resolving it!");
            return null;
        }
        
        String shortDid = null;
        // A key-method identity is rewritten into the IPFS method with the same key parameters,
        // and an IPFS identity is used as it is, so both kinds end up as an IPFS short DID; any
        // other method is rejected with null.
        if (method.isKey()) {
    		shortDid = identity.newIdentityOfKeyParamType(DidMethod.IPFS).toShortDidString();
		} else if (method.isIpfs()) {
			shortDid = identity.toShortDidString();
		} else {
        	log.warn("Not supported DID method[{}] for the IPFS adapter when resolving it!", method);
        	return null;
		}
        
        if (shortDid == null) {
        	log.warn("Null identity string of DID document when resolving it!");
            return null;
        }
        
        log.info("Resolving DID Document by the DID[{}] from the IPFS.", shortDid);
        // The clock starts after the input checks, so durationMs in every result, error or not,
        // covers the lookup and not validation.
        long startTime = System.currentTimeMillis();

        // Check if unifiedAccessor is available
        if (this.unifiedAccessor == null) {
        	log.warn("Universal holder of Did Document is not available when resolving it!");
            return createErrorResolutionResult("serviceNotAvailable", 
                    "Universal holder of Did Document is not available", startTime);
        }

        try {
            // Use unifiedAccessor to find DID document by short DID
            DidDocument didDocument = this.unifiedAccessor.idaDownload(shortDid);
            
            // A null document is reported as notFound; only an exception reaching the catch below
            // gives internalError.
            if (didDocument == null) {
            	log.error("DID Document with the DID[{}] was not found from the IPFS.", shortDid);
                return createErrorResolutionResult("notFound", 
                        "DID Document not found for DID: " + shortDid, startTime);
            }

            // This check is only diagnostic: a document that does not list the requested short DID
            // is still returned as resolved.
            DidAlsoKnownAs aka = didDocument.findAlsoKnownAsByShort(shortDid);
            if (aka == null) {
            	log.warn("DID Document not contains {}", shortDid);
            }

            // Measured before the log message is built, so the reported duration leaves out
            // logging.
            long durationMs = System.currentTimeMillis() - startTime;
            
            // Log at INFO level - resolved successfully
            String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Document resolved successfully from IPFS for the RID: {}", didDocument.getReadableId()),
                LogFormatter.line("                                                                                                           >>> with the DID: {}", didDocument.toShortDidString()),
                LogFormatter.line("                                                                                                           >>>> and the CID: {}", didDocument.getCid()),
                LogFormatter.line("                                                                                                           > by spending ms: {}", durationMs)
            );
            
            log.info(message);

            // created and updated are both set to the moment of resolution, not read from the
            // stored document, so they cannot tell a caller when the document was first
            // registered.
            return ResolutionResult.builder()
                    .didDocument(didDocument)
                    .resolutionMetadata(ResolutionMetadata.builder()
                            .contentType("application/did+json")
                            .retrieved(Instant.now().toString())
                            .durationMs(durationMs)
                            .build())
                    .documentMetadata(DocumentMetadata.builder()
                            .created(Instant.now().toString())
                            .updated(Instant.now().toString())
                            .build())
                    .build();

        } catch (Exception e) {
        	// Any exception from the download or the logging becomes an internalError result
        	// carrying its message, so resolve does not throw past this point.
        	log.error("Unexpected error resolving the DID[{}] from the IPFS: {}", shortDid, e.getMessage(), e);
            return createErrorResolutionResult("internalError", 
                            "Internal error: " + e.getMessage(), startTime);
        }
	}

	/**
	* Register (store) DID Document into IPFS.
	*/
	@Override
	public RegistryResult register(DidDocument document) {
		// register uses the same null-return rule as resolve: null document, identity or method,
		// or a method other than key or IPFS.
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
        
        if (!method.isKey() && !method.isIpfs()) {
        	log.warn("Not supported method[{}] of DID identity when registering it!", method);
            return null;
		} 
        
		String shortDid = null;
		// An alsoKnownAs entry for the IPFS method with the same identifier is preferred; only if
		// there is none, or it gives no string, is the IPFS form derived from the identity's key
		// parameters. A key-method document that already lists an IPFS alias therefore reports
		// that alias.
		DidAlsoKnownAs aka = document.findAlsoKnownAsByMethod(DidMethod.IPFS, identity.getIdentifier());
		if (aka != null) {
			shortDid = aka.toShortDidString();
		}
		if (shortDid == null) {
    		shortDid = identity.newIdentityOfKeyParamType(DidMethod.IPFS).toShortDidString();
		} 
        if (shortDid == null) {
        	log.warn("Null identity string of DID document when registering it!");
            return null;
        }
        
        long startTime = System.currentTimeMillis();
        
		log.info("Registering DID Document by the DID[{}] into the IPFS.", shortDid);
        
        // Check if unifiedAccessor is available
        if (this.unifiedAccessor == null) {
        	log.warn("Universal holder of Did Document is not available when registering it!");
            return createErrorRegistryResult("serviceNotAvailable",
                    "Universal holder of Did Document is not available", startTime);
        }
        
        // The short DID worked out above is used only in log lines; the accessor receives the
        // whole document and decides how it is stored and mapped.
        try {
            // Use unifiedAccessor to upload document
            String cid = this.unifiedAccessor.idaUpload(document);
            
            // A null or blank CID counts as a failed upload and becomes an uploadFailed result,
            // and pinning is not attempted.
            if (cid == null || cid.trim().isEmpty()) {
            	log.error("Failed to upload DID Document: CID is empty");
                return createErrorRegistryResult("uploadFailed", 
                        "Failed to upload DID Document: CID is empty", startTime);
            }

    		String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Document registered successfully into IPFS for the RID: {}", document.getReadableId()),
                LogFormatter.line("                                                                                                             >>>> with the DID: {}", shortDid),
                LogFormatter.line("                                                                                                             >>>>> and the CID: {}", cid),
                LogFormatter.line("                                                                                                             >IPFS Gateway URL: https://ipfs.io/ipfs/{}", cid),
                LogFormatter.line("                                                                                                             Local Gateway URL: http://localhost:8080/ipfs/{}", cid)
            );
            
            log.info(message);
            
            // Pinning runs in its own try, so a pin failure only logs a warning and the result
            // still reports success with the CID.
            try {
            	this.unifiedAccessor.idaPinByCid(cid);
                log.info("DID Document was pinned successfully by the CID[{}] in the IPFS.", cid);
            } catch (Exception e) {
                // Log but don't fail - pinning is optional
                log.warn("Failed to pin content, but registration succeeded: {}", e.getMessage());
            }

            // This duration includes the upload, the logging and the pin attempt.
            long durationMs = System.currentTimeMillis() - startTime;	
			return RegistryResult.builder() 
				  	.document(document) 
				    .metadata(RegistryMetadata.builder() 
				    		.cid(cid) 
				    		.contentType("application/did+json")
				    		.submitted(Instant.now().toString()) 
				    		.durationMs(durationMs) 
				    		.build()) 
				    .build(); 
  
        } catch (Exception e) {
        	// Error results built from here carry no document and no CID, only the code, message
        	// and duration.
        	log.error("Unexpected error registering DID Document to IPFS: {}", e.getMessage(), e);
            return createErrorRegistryResult("internalError", 
                    "Internal error: " + e.getMessage(), startTime);
        }
    }

    /**
     * Quick check if a DID exists in IPFS.
     * 
     * @param shortDid the short DID to check
     * @return true if DID exists
     */
    public boolean exists(String shortDid) {
        // Unlike resolve, no method or format check is done here; the string goes straight to the
        // accessor.
        if (this.unifiedAccessor == null) {
        	log.warn("Universal holder of Did Document is not available when checking its existing.");
            return false;
        }
        
        // Any exception counts as not existing, so false does not tell an absent document from a
        // store that could not be reached.
        try {
            DidDocument document = this.unifiedAccessor.idaDownload(shortDid);
            boolean exists = document != null;
            log.debug("Checked if the DID[{}] exists {} in the IPFS.", shortDid, exists ? "" : "or not ");
            return exists;
        } catch (Exception e) {
            log.debug("DID does not exist or cannot be accessed: {}", shortDid);
            return false;
        }
    }

    /**
     * Only resolution metadata is set, so didDocument and documentMetadata stay unset. durationMs
     * is measured from the caller's startTime: a start at 1000 ms and a call at 1042 ms gives 42.
     */
    private ResolutionResult createErrorResolutionResult(String errorCode, String errorMessage, long startTime) {
        long durationMs = System.currentTimeMillis() - startTime;
        return ResolutionResult.builder()
                .resolutionMetadata(ResolutionMetadata.builder()
                        .contentType("application/did+json")
                        .retrieved(Instant.now().toString())
                        .error(errorCode)
                        .errorMessage(errorMessage)
                        .durationMs(durationMs)
                        .build())
                .build();
    }

    /**
     * Registry counterpart of the helper above; the code goes into errorCode rather than error.
     */
    private RegistryResult createErrorRegistryResult(String errorCode, String errorMessage, long startTime) {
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
