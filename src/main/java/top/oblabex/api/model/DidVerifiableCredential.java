package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A verifiable credential issued to a holder.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DidVerifiableCredential {
    private String id;
    private List<String> type;
    private String issuerDid;
    /** The holder's short DID */
    private String subjectId;
    /** ISO-8601 instant */
    private String issuanceDate;
    /** ISO-8601 instant; null for no expiry */
    private String expirationDate;

    @JsonIgnore
    public boolean isExpired() {
        return expirationDate != null && Instant.parse(expirationDate).isBefore(Instant.now());
    }

    @JsonIgnore
    public boolean isValid() {
        return id != null && !isExpired();
    }
}
