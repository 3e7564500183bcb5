// Stand-in for the host platform: how a child form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, InCurrentForm, MainNewTabPage, NewTabPage
}
