// Stand-in for the host platform: a page of a tab container.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class TabPage extends Control {
}
