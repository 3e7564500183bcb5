/*
 * Form plugin for a page that test-calls a web API. When a new page is created with a web API id,
 * it fills three JSON code editors with the API's URL-parameter, header and body examples. On the
 * "test" operation it parses those editors, dispatches the call and shows the pretty-printed
 * response. Each editor's text is mirrored into the page cache under the editor's key, so
 * getReqParams can fall back to the cache when the control returns null text. Any exception from
 * the test is shown as an error message rather than propagated.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class WebApiTestFormPlugin extends AbstractFormPlugin {
	
	/**
	 * These keys name both the code-edit controls and their page-cache entries.
	 */
	private static final String REQ_BODY = "req_body";
	private static final String REQ_HEAD = "req_head";
	private static final String REQ_URL_PARAMS = "req_urlparam";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Tab tab = (Tab)getView().getControl("tabap");
		tab.activeTab("tab_body");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		long webApiId = D.l(getView().getFormShowParameter().getCustomParam("webapi"));
		long oldId = D.l(getModel().getValue("webapi_id"));
		// Prefills only when a positive webapi custom parameter was passed and the model's
		// webapi_id value is still zero, so an existing selection is not overwritten.
		if(webApiId > 0 && oldId == 0L){
			WebApi webApi = WebApi.get(webApiId);
			getModel().setValue("webapi", webApi.getId());
			CodeEdit reqBody = (CodeEdit)getView().getControl(REQ_BODY);
			reqBody.setText(JSON.toJSONString(webApi.getBodyExample(), 
					SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
			// Caches the text so getReqParams has a fallback when the control later returns null.
			getPageCache().put(REQ_BODY, reqBody.getText());
			
			CodeEdit reqHeader = (CodeEdit)getView().getControl(REQ_HEAD);
			reqHeader.setText(JSON.toJSONString(webApi.getHeaderExample(), 
					SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
			getPageCache().put(REQ_HEAD, reqHeader.getText());
			
			CodeEdit reqUrlParams = (CodeEdit)getView().getControl(REQ_URL_PARAMS);
			reqUrlParams.setText(JSON.toJSONString(webApi.getUrlParamsExample(), 
					SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
			getPageCache().put(REQ_URL_PARAMS, reqUrlParams.getText());
		}
	}

	/**
	 * 获取请求参数，请求参数的由控件中获取，如果不存在则从页面缓存中获取
	 */
	private String getReqParams(String codeKey) {
		String value = null;
		CodeEdit codeEdit = (CodeEdit)getView().getControl(codeKey);
		// If both the control and the cache are empty, null is returned.
		if (codeEdit.getText() == null) {
			value = getPageCache().get(codeKey);
		} else {
			value = codeEdit.getText();
			getPageCache().put(codeKey, value);
		}
		return value;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Catches every exception, including JSON parse and dispatch failures, and shows it on the
		// view.
		try {
			doOperation(args);
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
	private void doOperation(AfterDoOperationEventArgs args){
		String operateKey = args.getOperateKey();
		if("test".equals(operateKey)){
			// Texts are parsed in URL-parameter, header, body order, but execute takes them as
			// body, head, queryParam.
			Map<String, Object> queryParam = JSON.parseObject(getReqParams(REQ_URL_PARAMS));
			Map<String, Object> head = JSON.parseObject(getReqParams(REQ_HEAD));
			Map<String, Object> body = JSON.parseObject(getReqParams(REQ_BODY));
			// Uses the model's webapi_id, not the custom parameter, so the test calls whichever
			// API the model currently holds.
			long webApiId = D.l(getModel().getValue("webapi_id"));
			WebApi webApi = WebApi.get(webApiId);
			CodeEdit respBody = (CodeEdit)getView().getControl("resp_body");
			Object execute = WebApiDispatcher.execute(webApi, body, head, queryParam);
			respBody.setText(serializeResult(execute));
		}
	}

	/**
	 * A Map or List is serialized directly. Any other value is turned into a string, and if that
	 * string is valid JSON it is parsed and re-serialized so it is indented. For example, a
	 * compact string {"a":1} comes back indented, while plain text such as ok is shown unchanged.
	 */
	private String serializeResult(Object execute) {
		String result;
		if (execute instanceof Map || execute instanceof List) {
			result = JSON.toJSONString(execute, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
		} else {
			result = D.s(execute);
			if (JSON.isValid(result)) {
				result = JSON.toJSONString(Script.parseJson(result), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
			}
		}
		// A null result becomes an empty string, so the response editor is cleared rather than
		// given null.
		if (result == null) {
			result = "";
		}
		return result;
	}
}
