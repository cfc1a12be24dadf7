package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.enums.DidMethod;

/**
 * A W3C DID document, with the readable id and the master and slave public keys of its owner.
 * The CID it is stored under on IPFS is set after upload and is never part of its content.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DidDocument {
    /** Key id (param) of the master key of digital signature */
    private static final String MASTER_KEY_ID = "DsmKeyId";

    @JsonProperty("@context")
    @Builder.Default
    private List<String> context = new ArrayList<>(List.of("https://www.w3.org/ns/did/v1"));
    private DidIdentity id;
    private String controller;
    private List<VerificationMethod> verificationMethod;
    private List<String> authentication;
    private List<String> assertionMethod;
    private List<String> capabilityInvocation;
    private List<String> capabilityDelegation;
    private List<String> keyAgreement;
    private List<DidService> service;
    private List<DidAlsoKnownAs> alsoKnownAs;
    private RidIdentity readableId;
    private CryptographicAlgorithm masterKeyAlgorithm;
    private DidKeyMultibase masterKeyMultibase;
    private String masterKeyMbMc;
    private CryptographicAlgorithm slaveKeyAlgorithm;
    private DidKeyMultibase slaveKeyMultibase;
    private String slaveKeyMbMc;
    private String created;
    private String updated;
    @JsonIgnore
    private String cid;

    /** The builder keeps its own mutable copies, since documents are edited after they are built. */
    public static class DidDocumentBuilder {
        public DidDocumentBuilder verificationMethod(List<VerificationMethod> list) { verificationMethod = mutable(list); return this; }
        public DidDocumentBuilder authentication(List<String> list) { authentication = mutable(list); return this; }
        public DidDocumentBuilder assertionMethod(List<String> list) { assertionMethod = mutable(list); return this; }
        public DidDocumentBuilder capabilityInvocation(List<String> list) { capabilityInvocation = mutable(list); return this; }
        public DidDocumentBuilder capabilityDelegation(List<String> list) { capabilityDelegation = mutable(list); return this; }
        public DidDocumentBuilder keyAgreement(List<String> list) { keyAgreement = mutable(list); return this; }
        public DidDocumentBuilder service(List<DidService> list) { service = mutable(list); return this; }
        public DidDocumentBuilder alsoKnownAs(List<DidAlsoKnownAs> list) { alsoKnownAs = mutable(list); return this; }
    }

    private static <T> List<T> mutable(List<T> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    /** The short DID of the document; null without id. */
    public String toShortDidString() {
        return id == null ? null : id.toShortDidString();
    }

    /** The first alias with that method. */
    public DidAlsoKnownAs findAlsoKnownAsByMethod(DidMethod method) {
        if (alsoKnownAs == null) {
            return null;
        }
        return alsoKnownAs.stream().filter(aka -> aka.getMethod() == method).findFirst().orElse(null);
    }

    /** The alias with that method whose DID is the given identifier or short DID. */
    public DidAlsoKnownAs findAlsoKnownAsByMethod(DidMethod method, String identifierOrShortDid) {
        if (alsoKnownAs == null || identifierOrShortDid == null) {
            return null;
        }
        return alsoKnownAs.stream()
                .filter(aka -> aka.getMethod() == method)
                .filter(aka -> identifierOrShortDid.equals(aka.toShortDidString())
                        || identifierOrShortDid.equals(aka.toDidIdentity().getIdentifier()))
                .findFirst().orElse(null);
    }

    /** The alias of that short DID. */
    public DidAlsoKnownAs findAlsoKnownAsByShort(String shortDid) {
        if (alsoKnownAs == null || shortDid == null) {
            return null;
        }
        return alsoKnownAs.stream().filter(aka -> shortDid.equals(aka.toShortDidString())).findFirst().orElse(null);
    }

    public void addAlsoKnownAs(DidAlsoKnownAs aka) {
        if (alsoKnownAs == null) {
            alsoKnownAs = new ArrayList<>();
        }
        alsoKnownAs.add(aka);
    }

    /** The master public key of authentication; null when the document has none. */
    public DidPublicKey masterAuthPublicKey() {
        if (masterKeyMbMc == null) {
            return null;
        }
        return DidPublicKey.builder()
                .shortDid(toShortDidString())
                .keyId(MASTER_KEY_ID)
                .mbMcPublicKey(masterKeyMbMc)
                .keyAlgorithm(masterKeyAlgorithm)
                .keyMultibase(masterKeyMultibase)
                .build();
    }
}
