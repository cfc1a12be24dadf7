package top.oblabex.api.enums;

/**
 * How the RocksDB storages open their database.
 */
public enum DidRocksDBMode {
    READ_WRITE,
    READ_ONLY;

    public boolean isReadOnly() { return this == READ_ONLY; }
}
