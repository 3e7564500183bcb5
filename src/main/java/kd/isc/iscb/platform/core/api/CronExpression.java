package kd.isc.iscb.platform.core.api;

import java.util.BitSet;
import java.util.Calendar;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A cron expression "second minute hour day-of-month month day-of-week [year]": each field is *, ?,
 * a value, a range a-b (wrapping round when a > b, as MON-SUN), a step x/n, or a list of them; week
 * days count 1 = Sunday to 7 = Saturday; months and week days may also be named JAN-DEC, SUN-SAT.
 */
public class CronExpression {

	private static final String[] NAMES = { null, null, null, null, "JANFEBMARAPRMAYJUNJULAUGSEPOCTNOVDEC",
			"SUNMONTUEWEDTHUFRISAT", null };

	private final String text;
	private final BitSet[] fields = new BitSet[7];

	public CronExpression(String text) {
		this.text = text;
		String[] parts = text == null ? new String[0] : text.trim().split("\\s+");
		if (parts.length < 6 || parts.length > 7) {
			throw invalid(text);
		}
		int[][] ranges = { { 0, 59 }, { 0, 59 }, { 0, 23 }, { 1, 31 }, { 1, 12 }, { 1, 7 }, { 1970, 2199 } };
		for (int i = 0; i < 7; i++) {
			fields[i] = parse(i < parts.length ? parts[i] : "*", ranges[i][0], ranges[i][1], NAMES[i]);
		}
	}

	private BitSet parse(String field, int min, int max, String names) {
		BitSet set = new BitSet();
		for (String item : field.split(",")) {
			int step = 1;
			int slash = item.indexOf('/');
			if (slash >= 0) {
				step = number(item.substring(slash + 1), null);
				item = item.substring(0, slash);
			}
			int from;
			int to;
			if ("*".equals(item) || "?".equals(item)) {
				from = min;
				to = max;
			} else {
				int dash = item.indexOf('-');
				from = number(dash > 0 ? item.substring(0, dash) : item, names);
				to = dash > 0 ? number(item.substring(dash + 1), names) : slash >= 0 ? max : from;
			}
			if (step <= 0 || Math.min(from, to) < min || Math.max(from, to) > max) {
				throw invalid(text);
			}
			int span = max - min + 1;
			for (int v = from; v <= (from > to ? to + span : to); v += step) {
				set.set(v > max ? v - span : v);
			}
		}
		return set;
	}

	/** A number, or a three-letter name among the names, counted from 1. */
	private int number(String s, String names) {
		int p = names == null || s.length() != 3 ? -1 : names.indexOf(s.toUpperCase());
		if (p % 3 == 0) {
			return p / 3 + 1;
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw invalid(text);
		}
	}

	private static IscBizException invalid(String text) {
		return new IscBizException(String.format(ResManager.loadKDString("Cron表达式无效：%s", "CronExpression_0",
				"isc-iscb-platform-core"), text));
	}

	/** The first time after the given one (milliseconds) that the expression names, or -1 before the limit. */
	public long next(long after, long limit) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(after - after % 1000 + 1000);
		while (c.getTimeInMillis() <= limit) {
			if (!fields[6].get(c.get(Calendar.YEAR))) {
				c.add(Calendar.YEAR, 1);
				c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
			} else if (!fields[4].get(c.get(Calendar.MONTH) + 1)) {
				c.add(Calendar.MONTH, 1);
				c.set(Calendar.DAY_OF_MONTH, 1);
				startOfDay(c);
			} else if (!fields[3].get(c.get(Calendar.DAY_OF_MONTH)) || !fields[5].get(c.get(Calendar.DAY_OF_WEEK))) {
				c.add(Calendar.DAY_OF_MONTH, 1);
				startOfDay(c);
			} else if (!fields[2].get(c.get(Calendar.HOUR_OF_DAY))) {
				c.add(Calendar.HOUR_OF_DAY, 1);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
			} else if (!fields[1].get(c.get(Calendar.MINUTE))) {
				c.add(Calendar.MINUTE, 1);
				c.set(Calendar.SECOND, 0);
			} else if (!fields[0].get(c.get(Calendar.SECOND))) {
				c.add(Calendar.SECOND, 1);
			} else {
				return c.getTimeInMillis();
			}
		}
		return -1;
	}

	private static void startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
	}
}
