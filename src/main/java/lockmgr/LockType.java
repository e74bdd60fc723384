package lockmgr;

/**
 * READ locks on an item are shared by any number of transactions; a WRITE lock is exclusive.
 */
public enum LockType {
    READ, WRITE
}
