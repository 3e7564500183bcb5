package kd.isc.iscb.platform.core.job;

/**
 * A piece of work run in the background by JobEngine. Jobs with the same owner id run one at a
 * time; the title is shown on the progress form and the params are the job's input as JSON text.
 */
public abstract class Job {

	private final String title;
	private final String params;

	protected Job(String title, String params) {
		this.title = title;
		this.params = params;
	}

	public String getTitle() {
		return title;
	}

	public String getParams() {
		return params;
	}

	/**
	 * Jobs of one owner id (a record id, or a fixed id for jobs of the whole tenant) never run
	 * side by side.
	 */
	public abstract long getOwnerId();

	/**
	 * Does the work in a background thread; a thrown exception is logged.
	 */
	protected abstract void run() throws Exception;
}
