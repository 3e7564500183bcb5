package kd.isc.iscb.platform.core.job;

/**
 * A started job, running until it ends.
 */
public class JobInfo {

	private final long id;
	private final long ownerId;
	private final String title;
	private volatile boolean running = true;

	JobInfo(long id, long ownerId, String title) {
		this.id = id;
		this.ownerId = ownerId;
		this.title = title;
	}

	public long getId() {
		return id;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isRunning() {
		return running;
	}

	synchronized void end() {
		this.running = false;
		notifyAll();
	}

	/**
	 * Waits until the job has ended or the time is up; true when it has ended.
	 */
	public synchronized boolean await(long timeoutMillis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (isRunning()) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}
}
