/*
 * Checks a DidDocument and gathers every problem as a message in a list rather than stopping at
 * the first or throwing. The id, the @context and each verification method are checked in turn.
 * Each relationship list (authentication and the rest) is then checked to make sure it refers to a
 * declared verification method id. The class holds no state, so one instance can validate any
 * number of documents.
 */
package top.oblabex.core.widget.validator;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.VerificationMethod;

/**
 * Basic validation of DID Documents
 */
@Slf4j
@NoArgsConstructor
public class DidDocumentValidator {

    /**
     * The returned list is never null; an empty list means the document passed every check.
     */
    public List<String> validate(DidDocument document) {
        List<String> errors = new ArrayList<>();

        if (document == null) {
            errors.add("DID Document is null");
            return errors;
        }

        // 1. Validate id
        DidIdentity didIdentity = document.getId();
        String did = null;
        if (didIdentity != null) {
            // The id is checked through its toString form, so the 'did:' prefix test applies to
            // whatever string DidIdentity renders.
            did = didIdentity.toString();
        }

        if (did == null || did.isEmpty()) {
            errors.add("DID Document id is required");
        } else if (!did.startsWith("did:")) {
            errors.add("DID Document id must start with 'did:'");
        }

        // 2. Validate @context
        if (document.getContext() == null || document.getContext().isEmpty()) {
            errors.add("DID Document @context is required");
        } else if (!document.getContext().contains("https://www.w3.org/ns/did/v1")) {
            errors.add("DID Document @context must include https://www.w3.org/ns/did/v1");
        }

        // 3. Validate verificationMethod
        if (document.getVerificationMethod() != null) {
            for (VerificationMethod vm : document.getVerificationMethod()) {
                validateVerificationMethod(vm, errors);
            }
        }

        // 4. Validate relationship references
        validateRelationshipReferences(document, errors);

        if (!errors.isEmpty()) {
            log.warn("DID Document validation failed: {}", errors);
        } else {
            // Logged only when no errors were collected; the log line uses toShortDidString.
            log.info("Validation of DID Document[{}] passed.", document.toShortDidString());
        }

        return errors;
    }

    private void validateVerificationMethod(VerificationMethod vm, List<String> errors) {
        String did = vm.getId();
        if (did == null || did.isEmpty()) {
            errors.add("VerificationMethod id is required");
        }

        if (vm.getType() == null || vm.getType().getValue().isEmpty()) {
            // When the method id is missing, string concatenation makes this message end in "for
            // null".
            errors.add("VerificationMethod type is required for " + vm.getId());
        }

        if (vm.getController() == null || vm.getController().isEmpty()) {
            errors.add("VerificationMethod controller is required for " + vm.getId());
        }

        // Validate the presence of at least one public key
        boolean hasPublicKey = vm.getPublicKeyBase58() != null ||
                vm.getPublicKeyMultibase() != null ||
                vm.getPublicKeyJwk() != null ||
                vm.getPublicKeyPem() != null;

        if (!hasPublicKey) {
            errors.add("VerificationMethod must have at least one public key format for " + vm.getId());
        }
    }

    private void validateRelationshipReferences(DidDocument document, List<String> errors) {
        // With no verification methods at all, the relationship lists are not checked, so their
        // references add no errors.
        if (document.getVerificationMethod() == null) {
            return;
        }

        // This list can contain null ids, which is why checkReference tests id != null in its
        // suffix match.
        List<String> methodIds = document.getVerificationMethod().stream()
                .map(VerificationMethod::getId)
                .toList();

        checkReference(document.getAuthentication(), methodIds, "authentication", errors);
        checkReference(document.getAssertionMethod(), methodIds, "assertionMethod", errors);
        checkReference(document.getCapabilityInvocation(), methodIds, "capabilityInvocation", errors);
        checkReference(document.getCapabilityDelegation(), methodIds, "capabilityDelegation", errors);
        checkReference(document.getKeyAgreement(), methodIds, "keyAgreement", errors);
    }

    private void checkReference(List<String> references, List<String> methodIds,
            String relationshipName, List<String> errors) {
        if (references == null) {
            return;
        }

        for (String ref : references) {
            // A reference passes if it equals a method id exactly or, when it starts with "#", if
            // some method id ends with it. For example, "#key-1" matches "did:x:1#key-1", while
            // "key-1" would need an id exactly equal to "key-1".
            if (!methodIds.contains(ref) && !methodIds.stream()
                                                      .anyMatch(id -> id != null && ref.startsWith("#") && id.endsWith(ref))) {
                errors.add(relationshipName + " references unknown verification method: " + ref);
            }
        }
    }

}
