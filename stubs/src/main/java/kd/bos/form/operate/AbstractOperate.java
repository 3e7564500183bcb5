// Stand-in for the host platform: an operation run on a form (the source of the operation events).
package kd.bos.form.operate;

public class AbstractOperate {
    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation of the kind the key names: Save, Modify, StatusConvert (enable/disable) or a plain one. */
    public static AbstractOperate of(String operateKey) {
        AbstractOperate op;
        if ("save".equals(operateKey)) {
            op = new kd.bos.entity.operate.Save();
        } else if ("modify".equals(operateKey)) {
            op = new Modify();
        } else if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
            op = new kd.bos.entity.operate.StatusConvert();
        } else {
            op = new AbstractOperate();
        }
        op.operateKey = operateKey;
        return op;
    }
}
