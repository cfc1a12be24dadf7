package top.oblabex.core.handler;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;

/**
 * @Description: Relying local or standalone handler, as parent class of all handlers at Relying side which do not need interchange.
 */
@Slf4j
public abstract class DidRelyingerLocalHandler extends DidHandlerSimStandalone {

    /**
     * Fixes the side end to RELYINGER. Unlike the holder local handler, it sets up no skill kit.
     */
    protected DidRelyingerLocalHandler() {
        super(DidSideEnd.RELYINGER);
    }

}
