package top.oblabex.core.widget.accessor;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.storage.IpfsDidDocumentStorage;
import top.oblabex.core.widget.UnifiedMapper;
import top.oblabex.core.widget.UnifiedValidator;

/**
 * Document on the IPFS Service Accessor
 */
@Slf4j
public class IpfsDocumentAccessor {

	private IpfsDidDocumentStorage didDocumentService = new IpfsDidDocumentStorage();
	
    private final UnifiedMapper unifiedMapper;
    
    private final UnifiedValidator unifiedValidator; 
	
	public IpfsDocumentAccessor() {
        this.unifiedMapper = UnifiedMapper.getInstance();
        this.unifiedValidator = new UnifiedValidator();
    }

    /**
     * Upload a DID document and store its CID mapping.
     * 
     * @param didDocument The DID document to upload
     * @return The CID of the uploaded document, or the null if failed
     */
	public String upload(DidDocument didDocument) {
		// A failed validation throws instead of returning null, so invalid input and upload
		// failure reach callers in different ways.
		boolean passed = this.unifiedValidator.ddvValidate(didDocument);
        
        if (!passed) {
        	log.warn("Invalid DID Document when uploading its document into the IPFS!");
            throw new OblaBexException("Invalid DID Document!");
        }
		
        String cid = null;
        
        String shortDid = didDocument.toShortDidString();
        try {
			cid = this.didDocumentService.upload(didDocument);		
	        didDocument.setCid(cid);
	        
            // The format check only logs. A CID that fails it is still stored on the document,
            // mapped and returned.
            if (!isValidCidFormat(cid)) {
            	log.warn("Invalid CID[{}] format when uploading its document into the IPFS.", cid);
            }
            // Registering the mapping runs after the upload. If it fails, null is returned as for a
            // failed upload, since the document could not be found by its DID.
            if (!this.unifiedMapper.dcmRegister(cid, shortDid)) {
                throw new OblaBexException("Failed to store the mapping between CID[" + cid + "] and DID[" + shortDid + "]");
            }
            log.info("The mapping between CID[{}] and DID[{}] was stored into the RocksDB.", cid, shortDid);
	        
		} catch (Exception e) {
			log.error("Failed to upload DID document by the DID[{}]: ", shortDid, e);
			cid = null;
		}
	        
        return cid;
	}
	
	/**
	 * Download a DID document by its short DID.
	 */
	public DidDocument download(String shortDid) {
        // A blank DID is treated as "nothing to fetch" and returns null. A non-blank DID in the
        // wrong form throws instead.
        if (shortDid == null || shortDid.trim().isEmpty()) {
        	log.warn("Null or empty DID string when downloading it!");
            return null;
        }
        
        if (!DidIdentity.isShortDid(shortDid)) {
			throw new OblaBexException("Illegal short DID: " + shortDid);
		}
		
        DidDocument didDocument = null;
        String cid = null;
        try {
	        // Retrieve CID from RocksDB
	        cid = this.unifiedMapper.dcmResolveCid(shortDid);
	        
	        if (cid == null || cid.trim().isEmpty()) {
            	log.warn("Missing CID by the DID[{}] when downloading its document from the IPFS.", shortDid);
                return null;
            }
            	            
            if (!isValidCidFormat(cid)) {
            	log.warn("Invalid CID[{}] format when downloading its document from the IPFS.", cid);
            }
            
            // If the storage returns no document, setCid throws NullPointerException. The catch
            // below then turns that into a null result.
            didDocument = this.didDocumentService.download(cid);
            didDocument.setCid(cid);
        } catch (Exception e) {
        	log.error("Failed to download DID document by the DID[{}] and its CID[{}]: ", shortDid, cid, e);
		}
        return didDocument;
	}
	
