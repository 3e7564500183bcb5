// Stand-in for the host platform: base class of a scheduled task run by the job form.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    private Map<String, Object> customData;

    public abstract void execute(RequestContext ctx, Map<String, Object> params);

    /** Data handed back to the job form's caller (TaskInfo.getData as JSON). */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
