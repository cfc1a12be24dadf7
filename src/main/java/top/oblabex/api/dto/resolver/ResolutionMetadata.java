package top.oblabex.api.dto.resolver;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of a DID resolution.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResolutionMetadata {

    /** Resolved DID */
    private String did;

    /** Media type of the document */
    private String contentType;

    /** Retrieval time, ISO-8601 */
    private String retrieved;

    /** Duration of the resolution in milliseconds */
    private long durationMs;

    /** Error (e.g. {@code notFound}, {@code resolutionError}), null on success */
    private String error;

    /** Error message, null on success */
    private String errorMessage;
}