	/**
	 * Pin a DID document by its short DID or CID.
	 */
	public boolean pin(String shortDidOrCid, boolean isDid) throws IOException {
		if (isDid) {
			if (shortDidOrCid == null || shortDidOrCid.trim().isEmpty()) {
				log.warn("Null or empty DID string when pining it!");
				return false;
	        }
			
			if (!DidIdentity.isShortDid(shortDidOrCid)) {
				throw new OblaBexException("Illegal short DID: " + shortDidOrCid);
			}
		}
		
        String cid = null;
        try {
			// Only the DID path resolves through the stored mapping. A missing mapping gives false
			// before the storage is called.
			if (isDid) {
				// Retrieve CID from RocksDB
				cid = this.unifiedMapper.dcmResolveCid(shortDidOrCid);
				
				if (cid == null || cid.trim().isEmpty()) {
					log.warn("Missing CID by the DID[{}] when pining its document in the IPFS.", shortDidOrCid);
					return false;
				}
				
	            if (!isValidCidFormat(cid)) {
	            	log.warn("Invalid CID[{}] format when pining its document in the IPFS.", cid);
	            }
			} else {
				cid = shortDidOrCid;
			}
			
			this.didDocumentService.pinDocument(cid);
			return true;
		} catch (Exception e) {
			log.error("Failed to pin DID document by the DID[{}] and its CID[{}]: ", shortDidOrCid, cid, e);
		}
        return false;
	}


	/**
	 * Unpin a DID document by its short DID or CID.
	 */
	public boolean unpin(String shortDidOrCid, boolean isDid) {
		if (isDid) {
			if (shortDidOrCid == null || shortDidOrCid.trim().isEmpty()) {
				log.warn("Null or empty DID string when unpining it!");
		        return false;
		    }
			
			if (!DidIdentity.isShortDid(shortDidOrCid)) {
				throw new OblaBexException("Illegal short DID: " + shortDidOrCid);
			}
		}
		
        String cid = null;
        try {
			if (isDid) {
				// Retrieve CID from RocksDB
				cid = this.unifiedMapper.dcmResolveCid(shortDidOrCid);
				
				if (cid == null || cid.trim().isEmpty()) {
					log.warn("Missing CID by the DID[{}] when unpining its document in the IPFS.", shortDidOrCid);
					return false;
				}
				
	            if (!isValidCidFormat(cid)) {
	            	log.warn("Invalid CID[{}] format when unpining its document in the IPFS.", cid);
	            }
			} else {
				cid = shortDidOrCid;
			}
			
			this.didDocumentService.unpinDocument(cid);
			return true;
		} catch (Exception e) {
			log.error("Failed to unpin DID document by the DID[{}] and its CID[{}]: ", shortDidOrCid, cid, e);
		}
        return false;
	}


	/**
	 * Check if a DID document is pinned by its short DID.
	 */
	public boolean isPinned(String shortDid) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
        	log.warn("Null or empty DID string when isPinned!");
            return false;
        }
        
        if (!DidIdentity.isShortDid(shortDid)) {
			throw new OblaBexException("Illegal short DID: " + shortDid);
		}
		
        boolean ret = false;
        String cid = null;
        try {
	        // Retrieve CID from RocksDB
	        cid = this.unifiedMapper.dcmResolveCid(shortDid);
	        
	            
	        if (cid == null || cid.trim().isEmpty()) {
            	log.warn("Missing CID by the DID[{}] when checking if existed its document in the IPFS.", shortDid);
                return false;
            }
	            
	        if (!isValidCidFormat(cid)) {
            	log.warn("Invalid CID[{}] format when checking if existed its document in the IPFS.", cid);
            }
	            
            ret = this.didDocumentService.isPinned(cid);
        } catch (Exception e) {
    		log.error("Failed to check if DID document is available by the DID[{}] and its CID[{}]: ", shortDid, cid, e);
		}
        
        return ret;
	}


    /**
     * Validate CID format.
     * 
     * @param cid CID to validate
     * @return true if valid format, false otherwise
     */
    private boolean isValidCidFormat(String cid) {
        if (cid == null || cid.trim().isEmpty()) {
            return false;
        }
        
        // Basic CID validation (starts with Qm for CIDv0 or specific prefixes for CIDv1)
        if (cid.startsWith("Qm") && cid.length() == 46) {
            return true; // CIDv0
        }
        
        // Anything else passes if it is 32 to 150 ASCII letters or digits. For example, a
        // 46-character string not starting with "Qm" passes, and a 20-character one fails.
        return cid.matches("^[a-zA-Z0-9]{32,150}$"); // Basic alphanumeric validation
    }

}
