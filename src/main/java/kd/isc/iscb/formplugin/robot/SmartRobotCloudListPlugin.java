/*
 * Lists robot definitions passed in by the opener and, on ok, fetches the full definition of the
 * selected row from a public resource API. It then saves that definition into the local smart
 * robot entity. updateSmartRobot either creates a disabled record or overwrites the existing one
 * with the same number. For an existing enabled robot, it rebuilds the prompt record through
 * SmartRobotListPlugin.enableGaiPrompt. The dialog then returns "ok" to its parent and closes.
 */
package kd.isc.iscb.formplugin.robot;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

public class SmartRobotCloudListPlugin extends AbstractFormPlugin {


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Each map in the data param becomes one row, with modifytime converted by D.t.
		List<Map<String, Object>> data = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("data");
		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// Clearing first keeps rows from an earlier bind from staying beside the new ones.
		entryentity.clear();
		for(Map<String, Object> datum : data){
			DynamicObject object = entryentity.addNew();
			object.set("id", datum.get("id"));
			object.set("name", datum.get("name"));
			object.set("cosmicversion", datum.get("cosmicversion"));
			object.set("suggest_model", datum.get("suggest_model"));
			object.set("version", datum.get("version"));
			object.set("scene", datum.get("scene"));
			object.set("label", datum.get("label"));
			object.set("modifytime", D.t(datum.get("modifytime")));
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key =  args.getOperateKey();
		if("ok".equals(key)){
			int[] rowNum = ((EntryGrid)this.getView().getControl("entryentity")).getSelectRows();
			// Exactly one row must be selected. None or several show a tip and leave the dialog
			// open.
			if(rowNum.length == 1) {
				DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", rowNum[0]);
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("id", rowEntity.getLong("id"));
				// Only the id is sent, and the first record returned is taken as the complete
				// definition, including var_configs.
				Map<String, Object> label = PublicResourceUtil.queryListByGet("kapi/v2/kdec/kdec_eip_resource/kdec_smart_robot_cloud/KD_ISC_GET_CLOUD_BYID", data).get(0);
				updateSmartRobot(label);
				this.getView().returnDataToParent("ok");
				this.getView().close();
			}else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SmartRobotCloudListPlugin_0", "isc-iscb-platform-formplugin"));
			}
		}
	}
	
	private void updateSmartRobot(Map<String, Object> result) {
		// Robots are matched by number, not id, so a cloud record updates the local robot with the
		// same number.
		QFilter q = new QFilter("number", "=", result.get("number"));
		DynamicObject robot = BusinessDataServiceHelper.loadSingle("isc_smart_robot", "id", new QFilter[]{q});
		if(robot == null){
			// A new record gets creator 1, enable "0" and a freshly generated id, and no prompt
			// record is made for it here.
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_smart_robot");
			obj.set("creator", 1);
			obj.set("createtime", new Timestamp(System.currentTimeMillis()));
			obj.set("enable", "0");
			obj.set("id", IDService.get().genLongId());
			updateRobot(result, obj);
		}else{
			long id = robot.getLong("id");
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_smart_robot");
			updateRobot(result, obj);
			// Only an enabled existing robot has its prompt record rebuilt, so that record picks
			// up the new prompt and variables.
			if(D.x(obj.getBoolean("enable")))
				SmartRobotListPlugin.enableGaiPrompt(id);
		}
	}

	private void updateRobot(Map<String, Object> result, DynamicObject obj) {
		obj.set("number", result.get("number"));
		obj.set("name", result.get("name"));
		obj.set("scene", result.get("scene"));
		obj.set("version", result.get("version"));
		obj.set("label", result.get("label"));
		obj.set("suggest_model", result.get("suggest_model"));
		obj.set("cosmicversion", result.get("cosmicversion"));
		// A missing model_style falls back to BALANCE.
		obj.set("model_style", result.get("model_style") == null ? "BALANCE" : result.get("model_style"));
		obj.set("type", result.get("type"));
		obj.set("remembercount", result.get("remembercount"));
		obj.set("desc", result.get("desc"));
		obj.set("prompt", result.get("prompt"));
		obj.set("prompt_tag", result.get("prompt_tag"));
		
		DynamicObjectCollection collection = obj.getDynamicObjectCollection("var_configs");
		// Variable rows are replaced rather than merged. The type is read from the key vartype and
		// written to var_type.
		collection.clear();
		for(Map<String, Object> map : (List<Map<String, Object>>)result.get("var_configs")){
			DynamicObject row = collection.addNew();
			row.set("var", map.get("var"));
			row.set("var_name", map.get("var_name"));
			row.set("var_type", map.get("vartype"));
		}
		ConnectorUtil.save(obj);
	}
}
