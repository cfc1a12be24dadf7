package top.oblabex.core.widget;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.model.DidDocument;
import top.oblabex.core.widget.accessor.IpfsDocumentAccessor;

/**
 * 统一——访问器
 * 该模块共享访问，非强交互操作
 * 具体操作委托相应IxxrAccessor处理
 *
 * <p>以下方法前缀含义：
 * <li>ida ：IPFS Document Accessor</li>
 */
@Slf4j
public final class UnifiedAccessor {

    // 修饰词：IPFS Document Accessor
    private IpfsDocumentAccessor ipfsDocumentAccessor;


    // 构造：ida
    public UnifiedAccessor() {
        // 初始化IdaAccessor
        this.ipfsDocumentAccessor = new IpfsDocumentAccessor();
    }

    /**
     * IPFS Document Accessor 上传
     * @param doc 文档对象
     * @return CID
     */
    public String idaUpload(DidDocument doc) {
        // Each UnifiedAccessor builds its own IpfsDocumentAccessor in the constructor, so separate
        // instances do not share an accessor.
        return this.ipfsDocumentAccessor.upload(doc);
    }

    /**
     * IPFS Document Accessor 下载
     * @param shortDid shortDid
     * @return 文档对象
     */
    public DidDocument idaDownload(String shortDid) {
        return this.ipfsDocumentAccessor.download(shortDid);
    }

    /**
     * IPFS Document Accessor 钉住
     * @param shortDidStr shortDid
     * @return 是否成功
     */
    public boolean idaPin(String shortDidStr) throws IOException {
        // true marks the argument as a short DID. The ByCid variants pass false so the same
        // accessor method treats it as a CID. Only pinning declares IOException; unpin and
        // isPinned do not.
        return this.ipfsDocumentAccessor.pin(shortDidStr, true);
    }

    /**
     * IPFS Document Accessor 钉住by CID
     * @param cidStr CID
     * @return 是否成功
     */
    public boolean idaPinByCid(String cidStr) throws IOException {
        return this.ipfsDocumentAccessor.pin(cidStr, false);
    }

    /**
     * IPFS Document Accessor 取消钉住
     * @param shortDidStr shortDid
     * @return 是否成功
     */
    public boolean idaUnpin(String shortDidStr) {
        return this.ipfsDocumentAccessor.unpin(shortDidStr, true);
    }

    /**
     * IPFS Document Accessor 取消钉住by CID
     * @param cidStr CID
     * @return 是否成功
     */
    public boolean idaUnpinByCid(String cidStr) {
        return this.ipfsDocumentAccessor.unpin(cidStr, false);
    }

    /**
     * IPFS Document Accessor 判断是否钉住
     * @param shortDidStr shortDid
     * @return 是否已钉住
     */
    public boolean idaIsPinned(String shortDidStr) {
        return this.ipfsDocumentAccessor.isPinned(shortDidStr);
    }


}
