package lockmgr;

/**
 * Thrown by LockManager.lock to the transaction whose wait would close a cycle of waiting
 * transactions. The request is not granted.
 */
public class DeadlockException extends Exception {
}
