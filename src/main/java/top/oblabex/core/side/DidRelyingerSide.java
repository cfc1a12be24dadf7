/*
 * Acts for a relying party by wrapping a real-world identifier in a role-tagged RidIdentity and
 * forwarding it to one of two helpers: a card center for card lookups and a wallet center for
 * wallet, service and CID work. Card lookups tag the identifier as holder, certifier or relying
 * party. Every wallet and service method uses the relying-party role, and the calls that take a
 * DID method pass IPFS. The wallet query and the wallet registration pass the same literal key
 * ids. Each instance builds its own pair of centers in the constructor, and nothing here enforces
 * a call order.
 */
package top.oblabex.core.side;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.enums.ServiceType;
import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.side.wallet.DidCardCenter;
import top.oblabex.core.side.wallet.DidWalletCenter;

@Slf4j
public class DidRelyingerSide {

    /**
     * Resolves cards for whichever role the calling method tags the identifier with.
     */
    private final DidCardCenter cardCenter;
    /**
     * Receives every wallet, service and CID request made by this class.
     */
    private final DidWalletCenter walletCenter;

    public DidRelyingerSide() {
        this.cardCenter = new DidCardCenter();
        this.walletCenter = new DidWalletCenter();
    }


    // ------ DID Card ------

    /**
     * 查询持证方卡片，即持证方的数字身份“名片”.
     *
     * @param ridIdentifier 持证方的现实身份ID
     * @return 返回持证方的卡片信息
     */
    public DidCard findHolderCard(String ridIdentifier) {
        // The role factory decides which kind of RidIdentity the card center looks up. The same
        // identifier passed to myCard is tagged as a relying party instead.
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }

    /**
     * 查询认证方卡片，即认证方的数字身份“名片”.
     *
     * @param ridIdentifier 认证方的现实身份ID
     * @return 返回认证方的卡片信息
     */
    public DidCard findCertifierCard(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newCertifierIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }


    /**
     * 查询自己的卡片，即当前实体的数字身份“名片”.
     *
     * @param ridIdentifier 自己的现实身份ID
     * @return 返回自己的卡片信息
     */
    public DidCard myCard(String ridIdentifier) {
        // The relying-party role used here is the one every wallet and service method in this
        // class uses. So the card and the wallet calls address the same identity.
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }


    // ------ DID Wallet ------

    /**
     * 查询自己的钱包.
     *
     * @param ridIdentifier 自己的现实身份ID
     * @return 返回自己的钱包
     */
    public DidWallet myWallet(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        // The same key id literals and IPFS method are passed in regUpdateWallet. A query here
        // therefore sends the values used at registration, and changing one method without the
        // other makes the two disagree.
        String signatureKeyId = "DsmKeyId";
        String agreementKeyId = "KasKeyId";
        DidMethod method = DidMethod.IPFS;
        return walletCenter.queryWallet(ridIdentity, signatureKeyId, agreementKeyId, method);
    }

