package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.DidMethod;

/**
 * One {@code alsoKnownAs} entry of a DID document; its JSON form is the raw entry text.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = "identifier")
public class DidAlsoKnownAs {
    /** The raw entry text, e.g. {@code did:ipfs:z...} */
    private String identifier;
    /** The method, for DIDs of a known method */
    private DidMethod method;

    @JsonCreator
    public static DidAlsoKnownAs parseFrom(String text) {
        DidIdentity identity = DidIdentity.parseFrom(text);
        return new DidAlsoKnownAs(text, identity == null ? null : identity.getMethod());
    }

    /** The DID without fragment; the raw text when it is no DID. */
    public String toShortDidString() {
        DidIdentity identity = toDidIdentity();
        return identity == null ? identifier : identity.toShortDidString();
    }

    public DidIdentity toDidIdentity() {
        return DidIdentity.parseFrom(identifier);
    }

    @JsonValue
    @Override
    public String toString() {
        return identifier;
    }
}
