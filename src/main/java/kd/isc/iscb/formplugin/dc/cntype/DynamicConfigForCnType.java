/*
 * Turns the parameter entries of a connection type into dynamic form pieces, and moves values
 * between the form model and a config map. Entries come either from a given collection or from the
 * "entryentity" rows of a loaded isc_connection_type record. Each entry not flagged params_preset
 * is wrapped in a FieldControlModel, which builds its layout item, its property or its edit
 * control. Control keys are PREFIX plus the lowercased params_number, so the collect and set
 * methods translate between raw parameter numbers and control names. getFieldProp reads the map
 * filled by initFieldPropMap, so that method must run first.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.util.dt.D;

/**
 * 根据[连接类型]设置中的配置参数列表，动态构建表单UI及实体属性
 * */
public class DynamicConfigForCnType implements Const{

	/**
	 * Parameter rows this helper works on; null only when the first constructor is given null, and
	 * only some methods check for that.
	 */
	private DynamicObjectCollection collection;
	/**
	 * 变量动态名称前缀
	 * */
	public static final String PREFIX="config_";
	/**
	 * 非基础字段在表单AP中动态面板的Map
	 * */
	private Map<String,FieldAp> fieldApMap;
	/**
	 * 非基础字段的属性的Map
	 * */
	private Map<String,DynamicProperty> fieldPropMap;

	/**
	 * constructor
	 * */
	public DynamicConfigForCnType(DynamicObjectCollection configEntries){
		this.collection = configEntries;
	}

	/**
	 * constructor
	 * */
	public DynamicConfigForCnType(String typeID){
		// Loads the connection type by its id and keeps its parameter rows.
		DynamicObject cnType = BusinessDataServiceHelper.loadSingle(typeID, "isc_connection_type");
		this.collection = cnType.getDynamicObjectCollection("entryentity");
	}

	/**
	 * 设置网络地址/端口/协议等信息的默认值及描述信息
	 * */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setDefaultFiledInfo(IFormView view, IDataModel model){
		// Only the preset entries server_ip, server_port and http_protocal are handled here; they
		// drive fixed controls with the same keys, which the form must contain.
		for (DynamicObject object: this.collection) {
			String number = D.s(object.get("params_number"));
			if("server_ip".equals(number) || "server_port".equals(number)){
				TextEdit text = (TextEdit)view.getControl(number);
				Tips tips = new Tips();
				tips.setContent(new LocaleString(D.s(object.get("desc"))));
				tips.setType("text");
				text.addTips(tips);

				// An id of 0 marks a record not yet saved, so defaults fill only new records and
				// never overwrite stored values.
				if(D.l(model.getValue("id")) == 0L && D.s(object.get("default_value"))!= null){
					model.setValue(number, object.get("default_value"));
				}
			}else if("http_protocal".equals(number)){
				ComboEdit comboEdit = (ComboEdit)view.getControl(number);
				String desc = D.s(object.get("desc"));
				if(desc != null){
					Tips tips = new Tips();
					tips.setContent(new LocaleString(D.s(object.get("desc"))));
					tips.setType("text");
					comboEdit.addTips(tips);
				}

				// Unlike the branch above, the tip is added only when a description exists.
				if(D.l(model.getValue("id")) == 0L){
					String str = D.s(object.get("default_value"));
					// Only "http" or "https" are accepted, ignoring case and stored lowercase:
					// "HTTPS" sets "https", while "ftp" leaves the field unchanged.
					if("http".equalsIgnoreCase(str)){
						model.setValue(number, "http");
					}else if("https".equalsIgnoreCase(str)){
						model.setValue(number, "https");
					}
				}
			}
		}
	}

	/**
	 * 初始化字段编号/名称与FieldControlModel的Map
	 * */
	private Map<String, FieldControlModel> initFieldControlModelMap() {
		// With no rows, an empty map is returned, so collectConfigData yields an empty config.
		if(this.collection == null){
			return new HashMap<String, FieldControlModel>();
		}
		Map<String, FieldControlModel> map = new HashMap<String, FieldControlModel>(this.collection.size());
		for (DynamicObject object: this.collection) {
			if(!D.x(object.get("params_preset"))){
				// Keyed by the raw params_number; a later row with the same number replaces the
				// earlier one.
				map.put(D.s(object.get("params_number")), new FieldControlModel(object, PREFIX));
			}
		}
		return map;

	}

	/**
	 * 获取FlexPanelAp
	 * */
	public FlexPanelAp getFlexPanelAP(){
		FlexPanelAp headPanelAp = new FlexPanelAp();
		headPanelAp.setKey("headAp");
		// Without rows the panel is returned with no items.
		if(this.collection != null){
			initFieldApMap();
			for(Entry<String, FieldAp> entry: this.fieldApMap.entrySet()){
				headPanelAp.getItems().add(entry.getValue());
			}
		}
		return headPanelAp;
	}

