// Stand-in for the host platform: a scheduled job, naming the task class to run and its params.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String name;
    private String taskClassname;
    private Map<String, Object> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** Settings of the host that the stand-in does not use. */
    public void setId(String id) {
    }

    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
    }
}
