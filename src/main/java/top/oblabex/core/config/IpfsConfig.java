package top.oblabex.core.config;

import lombok.Data;

/**
 * IPFS configuration
 */
@Data
public class IpfsConfig {
    
    /**
     * IPFS node host
     * Default: 127.0.0.1
     */
    public static String host = "127.0.0.1";
    
    /**
     * IPFS API port
     * Default: 5001
     */
    public static int port = 5001;
}
