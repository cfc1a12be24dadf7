package top.oblabex.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.CryptographicAlgorithm;

/**
 * A public key with and without its multicodec prefix, and the algorithm the prefix stands for.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidMultiCodec {

    /** Key bytes prefixed with the unsigned-varint multicodec code */
    private byte[] mcKeyBytes;

    /** Key bytes without the multicodec prefix */
    private byte[] rawKeyBytes;

    /** Algorithm of the key */
    private CryptographicAlgorithm keyAlgorithm;
}
