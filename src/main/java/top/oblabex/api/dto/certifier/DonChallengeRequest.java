package top.oblabex.api.dto.certifier;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request for a challenge WCD; opaque, callers only pass it on to the challenge generator.
 */
@Data
@Builder
@NoArgsConstructor
public class DonChallengeRequest {
}
