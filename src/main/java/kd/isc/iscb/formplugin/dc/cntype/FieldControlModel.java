/*
 * Wraps one connection-type parameter row and builds the form metadata for it: a layout item with
 * its field, an entity property, or an edit control. The constructor copies the row's values once,
 * and every builder reuses them, keying everything by pageKey, the prefix plus the lowercased
 * params_number. The type string picks the builder: "checkbox", "combo" and "ref" get their own
 * field or property kinds, and any other type falls back to text, with "password" only switching
 * on masking. For "ref" entries a reference-id property named after the entity type is created and
 * linked to the base data property.
 */
package kd.isc.iscb.formplugin.dc.cntype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class FieldControlModel {
	private final String name;
	private final boolean isRequired;
	private final int max_length;
	private final String defaultValue;
	private final String desc;
	private final String type;
	private final String pageKey;
	private final String entityType;
	private final String enum_values;

	/**
	 * params_number must be present, since it is lowercased here; with prefix "config_" and number
	 * "Port" the pageKey is "config_port".
	 */
	public FieldControlModel(DynamicObject object,String prefix) {
		this.name=D.s(object.get("params_name"));
		this.isRequired=D.x(object.get("isrequired"));
		this.max_length=D.i(object.get("param_length"));
		this.defaultValue=D.s(object.get("default_value"));
		this.desc=D.s(object.get("desc"));
		this.type=D.s(object.get("params_type"));
		this.pageKey=prefix+D.s(object.get("params_number")).toLowerCase();
		this.entityType=D.s(object.get("entity_type"));
		this.enum_values = D.s(object.get("enum_values"));
	}

	public String getType() {
		return this.type;
	}

	/**
	 * @return TextField
	 * */
	public TextField buildField() {
		TextField field=new TextField();
		field.setId(pageKey);
		field.setKey(this.pageKey);
		field.setMaxLength(this.max_length);
		field.setDefValue(this.defaultValue);
		field.setPassword("password".equals(type));
		field.setMustInput(this.isRequired);
		return field;
	}

	/**
	 * @return CheckBoxField
	 * */
	public CheckBoxField buildCheckBoxField() {
		CheckBoxField field=new CheckBoxField();
		field.setId(this.pageKey);
		field.setKey(this.pageKey);
		// The default is stored as text in the row and converted when the checkbox is built.
		field.setDefValue(D.x(this.defaultValue));
		field.setMustInput(this.isRequired);
		return field;
	}

	/**
	 * @return ComboField
	 * */
	@SuppressWarnings("unchecked")
	public ComboField buildComboField() {
		ComboField field=new ComboField();
		field.setId(this.pageKey);
		field.setKey(this.pageKey);
		// enum_values must hold a JSON object: each key becomes the stored item value and each
		// value its caption, so {"a":"Alpha"} gives one item with value "a" and caption "Alpha".
		Map<String, String> values = (Map<String, String>)Json.toObject(this.enum_values);
		List<ComboItem> items = new ArrayList<ComboItem>(values.size());
		for(Entry<String, String> entry: values.entrySet()){
			String key = entry.getKey();
			String value = entry.getValue();
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(value));
			item.setValue(key);
			items.add(item);
		}
		field.setItems(items);
		// The first item built becomes the default value; when there are no items, none is set.
		if(items.size()>0){
			field.setDefValue((items.get(0)).getValue());
		}
		field.setMustInput(this.isRequired);
		return field;
	}

	/**
	 * @return BasedataField
	 * */
	public BasedataField buildBasedataField() {
		BasedataField field=new BasedataField();
		// entity_type names the base data entity to pick from, so a "ref" row needs it filled.
		field.setBaseEntityNumber(this.entityType);//entityType 需给定
		field.setId(this.pageKey);
		field.setKey(this.pageKey);
		field.setViewDetail(true);
		field.setMustInput(this.isRequired);
		field.setCacheLookUpList(false);
		// Reference checks are ignored and the lookup list is not cached for this field.
		field.setIgnoreRefCheck(true);
		field.setBizBasedata(true);
		return field;
	}

	/**
	 * @return FieldAp
	 * */
	public FieldAp buildFieldAp() {
		FieldAp fieldAp=new FieldAp();
		fieldAp.setId(this.pageKey);
		fieldAp.setKey(this.pageKey);
		fieldAp.setName(new LocaleString(this.name));
		fieldAp.setBackColor("#FFFFFF");
		fieldAp.setFireUpdEvt(true);
		// Tips are attached only when the row has a description.
		if(this.desc!=null){
    		fieldAp.setShowAttachmentTips(true);
    		Tips tips = new Tips("text",null);
    		tips.setContent(new LocaleString(this.desc));
    		fieldAp.setCtlTips(tips);
		}
		// Only these three types get special fields; any other type, "password" included, gets a
		// text field.
		if("checkbox".equals(this.type)){
			fieldAp.setField(buildCheckBoxField());
			fieldAp.setFieldBackColor("B2B2B2");
		}else if("combo".equals(this.type)){
			fieldAp.setField(buildComboField());
		}else if("ref".equals(this.type)){
			fieldAp.setField(buildBasedataField());
		}else{
			fieldAp.setField(buildField());
		}
		return fieldAp;
	}

	/**
	 * @return DynamicProperty
	 * */
	public DynamicProperty buildFieldProp() {
		// "combo" entries also fall through to a text property here.
		if("checkbox".equals(this.type)){
			return newBooleanProp();
		}else if("ref".equals(this.type)){
			// This plain base data property has no reference-id property; initFieldPropMap uses
			// buildRefFieldProp for "ref" rows instead.
			return newBasedataProp();
		}
		return newTextProp();
	}

	/**
	 * @return TextProp
	 * */
	@SuppressWarnings("deprecation")
	private TextProp newTextProp(){
		TextProp textProp = new TextProp();
		textProp.setName(this.pageKey);
		textProp.setMustInput(this.isRequired);
		textProp.setMaxLenth(this.max_length);
		textProp.setDisplayName(new LocaleString(this.name));
		textProp.setDefaultValue(this.defaultValue);
		// Dynamic properties are marked to be ignored by the database, so their values stay only
		// in the form model.
		textProp.setDbIgnore(true);
		textProp.setAlias("");
		textProp.setPassword("password".equals(this.type));
		return textProp;
	}

	/**
	 * @return BasedataProp
	 * */
	@SuppressWarnings("deprecation")
	private BasedataProp newBasedataProp() {
		 BasedataProp basedataProp = new BasedataProp();
		 basedataProp.setName(this.pageKey);
		 basedataProp.setMustInput(this.isRequired);
         basedataProp.setDisplayName(new LocaleString(this.name));
         basedataProp.setBaseEntityId(this.entityType);
         // The complex type is read from the metadata cache using entity_type, so the entity must
         // exist there.
         basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(this.entityType));
         basedataProp.setDisplayProp("name");
         basedataProp.setDbIgnore(true);
         basedataProp.setAlias("");
         //忽略引用检查
         basedataProp.setIgnoreRefCheck(true);
         return basedataProp;
	}

	/**
	 * @return BooleanProp
	 * */
	@SuppressWarnings("deprecation")
	private BooleanProp newBooleanProp() {
		BooleanProp booleanProp = new BooleanProp();
		booleanProp.setName(this.pageKey);
		booleanProp.setMustInput(this.isRequired);
		booleanProp.setDisplayName(new LocaleString(this.name));
		// The row's default text is converted when stored as the boolean default.
		booleanProp.setDefValue(D.x(this.defaultValue));
		booleanProp.setDbIgnore(true);
		booleanProp.setAlias("");
		return booleanProp;
	}

	/**
	 * @return BasedataProp, for Ref
	 * */
	@SuppressWarnings("deprecation")
	public BasedataProp buildRefFieldProp() {
		 BasedataProp basedataProp = new BasedataProp();
		 basedataProp.setName(this.pageKey);
		 basedataProp.setMustInput(this.isRequired);
         basedataProp.setDisplayName(new LocaleString(this.name));
         basedataProp.setBaseEntityId(this.entityType);
         basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(this.entityType));
         basedataProp.setDisplayProp("name");
         basedataProp.setDbIgnore(true);
         basedataProp.setAlias("");

	  	// The reference-id property is created and bound here; binding it again below repeats what
	  	// buildRefIdFieldProp already did.
	  	DynamicSimpleProperty pRefId = buildRefIdFieldProp(basedataProp);
        basedataProp.setRefIdPropName(this.entityType+"_id");
        basedataProp.setRefIdProp(pRefId);

         return basedataProp;
	}

	/**
	 * @return DynamicSimpleProperty，名称为实体类型加后缀"_id"
	 * */
	@SuppressWarnings("deprecation")
	public DynamicSimpleProperty buildRefIdFieldProp(BasedataProp basedataProp) {
		// The id property is named after the entity type, not the parameter: entity_type "abc"
		// gives "abc_id".
		DynamicSimpleProperty pRefId = basedataProp.createRefIDProp();
		pRefId.setPrimaryKey(false);
		pRefId.setDbIgnore(true);
		pRefId.setPrivacyType(0L);
		pRefId.setName(this.entityType+"_id");
		// Besides returning the id property, this binds it to the given base data property,
		// replacing any id property bound before.
		basedataProp.setRefIdPropName(this.entityType+"_id");
		basedataProp.setRefIdProp(pRefId);
		return pRefId;
	}

	/**
	 * @return FieldEdit
	 * */
	public FieldEdit buildFieldEdit() {
		// "combo" and "ref" get matching editors; every other type, "checkbox" included, gets a
		// TextEdit.
		if("combo".equals(this.type)){
			ComboEdit fieldEdit=new ComboEdit();
			fieldEdit.setKey(this.pageKey);
			fieldEdit.setFieldKey(this.pageKey);
			return fieldEdit;
		}else if("ref".equals(this.type)){
			BasedataEdit fieldEdit=new BasedataEdit();
			fieldEdit.setKey(this.pageKey);
			fieldEdit.setFieldKey(this.pageKey);
			return fieldEdit;
		}

		TextEdit fieldEdit=new TextEdit();
		fieldEdit.setKey(this.pageKey);
		fieldEdit.setFieldKey(this.pageKey);
		return fieldEdit;
	}


}
