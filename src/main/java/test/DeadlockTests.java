package test;

import lockmgr.LockManager;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DeadlockTests {
    private LockManager lm;

    @Before
    public void setUp() throws Exception {
	lm = new LockManager();
    }

    @After
    public void tearDown() throws Exception {
    }

    /**
     * This tests a simple deadlock with 2 transactions and 2 locks. One
     * transaction will be deadlocked and the other is free to continue
     */
    @Test(timeout = 20000)
    public void deadlockTest1() {
	// The 20000 ms timeout bounds the run if a deadlock is never detected.
	System.out.println("*** deadlockTest1 ***");
	// The longer sleep in t1 lets both write locks be held before either transaction asks for the
	// other's item, forming the cycle.
	Transaction t1 = new Transaction(1, "wl a sl 3000 rl b ua", lm);
	Transaction t2 = new Transaction(2, "wl b sl 1000 rl a ua", lm);
	try {
	    t1.start();
	    t2.start();
	    t1.join();
	    t2.join();
	    // Only one transaction needs to be aborted. This holds whichever one the manager picks as
	    // the victim.
	    Assert.assertTrue(t1.isEncounteredDeadlock()
		    || t2.isEncounteredDeadlock());
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }

    /**
     * This tests a cyclic deadlock with 3 transactions and 3 locks. One
     * transaction should be deadlocked and the others free to continue
     */
    @Test(timeout = 20000)
    public void deadlockTest2() {
	System.out.println("*** deadlockTest2 ***");
	// Sleeps of 1000, 2000 and 3000 ms let all three write locks be taken before any read request.
	// Then t1 waits on t3, t3 waits on t2, and t2 waits on t1.
	Transaction t1 = new Transaction(1, "wl a sl 1000 rl c ua", lm);
	Transaction t2 = new Transaction(2, "wl b sl 2000 rl a ua", lm);
	Transaction t3 = new Transaction(3, "wl c sl 3000 rl b ua", lm);
	try {
	    t1.start();
	    t2.start();
	    t3.start();
	    t1.join();
	    t2.join();
	    t3.join();
	    Assert.assertTrue(t1.isEncounteredDeadlock()
		    || t2.isEncounteredDeadlock()
		    || t3.isEncounteredDeadlock());
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Tests a deadlock where each transaction holds a read lock and waits for
     * a write lock on the item the other one holds
     */
    @Test(timeout = 20000)
    public void deadlockTest3() {
	System.out.println("*** deadlockTest3 ***");
	Transaction t1 = new Transaction(1, "rl a sl 3000 wl b ua", lm);
	Transaction t2 = new Transaction(2, "rl b sl 1000 wl a ua", lm);
	try {
	    t1.start();
	    t2.start();
	    t1.join();
	    t2.join();
	    Assert.assertTrue(t1.isEncounteredDeadlock()
		    || t2.isEncounteredDeadlock());
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Tests a deadlock where two transactions holding a read lock on the same
     * item both try to get a write lock on it
     */
    @Test(timeout = 20000)
    public void deadlockTest4() {
	System.out.println("*** deadlockTest4 ***");
	// Both transactions hold shared read locks on a, so each upgrade to write waits on the other's
	// read lock.
	Transaction t1 = new Transaction(1, "rl a sl 3000 wl a ua", lm);
	Transaction t2 = new Transaction(2, "rl a sl 1000 wl a ua", lm);
	try {
	    t1.start();
	    t2.start();
	    t1.join();
	    t2.join();
	    Assert.assertTrue(t1.isEncounteredDeadlock()
		    || t2.isEncounteredDeadlock());
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }
}