	/**
	 * 初始化字段编号和FieldApMap
	 * */
	private void initFieldApMap() {
		// LinkedHashMap keeps the row order, so panel items appear in the order of the parameter
		// entries.
		this.fieldApMap = new LinkedHashMap<String, FieldAp>(this.collection.size());
		for (DynamicObject object: this.collection) {
			if(!D.x(object.get("params_preset"))){
				FieldControlModel fieldControlModel = new FieldControlModel(object, PREFIX);
				FieldAp fieldAp = fieldControlModel.buildFieldAp();
				this.fieldApMap.put(D.s(object.get("params_number")), fieldAp);
			}
		}
	}

	/**
	 * 初始化动态属性Map，注意FieldProperty名称均小写
	 * */
	public void initFieldPropMap() {
		if(this.collection == null){
			return;
		}
		this.fieldPropMap = new HashMap<String, DynamicProperty>(this.collection.size());
		for (DynamicObject object: this.collection) {
			if(!D.x(object.get("params_preset"))){
				// A "ref" entry yields two properties: the base data property under its number and
				// its reference-id property under the number plus "_id".
				if("ref".equals(D.s(object.get("params_type")))){
					BasedataProp property = new FieldControlModel(object, PREFIX).buildRefFieldProp();
					// buildRefIdFieldProp also rebinds the given property's reference-id to the
					// one it returns, so the stored pair stays linked.
					DynamicSimpleProperty simpleProperty = new FieldControlModel(object, PREFIX).buildRefIdFieldProp(property);
					this.fieldPropMap.put(D.s(object.get("params_number")), property);
					this.fieldPropMap.put(D.s(object.get("params_number")) + "_id", simpleProperty);
				}else{
					this.fieldPropMap.put(D.s(object.get("params_number")), new FieldControlModel(object, PREFIX).buildFieldProp());
				}
			}
		}
	}

	/**
	 * 获取FieldEdit
	 * */
	public FieldEdit getFieldEditByKey(String key) {
		// Keys without the prefix return null at once, without scanning the rows.
		if(!key.startsWith(PREFIX)){
			return null;
		}
		for (DynamicObject object: this.collection) {
			String tempKey = convertFieldNameToControlName(D.s(object.get("params_number")));
			if(!D.x(object.get("params_preset")) && tempKey.equals(key)){
				FieldControlModel fieldControlModel = new FieldControlModel(object, PREFIX);
				return fieldControlModel.buildFieldEdit();
			}
		}
		return null;
	}

	/**
	 * 收集并返回配置信息Map
	 * */
	public Map<String,Object> collectConfigData(IDataModel object){
		Map<String, FieldControlModel> fieldControlModelMap = this.initFieldControlModelMap();
		Map<String, Object> configData = new HashMap<String, Object>(fieldControlModelMap.size());
		for (Entry<String, FieldControlModel> entry: fieldControlModelMap.entrySet()) {
			String fieldName = entry.getKey();
			String controlName = convertFieldNameToControlName(fieldName);
			FieldControlModel entryValue = entry.getValue();
			String type = entryValue.getType();
			if("ref".equals(type)){
				// The referenced object is read from the data entity itself rather than through
				// getValue.
				DynamicObject obj = object.getDataEntity(true).getDynamicObject(controlName);
				if(obj != null){
					Object pkValue = obj.getPkValue();
					// A selected reference is stored as a two-key map, which setDynamicFieldValues
					// recognises to reload the object.
					Map<String, Object> info = new HashMap<String, Object>(2);
					info.put("entityPk", pkValue);
					info.put("entityType", obj.getDataEntityType().getName());
					configData.put(fieldName, info);
					continue;
				}
				// With nothing selected, the plain model value for the control is stored instead.
				configData.put(fieldName, object.getValue(controlName));
			}else{
				configData.put(fieldName, object.getValue(controlName));
			}
		}

		return configData;
	}

	/**
	 * 赋值采用动态加载的字段
	 * */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setDynamicFieldValues(IDataModel object, Map<String,Object> data){
		for (Entry<String, Object> entry: data.entrySet()) {
			String fieldName = entry.getKey();
			String controlName = convertFieldNameToControlName(fieldName);

			// Map keys with no matching property in the model are skipped.
			IDataEntityProperty property = object.getProperty(controlName);
			if(property != null){
				Object value = entry.getValue();
				if(value instanceof Map && property instanceof BasedataProp){
					Map<String, Object> info = (Map)value;
					String entityName = D.s(info.get("entityType"));
					BasedataProp basedataProp = (BasedataProp)property;
					String define_entity_type = basedataProp.getBaseEntityId();
					// A stored reference whose entity type differs from the property's base entity
					// is ignored, leaving the field as it was.
					if(!define_entity_type.equals(entityName)){
						continue;
					}
					Object pk = info.get("entityPk");
					// The referenced object is reloaded by its stored primary key and entity type
					// before assignment.
					DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, entityName);
					object.setValue(controlName, item);
				}else{
					object.setValue(controlName, value);
				}
			}
		}
	}

	/**
	 * 将动态字段属性名称转变为控件名称
	 * */
	private String convertFieldNameToControlName(String fieldName) {
		// For example "Server_Path" becomes "config_server_path".
		return PREFIX + fieldName.toLowerCase();
	}

	/**
	 * 获取FieldProp
	 * */
	public DynamicProperty getFieldProp(String key) {
		// Returns null for unknown keys.
		return this.fieldPropMap.get(key);
	}


}
