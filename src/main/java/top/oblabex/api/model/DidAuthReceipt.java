package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DIDAuthAction;

/**
 * The receipt of an authentication, issued by the certifier and stored under the user's DID.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DidAuthReceipt {
    private String id;
    private DIDAuthAction action;
    private String issuerDid;
    private String userDid;
    private String nonce;
    private String target;
    private String keyId;
    private CryptographicAlgorithm keyAlgorithm;
    private String mbMcPublicKey;
    /** ISO-8601 instant */
    private String issuanceDate;

    /**
     * A builder of a login receipt, filled with a new id and the current time.
     */
    public static DidAuthReceiptBuilder loginReceiptBuilder(String issuerShortDid, String userShortDid, String nonce,
            String target, String keyId, CryptographicAlgorithm keyAlgorithm, String mbMcPublicKey) {
        return DidAuthReceipt.builder()
                .id(UUID.randomUUID().toString())
                .action(DIDAuthAction.LOGIN)
                .issuerDid(issuerShortDid)
                .userDid(userShortDid)
                .nonce(nonce)
                .target(target)
                .keyId(keyId)
                .keyAlgorithm(keyAlgorithm)
                .mbMcPublicKey(mbMcPublicKey)
                .issuanceDate(Instant.now().toString());
    }
}
