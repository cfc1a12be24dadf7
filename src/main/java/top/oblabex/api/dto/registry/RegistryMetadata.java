package top.oblabex.api.dto.registry;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of a DID document registration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegistryMetadata {

    /** Content identifier of the stored document, when the method has one */
    private String cid;

    /** Media type of the document */
    private String contentType;

    /** Submission time, ISO-8601 */
    private String submitted;

    /** Duration of the registration in milliseconds */
    private long durationMs;

    /** Error code, null on success */
    private String errorCode;

    /** Error message, null on success */
    private String errorMessage;
}
