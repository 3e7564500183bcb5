package kd.isc.iscb.platform.core.api;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * When a timer fires: its cron expression (built from the interval and the start time when the
 * interval is not "0" and no cron is given) within the window from start to end.
 */
public class TimerParam {

	private final CronExpression cron;
	private final Date start;
	private final Date end;

	public TimerParam(String cronExpr, Date start, Date end, String interval) {
		this.start = start;
		this.end = end;
		if (StringUtil.isEmpty(cronExpr) && interval != null && !"0".equals(interval)) {
			long base = start == null ? System.currentTimeMillis() : start.getTime();
			cronExpr = DataCopyTaskUtil.buildCron(interval, DataCopyTaskUtil.getTimeSpan(base));
		}
		if (StringUtil.isEmpty(cronExpr)) {
			throw new IscBizException(ResManager.loadKDString("请设置执行周期（Cron表达式）", "TimerParam_0",
					"isc-iscb-platform-core"));
		}
		this.cron = new CronExpression(cronExpr);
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
}
