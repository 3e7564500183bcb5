// Stand-in for the host platform: the modify operation.
package kd.bos.form.operate;

public class Modify extends AbstractOperate {
}
