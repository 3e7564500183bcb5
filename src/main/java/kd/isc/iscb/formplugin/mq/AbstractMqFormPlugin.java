package kd.isc.iscb.formplugin.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Base of the forms of enabled schemes (listeners, timers): saving a scheme that is enabled
 * disables it first, so the changed scheme only runs once it is enabled again.
 */
public abstract class AbstractMqFormPlugin extends AbstractFormPlugin {

	protected void checkEnable(String entity, BeforeDoOperationEventArgs args) {
		long id = D.l(getModel().getValue("id"));
		if (id == 0 || args.isCancel()) {
			return;
		}
		DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, entity);
		if (stored == null || !D.x(stored.get("enable"))) {
			return;
		}
		disableStatus(stored);
		stored.set("enable", "0");
		SaveServiceHelper.save(new DynamicObject[] { stored });
		getModel().setValue("enable", "0");
		getView().showTipNotification(ResManager.loadKDString("方案已启用，保存后已被禁用，请重新启用。", "AbstractMqFormPlugin_0",
				"isc-iscb-platform-formplugin"));
	}

	/** Stops what runs for the enabled scheme. */
	protected abstract void disableStatus(DynamicObject entity);
}
