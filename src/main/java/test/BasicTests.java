package test;

import lockmgr.LockManager;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BasicTests {
    private LockManager lm;

    @Before
    public void setUp() throws Exception {
	// Each test gets a fresh manager, so locks left by one test's transactions cannot block the
	// next test.
	lm = new LockManager();
    }

    @After
    public void tearDown() throws Exception {
    }

    /*
     * Transaction 1 grabs the write lock on b first, preventing Transaction 2
     * from getting the write lock on b until Transaction 1 releases locks.
     */
    @Test(timeout = 3500)
    public void basicTest1() {
	// The timeout leaves 500 ms over t1's 3000 ms sleep, so a hang in the lock manager fails the
	// test instead of stalling it.
	System.out.println("*** basicTest1 ***");
	Transaction t1 = new Transaction(1, "wl b sl 3000 ua", lm);
	Transaction t2 = new Transaction(2, "rl a sl 10 wl b wl c ua", lm);
	try {
	    t1.start();
	    t2.start();
	    t1.join();
	    t2.join();
	    // t1 records its time just before releasing b, and t2 cannot get past "wl b" until that
	    // release, so t2's time is never earlier. Equal times still pass because the check is >=
	    // 0.
	    Assert.assertTrue(t2.getFinishingTime() - t1.getFinishingTime() >= 0);
	} catch (Exception e) {
	    Assert.fail("unexpected exception occurred");
	    e.printStackTrace();
	}
    }

    /*
     * Transactions 1, 2 and 3 should get locks in order, however released in
     * order 1, 3, 2
     */
    @Test(timeout = 10500)
    public void basicTest2() {
	System.out.println("*** basicTest2 ***");
	Transaction t1 = new Transaction(1, "rl a sl 1500 wl b ua", lm);
	Transaction t2 = new Transaction(2, "rl a sl 50 wl a rl a wl c ua", lm);
	Transaction t3 = new Transaction(3, "rl d sl 300 rl a sl 2000 ua", lm);
	try {
	    t1.start();
	    t2.start();
	    t3.start();
	    t1.join();
	    t2.join();
	    t3.join();
	    // The expected release order is 1, 3, 2: t3 must stamp no earlier than t1, and t2 no
	    // earlier than t3.
	    Assert.assertTrue(t3.getFinishingTime() - t1.getFinishingTime() >= 0);
	    Assert.assertTrue(t2.getFinishingTime() - t3.getFinishingTime() >= 0);
	} catch (Exception e) {
	    Assert.fail("unexpected exception occurred");
	    e.printStackTrace();
	}
    }

    /*
     * Transactions 1, 4 and 3 should release their locks in order 1, 4, 3.
     * Transaction 2 should get all locks and release the locks last
     */
    @Test(timeout = 7500)
    public void basicTest3() {
	System.out.println("*** basicTest3 ***");
	Transaction t1 = new Transaction(1, "rl a rl b sl 2000 ua", lm);
	Transaction t2 = new Transaction(2, "rl a rl b sl 100 wl b wl a ua", lm);
	Transaction t3 = new Transaction(3, "rl a rl d sl 2000 rl c sl 2000 ua", lm);
	Transaction t4 = new Transaction(4, "rl a sl 10 wl c sl 5000 ua", lm);
	try {
	    t1.start();
	    t2.start();
	    t3.start();
	    t4.start();
	    t1.join();
	    t2.join();
	    t3.join();
	    t4.join();
	    // The chain of checks expects the finishing order 1, 4, 3, 2.
	    Assert.assertTrue(t4.getFinishingTime() - t1.getFinishingTime() >= 0);
	    Assert.assertTrue(t3.getFinishingTime() - t4.getFinishingTime() >= 0);
	    Assert.assertTrue(t2.getFinishingTime() - t3.getFinishingTime() >= 0);
	} catch (Exception e) {
	    Assert.fail("unexpected exception occurred");
	    e.printStackTrace();
	}
    }

    /*
     * Transaction 1 asks for a read lock on a while it holds the write lock on
     * a, and still keeps Transaction 2 out until it releases its locks.
     */
    @Test(timeout = 1500)
    public void readAfterWriteKeepsWrite() throws InterruptedException {
	System.out.println("*** readAfterWriteKeepsWrite ***");
	Transaction t1 = new Transaction(1, "wl a rl a sl 1000 ua", lm);
	Transaction t2 = new Transaction(2, "sl 100 rl a ua", lm);
	t1.start();
	t2.start();
	t1.join();
	t2.join();
	Assert.assertTrue(t2.getFinishingTime() - t1.getFinishingTime() >= 0);
    }

    /*
     * A script stops at an unknown opcode, so the "ua" after it never runs.
     */
    @Test(timeout = 1000)
    public void unknownOpcodeEndsScript() throws InterruptedException {
	System.out.println("*** unknownOpcodeEndsScript ***");
	Transaction t1 = new Transaction(1, "xx ua", lm);
	t1.start();
	t1.join();
	Assert.assertEquals(0, t1.getFinishingTime());
    }
}
