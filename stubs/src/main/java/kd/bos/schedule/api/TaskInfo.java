// Stand-in for the host platform: state of a run of a scheduled job.
package kd.bos.schedule.api;

public class TaskInfo {

    private boolean taskEnd;
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** The task's custom data as JSON. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
