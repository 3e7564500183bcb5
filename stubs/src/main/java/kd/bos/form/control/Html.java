// Stand-in for the host platform: HTML control.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String html) {
        record("controlData", html);
    }
}
