package top.oblabex.api.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The wallet of a party: its identities, DID document, key pairs, auth receipts and credentials.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidWallet {
    private RidIdentity rid;
    /** The master {@code did:key} DID */
    private DidIdentity did;
    /** The DID under the method of the wallet, e.g. {@code did:ipfs} */
    private DidIdentity sndDid;
    private DidDocument document;
    private String cid;
    private DidKeyPair masterKeyPair;
    private DidKeyPair slaveKeyPair;
    @Builder.Default
    private DidWalletAR ar = new DidWalletAR();
    @Builder.Default
    private List<DidVerifiableCredential> vc = new ArrayList<>();

    /** The auth receipts of the wallet. */
    public DidWalletAR ar() {
        return ar;
    }

    /** The verifiable credentials of the wallet. */
    public List<DidVerifiableCredential> vc() {
        return vc;
    }
}
