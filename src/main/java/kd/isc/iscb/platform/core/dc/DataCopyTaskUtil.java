package kd.isc.iscb.platform.core.dc;

import java.util.Calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * Scheduling helpers of timed tasks.
 */
public class DataCopyTaskUtil {

	/** The time of day of the given moment (local time), as a span from midnight. */
	public static TimeSpan getTimeSpan(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		long ms = ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
				+ c.get(Calendar.MILLISECOND);
		return new TimeSpan(ms);
	}

	/**
	 * A cron expression firing every interval minutes, aligned to the time of day ts: intervals that
	 * divide an hour step the minutes, whole hours dividing a day step the hours, 1440 fires daily.
	 * For example 15 minutes from 08:07:30 gives "30 7/15 * * * ?".
	 */
	public static String buildCron(String interval, TimeSpan ts) {
		int minutes;
		try {
			minutes = Integer.parseInt(interval.trim());
		} catch (RuntimeException e) {
			minutes = -1;
		}
		int s = ts.getSeconds();
		int m = ts.getMinutes();
		int h = ts.getHours();
		if (minutes > 0 && minutes < 60 && 60 % minutes == 0) {
			return s + " " + m % minutes + "/" + minutes + " * * * ?";
		}
		if (minutes >= 60 && minutes < 1440 && minutes % 60 == 0 && 1440 % minutes == 0) {
			int hours = minutes / 60;
			return s + " " + m + " " + h % hours + "/" + hours + " * * ?";
		}
		if (minutes == 1440) {
			return s + " " + m + " " + h + " * * ?";
		}
		throw new IscBizException(String.format(ResManager.loadKDString("不支持的执行间隔：%s", "DataCopyTaskUtil_0",
				"isc-iscb-platform-core"), interval));
	}
}
