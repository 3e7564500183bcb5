package kd.isc.iscb.platform.core.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Runs jobs in background threads, one at a time per owner id.
 */
public class JobEngine {

	private static final Log logger = LogFactory.getLog(JobEngine.class);

	private static final AtomicLong SEQ = new AtomicLong();

	private static final Map<Long, JobInfo> JOBS = new ConcurrentHashMap<>();

	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "isc-job");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Starts the job in the background. Refused while a job of the same owner id is running.
	 */
	public static synchronized JobInfo start(Job job) {
		if (existsRunningJobWithOwnerId(job.getOwnerId())) {
			throw new IscBizException(String.format(ResManager.loadKDString("已有任务（%s）正在执行，请稍后再试。", "JobEngine_0",
					"isc-iscb-platform-core"), job.getTitle()));
		}
		final JobInfo info = new JobInfo(SEQ.incrementAndGet(), job.getOwnerId(), job.getTitle());
		JOBS.put(info.getId(), info);
		RequestContext ctx = RequestContext.get().copy();
		POOL.execute(() -> {
			RequestContext.set(ctx);
			execute(job, info);
		});
		return info;
	}

	private static void execute(Job job, JobInfo info) {
		try {
			job.run();
		} catch (Throwable t) {
			logger.error("job " + info.getTitle() + " failed", t);
		}
		info.end();
	}

	/**
	 * The running jobs of the owner; an ended job is no longer returned.
	 */
	public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
		List<JobInfo> list = new ArrayList<>(1);
		for (JobInfo info : JOBS.values()) {
			if (info.getOwnerId() == ownerId && info.isRunning()) {
				list.add(info);
			}
		}
		return list;
	}

	public static boolean existsRunningJobWithOwnerId(long ownerId) {
		return !getJobsWithOwnerId(ownerId).isEmpty();
	}

	/**
	 * Waits until the job has ended or the time is up; true when it has ended (or is unknown).
	 */
	public static boolean await(long jobId, long timeoutMillis) throws InterruptedException {
		JobInfo info = JOBS.get(jobId);
		return info == null || info.await(timeoutMillis);
	}
}
