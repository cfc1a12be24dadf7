package top.oblabex.core.widget;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.model.DidDocument;
import top.oblabex.core.widget.validator.DidDocumentValidator;

/**
 * 统一——校验器
 *
 * <p>以下方法前缀含义：
 * <li>ddv ：DID Document Validator</li>
 */
@Slf4j
public final class UnifiedValidator {

    // 修饰词：DID Document Validator
    private final DidDocumentValidator didDocumentValidator = new DidDocumentValidator();


    /**
     * DID Document Validator DID文档验证（true是有效、false无效）
     *
     * @param ddo DID文档对象
     * @return 是否有效:true有效, false无效
     */
    public boolean ddvValidate(DidDocument ddo) {
        boolean valid = true;
        try {
            // A null or empty error list counts as valid. Any exception from validation is logged
            // and counted as invalid, so validator failures never propagate.
            var errors = this.didDocumentValidator.validate(ddo);
            if (errors == null || errors.isEmpty()) {
                valid = true;
            } else {
                valid = false;
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            valid = false;
        }
        return valid;
    }
    
}
