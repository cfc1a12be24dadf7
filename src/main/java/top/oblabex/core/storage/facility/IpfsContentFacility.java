/*
 * Wraps an IPFS client as a lazily created singleton that connects to the host and port read from
 * IpfsConfig on the first getInstance call. Uploads write JSON to a temporary local file, add that
 * file to IPFS, return the base58 hash of the first resulting node as the CID and then delete the
 * file; objects are first serialized by a shared ObjectMapper with indented output. Downloads
 * fetch raw bytes by CID and can decode them as UTF-8 JSON into a given class. Pin methods add,
 * remove, check and list recursive pins by CID.
 */
package top.oblabex.core.storage.facility;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.ipfs.api.IPFS;
import io.ipfs.api.MerkleNode;
import io.ipfs.api.NamedStreamable;
import io.ipfs.multihash.Multihash;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.core.config.IpfsConfig;

/**
 * IPFS Content Storage Facility
 */
@Slf4j
public class IpfsContentFacility {
    
    /**
     * Built once in the private constructor, so later changes to IpfsConfig do not reach the
     * existing instance.
     */
    private final IPFS ipfs;
    private final ObjectMapper objectMapper;
    /**
     * Set lazily in getInstance; the synchronized method keeps concurrent first calls from
     * building two instances.
     */
    private static IpfsContentFacility uniqueInstance;

    /**
     * 构建Content Facility of IPFS
     */
    private IpfsContentFacility() {
        String host = IpfsConfig.host;
        int port = IpfsConfig.port;
        this.ipfs = new IPFS(host, port);
        this.objectMapper = new ObjectMapper();
        // Indented output changes the uploaded bytes, and therefore the CID, compared with compact
        // JSON of the same object.
        this.objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        log.info("Content Facility of IPFS initialized, and connected to [{}:{}]", host, port);
    }

