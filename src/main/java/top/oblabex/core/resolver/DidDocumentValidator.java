package top.oblabex.core.resolver;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.VerificationMethod;

/**
 * DID Document Validator.
 * 
 * Validates DID Documents according to W3C DID Core specification.
 * Checks for required properties, valid formats, and structural integrity.
 */
@Slf4j
@Component
public class DidDocumentValidator {

    /**
     * Validate a DID Document.
     * 
     * @param document The DID Document to validate
     * @return List of validation errors (empty if valid)
     */
    public List<String> validate(DidDocument document) {
        // All problems are collected rather than stopping at the first one. An empty list means
        // the document passed.
        List<String> errors = new ArrayList<>();

        if (document == null) {
            errors.add("DID Document is null");
            // A null document yields exactly one error, and no other checks run.
            return errors;
        }

        // 1. Validate required id property
        if (document.getId() == null || document.getId().toString().isEmpty()) {
            errors.add("DID Document id is required");
        } else if (!document.getId().toString().startsWith("did:")) {
            errors.add("DID Document id must start with 'did:'");
        }

        // 2. Validate @context property
        if (document.getContext() == null || document.getContext().isEmpty()) {
            errors.add("DID Document @context is required");
        } else if (!document.getContext().contains("https://www.w3.org/ns/did/v1")) {
            errors.add("DID Document @context must include https://www.w3.org/ns/did/v1");
        }

        // 3. Validate verification methods if present
        if (document.getVerificationMethod() != null) {
            for (VerificationMethod vm : document.getVerificationMethod()) {
                validateVerificationMethod(vm, errors);
            }
        }

        // 4. Validate relationship references
        validateRelationshipReferences(document, errors);

        if (!errors.isEmpty()) {
            log.warn("DID Document validation failed: {}", errors);
        }

        return errors;
    }

    /**
     * When the id is missing, later messages read "for null".
     */
    private void validateVerificationMethod(VerificationMethod vm, List<String> errors) {
        if (vm.getId() == null || vm.getId().isEmpty()) {
            errors.add("VerificationMethod id is required");
        }

        if (vm.getType() == null || vm.getType().getValue().isEmpty()) {
            errors.add("VerificationMethod type is required for " + vm.getId());
        }

        if (vm.getController() == null || vm.getController().isEmpty()) {
            errors.add("VerificationMethod controller is required for " + vm.getId());
        }

        // Check that at least one public key format is present
        boolean hasPublicKey = vm.getPublicKeyBase58() != null ||
                vm.getPublicKeyMultibase() != null ||
                vm.getPublicKeyJwk() != null ||
                vm.getPublicKeyPem() != null;

        // Any one of the four formats is enough. Values are only null-checked, not parsed or
        // checked for emptiness.
        if (!hasPublicKey) {
            errors.add("VerificationMethod must have at least one public key format for " + vm.getId());
        }
    }

    private void validateRelationshipReferences(DidDocument document, List<String> errors) {
        // With no verification methods, relationship lists are not checked at all.
        if (document.getVerificationMethod() == null) {
            return;
        }

        // Missing ids appear here as null entries. The checks below skip them.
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

        // A reference passes if it equals a method id or is the fragment of one. For example, "#key-1"
        // matches "did:example:1#key-1".
        for (String ref : references) {
            // Reference can be either full DID URL or just fragment
            if (!methodIds.contains(ref) && !methodIds.stream().anyMatch(id -> id != null && ref.startsWith("#") && id.endsWith(ref))) {
                errors.add(relationshipName + " references unknown verification method: " + ref);
            }
        }
    }
}
