/*
 * Runs a whitespace-separated script of lock operations on its own thread against a shared
 * LockManager, so tests can compare finishing times and deadlock outcomes after join. The
 * constructor tokenizes the script, run consumes the tokens in order, and the getters report the
 * results.
 */
package test;

import java.util.StringTokenizer;

import lockmgr.DeadlockException;
import lockmgr.LockManager;
import lockmgr.LockType;

public class Transaction extends Thread {

    LockManager lm;
    int xid;
    StringTokenizer st;
    boolean encounteredDeadlock = false;
    long finishingTime;

    /**
     * 
     * @param xid
     *            transaction id
     * @param ops
     *            operations to execute
     * @param lm
     *            the lock manager
     */
    public Transaction(int xid, String ops, LockManager lm) {
	super("Transaction " + xid);
	this.lm = lm;
	this.xid = xid;
	st = new StringTokenizer(ops);
    }

    @Override
    public void run() {
	try {
	    // "rl", "wl" and "sl" each take the next token as their argument.
	    while (st.hasMoreTokens()) {
		String opcode = st.nextToken();
		if (opcode.equalsIgnoreCase("rl")) {
		    String param = st.nextToken();
		    System.out.println("Transaction " + xid + " wants rl("
			    + param + ")");
		    lm.lock(xid, param, LockType.READ);
		    System.out.println("Transaction " + xid + " got rl("
			    + param + ")");
		} else if (opcode.equalsIgnoreCase("wl")) {
		    String param = st.nextToken();
		    System.out.println("Transaction " + xid + " wants wl("
			    + param + ")");
		    lm.lock(xid, param, LockType.WRITE);
		    System.out.println("Transaction " + xid + " got wl("
			    + param + ")");
		} else if (opcode.equalsIgnoreCase("ua")) {
		    // The time is taken before unlocking, so a waiter woken by this release finishes
		    // later. It stays 0 if no "ua" runs.
		    finishingTime = System.currentTimeMillis();
		    lm.unlockAll(xid);
		} else if (opcode.equalsIgnoreCase("sl")) {
		    String param = st.nextToken();
		    int sleepTime = Integer.parseInt(param);
		    try {
			Thread.sleep(sleepTime);
		    } catch (InterruptedException ie) {
			// don't care if sleep is interrupted
		    }
		} else {
		    System.out.println("Unknown opcode " + opcode);
		    // Stops the script without unlocking.
		    break;
		}
	    }
	    System.out.println("Transaction " + xid + " is finished.");
	} catch (DeadlockException de) {
	    System.out.println("Deadlock detected for Transaction " + xid
		    + ", aborting...");
	    // An aborted transaction records its time and releases whatever locks it already holds, so
	    // the others can proceed.
	    finishingTime = System.currentTimeMillis();
	    encounteredDeadlock = true;
	    lm.unlockAll(xid);
	}
    }

    public boolean isEncounteredDeadlock() {
	return encounteredDeadlock;
    }

    public long getFinishingTime() {
	return finishingTime;
    }
}
