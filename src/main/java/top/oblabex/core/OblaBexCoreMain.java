/*
 * Runs a demo round trip against an IPFS node. It builds a did:key document with one Ed25519
 * verification method, uploads it through IpfsDidDocumentStorage, downloads it again by the
 * returned CID, compares the two document IDs, then pins the CID and asks whether it is pinned.
 * Every step runs in sequence inside one try block, so a failure at any step skips the rest and
 * prints the exception. Progress goes to standard output even though the class also carries a
 * Slf4j logger.
 */
package top.oblabex.core;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidKeyType;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.storage.IpfsDidDocumentStorage;

/**
 * DID Hub Core Main Demo
 * Example usage of IpfsDidDocumentStorage
 */
@Slf4j
public class OblaBexCoreMain {
    
    /**
     * Command-line arguments are ignored; only the IPFS round trip runs.
     */
    public static void main(String[] args) {
        testIpfsUpload();
    }
    
    /**
     * Test uploading a DID Document to IPFS
     */
    public static void testIpfsUpload() {
        // Exceptions from building, upload, download or pinning all reach the single catch below,
        // so no later step runs after a failure.
        try {
            System.out.println("🔌 Connecting to IPFS node at 127.0.0.1:5001...");
            
            // 1. Create IPFS Service
            IpfsDidDocumentStorage ipfsService = new IpfsDidDocumentStorage();
            
            // 2. Create a sample DID Document
            // Create DidIdentity using Builder pattern
            DidIdentity didIdentity = DidIdentity.builder()
                    .method(DidMethod.KEY)
                    .identifier("example-" + System.currentTimeMillis())
                    .build();

            // Create verification method ID as DID with fragment
            DidIdentity keyId = didIdentity.newCloneOfKeyParamType("keys-1");

            // Create verification method with ed25519 key
            VerificationMethod verificationMethod = VerificationMethod.builder()
                    .id(keyId.toFullDidString())
                    .type(DidKeyType.ED25519_VERIFICATION_KEY_2020)
                    .controller(didIdentity.toString())  // Controller is the same DID
                    .publicKeyMultibase("z6MkpTHR8VNsDJ2UMgkP7dA9kfezoXrNq11bM2y1X1q8ZM6Z")
                    .build();

            // Create DID Document using Builder pattern
            DidDocument didDocument = DidDocument.builder()
                    .id(didIdentity)
                    .context(List.of("https://www.w3.org/ns/did/v1"))
                    .verificationMethod(List.of(verificationMethod))
                    .authentication(List.of(keyId.toString()))
                    .assertionMethod(List.of(keyId.toString()))
                    .build();
            
            System.out.println("📄 DID Document created:");
            System.out.println("   DID: " + didDocument.getId());
            System.out.println("   Verification Method: " + keyId);
            
            // 3. Upload to IPFS
            System.out.println("\n📤 Uploading DID Document to IPFS...");
            // The CID returned here is the one key reused by the download, pin and pin-check steps
            // that follow.
            String cid = ipfsService.upload(didDocument);
            
            // This did:ipfs identifier is only assembled for printing; nothing uploaded or
            // compared uses it.
            String did = "did:ipfs:" + cid;
            
            System.out.println("\n✅ DID Document uploaded successfully!");
            System.out.println("📦 IPFS CID: " + cid);
            System.out.println("🔗 did:ipfs: " + did);
            System.out.println("🌐 IPFS Gateway URL: https://ipfs.io/ipfs/" + cid);
            System.out.println("🏠 Local Gateway URL: http://localhost:8080/ipfs/" + cid);
            
            // 4. Verify by downloading
            System.out.println("\n📥 Verifying download from IPFS...");
            // If the downloaded document has no verification method list, the size call below
            // throws NullPointerException and control jumps to the catch.
            DidDocument downloaded = ipfsService.download(cid);
            
            System.out.println("✅ Downloaded DID Document:");
            System.out.println("   DID: " + downloaded.getId());
            System.out.println("   Context: " + downloaded.getContext());
            System.out.println("   Authentication Methods: " + downloaded.getAuthentication());
            System.out.println("   Verification Methods: " + downloaded.getVerificationMethod().size());
            
            // 5. Verify integrity
            boolean isValid = didDocument.getId().toString().equals(downloaded.getId().toString());
            // Only the DID strings are compared, not context, keys or authentication, so documents
            // differing elsewhere still pass; a mismatch is only reported and the demo goes on to
            // pinning.
            if (isValid) {
                System.out.println("\n✅ Verification passed! Uploaded and downloaded DID Documents match.");
            } else {
                System.err.println("\n❌ Verification failed! DID Documents do not match.");
            }
            
            // 6. Pin the document
            System.out.println("\n📌 Pinning content to local IPFS node...");
            ipfsService.pinDocument(cid);
            // A false result is printed, not thrown, so the final success message still appears.
            boolean isPinned = ipfsService.isPinned(cid);
            System.out.println("   Pinned: " + (isPinned ? "✅ Yes" : "❌ No"));
            
            System.out.println("\n🎉 All operations completed successfully!");
            
        } catch (Exception e) {
            // getMessage can be null, in which case this prints "Error: null"; the stack trace
            // follows.
            System.err.println("❌ Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
