package top.oblabex.api.dto.resolver;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Metadata of a resolved DID document.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DocumentMetadata {

    /** Creation time, ISO-8601 */
    private String created;

    /** Last update time, ISO-8601 */
    private String updated;

    /** Method-specific metadata */
    private Map<String, Object> method;
}
