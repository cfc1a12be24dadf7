package top.oblabex.core.module;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.core.widget.UnifiedMapper;

/**
 * App's customized manager.
 */
@Slf4j
public final class UniversalCustomizer {


    /**
     * Turn the OblaBex system to be read-only mode.
     */
    static public void readOnlyRocksDB() {
        // Locking on the class means concurrent calls create the read-only mapper one at a time.
        synchronized (UniversalCustomizer.class) {
            UnifiedMapper.newInstance(DidRocksDBMode.READ_ONLY);
        }
    }


}
