package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.ServiceType;

/**
 * A service entry of a DID document.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DidService {
    /** Full DID with the service id as param */
    private DidIdentity id;
    private ServiceType type;
    private String serviceEndpoint;
}
