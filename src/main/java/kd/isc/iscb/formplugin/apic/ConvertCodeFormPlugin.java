/*
 * Converts between curl commands and ISC script text on a form with two code editors. The
 * "convert" operation reads the source editor, picks a generator for the selected direction and
 * writes the result to the target editor. "goto_script" opens the converted script in a script
 * editor tab. Property changes keep the two type fields set to opposite values.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ConvertCodeFormPlugin extends AbstractFormPlugin {

	/**
	 * Maps each code type value to its display name, which is used only in the
	 * unsupported-conversion message.
	 */
	private static final Map<String, Object> typeMap = new HashMap<>();

	static {
		// Names come from the src_code_type combo metadata. If loading fails for any reason, the
		// map falls back to two fixed entries, "isc" and "curl".
		try {
			MainEntityType type = EntityMetadataCache.getDataEntityType("isc_convert_code");
			ComboProp srcCodeType = (ComboProp) type.getProperty("src_code_type");
			for (ValueMapItem comboItem : srcCodeType.getComboItems()) {
				typeMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
			}
		} catch (Throwable e) {
			typeMap.put("isc", ResManager.loadKDString("集成云脚本", "ConvertCodeFormPlugin_0",
					"isc-iscb-platform-formplugin", new Object[0]));
			typeMap.put("curl", ResManager.loadKDString("Curl命令", "ConvertCodeFormPlugin_1",
					"isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("convert".equals(args.getOperateKey())) {
			try {
				CodeEdit srcCodeEditor = (CodeEdit) this.getView().getControl("src_code_editor");
				String srcCode = D.s(srcCodeEditor.getText());

				String srcCodeType = D.s(this.getModel().getValue("src_code_type"));
				String tarCodeType = D.s(this.getModel().getValue("tar_code_type"));
				String generateCode = "";
				// Identical types are rejected before the direction is checked.
				if (srcCodeType.equals(tarCodeType)) {
					throw new IscBizException(ResManager.loadKDString("相同代码类型不需要转换",
							"ConvertCodeFormPlugin_2", "isc-iscb-platform-formplugin",
							new Object[0]));
				}
				if ("curl".equals(srcCodeType) && "isc".equals(tarCodeType)) {
					// The curl text is parsed into an HttpItem, and a script is generated from it.
					HttpItem httpItem = new HttpItem(srcCode);
					generateCode = new IscHttpFuncGenerator().generate(httpItem);
				} else if ("isc".equals(srcCodeType) && "curl".equals(tarCodeType)) {
					// The empty-input check exists only on the ISC-to-curl path; curl input goes
					// straight to HttpItem.
					if (StringUtil.isEmpty(srcCode)) {
						throw new IscBizException(ResManager.loadKDString("传入的集成云脚本为空",
								"ConvertCodeFormPlugin_6", "isc-iscb-platform-formplugin",
								new Object[0]));
					}
					HttpItem httpItem = Util.generateHttpItemFromIscScript(srcCode);
					generateCode = new CurlGenerator().generate(httpItem);
				} else {
					// Any other pair of types is reported using the display names from typeMap; a
					// value missing from the map shows as null.
					throw new IscBizException(
							String.format(ResManager.loadKDString("不支持从%1$s转换为%2$s", "ConvertCodeFormPlugin_5",
									"isc-iscb-platform-formplugin", new Object[0]), typeMap.get(srcCodeType),
									typeMap.get(tarCodeType)));
				}
				CodeEdit tarCodeEditor = (CodeEdit) this.getView().getControl("tar_code_editor");
				tarCodeEditor.setText(generateCode);
			} catch (Throwable e) {
				// Any failure is shown as an error message, and the target editor keeps its
				// previous text.
				FormOpener.showErrorMessage(this.getView(), e);
			}
		} else if ("goto_script".equals(args.getOperateKey())) {
			String src_code_type = D.s(this.getModel().getValue("src_code_type"));
			String tar_code_type = D.s(this.getModel().getValue("tar_code_type"));
			// Testing is allowed only when the target is ISC script, since only that output can
			// run in the script editor.
			if ("curl".equals(src_code_type) && "isc".equals(tar_code_type)) {
				this.gotoScript();
			} else {
				String message = ResManager.loadKDString("目标代码类型为“集成云脚本”时才支持测试",
						"ConvertCodeFormPlugin_7", "isc-iscb-platform-formplugin",
						new Object[0]);
				this.getView().showTipNotification(message);
			}
		}
	}

	private void gotoScript() {
		CodeEdit tarCodeEditor = (CodeEdit) this.getView().getControl("tar_code_editor");
		String text = D.s(tarCodeEditor.getText());
		// Only a null text stops here with a tip; other text, empty or not, is opened as it is.
		if (text == null) {
			String message = ResManager.loadKDString("目标代码为空，请先根据Curl命令转换为集成云脚本后再测试",
					"ConvertCodeFormPlugin_8", "isc-iscb-platform-formplugin",
					new Object[0]);
			this.getView().showTipNotification(message);
			return;
		}
		HashMap<String, Object> params = new HashMap<>();
		params.put("script", text);

		// Opens the script editor in a new tab, seeded with the converted script.
		FormOpener.showTabForm(this, "isc_script_editorv2", null, params, null);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		String newValue = D.s(e.getChangeSet()[0].getNewValue());
		if ("src_code_type".equals(key)) {
			// Setting either type forces the other to its opposite: "curl" pairs with "isc", and
			// any other value pairs with "curl".
			this.getModel().setValue("tar_code_type", "curl".equals(newValue) ? "isc" : "curl");
		} else if ("tar_code_type".equals(key)) {
			this.getModel().setValue("src_code_type", "curl".equals(newValue) ? "isc" : "curl");
		}
	}
}
