/*
 * Checks an API caller bill: the save button is disabled when the bill is opened in view status.
 * Each time the number field changes, the number is checked with OpenApiServiceUtil.isValid and an
 * error is shown if it fails. The same check runs again before save, and this time it cancels the
 * save.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.OpenApiServiceUtil;
import kd.isc.iscb.util.dt.D;

public class APICallerFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
        BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // Any status other than VIEW, including a null status, leaves save enabled.
        BillOperationStatus billStatus = billShowParameter.getBillStatus();
        //查看状态，则保存不可用
        this.getView().setEnable(!BillOperationStatus.VIEW.equals(billStatus), "save");
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("number".equals(name)) {
			// Only the first change-set entry is read. An invalid value is reported but kept in
			// the model, so the save check is what stops it.
			String newValue = D.s(e.getChangeSet()[0].getNewValue());
			if(!OpenApiServiceUtil.isValid(newValue)) {
				 this.getView().showErrorNotification(ResManager.loadKDString("编码只能包含字母、数字、下划线", "APICallerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}
	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		super.beforeDoOperation(args);
        // Operations whose source is not an AbstractOperate pass through without checks.
        if (!(args.getSource() instanceof AbstractOperate)) {
        	return;
        }
        AbstractOperate oper = (AbstractOperate) args.getSource();
        String operateKey = oper.getOperateKey();
        if ("save".equals(operateKey)) {
            // Reads the current model value rather than relying on the earlier field-change check,
            // so a number that was already invalid when the bill loaded is also caught.
            String number = D.s(getModel().getValue("number"));
            if(!OpenApiServiceUtil.isValid(number)) {
				 this.getView().showErrorNotification(ResManager.loadKDString("编码只能包含字母、数字、下划线", "APICallerFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            	 args.setCancel(true);
            }
        }
	}

}
