package top.oblabex.core.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.core.resolver.DidDocumentValidator;

/**
 * J3: document validation by the unified validator and both document validators.
 */
class UnifiedValidatorTest {

    @Test
    void validDocumentPassesAndEachMissingPartFailsWithItsReason() {
        UnifiedValidator validator = new UnifiedValidator();
        assertTrue(validator.ddvValidate(UnifiedAccessorTest.newDocument(DidMethod.KEY)));
        assertFalse(validator.ddvValidate(null));

        List<Function<DidDocument, List<String>>> validators = List.of(
                new top.oblabex.core.widget.validator.DidDocumentValidator()::validate,
                new DidDocumentValidator()::validate);
        for (Function<DidDocument, List<String>> validate : validators) {
            assertEquals(List.of(), validate.apply(UnifiedAccessorTest.newDocument(DidMethod.KEY)));

            DidDocument noId = UnifiedAccessorTest.newDocument(DidMethod.KEY);
            noId.setId(null);
            assertEquals(List.of("DID Document id is required"), validate.apply(noId));
            assertFalse(validator.ddvValidate(noId));

            DidDocument noContext = UnifiedAccessorTest.newDocument(DidMethod.KEY);
            noContext.setContext(List.of());
            assertEquals(List.of("DID Document @context is required"), validate.apply(noContext));
            noContext.setContext(List.of("https://example.org/other"));
            assertEquals(List.of("DID Document @context must include https://www.w3.org/ns/did/v1"),
                    validate.apply(noContext));

            DidDocument noKey = UnifiedAccessorTest.newDocument(DidMethod.KEY);
            noKey.getVerificationMethod().get(0).setPublicKeyMultibase(null);
            String vmId = noKey.getVerificationMethod().get(0).getId();
            assertEquals(List.of("VerificationMethod must have at least one public key format for " + vmId),
                    validate.apply(noKey));

            // relationships must name a verification method; one without id names nothing
            DidDocument dangling = UnifiedAccessorTest.newDocument(DidMethod.KEY);
            dangling.setAuthentication(List.of(dangling.toShortDidString() + "#missing"));
            assertEquals(List.of("authentication references unknown verification method: "
                    + dangling.toShortDidString() + "#missing"), validate.apply(dangling));
            assertFalse(validator.ddvValidate(dangling));
            dangling.getVerificationMethod().get(0).setId(null);
            assertEquals(List.of("VerificationMethod id is required", "authentication references unknown verification method: "
                    + dangling.toShortDidString() + "#missing"), validate.apply(dangling));
        }
    }
}
