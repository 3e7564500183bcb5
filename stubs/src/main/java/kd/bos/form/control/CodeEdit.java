// Stand-in for the host platform: code editor control.
package kd.bos.form.control;

public class CodeEdit extends Control {
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("texts", text);
    }
}
