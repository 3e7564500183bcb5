// Stand-in for the host platform: markdown control.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    public void setText(String text) {
        record("texts", text);
    }
}
