package top.oblabex.core.side.wallet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.dto.registry.RegistryRequest;
import top.oblabex.api.dto.registry.RegistryResult;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidKeyType;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.enums.ServiceType;
import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidAlsoKnownAs;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidKeyPair;
import top.oblabex.api.model.DidService;
import top.oblabex.api.model.DidVerifiableCredential;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.DidWalletAR;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.api.util.KeyAlgorithmUtil;
import top.oblabex.api.util.LogFormatter;
import top.oblabex.core.module.UniversalKeyer;
import top.oblabex.core.module.UniversalRecorder;
import top.oblabex.core.module.UniversalRegistry;
import top.oblabex.core.module.UniversalResolver;
import top.oblabex.core.module.UniversalTranslator;
import top.oblabex.core.module.keyer.DerivedPublicKey;
import top.oblabex.core.module.keyer.KeyPairEntry;

/**
 * The DID wallet center.
 *
 */
@Slf4j
public final class DidWalletCenter {

    /**
     * Wallet operations tie a readable ID to a DID, its key pairs and its DID document. Every
     * change to a document resolves it, edits it and uploads the whole document again through the
     * registry. Those reads force a refresh past this center's resolver cache, so each edit starts
     * from the document as last registered, also when another center or a rebuild changed it.
     */
    private static final int TOP_AR_RECORD_NUMBER = 5;
    private static final int TOP_VC_RECORD_NUMBER = 5;
    
    private final UniversalTranslator universalTranslator;
    private final UniversalKeyer universalKeyer;
    private final UniversalResolver universalResolver;
    private final UniversalRegistry universalRegistry;
    private final UniversalRecorder universalRecorder;
    
    
    /**
     * Each center creates its own module instances; none are shared or passed in.
     */
    public DidWalletCenter() {
        this.universalTranslator = new UniversalTranslator();
        this.universalKeyer = new UniversalKeyer();
        this.universalRegistry = new UniversalRegistry();
        this.universalResolver = new UniversalResolver();
        this.universalRecorder = new UniversalRecorder();
    }
    

