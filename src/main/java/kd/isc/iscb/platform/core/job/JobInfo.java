package kd.isc.iscb.platform.core.job;

/**
 * State of a started job: running, success or failed.
 */
public class JobInfo {

	public static final String RUNNING = "RUNNING";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILED = "FAILED";

	private final long id;
	private final long ownerId;
	private final String title;
	private volatile String state = RUNNING;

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
		return RUNNING.equals(state);
	}

	synchronized void end(String error) {
		this.state = error == null ? SUCCESS : FAILED;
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
