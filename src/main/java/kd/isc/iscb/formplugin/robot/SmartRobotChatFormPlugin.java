/*
 * Runs a chat dialog that sends the user's request to an AI prompt service to generate a script.
 * Before binding, it clears the chat field and turns the source and target schemas into JSON
 * property descriptions. It stores these in the page cache, together with a prompt id and a new
 * random session id. On ok, the cached values plus the scene text become the prompt inputs, and
 * the answer is appended to a cached transcript shown in the message field. Clear drops that
 * transcript.
 */
package kd.isc.iscb.formplugin.robot;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class SmartRobotChatFormPlugin extends AbstractFormPlugin {
	private static final Log LOG = LogFactory.getLog(SmartRobotChatFormPlugin.class);

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initChat();
		// If the converted id is not above zero, buildMetaSmartDesc returns an empty string, so a
		// missing schema yields an empty src or tar input.
		long source_schema = D.l(getView().getFormShowParameter().getCustomParam("source_schema"));
		long target_schema = D.l(getView().getFormShowParameter().getCustomParam("target_schema"));
		String srcMetaDesc = buildMetaSmartDesc(source_schema);
		String tarMetaDesc = buildMetaSmartDesc(target_schema);
		getPageCache().put("srcMetaDesc", srcMetaDesc);
		getPageCache().put("tarMetaDesc", tarMetaDesc);

		long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
		getPageCache().put("gaiPromptId", D.s(gaiPromptId));
		LOG.warn(ResManager.loadKDString("缓存的提示词ID是：", "SmartRobotChatFormPlugin_12",
				"isc-iscb-platform-formplugin") + gaiPromptId);
		// A new random id is made each time the form binds, and the same id is sent on every
		// request while the page stays open.
		getPageCache().put("chatSessionId", UUID.randomUUID().toString());
	}

	public void initChat() {
		getModel().setValue("chat", null);
	}

	/**
	 * Fixed instruction text sent as the scene variable on every request.
	 */
	private String getScene() {
		return ResManager.loadKDString("你是一个DSL生成工具，不要使用JavaScript语法，请严格根据以下提供的语法生成脚本，只需要返回生成的脚本和脚本里的注释，如果无法生成请说明原因", "SmartRobotChatFormPlugin_0", "isc-iscb-platform-formplugin");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("ok".equals(operateKey)) {
			String inputText = getInputText();
			String chatSessionId = getPageCache().get("chatSessionId");
			// Only null is rejected. The chat field is read here and again in buildRespMessage,
			// which is why afterInvokeGpt clears it only after the answer is built.
			if (inputText == null) {
				getView().showTipNotification(ResManager.loadKDString("请描述您的需求", "SmartRobotChatFormPlugin_1", "isc-iscb-platform-formplugin"));
				return;
			}
			Map<String, String> promptInputMap = getPromptInputMap();
			LOG.warn("AI调用的输入是，chatSessionId：" + chatSessionId + "\n" + Json.toString(promptInputMap, true));

			// Arguments in order: the session id, the prompt id parsed back from its cached
			// string, the user's text, and the src/tar/scene map. The result is cast to a map
			// without checks.
			Map<String, Object> resp = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService",
					"syncCallUseHistoryMsg",
					new Object[] {chatSessionId, D.l(getPageCache().get("gaiPromptId")), inputText, promptInputMap});
			LOG.warn("AI返回的结果是：" + Json.toString(resp, true));
			afterInvokeGpt(resp);
		} else if ("clear".equals(operateKey)) {
			// Both the cache and the field must be cleared, because buildRespMessage prepends the
			// cached transcript and would bring old turns back otherwise.
			getPageCache().remove("message");
			getModel().setValue("message", null);
			initChat();
		}
	}

	public void afterInvokeGpt(Map<String, Object> resp) {
		String text = buildRespMessage(resp);
		getModel().setValue("message", text);
		initChat();
	}
	
	/**
	 * Appends one turn to the cached transcript, with an extra newline between turns. For example,
	 * two turns give "P：a\nAI：b\n\nP：c\nAI：d\n".
	 */
	public String buildRespMessage(Map<String, Object> resp) {
		String message = getPageCache().get("message");
		String inputText = "P：" + getInputText() + "\n";
		String data = "AI：" + SmartRobotUtil.formatAiResp(resp) + "\n";
		String result;
		if(message != null) {
			result = message + "\n" + inputText + data;
		} else {
			result = inputText + data;
		}
		getPageCache().put("message", result);
		return result;
	}
	
	public Map<String, String> getPromptInputMap() {
		Map<String, String> promptInput = new HashMap<>();
		promptInput.put("src", getPageCache().get("srcMetaDesc"));
		promptInput.put("tar", getPageCache().get("tarMetaDesc"));
		promptInput.put("scene", getScene());

		return promptInput;
	}
	
	public String getInputText() {
		return getModel().getDataEntity().getString("chat");
	}
	
	// 把源和目标组件的meta信息转成json，传给AI
	public static String buildMetaSmartDesc(long id) {
		// Builds a JSON object keyed by property name, in the iteration order of the property map.
		if (id > 0) {
			Map<String, PropertyModel> propModels = PropertyUtil.initPropertyMap(id, "", "");
			Collection<PropertyModel> values = propModels.values();
			
			Map<String, Object> map = new LinkedHashMap<>(values.size());
			for (PropertyModel tarProp : values) {
				buildOneProp(map, tarProp);
			}
			return JSON.toJSONString(map);
		}
		return "";
	}
	
	/**
	 * Recursive: a property with children becomes a nested object of its children, and a leaf maps
	 * its name to its detailed description. For example, parent p with leaves a and b gives
	 * {"p":{"a":descA,"b":descB}}. A later property with the same name overwrites an earlier one
	 * in the same map.
	 */
	public static void buildOneProp(Map<String, Object> map, PropertyModel prop) {
		Map<String, PropertyModel> childProps = prop.getChildProps();
		if (!childProps.isEmpty()) {
			Map<String, Object> subMap = new LinkedHashMap<>();
			for (PropertyModel value : childProps.values()) {
				buildOneProp(subMap, value);
			}
			map.put(prop.getName(), subMap);
		} else {
			map.put(prop.getName(), prop.getDetailedDesc());
		}
	}
}
