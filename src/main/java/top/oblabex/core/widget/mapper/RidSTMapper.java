/*
 * Wraps one RdbRidSTMappingStorage, built from the given RocksDB mode, and exposes two kinds of
 * mapping through it: short session token to complete session token (register, unregister,
 * resolveSessionToken) and RID to short session tokens (addShortSessionToken,
 * removeShortSessionToken, resolveShortSessionToken, resolveShortSessionTokens). Every public
 * method first rejects null or blank string arguments by throwing IllegalArgumentException, then
 * delegates to the storage. Results are returned as the storage gives them; when the storage field
 * is null, the methods log a warning and return false, null or an empty list.
 */
package top.oblabex.core.widget.mapper;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.core.storage.RdbRidSTMappingStorage;

/**
 * <p>RidSTMapper: RID ↔ shortSessionToken mapping expert.</p>
 */
@Slf4j
public class RidSTMapper {

    /**
     * Every public method delegates to this storage object, and being final it is never replaced
     * after construction.
     */
    private final RdbRidSTMappingStorage mappingService;

    /**
     * Constructor with RocksDB mode selection
     *
     * @param rocksDBMode RocksDB mode
     */
    public RidSTMapper(DidRocksDBMode rocksDBMode) {
        // Each mapper creates its own storage object, so two mappers built with the same mode hold
        // two separate instances.
        this.mappingService = new RdbRidSTMappingStorage(rocksDBMode);
    }

    /**
     * Register the mapping between shortSessionToken and completeSessionToken
     *
     * @param shortSessionToken short session token string
     * @param completeSessionToken complete session token string
     * @return result
     */
    public boolean register(String shortSessionToken, String completeSessionToken) {
        // Because of trim(), a whitespace-only token such as "  " is rejected just like null or
        // "". Blank input throws rather than returning false.
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }
        if (completeSessionToken == null || completeSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Complete Session Token cannot be null or empty");
        }

        if (mappingService != null) {
            // Any storage exception is caught and turned into false, so apart from blank input
            // this method never throws.
            try {
                mappingService.putMapping(shortSessionToken, completeSessionToken);
                // Only the short token is written to the log; the complete token is left out of
                // the message.
                log.info(
                        "Registered the mapping between shortSessionToken[{}] and completeSessionToken",
                        shortSessionToken);
                return true;
            } catch (Exception e) {
                log.error("Failed to register shortSessionToken mapping: {}", shortSessionToken, e);
                return false;
            }
        }

        log.warn("Not available RdbRidSTMappingStorage when registering it!");
        return false;
    }

    /**
     * Unregister the mapping between shortSessionToken and completeSessionToken
     *
     * @param shortSessionToken short session token string
     * @return result
     */
    public boolean unregister(String shortSessionToken) {
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }

        if (mappingService != null) {
            try {
                // The true that follows only means delMapping returned without throwing; it does
                // not say whether a mapping existed for this token.
                mappingService.delMapping(shortSessionToken);
                log.info("Unregistered the mapping between shortSessionToken[{}] and completeSessionToken",
                        shortSessionToken);
                return true;
            } catch (Exception e) {
                log.error("Failed to unregister shortSessionToken mapping: {}", shortSessionToken, e);
                return false;
            }
        }

        log.warn("Not available RdbRidSTMappingStorage when unregistering it!");
        return false;
    }

    /**
     * Resolve complete session token by short one
     *
     * @param shortSessionToken short one
     * @return complete one
     */
    public String resolveSessionToken(String shortSessionToken) {
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Null or empty " +
                    "shortSessionToken string when resolving it!");
        }

        if (mappingService != null) {
            // The storage result is passed back unchanged, so null can mean either no mapping or
            // no storage.
            return mappingService.getSessionTokenByShortOne(shortSessionToken);
        }

        log.warn("Not available RdbRidSTMappingStorage when resolving it!");
        return null;
    }

    /**
     * Resolve a short shortSessionToken by RID
     *
     * @param rid
     * @return
     */
    public String resolveShortSessionToken(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("Null or empty RID string when resolving short one!");
        }

        if (mappingService != null) {
            // Returns the single token that getFirstShortSessionTokenByRid picks; use
            // resolveShortSessionTokens to get every token for the RID.
            return mappingService.getFirstShortSessionTokenByRid(rid);
        }

        log.warn("Not available RdbRidSTMappingStorage when resolving short one!");
        return null;
    }

    /**
     * Resolve all short shortSessionTokens by RID
     *
     * @param rid
     * @return
     */
    public List<String> resolveShortSessionTokens(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("Null or empty RID string when batch-resolving short one!");
        }

        if (mappingService != null) {
            // The storage list is returned as is; only the no-storage branch substitutes an empty
            // list, so callers never receive null from that branch.
            return mappingService.getShortSessionTokensByRid(rid);
        }

        log.warn("Not available RdbRidSTMappingStorage when batch-resolving short one!");
        return Collections.emptyList();
    }

    /**
     * Add a mapping between the specific RID to a shortSessionToken. One-to-Many is supported.
     *
     * @param rid
     * @param shortSessionToken
     * @return result
     */
    public boolean addShortSessionToken(String rid, String shortSessionToken) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("RID cannot be null or empty");
        }
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }

        if (mappingService != null) {
            // Unlike register, there is no try/catch here, so a storage exception propagates to
            // the caller; true means only that the call finished.
            mappingService.addRidToShortSessionToken(rid, shortSessionToken);
            return true;
        }

        log.warn("Not available RdbRidSTMappingStorage when adding it!");
        return false;
    }

    /**
     * Remove the mapping between the specific RID and a shortSessionToken.
     *
     * @param rid
     * @param shortSessionToken
     * @return result
     */
    public boolean removeShortSessionToken(String rid, String shortSessionToken) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("RID cannot be null or empty");
        }
        if (shortSessionToken == null || shortSessionToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Short Session Token cannot be null or empty");
        }

        if (mappingService != null) {
            // As with adding, a storage exception propagates, and true is returned once the call
            // completes.
            mappingService.removeRidFromShortSessionToken(rid, shortSessionToken);
            return true;
        }

        log.warn("Not available RdbRidSTMappingStorage when removing it!");
        return false;
    }

}
