package top.oblabex.core.storage;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.model.DidDocument;
import top.oblabex.core.storage.facility.IpfsContentFacility;

/**
 * IPFS-based DID Document Storage Implementation.
 *
 * <p>This implementation uses IPFS (InterPlanetary File System) underlying toolkits
 * via {@link IpfsContentFacility} to store DID documents.
 * The CID (Content Identifier) returned can be used to retrieve the DID Document
 * from the IPFS network.</p>
 *
 * <h3>Characteristics:</h3>
 * <ul>
 *   <li>Stores read-only DID documents</li>
 *   <li>Immutable and tamper-evident</li>
 *   <li>Supports pinning to prevent garbage collection</li>
 * </ul>
 *
 */
@Slf4j
public class IpfsDidDocumentStorage {
    /**
     * The reusable content facility
     */
    private final IpfsContentFacility contentFacility = IpfsContentFacility.getInstance();

    /**
     * Uploads an object to the IPFS via the content facility, calculates
     * its CID (Content Identifier) and return it.
     *
     * @param didDocument the DID Document to store
     * @return the CID of the stored document
     * @throws IOException in case of IPFS network failure
     */
    public String upload(DidDocument didDocument) throws IOException {
        // A null document is reported as an IOException, so callers that only handle IOException
        // still see it.
        if (didDocument == null) {
            throw new IOException("Null DID Document!");
        }

        // Both values are only for the log lines; either may stay null and is then logged as
        // "null".
        String did = null, rid = null;
        if (didDocument.getId() != null) {
            did = didDocument.getId().toShortDidString();
        }
        if (didDocument.getReadableId() != null) {
            rid = didDocument.getReadableId().toString();
        }

        log.debug("Uploading DID Document[did={}, readableId={}] into the IPFS.",
                did, rid);

        // The returned CID is derived from the uploaded content, so identical documents always
        // give the same CID.
        String cid = contentFacility.uploadObject(didDocument);
        // The CID is set only after the upload, so it is never part of the content it identifies;
        // the caller's object is changed in place.
        didDocument.setCid(cid);

        log.debug("DID Document[did={}, readableId={}] uploaded successfully into the IPFS!",
                did, rid);
        log.debug("CID of DID Document: {}", cid);

        return cid;
    }

    /**
     * Downloads a DID Document from the IPFS via the content facility
     * by using the specified CID.
     *
     * @param cid the CID of stored DID Document
     * @return the downloaded DID Document object
     * @throws IOException in case of IPFS network failure
     */
    public DidDocument download(String cid) throws IOException {
        log.debug("Downloading DID Document by the CID[{}] from the IPFS.", cid);

        // The result is returned as-is, including null when the facility yields none.
        DidDocument didDocument = contentFacility.downloadObject(cid, DidDocument.class);

        String did = null, rid = null;
        // Both ids must be present for either to be logged; a document with only an id logs
        // did=null.
        if (didDocument != null && didDocument.getId() != null && didDocument.getReadableId() != null) {
            did = didDocument.getId().toShortDidString();
            rid = didDocument.getReadableId().toString();
        }

        log.debug("DID Document[did={}, readableId={}] downloaded successfully by the CID[{}] from the IPFS.",
                did, rid, cid);

        return didDocument;
    }

    /**
     * Pins the DID Document to prevent garbage collection
     * by using the content facility.
     *
     * @param cid the CID of DID Document to pin
     * @throws IOException if pinning fails
     */
    public void pinDocument(String cid) throws IOException {
        this.contentFacility.pinContent(cid);

        log.debug("DID Document pinned successfully by the CID[{}] in the IPFS.", cid);
    }

    /**
     * Removes the pin for the DID Document
     * by using the content facility.
     *
     * @param cid the CID of DID Document to unpin
     * @throws IOException if unpinning fails
     */
    public void unpinDocument(String cid) throws IOException {
        this.contentFacility.unpinContent(cid);

        log.debug("DID Document unpinned successfully by the CID[{}] in the IPFS.", cid);
    }

    /**
     * Checks if the DID Document is pinned
     * by using the content facility.
     *
     * @param cid the CID of the DID Document
     * @return true if pinned, false otherwise
     */
    public boolean isPinned(String cid) {
        // Unlike the other operations, this declares no IOException.
        boolean isPinned = this.contentFacility.isPinned(cid);

        log.debug("DID Document is {} pinned successfully by the CID[{}] in the IPFS.", isPinned ? "" : "not ", cid);

        return isPinned;
    }
}
