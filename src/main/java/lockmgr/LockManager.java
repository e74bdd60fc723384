package lockmgr;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Grants READ and WRITE locks on named items to transactions. A request waits until it agrees
 * with the locks held at that moment, and one whose wait would close a cycle gets a
 * DeadlockException instead.
 */
public class LockManager {

    private record Request(String item, LockType type) {
    }

    /** item -> (transaction -> the strongest lock it holds on the item) */
    private final Map<String, Map<Integer, LockType>> locks = new HashMap<>();
    /** transaction -> the request it waits for */
    private final Map<Integer, Request> waiting = new HashMap<>();

    /**
     * Blocks until transaction xid holds a lock of the given type on item, or throws
     * DeadlockException, granting nothing, when the transactions it waits for wait for it.
     */
    public synchronized void lock(int xid, String item, LockType type)
	    throws DeadlockException {
	Request request = new Request(item, type);
	while (true) {
	    Set<Integer> blockers = blockers(xid, request);
	    if (blockers.isEmpty()) {
		break;
	    }
	    if (waitsFor(blockers, xid)) {
		waiting.remove(xid);
		throw new DeadlockException();
	    }
	    waiting.put(xid, request);
	    try {
		wait();
	    } catch (InterruptedException ie) {
		// the request is checked again like after any wake-up
	    }
	}
	waiting.remove(xid);
	Map<Integer, LockType> holders = locks.computeIfAbsent(item,
		k -> new HashMap<>());
	if (type == LockType.WRITE) {
	    holders.put(xid, type);
	} else {
	    holders.putIfAbsent(xid, type);
	}
    }

    /**
     * Releases every lock that transaction xid holds and wakes the waiting transactions.
     */
    public synchronized void unlockAll(int xid) {
	for (Map<Integer, LockType> holders : locks.values()) {
	    holders.remove(xid);
	}
	notifyAll();
    }

    /** The other transactions whose locks on the item conflict with the request of xid. */
    private Set<Integer> blockers(int xid, Request request) {
	Set<Integer> blockers = new HashSet<>();
	Map<Integer, LockType> holders = locks.getOrDefault(request.item(),
		Map.of());
	for (Map.Entry<Integer, LockType> holder : holders.entrySet()) {
	    if (holder.getKey() != xid && (request.type() == LockType.WRITE
		    || holder.getValue() == LockType.WRITE)) {
		blockers.add(holder.getKey());
	    }
	}
	return blockers;
    }

    /** Whether any of the given transactions waits, directly or through others, for xid. */
    private boolean waitsFor(Set<Integer> transactions, int xid) {
	Deque<Integer> todo = new ArrayDeque<>(transactions);
	Set<Integer> seen = new HashSet<>();
	while (!todo.isEmpty()) {
	    int other = todo.pop();
	    if (other == xid) {
		return true;
	    }
	    Request request = waiting.get(other);
	    if (seen.add(other) && request != null) {
		todo.addAll(blockers(other, request));
	    }
	}
	return false;
    }
}