    /**
     * 获取 Content Facility 单例
     */
    public static synchronized IpfsContentFacility getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new IpfsContentFacility();
        }
        return uniqueInstance;
    }

    /**
     * Upload a java object
     * @param objectContent java object
     */
    public <T> String uploadObject(T objectContent) throws IOException {
        // Checked before any temporary file exists, so a null argument leaves nothing on disk.
        if (objectContent == null) throw new IOException("Null content document!");

        String jsonContent = objectMapper.writeValueAsString(objectContent); // Convert Object to Json

        Path tempFile = Files.createTempFile("did_doc_", ".json"); // Create a local temp json file
        Files.writeString(tempFile, jsonContent);

        // The add call takes a file wrapper, so content goes through the temporary file; finally
        // removes it whether the add succeeds or fails.
        try {
            NamedStreamable.FileWrapper fileWrapper = new NamedStreamable.FileWrapper(tempFile.toFile());
            // Only the first node of the add result is used, and its hash becomes the returned
            // CID.
            MerkleNode result = ipfs.add(fileWrapper).get(0);

            // Get Content id of the document
            String cid = result.hash.toBase58();
            log.debug("Object Document uploaded successfully into the IPFS!");
            log.debug("CID of Object Content: {}", cid);
            return cid;
        } catch (Exception ex) {
            // Any failure, including unchecked ones, is rethrown as IOException with the cause
            // kept.
            throw new IOException("Failed to upload Object Content: " + ex.getMessage(), ex);
        } finally {
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * Upload Json Content
     * @param jsonContent Json Content
     * @return CID of the content in the IPFS
     */
    public String uploadJson(String jsonContent, String fileName) throws IOException {
        // fileName only forms the temporary file prefix and the log text; unlike uploadObject,
        // errors from add propagate without being rewrapped.
        log.debug("Uploading Json Content into the IPFS: {}", fileName);

        Path tempFile = Files.createTempFile(fileName + "_", ".json"); // Create a local temp json file
        Files.writeString(tempFile, jsonContent);

        try {
            NamedStreamable.FileWrapper fileWrapper = new NamedStreamable.FileWrapper(tempFile.toFile());
            MerkleNode result = ipfs.add(fileWrapper).get(0);

            // Get Content id of the document
            String cid = result.hash.toBase58();
            log.debug("DID Json Content uploaded successfully into the IPFS!");
            log.debug("CID of Json Content: {}", cid);
            log.debug("IPFS Gateway URL of Json Content: https://ipfs.io/ipfs/{}", cid);
            log.debug("Local Gateway URL of Json Content: http://localhost:8080/ipfs/{}", cid);

            return cid;
        } finally {
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * Download raw bytes by CID
     */
    public byte[] downloadByCid(String cid) throws IOException {
        // Text that is not a base58 multihash fails here, before any request is sent.
        Multihash filePointer = Multihash.fromBase58(cid);
        return ipfs.cat(filePointer);
    }

    /**
     * Download and deserialize content
     */
    public <T> T downloadObject(String cid, Class<T> tClass) throws IOException {
        byte[] content = downloadByCid(cid);
        String jsonContent = new String(content, StandardCharsets.UTF_8);
        log.debug("Downloaded Object Content by the CID[{}] from the IPFS.", cid);
        // Throws if the downloaded JSON cannot be mapped onto tClass.
        return objectMapper.readValue(jsonContent, tClass);
    }

    /**
     * Pin content to keep it in the IPFS
     */
    public void pinContent(String cid) throws IOException {
        Multihash hash = Multihash.fromBase58(cid);
        ipfs.pin.add(hash);
        log.debug("Content pinned successfully by the CID[{}] in the IPFS.", cid);
    }

    /**
     * Unpin content to make content elimination
     */
    public void unpinContent(String cid) throws IOException {
        Multihash hash = Multihash.fromBase58(cid);

        // Failures are logged and rethrown, so callers see them, unlike isPinned which swallows
        // errors.
        try {
            ipfs.pin.rm(hash);
            log.debug("Content unpinned successfully by the CID[{}] in the IPFS.", cid);
        } catch (Exception ex) {
            log.warn("Failed to unpin content by the CID[{}]: {}", cid, ex.getMessage());
            throw new IOException("Failed to unpin content", ex);
        }
    }

    /**
     * Check if a content is pinned or not
     */
    public boolean isPinned(String cid) {
        try {
            Multihash hash = Multihash.fromBase58(cid);
            // Only recursive pins are listed, so a CID pinned in another mode reports false.
            Map<Multihash, Object> pins = ipfs.pin.ls(IPFS.PinType.recursive);

            if (pins == null) {
                log.debug("No pinned content found");
                return false;
            }

            boolean isPinned = pins.containsKey(hash);
            log.debug("Content is {} pinned by the CID[{}] in the IPFS.", isPinned ? "" : "not ", cid);
            return isPinned;
        } catch (Exception ex) {
            log.debug("Error checking pin status for {}: {}", cid, ex.getMessage());
            // Any error, including a malformed CID, returns false, so false does not tell an
            // unpinned CID from a failed check.
            return false;
        }
    }

    /**
     * 获取所有固定的内容
     */
    public Map<Multihash, Object> getAllPinned() {
        try {
            return ipfs.pin.ls(IPFS.PinType.recursive);
        } catch (Exception ex) {
            log.error("Failed to get pinned content: {}", ex.getMessage());
            // Errors give an empty map, the same result as having no pins.
            return new HashMap<>();
        }
    }

    /**
     * 获取所有固定内容的CID列表
     */
    public List<String> listPinnedCids() {
        List<String> cids = new ArrayList<>();
        try {
            Map<Multihash, Object> pins = ipfs.pin.ls(IPFS.PinType.recursive);
            if (pins != null) {
                for (Multihash hash : pins.keySet()) {
                    cids.add(hash.toBase58());
                }
            }
        } catch (Exception ex) {
            // Errors are logged rather than thrown, so an empty list may mean no pins or a failed
            // request.
            log.error("Failed to list pinned CIDs: {}", ex.getMessage());
        }
        return cids;
    }
}
