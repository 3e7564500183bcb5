package kd.isc.iscb.platform.core.api;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * When a timer fires: its cron expression (built from the interval and the start time when the
 * interval is not "0" and no cron is given) within the window from start to end.
 */
public class TimerParam {

	private final CronExpression cron;
	private final Date start;
	private final Date end;
	private final String interval;

	public TimerParam(String cronExpr, Date start, Date end, String interval) {
		this.start = start;
		this.end = end;
		this.interval = interval;
		if ((cronExpr == null || cronExpr.trim().isEmpty()) && interval != null && !"0".equals(interval)) {
			long base = start == null ? System.currentTimeMillis() : start.getTime();
			cronExpr = DataCopyTaskUtil.buildCron(interval, DataCopyTaskUtil.getTimeSpan(base));
		}
		if (cronExpr == null || cronExpr.trim().isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("请设置执行周期（Cron表达式）", "TimerParam_0",
					"isc-iscb-platform-core"));
		}
		this.cron = new CronExpression(cronExpr);
		if (start != null && end != null && end.before(start)) {
			throw new IscBizException(ResManager.loadKDString("结束时间要大于开始时间", "TimerParam_1",
					"isc-iscb-platform-core"));
		}
	}

	/** The next fire time after the given one within the window, or -1 when there is none. */
	public long next(long after) {
		if (start != null && after < start.getTime()) {
			after = start.getTime() - 1;
		}
		// Without an end the search looks ten years ahead.
		long limit = end == null ? after + 3650L * 86400000L : end.getTime();
		return cron.next(after, limit);
	}

	public String getCron() {
		return cron.toString();
	}

	public String getInterval() {
		return interval;
	}
}
