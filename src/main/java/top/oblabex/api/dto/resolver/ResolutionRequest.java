package top.oblabex.api.dto.resolver;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request to resolve a DID.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResolutionRequest {

    /** DID to resolve */
    private String did;

    /** Skip the resolution cache */
    private boolean forceRefresh;
}