    /**
     * 注册&更新自己的DID钱包.
     *
     * @param ridIdentifier 自己的现实身份ID
     * @return 返回注册成功后保存的新DID钱包
     */
    public DidWallet regUpdateWallet(String ridIdentifier) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);

        // Only registration names the algorithms, Ed25519 for signing and X25519 for key
        // agreement. The query in myWallet passes just the key ids and the method.
        CryptographicAlgorithm signatureAlgorithm = CryptographicAlgorithm.EdDSA_Ed25519;
        String signatureKeyId = "DsmKeyId";
        CryptographicAlgorithm agreementAlgorithm = CryptographicAlgorithm.ECDH_X25519;
        String agreementKeyId = "KasKeyId";

        DidMethod method = DidMethod.IPFS;

        return walletCenter.regUpdateWallet(ridIdentity, signatureAlgorithm, signatureKeyId, agreementAlgorithm, agreementKeyId, method);
    }

    /**
     * 给DID文档中添加认证方服务（可信的认证方）.
     *
     * @param ridIdentifier   自己的现实身份ID
     * @param serviceEndpoint 信赖的认证方所在的IPFS CID或URL
     * @return 返回注册成功后保存的写入新服务的DID文档
     */
    public DidDocument addServiceOfTrustedCertifier(String ridIdentifier, String serviceEndpoint) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        DidMethod method = DidMethod.IPFS;
        // The service type is fixed by the method chosen: AUTH_TRUSTED_CERTIFIER here and
        // AUTH_VALIDATE_TOKEN in addServiceOfAuthCallback. updateService and the delete methods
        // take the type or id from the caller instead.
        final ServiceType serviceType = ServiceType.AUTH_TRUSTED_CERTIFIER;

        return walletCenter.addService(ridIdentity, serviceType, serviceEndpoint, method);
    }

    /**
     * 给DID文档中添加认证回调服务（去认证方对DID有效性进行核验的回调）.
     *
     * @param ridIdentifier   自己的现实身份ID
     * @param serviceEndpoint 认证服务回调地址.
     * @return 返回注册成功后保存的写入新服务的DID文档
     */
    public DidDocument addServiceOfAuthCallback(String ridIdentifier, String serviceEndpoint) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        DidMethod method = DidMethod.IPFS;
        final ServiceType serviceType = ServiceType.AUTH_VALIDATE_TOKEN;

        return walletCenter.addService(ridIdentity, serviceType, serviceEndpoint, method);
    }

    /**
     * 给DID文档中更新服务端点链接.
     *
     * @param ridIdentifier   自己的现实身份ID
     * @param serviceId       DID文档中服务的ID
     * @param serviceType     DID文档中服务的类型
     * @param serviceEndpoint 服务的端点的IPFS CID或URL
     * @return 返回注册成功后保存的更新服务端点后的DID文档
     */
    public DidDocument updateService(String ridIdentifier, String serviceId, ServiceType serviceType, String serviceEndpoint) throws DidWalletException {
        // Both the service id and the service type come from the caller and are forwarded
        // unchanged together with the new endpoint.
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        DidMethod method = DidMethod.IPFS;

        return walletCenter.updateService(ridIdentity, serviceId, serviceType, serviceEndpoint, method);
    }
    
    /**
     * 根据Service ID删除DID文档中的服务.
     *
     * @param serviceId DID Document中的Service ID.
     * @return 返回删除服务后的DID文档
     */
    public DidDocument delServiceById(String ridIdentifier, String serviceId) throws DidWalletException {
        // ridIdentifier picks the relying-party identity whose document is edited. As with the
        // other service edits, the method is fixed to IPFS.
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        DidMethod method = DidMethod.IPFS;

        return walletCenter.delServiceById(ridIdentity, serviceId, method);
    }

    /**
     * 根据Service Type删除DID文档中的服务.
     *
     * @param serviceType DID Document中的Service Type.
     * @return 返回删除服务后的DID文档
     */
    public DidDocument delServiceByType(String ridIdentifier, ServiceType serviceType) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        DidMethod method = DidMethod.IPFS;

        return walletCenter.delServiceByType(ridIdentity, serviceType, method);
    }

    public boolean hasServiceById(String ridIdentifier, String serviceId) throws DidWalletException {
        // Unlike the edit methods, this check passes no DID method; only the tagged identity and
        // the id reach the wallet center.
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);

        return walletCenter.hasServiceById(ridIdentity, serviceId);
    }

    public boolean hasServiceByType(String ridIdentifier, ServiceType serviceType) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);

        return walletCenter.hasServiceByType(ridIdentity, serviceType);
    }

    /**
     * Neither CID method takes a role or an identity. The CID and short DID are forwarded as
     * given, and nothing here limits them to this side's own DID.
     */
    public boolean registerCidByDid(String cid, String shortDid) {
        return walletCenter.registerCidByDid(cid, shortDid);
    }

    public String findCidByDid(String shortDid) {
        return walletCenter.findCidByDid(shortDid);
    }
}
