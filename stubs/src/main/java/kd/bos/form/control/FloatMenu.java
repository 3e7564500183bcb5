// Stand-in for the host platform: floating menu (its items report item clicks).
package kd.bos.form.control;

public class FloatMenu extends Control {
}
