// Stand-in for the host platform: state of a run of a scheduled job.
package kd.bos.schedule.api;

public class TaskInfo {

    private String id;
    private String jobId;
    private String status;
    private boolean taskEnd;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    /** COMPLETED or FAILED once ended. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** The task's custom data as JSON (or the error text of a failed task). */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
