package top.oblabex.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The card of another party: its identities, DID document and master public key.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidCard {
    private DidIdentity didIdentity;
    private RidIdentity ridIdentity;
    private DidDocument document;
    private DidPublicKey publicKey;
}
