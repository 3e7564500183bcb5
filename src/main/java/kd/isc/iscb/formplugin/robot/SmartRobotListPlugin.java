/*
 * Adds operations to the smart robot list. Enable writes a prompt record for each robot, disable
 * deletes those records, and set_server picks a service instance to store on the selected robots.
 * update_cloud opens a dialog of robot definitions fetched from a public resource API. Each prompt
 * record shares its robot's id, which lets disable pass robot ids straight to the gai_prompt
 * delete. The picker and the cloud dialog report back through closedCallBack, matched by action
 * id, and errors in afterDoOperation are shown as messages.
 */
package kd.isc.iscb.formplugin.robot;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

public class SmartRobotListPlugin extends AbstractListPlugin {
	private static final String GAI_PROMPT = "gai_prompt";
	private static final Log LOG = LogFactory.getLog(SmartRobotListPlugin.class);

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String op = args.getOperateKey();
		try {
			if("enable".equals(op)) {
				// Only ids whose enable succeeded get a prompt record, one call per id.
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				if(successPkIds.size() > 0) {
					for (Object pkId : successPkIds) {
						enableGaiPrompt(D.l(pkId));
					}
				}
			}else if("set_server".equals(op)) {
				this.showServer();
			}else if("update_cloud".equals(op)) {
				// The whole list is fetched with no filter and passed as the data param that the
				// cloud dialog reads when it binds. The action id update_cloud routes its close
				// back to closedCallBack.
				List<Map<String, Object>> data = PublicResourceUtil.queryListByGet("kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/KD_ISC_GET_CLOUD", Collections.<String, Object>emptyMap());
				Map<String, Object> params = new HashMap<>();
				params.put("data", data);
				FormOpener.showForm(this, "isc_smart_cloudrobot_list", "", params, "update_cloud");
			}else if("disable".equals(op)) {
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				// Deletes the gai_prompt rows whose ids equal the successfully disabled robots,
				// which matches because enableGaiPrompt gives each prompt its robot's id.
				OperationServiceHelper.executeOperate("delete", GAI_PROMPT, successPkIds.toArray(), OperateOption.create());
			}
		} catch (Throwable e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
	
	public void showServer() {
		ArrayList<QFilter> filters = new ArrayList<>();
		// The picker lists only instances with enable 1 and status C, in single-select mode.
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("status", "=", "C"));
		FormOpener.showF7(this, "aicc_instance", filters.toArray(new QFilter[0]), "aicc_instance", false);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		Object returns = evt.getReturnData();
		// A null return fails the instanceof check, so nothing changes.
		if("aicc_instance".equals(evt.getActionId()) && returns instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection c = (ListSelectedRowCollection) returns;
			// Only the first chosen row is used.
			Object selectID = c.get(0).getPrimaryKeyValue();
			DynamicObject aicc = BusinessDataServiceHelper.loadSingle(selectID, "aicc_instance", "service.number");
			ListSelectedRowCollection selectedSchemaRows = this.getSelectedRows();
		    Object[] primaryKeyValues = selectedSchemaRows.getPrimaryKeyValues();
		    // Only language_model is loaded, and it is set to the instance's service number on
		    // every robot selected in the list.
		    DynamicObject[] objects = BusinessDataServiceHelper.load("isc_smart_robot", "language_model", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
		    for(DynamicObject object : objects) {
		    	object.set("language_model", aicc.get("service.number"));
		    }
		    OperationResult result = ConnectorUtil.doBatchAction(objects, "save");
		    LOG.warn(ResManager.loadKDString("设置服务器实例结果", "SmartRobotListPlugin_11", "isc-iscb-platform-formplugin"), result);
		    this.getView().showSuccessNotification(ResManager.loadKDString("服务实例设置成功。", "SmartRobotListPlugin_0", "isc-iscb-platform-formplugin"));
		    this.getView().invokeOperation("refresh");
		}else if("update_cloud".equals(evt.getActionId()) && returns instanceof String) {
			this.getView().showSuccessNotification(ResManager.loadKDString("云更新成功。", "SmartRobotListPlugin_1", "isc-iscb-platform-formplugin"));
		    this.getView().invokeOperation("refresh");
		}
	}
	
	/**
	 * Rebuilds the prompt record from the current robot row, creating it with the robot's id when
	 * absent. All fields and both entry collections are rewritten each time, so calling this again
	 * after an edit refreshes the copy.
	 */
	public static void enableGaiPrompt(long id) {
		DynamicObject iscSmartRobot = BusinessDataServiceHelper.loadSingle(id, "isc_smart_robot");
		DynamicObject gai = createOneGaiPrompt(id);
		gai.set("number", iscSmartRobot.get("number"));
		gai.set("name", iscSmartRobot.get("name"));
		gai.set("ispreset", "0");
		gai.set("desc", iscSmartRobot.get("desc"));
		gai.set("org_id", 100000L);
		gai.set("createorg_id", 100000L);
		gai.set("useorg_id", 100000L);
		gai.set("srccreateorg_id", 100000L);
		gai.set("enable", "1");
		gai.set("status", "C");
		gai.set("ctrlstrategy", 5);
		gai.set("blgids", "41");
		String language_model = iscSmartRobot.getString("language_model");
		gai.set("language_model", language_model);
		gai.set("model_style", iscSmartRobot.get("model_style"));
		gai.set("prompt", iscSmartRobot.get("prompt"));
		gai.set("prompt_tag", iscSmartRobot.get("prompt_tag"));
		gai.set("remembercount", iscSmartRobot.get("remembercount"));
		
		// Input variables are copied after clearing, so variables removed from the robot also
		// disappear from the prompt.
		DynamicObjectCollection collection = gai.getDynamicObjectCollection("var_configs");
		collection.clear();
		for(DynamicObject object: iscSmartRobot.getDynamicObjectCollection("var_configs")) {
			DynamicObject row = collection.addNew();
			row.set("var", object.get("var"));
			row.set("var_name", object.get("var_name"));
			row.set("var_type", object.get("var_type"));
		}
		
		// A single fixed String output variable replaces any existing output rows.
		DynamicObjectCollection output = gai.getDynamicObjectCollection("out_var_configs");
		output.clear();
		DynamicObject out = output.addNew();
		out.set("out_var", "prompt_output");
		out.set("out_var_name", "GPT_outputs");
		out.set("out_var_type", "String");
		out.set("out_json_analysis", "0");
		ConnectorUtil.save(gai);
	}
	private static DynamicObject createOneGaiPrompt(long id) {
		// The existence check loads only the id, and the full record is loaded separately when
		// found so all its fields can be set.
		QFilter q = new QFilter("id", "=", id);
		DynamicObject object = BusinessDataServiceHelper.loadSingle(GAI_PROMPT, "id", new QFilter[]{q});
		if(object == null){
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(GAI_PROMPT);
			obj.set("creator", RequestContext.get().getCurrUserId());
			obj.set("createtime", new Timestamp(System.currentTimeMillis()));
			// id, masterid and sourcedata all take the robot's id, which links the prompt to its
			// robot.
			obj.set("id", id);
			obj.set("masterid", id);
			obj.set("sourcedata", id);
			
			return obj;
		}else{
			return BusinessDataServiceHelper.loadSingle(id, GAI_PROMPT);
		}
	}
}
