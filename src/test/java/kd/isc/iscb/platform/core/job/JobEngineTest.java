/*
 * Checks that JobEngine runs at most one job per owner id at a time, lets other owners run
 * alongside, and frees the owner once a job ends, even by failing. job() builds jobs that block on
 * a shared latch, so the test controls when they finish.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;

class JobEngineTest {

	/**
	 * A non-null error makes run throw after the latch opens, to check that a failing job still
	 * ends cleanly.
	 */
	private static Job job(long owner, CountDownLatch latch, String error) {
		return new Job("job " + owner, "{}") {
			public long getOwnerId() {
				return owner;
			}

			protected void run() throws Exception {
				latch.await();
				if (error != null) {
					throw new IllegalStateException(error);
				}
			}
		};
	}

	@Test
	void oneJobAtATimePerOwner() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		JobInfo first = JobEngine.start(job(7001, latch, null));
		// A second start for owner 7001 while the first is held is rejected with IscBizException.
		assertThrows(IscBizException.class, () -> JobEngine.start(job(7001, latch, null)));
		JobInfo other = JobEngine.start(job(7002, latch, "broken"));
		// The rejected start left only the first job under 7001.
		assertEquals(1, JobEngine.getJobsWithOwnerId(7001).size());
		latch.countDown();
		// Both jobs finish within the timeout after the latch opens, including the 7002 job that
		// throws.
		assertTrue(JobEngine.await(first.getId(), 5000) && JobEngine.await(other.getId(), 5000));
		assertFalse(JobEngine.existsRunningJobWithOwnerId(7001));
		// Owner 7001 can start again; the latch is already at zero, so this job ends at once.
		assertTrue(JobEngine.await(JobEngine.start(job(7001, latch, null)).getId(), 5000));
	}
}
