// Stand-in for the host platform: label control.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        record("texts", text);
    }
}
