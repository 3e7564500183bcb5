// Stand-in for the host platform: markdown control.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public void setText(String text) {
        this.text = text;
        record("texts", text);
    }

    public String getText() {
        return text;
    }
}