    /**
     * Query wallet of readableId.
     * 
     * @param ridIdentity The identity of readable ID.
     * @param signatureKeyId The key Id of signature.
     * @param agreementKeyId The key Id of agreement.
     * @param method The DID method of the second DID.
     * @return The found wallet, or null if not found.
     */
    public DidWallet queryWallet(
        RidIdentity ridIdentity,
        String signatureKeyId,
        String agreementKeyId,
        DidMethod method
    ) {
        String readableId = ridIdentity.toString();
        
        // get master key pair of digital signature
        KeyPairEntry masterKeyPairEntryOfSignature = 
            universalKeyer.findKeyPairByRid(readableId, signatureKeyId);
        // Without the signature key there is no DID to resolve, so the lookup stops and returns
        // null instead of throwing.
        if (masterKeyPairEntryOfSignature == null) {
            log.warn("Not found master key pair of digital signature by readableId[{}] and signatureKeyId[{}] when trying to find wallet!", readableId, signatureKeyId);
            return null;
        }
        
        // get slave key pair of key agreement
        KeyPairEntry slaveKeyPairEntryOfAgreement = 
            universalKeyer.findKeyPairByRid(readableId, agreementKeyId);
        // A missing agreement key only warns. The wallet is still returned, with a null slave key
        // pair. A missing signature key, by contrast, ends the lookup above.
        if (slaveKeyPairEntryOfAgreement == null) {
            log.warn("Not found slave key pair of key agreement by readableId[{}] and agreementKeyId[{}] when trying to find wallet!", readableId, agreementKeyId);
        }
        
        // get DID from master key pair
        DidIdentity didIdentity = masterKeyPairEntryOfSignature.getDid();
        String shortDidString = didIdentity.toShortDidString();
        
        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
            .did(shortDidString)
            .forceRefresh(true)
            .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        // A DID with no resolvable document also yields null, so callers cannot tell this case
        // from a missing key by the return value.
        if (document == null) {
            log.warn("Not found document resolved by the DID[{}] when trying to find wallet!", shortDidString);
            return null;
        }
        
        // get a secondary DID from alias of document
        DidAlsoKnownAs alsoKnownAs = document.findAlsoKnownAsByMethod(method);
        // Prefer the secondary DID the document already records for this method. Only when the
        // document has no alias for it is one derived locally from the primary DID.
        // innerRegUpdateWallet applies the same rule.
        DidIdentity sndDidIdentity;
        if (alsoKnownAs != null) {
            sndDidIdentity = alsoKnownAs.toDidIdentity();
        } else {
            sndDidIdentity = didIdentity.newIdentityOfKeyParamType(method);
        }
        
        // query the master key pair of digital signature
        DidKeyPair masterKeyPair = DidKeyPair.builder()
            .shortDid(didIdentity.toShortDidString())    
            .privateKey(masterKeyPairEntryOfSignature.getPrivateKey())
            .publicKey(masterKeyPairEntryOfSignature.getPublicKey())
            .mbPrivateKey(masterKeyPairEntryOfSignature.mbPrivateKey())
            .mbMcPublicKey(masterKeyPairEntryOfSignature.mbMcPublicKey())
            .keyAlgorithm(masterKeyPairEntryOfSignature.getKeyAlgorithm())
            .keyMultibase(masterKeyPairEntryOfSignature.getKeyMultibase())
            .build();
        
        // query the slave key pair of key agreement
        DidKeyPair slaveKeyPair = null;
        if (slaveKeyPairEntryOfAgreement != null) {
            slaveKeyPair = DidKeyPair.builder()
                .shortDid(didIdentity.toShortDidString()) 
                .privateKey(slaveKeyPairEntryOfAgreement.getPrivateKey())
                .publicKey(slaveKeyPairEntryOfAgreement.getPublicKey())
                .mbPrivateKey(slaveKeyPairEntryOfAgreement.mbPrivateKey())
                .mbMcPublicKey(slaveKeyPairEntryOfAgreement.mbMcPublicKey())
                .keyAlgorithm(slaveKeyPairEntryOfAgreement.getKeyAlgorithm())
                .keyMultibase(slaveKeyPairEntryOfAgreement.getKeyMultibase())
                .build();
        }
        
        // get top records of auth receipts and verifiable credentials
        List<DidAuthReceipt> top5Receipts = this.universalRecorder
            .topARs(shortDidString, TOP_AR_RECORD_NUMBER);
        List<DidVerifiableCredential> top5Credentials = this.universalRecorder
            .topVCs(shortDidString, TOP_VC_RECORD_NUMBER);
        
        // build wallet
        DidWallet wallet = DidWallet.builder()
            .rid(ridIdentity)
            .did(didIdentity)
            .sndDid(sndDidIdentity)
            .document(document)
            .cid(document.getCid())
            .masterKeyPair(masterKeyPair)
            .slaveKeyPair(slaveKeyPair)
            .build();
        // The receipt and credential lists are filled after the wallet is built. At most
        // TOP_AR_RECORD_NUMBER receipts and TOP_VC_RECORD_NUMBER credentials are copied, 5 of
        // each.
        wallet.ar().addAll(top5Receipts);
        wallet.vc().addAll(top5Credentials);
        
        // The leading spaces in the continuation lines are part of the message text and set its
        // layout in the log. The CID is printed once for each gateway form.
        String message = LogFormatter.buildLogMessage(
            LogFormatter.line("Found wallet with DID Document for readableId: {}", ridIdentity),
            LogFormatter.line("                                                                                                        >>> DID String: {}", shortDidString),
            LogFormatter.line("                                                                                                        >>> Second DID: {}",  sndDidIdentity.toShortDidString()),
            LogFormatter.line("                                                                                                        >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
            LogFormatter.line("                                                                                                        > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );
        log.info(message);
        
        return wallet;
    }
    
    
    /**
     * Registers a wallet by forcing both a new master and a new slave key pair. If a document
     * already resolves for the resulting DID, it is rebuilt from these keys rather than kept.
     */
    public DidWallet regNewWallet(
        RidIdentity ridIdentity,
        CryptographicAlgorithm signatureAlgorithm, // key algorithm of master key pair
        String signatureKeyId,
        CryptographicAlgorithm agreementAlgorithm, // key algorithm of slave key pair
        String agreementKeyId,
        DidMethod method
    ) throws DidWalletException {
        return this.innerRegUpdateWallet(
            ridIdentity,
            signatureAlgorithm, // key algorithm of master key pair
            signatureKeyId,
            agreementAlgorithm, // key algorithm of slave key pair
            agreementKeyId,
            method,
            true, // force to new master key pair
            true // force to new slave key pair
        );
    }
    
    
    /**
     * Reuses stored key pairs where present and generates only those that are missing. The
     * document is still rebuilt and re-registered on every call.
     */
    public DidWallet regUpdateWallet(
        RidIdentity ridIdentity,
        CryptographicAlgorithm signatureAlgorithm, // key algorithm of master key pair
        String signatureKeyId,
        CryptographicAlgorithm agreementAlgorithm, // key algorithm of slave key pair
        String agreementKeyId,
        DidMethod method
    ) throws DidWalletException {
        return this.innerRegUpdateWallet(
            ridIdentity, 
            signatureAlgorithm, // key algorithm of master key pair
            signatureKeyId,
            agreementAlgorithm, // key algorithm of slave key pair
            agreementKeyId,
            method,
            false, // do not force to new master key pair
            false // do not force to new slave key pair
        );
    }


    /**
     * This method will generate a new master key pair of digital signature
     * for the existed wallet by forcing.
     *
     * @param ridIdentity The RID to be related with.
     * @param signatureAlgorithm The algorithm of signature key pair.
     * @param signatureKeyId The key Id of signature.
     * @param agreementAlgorithm The algorithm of agreement key pair,
     * It must be the same with the slave key pair of the wallet.
     * @param agreementKeyId The key Id of agreement,
     * It must be the same with the slave key pair of the wallet.
     * @param method The DID method to derive its second DID.
     * @return The updated DID wallet with new master key pair.
     * @throws DidWalletException 
     */
    public DidWallet updateWalletByForcingNewMKP(
        RidIdentity ridIdentity,
        CryptographicAlgorithm signatureAlgorithm, // key algorithm of master key pair
        String signatureKeyId,
        CryptographicAlgorithm agreementAlgorithm, // key algorithm of slave key pair
        String agreementKeyId,
        DidMethod method
    ) throws DidWalletException {
        return this.innerRegUpdateWallet(
            ridIdentity, 
            signatureAlgorithm, // key algorithm of master key pair
            signatureKeyId,
            agreementAlgorithm, // key algorithm of slave key pair
            agreementKeyId,
            method,
            true, // to force new master key pair
            false // to not force new slave key pair
        );
    }


    /**
     * This method will generate a new slave key pair of key agreement
     * for the existed wallet by forcing.
     *
     * @param ridIdentity The RID to be related with.
     * @param signatureAlgorithm The algorithm of signature key pair,
     * It must be the same with the master key pair of the wallet.
     * @param signatureKeyId The key Id of signature,
     * It must be the same with the master key pair of the wallet.
     * @param agreementAlgorithm The algorithm of agreement key pair.
     * @param agreementKeyId The key Id of agreement.
     * @param method The DID method to derive its second DID.
     * @return The updated DID wallet with new slave key pair.
     * @throws DidWalletException 
     */
    public DidWallet updateWalletByForcingNewSKP(
        RidIdentity ridIdentity,
        CryptographicAlgorithm signatureAlgorithm, // key algorithm of master key pair
        String signatureKeyId,
        CryptographicAlgorithm agreementAlgorithm, // key algorithm of slave key pair
        String agreementKeyId,
        DidMethod method
    ) throws DidWalletException {
        return this.innerRegUpdateWallet(
            ridIdentity, 
            signatureAlgorithm, // key algorithm of master key pair
            signatureKeyId,
            agreementAlgorithm, // key algorithm of slave key pair
            agreementKeyId,
            method,
            false, // do not force to new master key pair
            true // force to new slave key pair
        );
    }


    /**
     * This inner method can register a new wallet by generating a new master
     * key pair of digital signature and a new slave key pair of key agreement.
     * It can also update a wallet with one of the generation of master or slave key
     * pairs.
     *
     * @param ridIdentity The RID to be related with.
     * @param signatureAlgorithm The algorithm of signature key pair.
     * @param signatureKeyId The key Id of signature.
     * @param agreementAlgorithm The algorithm of agreement key pair.
     * @param agreementKeyId The key Id of agreement.
     * @param method The DID method to derive its second DID.
     * @param forceNewMasterKeyPair Flag mark if it forces to generate new master
     * key pair.
     * @param forceNewSlaveKeyPair Flag mark if it forces to generate new slave
     * key pair.
     * @return The registered or updated DID wallet.
     * @throws DidWalletException 
     */
    private DidWallet innerRegUpdateWallet(
        RidIdentity ridIdentity,
        CryptographicAlgorithm signatureAlgorithm, // key algorithm of master key pair
        String signatureKeyId,
        CryptographicAlgorithm agreementAlgorithm, // key algorithm of slave key pair
        String agreementKeyId,
        DidMethod method,
        boolean forceNewMasterKeyPair, // to force new master key pair
        boolean forceNewSlaveKeyPair // to force new slave key pair
    ) throws DidWalletException {
        // Order matters here. The master pair is settled first because the DID comes from it. The
        // slave pair comes next. Only then is the document built and registered, since it lists a
        // verification method for each pair.
        String readableId = ridIdentity.toString();

        // generate the master key pair of digital signature
        KeyPairEntry masterKeyPairEntryOfSignature = null;
        // Forcing skips the lookup entirely. A pair already stored under signatureKeyId is not
        // consulted before the keyer is asked for a new one.
        if (forceNewMasterKeyPair) {
            masterKeyPairEntryOfSignature = universalKeyer.masterGenerateKeyPair(
                readableId,
                signatureAlgorithm,
                signatureKeyId
            );
            // The private key is never passed to the log; a fixed mask is printed in its field.
            // Keep that when adding fields to these messages.
            String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Generated by force new master key pair of digital signature for readableId: {}",  masterKeyPairEntryOfSignature.getReadableId()),
                LogFormatter.line("                                                                                                                                   > mbMcPrivateKey: {}", "******"),
                LogFormatter.line("                                                                                                                                   >> mbMcPublicKey: {}", masterKeyPairEntryOfSignature.mbMcPublicKey()),
                LogFormatter.line("                                                                                                                                   >>> keyAlgorithm: {}", masterKeyPairEntryOfSignature.getKeyAlgorithm()),
                LogFormatter.line("                                                                                                                                   >>> keyMultibase: {}", masterKeyPairEntryOfSignature.getKeyMultibase())  
            );
            log.info(message);
        } else {
            // Without forcing, a stored pair is reused, and one is generated only when none exists
            // for this RID and key ID. signatureAlgorithm is used only in that generation case; a
            // found pair keeps its own algorithm.
            masterKeyPairEntryOfSignature = universalKeyer.findKeyPairByRid(
                readableId,
                signatureKeyId
            );
            if (masterKeyPairEntryOfSignature == null) {
                masterKeyPairEntryOfSignature = universalKeyer.masterGenerateKeyPair(
                    readableId,
                    signatureAlgorithm,
                    signatureKeyId
                );
                String message = LogFormatter.buildLogMessage(
                    LogFormatter.line("Generated new master key pair of digital signature for readableId: {}",  masterKeyPairEntryOfSignature.getReadableId()),
                    LogFormatter.line("                                                                                                                          > mbMcPrivateKey: {}", "******"),
                    LogFormatter.line("                                                                                                                          >> mbMcPublicKey: {}", masterKeyPairEntryOfSignature.mbMcPublicKey()),
                    LogFormatter.line("                                                                                                                          >>> keyAlgorithm: {}", masterKeyPairEntryOfSignature.getKeyAlgorithm()),
                    LogFormatter.line("                                                                                                                          >>> keyMultibase: {}", masterKeyPairEntryOfSignature.getKeyMultibase())  
                );
                log.info(message);
            } else {
                String message = LogFormatter.buildLogMessage(
                    LogFormatter.line("Found existed master key pair digital signature for readableId: {}",  masterKeyPairEntryOfSignature.getReadableId()),
                    LogFormatter.line("                                                                                                   > mbMcPrivateKey: {}", "******"),
                    LogFormatter.line("                                                                                                   >> mbMcPublicKey: {}", masterKeyPairEntryOfSignature.mbMcPublicKey()),
                    LogFormatter.line("                                                                                                   >>> keyAlgorithm: {}", masterKeyPairEntryOfSignature.getKeyAlgorithm()),
                    LogFormatter.line("                                                                                                   >>> keyMultibase: {}", masterKeyPairEntryOfSignature.getKeyMultibase())  
                );
                log.info(message);
            }
        }
        
        // generate the slave key pair of key agreement
        KeyPairEntry slaveKeyPairEntryOfAgreement = null;
        if (forceNewSlaveKeyPair) {
            slaveKeyPairEntryOfAgreement = universalKeyer.kaGenerateKeyPair(
                readableId,
                agreementAlgorithm,
                agreementKeyId
            );
            String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Generated by force new slave key pair of key agreement for readableId: {}",  slaveKeyPairEntryOfAgreement.getReadableId()),
                LogFormatter.line("                                                                                                                              > mbMcPrivateKey: {}", "******"),
                LogFormatter.line("                                                                                                                              >> mbMcPublicKey: {}", slaveKeyPairEntryOfAgreement.mbMcPublicKey()),
                LogFormatter.line("                                                                                                                              >>> keyAlgorithm: {}", slaveKeyPairEntryOfAgreement.getKeyAlgorithm()),
                LogFormatter.line("                                                                                                                              >>> keyMultibase: {}", slaveKeyPairEntryOfAgreement.getKeyMultibase())  
            );
            log.info(message);
        } else {
            // Same rule as the master pair: reuse a stored agreement pair, and generate with
            // agreementAlgorithm only when none is found.
            slaveKeyPairEntryOfAgreement = universalKeyer.findKeyPairByRid(
                readableId,
                agreementKeyId
            );
            if (slaveKeyPairEntryOfAgreement == null) {
                slaveKeyPairEntryOfAgreement = universalKeyer.kaGenerateKeyPair(
                    readableId,
                    agreementAlgorithm,
                    agreementKeyId
                );
                String message = LogFormatter.buildLogMessage(
                    LogFormatter.line("Generated new slave key pair of key agreement for readableId: {}",  slaveKeyPairEntryOfAgreement.getReadableId()),
                    LogFormatter.line("                                                                                                                     > mbMcPrivateKey: {}", "******"),
                    LogFormatter.line("                                                                                                                     >> mbMcPublicKey: {}", slaveKeyPairEntryOfAgreement.mbMcPublicKey()),
                    LogFormatter.line("                                                                                                                     >>> keyAlgorithm: {}", slaveKeyPairEntryOfAgreement.getKeyAlgorithm()),
                    LogFormatter.line("                                                                                                                     >>> keyMultibase: {}", slaveKeyPairEntryOfAgreement.getKeyMultibase())  
                );
                log.info(message);
            } else {
                String message = LogFormatter.buildLogMessage(
                    LogFormatter.line("Found existed slave key pair key agreement for readableId: {}",  slaveKeyPairEntryOfAgreement.getReadableId()),
                    LogFormatter.line("                                                                                           > mbMcPrivateKey: {}", "******"),
                    LogFormatter.line("                                                                                           >> mbMcPublicKey: {}", slaveKeyPairEntryOfAgreement.mbMcPublicKey()),
                    LogFormatter.line("                                                                                           >>> keyAlgorithm: {}", slaveKeyPairEntryOfAgreement.getKeyAlgorithm()),
                    LogFormatter.line("                                                                                           >>> keyMultibase: {}", slaveKeyPairEntryOfAgreement.getKeyMultibase())  
                );
                log.info(message);
            }
        }
        
        // get DID from master key pair
        DidIdentity didIdentity = masterKeyPairEntryOfSignature.getDid();
        
        // register or update did document
        DidDocument document = innerRegOrUpdateDoc(
            ridIdentity,
            masterKeyPairEntryOfSignature,
            slaveKeyPairEntryOfAgreement, 
            method
        );
        
        // get the secondary DID identity by method
        DidAlsoKnownAs alsoKnownAs = document.findAlsoKnownAsByMethod(method);
        DidIdentity sndIdentity;
        if (alsoKnownAs != null) {
            sndIdentity = alsoKnownAs.toDidIdentity();
        } else {
            sndIdentity = didIdentity.newIdentityOfKeyParamType(method);
        }
        
        // query the master key pair of digital signature
        DidKeyPair masterKeyPair = DidKeyPair.builder()
            .shortDid(didIdentity.toShortDidString())
            .privateKey(masterKeyPairEntryOfSignature.getPrivateKey())
            .publicKey(masterKeyPairEntryOfSignature.getPublicKey())
            .mbPrivateKey(masterKeyPairEntryOfSignature.mbPrivateKey())
            .mbMcPublicKey(masterKeyPairEntryOfSignature.mbMcPublicKey())
            .keyAlgorithm(masterKeyPairEntryOfSignature.getKeyAlgorithm())
            .keyMultibase(masterKeyPairEntryOfSignature.getKeyMultibase())
            .build();
        
        // query the slave key pair of key agreement
        DidKeyPair slaveKeyPair = DidKeyPair.builder()
            .shortDid(didIdentity.toShortDidString())     
            .privateKey(slaveKeyPairEntryOfAgreement.getPrivateKey())
            .publicKey(slaveKeyPairEntryOfAgreement.getPublicKey())
            .mbPrivateKey(slaveKeyPairEntryOfAgreement.mbPrivateKey())
            .mbMcPublicKey(slaveKeyPairEntryOfAgreement.mbMcPublicKey())
            .keyAlgorithm(slaveKeyPairEntryOfAgreement.getKeyAlgorithm())
            .keyMultibase(slaveKeyPairEntryOfAgreement.getKeyMultibase())
            .build();
        
        // build wallet
        DidWallet wallet = DidWallet.builder()
            .rid(ridIdentity)
            .did(didIdentity)
            .sndDid(sndIdentity)
            .document(document)
            .cid(document.getCid())
            .masterKeyPair(masterKeyPair)
            .slaveKeyPair(slaveKeyPair)
            .build();
        
        // slaveKeyPairEntryOfAgreement is assigned on every branch above, unlike in queryWallet.
        // Also unlike queryWallet, no auth receipts or credentials are loaded into this wallet.
        return wallet;
    }
    
    
    /**
     * This inner method will updated an existed DID document, or register a
     * new DID document.
     * 
     * @param ridIdentity The identity of readable ID.
     * @param masterKeyPairOfSignature The master key pair of digital signature.
     * @param slaveKeyPairOfAgreement The slave key pair of key agreement.
     * @param method The DID method.
     * @return The registered or updated DID document.
     */
    private DidDocument innerRegOrUpdateDoc(
        RidIdentity ridIdentity,
        KeyPairEntry masterKeyPairOfSignature,
        KeyPairEntry slaveKeyPairOfAgreement,
        DidMethod method
    ) {
        // get DID from master key pair
        DidIdentity didIdentity = masterKeyPairOfSignature.getDid();
        String shortDidString = didIdentity.toShortDidString();
        
        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
            .did(shortDidString)
            .forceRefresh(false)
            .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            document = innerBuildDocumentForRegUpdating(
                ridIdentity, 
                didIdentity, 
                masterKeyPairOfSignature, 
                slaveKeyPairOfAgreement, 
                method
            );
            RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDidString)
                .document(document)
                .method(method)
                .build();
            // The document returned by the registry replaces the locally built one. The CID and
            // alias logged below therefore come from the registered copy.
            RegistryResult result = universalRegistry.regDocument(registryRequest);
            document = result.getDocument();
            DidAlsoKnownAs sndDidIdentity = document.findAlsoKnownAsByMethod(method);

            String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Registered new DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                     >>> DID String: {}", shortDidString),
                LogFormatter.line("                                                                                                     >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                     >> AlsoKnownAs: {}", sndDidIdentity.toShortDidString()),
                LogFormatter.line("                                                                                                     >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                     > Local GW URL:  http://localhost:8080/ipfs/{}", document.getCid())
            );
            log.info(message);
        } else {
            // An existing document is not edited in place. A fresh one is built from the two key
            // pairs alone. Services, derived verification methods and any other entries in the
            // resolved document are therefore not carried into the upload, and its created time is
            // set anew.
            document = innerBuildDocumentForRegUpdating(
                ridIdentity, 
                didIdentity, 
                masterKeyPairOfSignature, 
                slaveKeyPairOfAgreement, 
                method
            );
            document.setUpdated(Instant.now().toString());
            RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDidString)
                .document(document)
                .method(method)
                .build();
            // The registry result is not read back here, unlike the first-registration branch. The
            // returned document is the one built just above, with its updated time set locally.
            universalRegistry.regDocument(registryRequest);
            // The alias for this method was added by innerBuildDocumentForRegUpdating, and this is
            // the same document object, so a lookup by the same method finds it.
            DidAlsoKnownAs sndDidIdentity = document.findAlsoKnownAsByMethod(method);

            String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Found existed DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                >>> DID String: {}", shortDidString),
                LogFormatter.line("                                                                                                >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                >> AlsoKnownAs: {}", sndDidIdentity.toShortDidString()),
                LogFormatter.line("                                                                                                >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
            );  
            log.info(message);
        }
        
        return document;
    }
    
    
    /**
     * This inner method can build a local did document for registration or
     * updating. 
     * 
     * <p><b>Note:</b> all input objects must be valid.</p>
     * 
     * @param ridIdentity The identity of readable ID.
     * @param didIdentity The identity of DID without key ID.
     * @param masterKeyPairOfSignature To create verification method of master
     * key pair of digital signature.
     * @param slaveKeyPairOfAgreement To create verification method of slave key
     * pair of key agreement.
     * @param method To generate also known as of second did identity.
     * @return A local but complete did document.
     */
    private DidDocument innerBuildDocumentForRegUpdating(
        RidIdentity ridIdentity,
        DidIdentity didIdentity, 
        KeyPairEntry masterKeyPairOfSignature, 
        KeyPairEntry slaveKeyPairOfAgreement, 
        DidMethod method
    ) {
        // make new did identity for first-class DID of digital signature
        didIdentity.setParamName("DsmKeyId");
        // The param name was set on the identity passed in, and no copy is made here. Callers pass
        // the DID taken from the master key pair entry, so that object keeps the change. The short
        // and full strings below are read after it.
        String shortDidString = didIdentity.toShortDidString();
        
        
        // generate a verification method of first master key pair of digital signature
        String fstFullDidString = didIdentity.toFullDidString();
        String fstMbMcPublicKey = masterKeyPairOfSignature.mbMcPublicKey();
        String fstBase58PublicKey = masterKeyPairOfSignature.base58PublicKey();
        Map<String, Object> fstJwkPublicKey = masterKeyPairOfSignature.jwkPublicKey();
        String fstPemPublicKey = masterKeyPairOfSignature.pemPublicKey();
        
        VerificationMethod fstVm = VerificationMethod.builder()
            .id(fstFullDidString)
            .type(masterKeyPairOfSignature.resolveKeyType())
            .controller(shortDidString)
            .publicKeyMultibase(fstMbMcPublicKey)
            .publicKeyBase58(fstBase58PublicKey)
            .publicKeyJwk(fstJwkPublicKey)
            .publicKeyPem(fstPemPublicKey)
            .build();
        
        
        // generate a verification method of second slave key pair of key agreement
        String sndFullDidString = didIdentity
            .newCloneOfKeyParamType(slaveKeyPairOfAgreement.getKeyId())
            .toFullDidString();
        String sndMbMcPublicKey = slaveKeyPairOfAgreement.mbMcPublicKey();
        String sndBase58PublicKey = slaveKeyPairOfAgreement.base58PublicKey();
        Map<String, Object> sndJwkPublicKey = slaveKeyPairOfAgreement.jwkPublicKey();
        String sndPemPublicKey = slaveKeyPairOfAgreement.pemPublicKey();
        
        VerificationMethod sndVm = VerificationMethod.builder()
            .id(sndFullDidString)
            .type(slaveKeyPairOfAgreement.resolveKeyType())
            .controller(shortDidString)
            .publicKeyMultibase(sndMbMcPublicKey)
            .publicKeyBase58(sndBase58PublicKey)
            .publicKeyJwk(sndJwkPublicKey)
            .publicKeyPem(sndPemPublicKey)
            .build();

        // build did document
        DidDocument document = DidDocument.builder()
            .id(didIdentity)          
            .verificationMethod(List.of(fstVm, sndVm))
            .authentication(List.of(fstFullDidString))
            .keyAgreement(List.of(sndFullDidString))
            .controller(shortDidString)
            
            .readableId(ridIdentity)
            .masterKeyAlgorithm(masterKeyPairOfSignature.getKeyAlgorithm())
            .masterKeyMultibase(masterKeyPairOfSignature.getKeyMultibase())
            .masterKeyMbMc(masterKeyPairOfSignature.mbMcPublicKey())
            .slaveKeyAlgorithm(slaveKeyPairOfAgreement.getKeyAlgorithm())
            .slaveKeyMultibase(slaveKeyPairOfAgreement.getKeyMultibase())
            .slaveKeyMbMc(slaveKeyPairOfAgreement.mbMcPublicKey())
            .created(Instant.now().toString())
            .build();
        
        // also add second did to document
        DidIdentity sndDidIdentity = didIdentity.newIdentityOfKeyParamType(method);
        document.addAlsoKnownAs(sndDidIdentity.toAlsoKnownAs());
        
        return document;
    }

    
    /**
     * This method derives a new public key of digital signature for the given
     * purpose, appends it to the DID document bound with the readable ID, and
     * uploads the updated document.
     *
     * @param ridIdentity The identity of readable ID.
     * @param purpose The cryptography purpose of the derived key.
     * @param method The DID method.
     * @return The updated DID document.
     * @throws DidWalletException 
     */
    public DidDocument deriveNewDSPublicKey(
        RidIdentity ridIdentity,
        CryptographyPurpose purpose,
        DidMethod method
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (purpose == null) {
            throw new DidWalletException("Null purpose!");
        }
        // Only signing purposes pass. Key agreement purposes belong to deriveNewKAPublicKey, which
        // applies the opposite check.
        if (!purpose.isAnySigningPurpose()) {
            throw new DidWalletException("Not purpose of digital signature!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        // The DID is looked up from the readable ID on every call. A DID that cannot be resolved
        // ends in the exception below rather than in a null return.
        String shortDid = universalTranslator.findDidByRid(readableId);

        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                .did(shortDid)
                .forceRefresh(true)
                .build();

        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            // An unresolvable DID throws instead of returning null, so nothing is derived or
            // uploaded for it.
            log.error("The DID[{}] not found or cannot be resolved when deriving public key of digital signature!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // derive public key from keyer module
        DidIdentity derivedFullDid = DidIdentity.newFullDidWithDSDerivedKeyId(shortDid);
        String derivedFullDidString = derivedFullDid.toFullDidString();
        // The key ID handed to the keyer is the param name of the new full DID. The derived key
        // and the verification method id therefore share one identifier.
        String derivedKeyId = derivedFullDid.getParamName();
        DerivedPublicKey derivedPublicKey
            = universalKeyer.deriveSignaturePublicKey(shortDid, purpose, derivedKeyId);
        if (derivedPublicKey == null) {
            throw new DidWalletException("Failed to derive DS public key for purpose: " + purpose);
        }

        // append verification method of the derived public key
        List<VerificationMethod> vmList = document.getVerificationMethod();
        // A list missing from the resolved document starts empty and is set back before upload, so
        // the uploaded document always carries it.
        if (vmList == null) {
            vmList = new ArrayList<>();
        }
        String mbMcPublicKey = derivedPublicKey.mbMcPublicKey();
        DidKeyType keyType = KeyAlgorithmUtil.getDefaultKeyType(derivedPublicKey.getKeyAlgorithm());
        // Derived keys carry only the multibase form. The base58, JWK and PEM fields that are
        // filled for the initial key pairs stay unset here.
        VerificationMethod vm = VerificationMethod.builder()
            .id(derivedFullDidString)
            .type(keyType)
            .controller(shortDid)
            .publicKeyMultibase(mbMcPublicKey)
            .build();
        vmList.add(vm);

        // Each signing purpose adds a reference to exactly one relationship list. A signing
        // purpose that matches none of these four checks still gets its verification method
        // appended, but no relationship list refers to it.
        if (purpose.isAuthentication()) {
            List<String> authList = document.getAuthentication();
            if (authList == null) {
                authList = new ArrayList<>();
            }
            authList.add(derivedFullDidString);
            document.setAuthentication(authList);
        } else if (purpose.isAssertionMethod()) {
            List<String> amList = document.getAssertionMethod();
            if (amList == null) {
                amList = new ArrayList<>();
            }
            amList.add(derivedFullDidString);
            document.setAssertionMethod(amList);
        } else if (purpose.isCapabilityInvocation()) {
            List<String> ciList = document.getCapabilityInvocation();
            if (ciList == null) {
                ciList = new ArrayList<>();
            }
            ciList.add(derivedFullDidString);
            document.setCapabilityInvocation(ciList);
        } else if (purpose.isCapabilityDelegation()) {
            List<String> cdList = document.getCapabilityDelegation();
            if (cdList == null) {
                cdList = new ArrayList<>();
            }
            cdList.add(derivedFullDidString);
            document.setCapabilityDelegation(cdList);
        }

        // update document
        document.setVerificationMethod(vmList);
        // The updated time is set before the request is built, so it is part of the uploaded
        // document.
        document.setUpdated(Instant.now().toString());

        // upload updated document        
        RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDid)
                .document(document)
                .method(method)
                .build();
        universalRegistry.regDocument(registryRequest);

        String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Updated existed DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                                        >>> DID String: {}", shortDid),
                LogFormatter.line("                                                                                                                        >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                                        >> Key Purpose: {}", purpose),
                LogFormatter.line("                                                                                                                        >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                                        > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );
        log.info(message);

        return document;
    }

    
    /**
     * This method derives a new public key of key agreement for the given
     * purpose, appends it to the DID document bound with the readable ID, and
     * uploads the updated document.
     *
     * @param ridIdentity The identity of readable ID.
     * @param purpose The cryptography purpose of the derived key.
     * @param method The DID method.
     * @return The updated DID document.
     * @throws DidWalletException 
     */
    public DidDocument deriveNewKAPublicKey(
        RidIdentity ridIdentity,
        CryptographyPurpose purpose,
        DidMethod method
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (purpose == null) {
            throw new DidWalletException("Null purpose!");
        }
        // Only key agreement purposes pass. Signing purposes belong to deriveNewDSPublicKey.
        if (!purpose.isAnyKeyAgreementPurpose()) {
            throw new DidWalletException("Not purpose of key agreement!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        String shortDid = universalTranslator.findDidByRid(readableId);

        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                .did(shortDid)
                .forceRefresh(true)
                .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            log.error("The DID[{}] not found or cannot be resolved when deriving public key of key agreement!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // derive public key from keyer module
        DidIdentity derivedFullDid = DidIdentity.newFullDidWithKADerivedKeyId(shortDid);
        String derivedFullDidString = derivedFullDid.toFullDidString();
        String derivedKeyId = derivedFullDid.getParamName();
        DerivedPublicKey derivedPublicKey
            = universalKeyer.deriveAgreementPublicKey(shortDid, purpose, derivedKeyId);
        if (derivedPublicKey == null) {
            throw new DidWalletException("Failed to derive KA public key for purpose: " + purpose.getValue());
        }

        // append verification method of the derived public key
        List<VerificationMethod> vmList = document.getVerificationMethod();
        if (vmList == null) {
            vmList = new ArrayList<>();
        }
        String mbMcPublicKey = derivedPublicKey.mbMcPublicKey();
        DidKeyType keyType = KeyAlgorithmUtil.getDefaultKeyType(derivedPublicKey.getKeyAlgorithm());
        VerificationMethod vm = VerificationMethod.builder()
            .id(derivedFullDidString)
            .type(keyType)
            .controller(shortDid)
            .publicKeyMultibase(mbMcPublicKey)
            .build();
        vmList.add(vm);

        // Every derived agreement key is listed under keyAgreement, whatever the purpose variant;
        // there is no per-purpose branching as in the signing case.
        List<String> kaList = document.getKeyAgreement();
        if (kaList == null) {
            kaList = new ArrayList<>();
        }
        kaList.add(derivedFullDidString);
        document.setKeyAgreement(kaList);

        // update document
        document.setVerificationMethod(vmList);
        document.setUpdated(Instant.now().toString());

        // upload updated document        
        RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDid)
                .document(document)
                .method(method)
                .build();
        universalRegistry.regDocument(registryRequest);

        String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Updated existed DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                                        >>> DID String: {}", shortDid),
                LogFormatter.line("                                                                                                                        >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                                        >> Key Purpose: {}", purpose),
                LogFormatter.line("                                                                                                                        >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                                        > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );
        log.info(message);

        return document;
    }
    
    
    /**
     * This method can add a new service to and upload an existed DID document.
     * 
     * @param ridIdentity The identity of readable ID.
     * @param serviceType The type of service.
     * @param serviceEndpoint The endpoint string.
     * @param method The DID method.
     * @return The updated DID document.
     * @throws DidWalletException 
     */
    public DidDocument addService(
        RidIdentity ridIdentity,
        ServiceType serviceType,
        String serviceEndpoint,
        DidMethod method
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (serviceType == null) {
            throw new DidWalletException("Null service type!");
        }
        // The check trims first, so an endpoint of only whitespace is rejected as empty.
        if (serviceEndpoint == null || serviceEndpoint.trim().isEmpty()) {
            throw new DidWalletException("Null or empty service endpoint!");
        }
        if (method == null) {
            throw new DidWalletException("Null DID method!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        String shortDid = universalTranslator.findDidByRid(readableId);

        // build service id by service type
        DidIdentity fullDid = null;
        // The service id form depends on the service type, and each of the two handled types gets
        // its own full DID form.
        if (serviceType.isAuthValidateToken()) {
            fullDid = DidIdentity.newFullDidWithAcbSvrId(shortDid);
        } else if (serviceType.isAuthTrustedCertifier()) {
            fullDid = DidIdentity.newFullDidWithAtcSvrId(shortDid);
        }
                
        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                .did(shortDid)
                .forceRefresh(true)
                .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            log.error("The DID[{}] not found or cannot be resolved when adding new service!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // add service to and upload document
        DidService service = DidService.builder()
                .id(fullDid)
                .type(serviceType)
                .serviceEndpoint(serviceEndpoint)
                .build();
        // The new service is appended without comparing it to existing entries. Repeated calls
        // therefore add repeated entries. hasServiceById and hasServiceByType can check for an
        // entry first.
        List<DidService> serviceList = document.getService();
        if (serviceList == null) {
            serviceList = new ArrayList<>();
        }
        serviceList.add(service);
        document.setService(serviceList);

        // update document
        document.setUpdated(Instant.now().toString());

        // upload updated document        
        RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDid)
                .document(document)
                .method(method)
                .build();
        universalRegistry.regDocument(registryRequest);

        String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Updated existed DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                                        >>> DID String: {}", shortDid),
                LogFormatter.line("                                                                                                                        >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                                        >>> Service Id: {}", fullDid.toFullDidString()),
                LogFormatter.line("                                                                                                                        > Service Type: {}", serviceType),
                LogFormatter.line("                                                                                                                        > SVR Endpoint: {}", serviceEndpoint),
                LogFormatter.line("                                                                                                                        >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                                        > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );
        log.info(message);

        return document;
    }

    
    /**
     * This method can update an existed service of DID document, and upload
     * the document.
     * 
     * @param ridIdentity The identity of readable ID.
     * @param serviceId The unique id of service.
     * @param serviceType The type of service.
     * @param serviceEndpoint The endpoint string.
     * @param method The DID method.
     * @return The updated DID document.
     * @throws DidWalletException 
     */
    public DidDocument updateService(
        RidIdentity ridIdentity,
        String serviceId,
        ServiceType serviceType,
        String serviceEndpoint,
        DidMethod method
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (serviceId == null || serviceId.trim().isEmpty()) {
            throw new DidWalletException("Null or empty service ID!");
        }
        if (serviceType == null) {
            throw new DidWalletException("Null service type!");
        }
        if (serviceEndpoint == null || serviceEndpoint.trim().isEmpty()) {
            throw new DidWalletException("Null or empty service endpoint!");
        }
        if (method == null) {
            throw new DidWalletException("Null DID method!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        String shortDid = universalTranslator.findDidByRid(readableId);

        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                .did(shortDid)
                .forceRefresh(true)
                .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            log.error("The DID[{}] not found or cannot be resolved when updating existed service!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // update service in document
        List<DidService> serviceList = document.getService();
        if (serviceList != null) {
            boolean found = false;
            for (int i = 0; i < serviceList.size(); i++) {
                DidService service = serviceList.get(i);
                String svrId = service.getId().toFullDidString();
                // Ids are compared, ignoring case, against each service's full DID string. Only
                // the first match is changed, and the loop stops there.
                if (serviceId.equalsIgnoreCase(svrId)) {
                    service.setType(serviceType);
                    service.setServiceEndpoint(serviceEndpoint);
                    found = true;
                    break;
                }
            }
            // A missing id only warns. The document is still re-uploaded, changed only by its new
            // updated time.
            if (!found) {
                log.warn("Not found service by id[{}] for the DID[{}] when updating it!", serviceId, shortDid);
            }
        }
        // When the resolved document had no service list, null is set back. The upload still goes
        // ahead with just the timestamp changed.
        document.setService(serviceList);

        // update document
        document.setUpdated(Instant.now().toString());

        // upload updated document        
        RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDid)
                .document(document)
                .method(method)
                .build();
        universalRegistry.regDocument(registryRequest);

        String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Updated existed DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                                        >>> DID String: {}", shortDid),
                LogFormatter.line("                                                                                                                        >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                                        >>> Service Id: {}", serviceId),
                LogFormatter.line("                                                                                                                        > Service Type: {}", serviceType),
                LogFormatter.line("                                                                                                                        > SVR Endpoint: {}", serviceEndpoint),
                LogFormatter.line("                                                                                                                        >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                                        > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );
        log.info(message);

        return document;
    }
    
    
    /**
     * This method can delete existed service of DID document by service ID.
     * 
     * @param ridIdentity The identity of readable ID.
     * @param serviceId The unique id of service.
     * @param method The DID method.
     * @return The updated DID document.
     * @throws DidWalletException 
     */
    public DidDocument delServiceById(
        RidIdentity ridIdentity,
        String serviceId,
        DidMethod method
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (serviceId == null || serviceId.trim().isEmpty()) {
            throw new DidWalletException("Null or empty service id!");
        }
        if (method == null) {
            throw new DidWalletException("Null DID method!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        String shortDid = universalTranslator.findDidByRid(readableId);

        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                .did(shortDid)
                .forceRefresh(true)
                .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            log.error("The DID[{}] not found or cannot be resolved when deleting existed service!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // delete service in document
        List<DidService> serviceList = document.getService();
        if (serviceList != null) {
            boolean found = false;
            // A new list is built rather than removing entries while iterating. Every entry with a
            // matching id is dropped, not only the first.
            List<DidService> newServiceList = new ArrayList<>();
            for (int i = 0; i < serviceList.size(); i++) {
                DidService service = serviceList.get(i);
                String svrId = service.getId().toFullDidString();
                if (!serviceId.equalsIgnoreCase(svrId)) {
                    // add to new service list if not equal
                    newServiceList.add(service);
                } else {
                    found = true;
                }
            }
            serviceList = null; // set to null for GC
            document.setService(newServiceList);
            // A missing id only warns. The upload below still runs and refreshes the updated time.
            if (!found) {
                log.warn("Not found service by id[{}] for the DID[{}] when deleting it!", serviceId, shortDid);
            }
        }

        // update document
        document.setUpdated(Instant.now().toString());

        // upload updated document        
        RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDid)
                .document(document)
                .method(method)
                .build();
        universalRegistry.regDocument(registryRequest);

        String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Updated existed DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                                        >>> DID String: {}", shortDid),
                LogFormatter.line("                                                                                                                        >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                                        >>> Service Id: {}", serviceId),
                LogFormatter.line("                                                                                                                        >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                                        > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );
        log.info(message);

        return document;
    }


    /**
     * This method can delete existed service of document by service type.
     *
     * @param ridIdentity The identity of readable ID.
     * @param serviceType The type of service.
     * @param method The DID method.
     * @return The updated DID document.
     * @throws DidWalletException
     */
    public DidDocument delServiceByType(
        RidIdentity ridIdentity,
        ServiceType serviceType,
        DidMethod method
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (serviceType == null) {
            throw new DidWalletException("Null service type!");
        }
        if (method == null) {
            throw new DidWalletException("Null DID method!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        String shortDid = universalTranslator.findDidByRid(readableId);

        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
                .did(shortDid)
                .forceRefresh(true)
                .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            log.error("The DID[{}] not found or cannot be resolved when deleting existed service by service type!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // delete service in document
        List<DidService> serviceList = document.getService();
        // With no service list in the document, nothing is set. The document is still re-uploaded
        // with a new updated time.
        if (serviceList != null) {
            boolean found = false;
            List<DidService> newServiceList = new ArrayList<>();
            for (int i = 0; i < serviceList.size(); i++) {
                DidService service = serviceList.get(i);
                ServiceType type = service.getType();
                // Types are compared by value, ignoring case, and every match is removed. A
                // service whose type value is null is always kept.
                if ((type.getValue() != null) && (type.getValue().compareToIgnoreCase(serviceType.getValue()) == 0)) {
                    found = true;
                } else {
                    // add to new service list if not equal
                    newServiceList.add(service);
                }
            }
            serviceList = null; // set to null for GC
            document.setService(newServiceList);
            if (!found) {
                log.warn("Not found service by type[{}] for the DID[{}] when deleting it!", serviceType, shortDid);
            }
        }

        // update document
        document.setUpdated(Instant.now().toString());

        // upload updated document        
        RegistryRequest registryRequest = RegistryRequest.builder()
                .did(shortDid)
                .document(document)
                .method(method)
                .build();
        universalRegistry.regDocument(registryRequest);

        String message = LogFormatter.buildLogMessage(
                LogFormatter.line("Updated existed DID Document for readableId: {}", ridIdentity),
                LogFormatter.line("                                                                                                                        >>> DID String: {}", shortDid),
                LogFormatter.line("                                                                                                                        >>> DID Method: {}", method),
                LogFormatter.line("                                                                                                                        > Service Type: {}", serviceType),
                LogFormatter.line("                                                                                                                        >> IPFS GW URL: https://ipfs.io/ipfs/{}", document.getCid()),
                LogFormatter.line("                                                                                                                        > Local GW URL: http://localhost:8080/ipfs/{}", document.getCid())
        );
        log.info(message);

        return document;
    }
    
    
    /**
     * Reports whether the document has a service whose full DID string equals serviceId, ignoring
     * case. An unresolvable DID throws instead of returning false. Nothing is uploaded.
     */
    public boolean hasServiceById(
        RidIdentity ridIdentity,
        String serviceId
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (serviceId == null || serviceId.trim().isEmpty()) {
            throw new DidWalletException("Null or empty service id!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        String shortDid = universalTranslator.findDidByRid(readableId);

        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
            .did(shortDid)
            .forceRefresh(true)
            .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            log.error("The DID[{}] not found or cannot be resolved when checking it by its id!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // find service in document
        List<DidService> serviceList = document.getService();
        if (serviceList != null) {
            for (int i = 0; i < serviceList.size(); i++) {
                DidService service = serviceList.get(i);
                String svrId = service.getId().toFullDidString();
                if (serviceId.equalsIgnoreCase(svrId)) {
                    log.info("Found service by id[{}] for the DID[{}] when checking it by its id!", serviceId, shortDid);
                    return true; // exists return true
                }
            }
        }

        // not exists return false
        log.warn("Not found service by id[{}] for the DID[{}] when checking it by its id!", serviceId, shortDid);

        return false;
    }
    
    
    /**
     * Reports whether any service has this type, using equals on the type. delServiceByType
     * instead compares type values ignoring case, so the two can disagree. An unresolvable DID
     * throws. Nothing is uploaded.
     */
    public boolean hasServiceByType(
        RidIdentity ridIdentity,
        ServiceType serviceType
    ) throws DidWalletException {
        // check input
        if (ridIdentity == null) {
            throw new DidWalletException("Null RID!");
        }
        if (serviceType == null) {
            throw new DidWalletException("Null or empty service type!");
        }

        // get short DID by readable ID
        String readableId = ridIdentity.toString();
        String shortDid = universalTranslator.findDidByRid(readableId);

        // get did document from resolver by shortDid
        ResolutionRequest resolutionRequest = ResolutionRequest.builder()
            .did(shortDid)
            .forceRefresh(true)
            .build();
        ResolutionResult resolutionResult = universalResolver.resolve(resolutionRequest);
        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            log.error("The DID[{}] not found or cannot be resolved when checking it by its type!", shortDid);
            throw new DidWalletException("The DID[" + shortDid + "] not found or cannot be resolved!");
        }

        // find service in document
        List<DidService> serviceList = document.getService();
        if (serviceList != null) {
            for (int i = 0; i < serviceList.size(); i++) {
                DidService service = serviceList.get(i);
                ServiceType type = service.getType();
                if (serviceType.equals(type)) {
                    log.info("Found service by type[{}] for the DID[{}] when checking it by its type!", serviceType, shortDid);
                    return true; // exists return true
                }
            }
        }

        // not exists return false
        log.warn("Not found service by type[{}] for the DID[{}] when checking it by its type!", serviceType, shortDid);
        
        return false;
    }
    
    
    /**
     * This method puts a new auth receipt (AR) into the wallet and the recorder.
     * 
     * @param wallet The wallet to put the receipt in.
     * @param authReceipt The auth receipt to put.
     * @return Updated auth receipt.
     */
    public DidAuthReceipt putAuthReceipt(
        DidWallet wallet,
        DidAuthReceipt authReceipt
    ) {
        // check param
        if (wallet == null) {
            // DidWalletException is thrown here without a throws clause, so it is unchecked. The
            // throws clauses on the other methods are not required by the compiler.
            throw new DidWalletException("Null wallet!");
        }
        if (authReceipt == null) {
            throw new DidWalletException("Null auth receipt!");
        }
        // The recorder key is the wallet DID's short form. A blank value is rejected before
        // anything is stored.
        String shortDid = wallet.getDid().toShortDidString();
        if (shortDid == null || shortDid.trim().isEmpty()) {
            throw new DidWalletException("Null or empty shortDid!");
        }
        
        // update in wallet
        DidWalletAR walletAR = wallet.ar();
        // The receipt goes into the in-memory wallet before the recorder. If putReceipt fails, the
        // wallet already holds the receipt.
        walletAR.add(authReceipt);
        
        // put in recorder
        this.universalRecorder.putReceipt(shortDid, authReceipt);
        
        return authReceipt;
    }
    
    
    /**
     * Delegates directly to the translator, and returns whatever it reports.
     */
    public boolean registerCidByDid(String cid, String shortDid) {
        return this.universalTranslator.registerCidByDid(cid, shortDid);
    }
    
    
    /**
     * Delegates directly to the translator, with no lookup through the resolver.
     */
    public String findCidByDid(String shortDid) {
        return this.universalTranslator.findCidByDid(shortDid);
    }
    
}
