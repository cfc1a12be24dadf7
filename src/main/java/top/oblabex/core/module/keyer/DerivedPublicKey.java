package top.oblabex.core.module.keyer;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidBaseType;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.util.DidMultiBaseUtil;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DerivedPublicKey {
    
    /**
     * Purpose of this public key
     */
	private CryptographyPurpose purpose;
    
    /**
     * The derived public key
     */
	private PublicKey publicKey;

	/**
     * Multibase encoding of the derived public key
     */
	private String publicKeyMultibase;

	private DidKeyMultibase keyMultibase;

	CryptographicAlgorithm keyAlgorithm;
    
    /**
     * Derivation path used to generate this key
     */
	private String derivationPath;

	/**
	 * Multibase public key with Base58 encoding
	 */
	public String mbMcBase58PublicKey(){
		// A stored value is reused only when its multibase prefix is already "z" (base58btc).
		// Otherwise the key's encoded bytes are re-encoded, and null is returned when there is no
		// key either.
		if(publicKeyMultibase != null && publicKeyMultibase.startsWith("z")){
			return publicKeyMultibase;
		}
		if(publicKey != null){
			return DidMultiBaseUtil.mbEncode(publicKey.getEncoded(), DidBaseType.BASE58);
		}
		return null;
	}

	/**
	 * Multibase public key with Base64 encoding
	 */
	public String mbMcBase64PublicKey(){
		// A stored value is reused only when its multibase prefix is already "u" (base64url).
		// Otherwise the encoding falls back the same way as the Base58 variant.
		if(publicKeyMultibase != null && publicKeyMultibase.startsWith("u")){
			return publicKeyMultibase;
		}
		if(publicKey != null){
			return DidMultiBaseUtil.mbEncode(publicKey.getEncoded(), DidBaseType.BASE64);
		}
		return null;
	}

	/**
	 * Multibase public key in the encoding selected by keyMultibase
	 */
	public String mbMcPublicKey(){
		// keyMultibase must be set before this is called.
		if(keyMultibase.isBase64()){
			return mbMcBase64PublicKey();
		}else{
			return mbMcBase58PublicKey();
		}
	}
    
    /**
     * Creation time of the derivation
     */
	private long createdAt;
    
    /**
     * Enabled flag
     */
	@Builder.Default
	private boolean enabled = true;
    
    /**
     * Optional metadata
     */
	@Builder.Default
	private Map<String, String> metadata = new HashMap<>();
    
    /**
     * Add metadata entry
     */
	public DerivedPublicKey addMetadata(String key, String value) {
		// Metadata can still be null after setMetadata(null) or the all-args constructor.
		if (metadata == null) {
			metadata = new HashMap<>();
		}
		metadata.put(key, value);
		return this;
	}
    
    /**
     * Get metadata value
     */
	public String getMetadata(String key) {
		if (metadata == null) {
			return null;
		}
		return metadata.get(key);
	}
    
    /**
     * Check if metadata exists
     */
	public boolean hasMetadata() {
		return metadata != null && !metadata.isEmpty();
	}
    
    /**
     * Copy with new public key
     */
	public DerivedPublicKey copyWithNewPublicKey(PublicKey newPublicKey, String newMultibase) {
		// keyMultibase and keyAlgorithm are kept, and createdAt becomes the current time.
		// Metadata is copied, so the two objects do not share one map.
		return DerivedPublicKey.builder()
			.purpose(this.purpose)
			.publicKey(newPublicKey)
			.publicKeyMultibase(newMultibase)
			.keyMultibase(this.keyMultibase)
			.keyAlgorithm(this.keyAlgorithm)
			.derivationPath(this.derivationPath)
			.createdAt(System.currentTimeMillis())
			.enabled(this.enabled)
			.metadata(this.metadata != null ? new HashMap<>(this.metadata) : new HashMap<>())
			.build();
	}
    
	@Override
	public String toString() {
		// Shows at most the first 20 characters of the multibase value, always followed by "...".
		return String.format("DerivedPublicKey{purpose=%s, derivationPath='%s', enabled=%s, publicKeyMultibase='%s'}",
			purpose, derivationPath, enabled, 
			publicKeyMultibase != null ? publicKeyMultibase.substring(0, Math.min(20, publicKeyMultibase.length())) + "..." : "null");
	}
}
