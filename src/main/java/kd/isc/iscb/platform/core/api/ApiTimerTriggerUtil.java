/*
 * Keeps one in-memory trigger per record id in TRIGGERS, and all triggers share one scheduler
 * thread, so firings of different records run one after another. enableTrigger checks the user and
 * the first fire time, cancels any old trigger for the id, then registers and schedules the new
 * one. Each run reloads the record, executes its script under the copied request context, logs the
 * outcome and reschedules itself until no next time remains. disableTrigger removes and cancels
 * the trigger. Nothing is persisted here; the registry is a static map.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Timer triggers of timed API calls (isc_call_api_by_timer), keyed by the record id. At each fire
 * time of its cron within the window the trigger runs the record's script as the executing user
 * (the script calls the API) and writes the outcome to isc_operation_log.
 */
public class ApiTimerTriggerUtil {

	private static final String ENTITY = "isc_call_api_by_timer";
	private static final Log LOG = LogFactory.getLog(ApiTimerTriggerUtil.class);
	private static final Map<String, Trigger> TRIGGERS = new ConcurrentHashMap<>();
	/**
	 * A single thread means a slow script delays every other trigger. Marking it as a daemon keeps
	 * it from holding the JVM open.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "isc-api-timer");
			t.setDaemon(true);
			return t;
		}
	});

	/** Registers (or replaces) the trigger of the record; refused when it would never fire. */
	public static void enableTrigger(String id, String name, String user, TimerParam param) {
		// A null user runs under the enabling request's own user. A named user that does not
		// resolve is refused.
		Long userId = TimerJobUtil.getUserIdByNumber(user);
		if (user != null && userId == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("执行用户%s不存在", "ApiTimerTriggerUtil_0",
					"isc-iscb-platform-core"), user));
		}
		long next = param.next(System.currentTimeMillis());
		// A negative result means there is no fire time left, so the record is refused before any
		// existing trigger is touched.
		if (next < 0) {
			throw new IscBizException(ResManager.loadKDString("在开始时间和结束时间之间没有可执行的时间点", "ApiTimerTriggerUtil_1",
					"isc-iscb-platform-core"));
		}
		// The context is copied now because the scheduler thread has none of its own. The user id
		// is replaced only when an executing user was given.
		RequestContext rc = RequestContext.get().copy();
		if (userId != null) {
			rc.setCurrUserId(userId);
		}
		Trigger trigger = new Trigger(id, name, param, rc);
		// Cancelling the old trigger first stops it. A run already in progress finishes but cannot
		// reschedule, because schedule checks the cancelled flag.
		disableTrigger(id);
		TRIGGERS.put(id, trigger);
		trigger.schedule(next);
	}

	public static void disableTrigger(String id) {
		Trigger trigger = TRIGGERS.remove(id);
		if (trigger != null) {
			trigger.cancel();
		}
	}

	private static class Trigger implements Runnable {
		private final String id;
		private final String name;
		private final TimerParam param;
		private final RequestContext rc;
		private ScheduledFuture<?> future;
		/**
		 * Volatile because run reads the flag on the timer thread without taking the lock.
		 */
		private volatile boolean cancelled;
		/**
		 * The planned time, not the moment the run started. It is passed to the script as
		 * fire_time and is the base for the next time.
		 */
		private long fireTime;

		Trigger(String id, String name, TimerParam param, RequestContext rc) {
			this.id = id;
			this.name = name;
			this.param = param;
			this.rc = rc;
		}

		synchronized void schedule(long time) {
			if (!cancelled) {
				fireTime = time;
				// The delay is clamped at 0, so a time already past fires at once.
				future = TIMER.schedule(this, Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			}
		}

		synchronized void cancel() {
			cancelled = true;
			if (future != null) {
				// false lets a script that is already running finish instead of being interrupted.
				future.cancel(false);
			}
		}

		@Override
		public void run() {
			if (cancelled) {
				return;
			}
			// The record is reloaded on every firing, so script edits take effect. A deleted
			// record ends the trigger.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(D.l(id), ENTITY);
			if (obj == null) {
				// The two-argument remove deletes the entry only if it is still this trigger, so a
				// replacement registered meanwhile stays.
				TRIGGERS.remove(id, this);
				return;
			}
			RequestContext.set(rc);
			try {
				Map<String, Object> input = new HashMap<>();
				input.put("id", id);
				input.put("name", name);
				input.put("fire_time", new Timestamp(fireTime).toString());
				Object result = ScriptApiExecutor.execute(obj.getString("format_script_tag"), input);
				log(obj, ResManager.loadKDString("定时调用成功：", "ApiTimerTriggerUtil_2", "isc-iscb-platform-core")
						+ StringUtil.trim(D.s(result), 800));
			} catch (Exception e) {
				LOG.warn("timer " + id + " failed: " + StringUtil.getCascadeMessage(e), e);
				log(obj, ResManager.loadKDString("定时调用失败：", "ApiTimerTriggerUtil_3", "isc-iscb-platform-core")
						+ StringUtil.trim(StringUtil.getCascadeMessage(e), 800));
			} finally {
				// Clearing in finally keeps this trigger's user context from carrying over to the
				// next task on the shared thread.
				RequestContext.set(null);
			}
			// Taking the later of the planned time and now means fire times that passed during a
			// long run are not used as the base.
			long next = param.next(Math.max(fireTime, System.currentTimeMillis()));
			if (next < 0) {
				TRIGGERS.remove(id, this);
			} else {
				schedule(next);
			}
		}

		private void log(DynamicObject obj, String desc) {
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			opLog.set("number", obj.get("number"));
			opLog.set("name", name);
			opLog.set("schemaid", id);
			opLog.set("desc", desc);
			opLog.set("type", ENTITY);
			// The creator is the context's user, that is, the executing user when one was set.
			opLog.set("creator", rc.getCurrUserId());
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "timer");
			SaveServiceHelper.save(new DynamicObject[] { opLog });
		}
	}
}
