/*
 * Opens the script editor form and checks script length against a configurable limit. When the
 * cached app parameter "open_scene_editorv2" is on, showEditor first calls openEditorTabIfExist,
 * which looks up the main window's "_submaintab_" tab control and lets existEditorTabPage activate
 * a matching editor tab. If nothing matches, it falls back to showModalEditor.
 * scripSizeLessThanThreshold and getScriptContentWarn both take their limit from
 * getScriptLimitSize, and the latter builds a localized confirm message per script environment.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class ScriptCommonUtil {
	private static Log logger = LogFactory.getLog(ScriptCommonUtil.class);
	/**
	 * Returns the same form id that showEditor passes to FormOpener when the v2 editor parameter
	 * is off.
	 */
	public static String getEditor() {
		return  "isc_script_editor_new";
	}
	
	
	public static void showEditor(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback){
		AppParam appParam = AppParameterServiceHelper.getAppParam();
		// The flag chooses between the v2 form "isc_common_scriptv2" and the older
		// "isc_script_editor_new".
		boolean isOpenNewSceneEditor = D.x(SystemParamServiceHelper.loadAppParameterFromCache(appParam, "open_scene_editorv2"));
		if(isOpenNewSceneEditor) {
			//尝试切换到已存在的编辑页签，如果不成功才以模态方式打开
			Map<String, Object> paramsCopy = new HashMap<>(params);
			// The extra "operate" entry goes only into the copy used for tab matching, so the
			// caller's map is not changed at this step. Because "operate" is not among the skipped
			// keys, an open tab matches only if its custom params also hold operate=new_tab.
			paramsCopy.put("operate", "new_tab");
			// The fallback receives the original params without "operate", and showModalEditor
			// then writes caption and actionId into that same caller map.
			if(!openEditorTabIfExist(form, "isc_common_scriptv2", paramsCopy))
				showModalEditor(form, caption, params, callback);
		} else {
			FormOpener.showForm(form,"isc_script_editor_new", caption , params, callback);
		}
	}
	
	public static void showTabEditor(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback) {
		FormOpener.showTabForm(form,"isc_common_scriptv2", caption , params, callback);
	}
	
	
	public static void showModalEditor(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback) {
		// These entries let the opened form read its caption and callback id. actionId is stored
		// even when callback is null.
		params.put("caption", caption);
		params.put("actionId", callback);
		FormShowParameter showParam= new FormShowParameter();
		showParam.setFormId("isc_common_scriptv2");
		showParam.setCustomParams(params);
		showParam.setCaption(caption);
		// Without a callback name no close callback is registered, so closing the editor notifies
		// no plugin.
		if (callback != null) {
			showParam.setCloseCallBack(new CloseCallBack(form, callback));
		}
		showParam.setShowClose(true);
		showParam.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss styleCss = new StyleCss();
		// The modal uses a fixed inline size of 1360 by 700 pixels.
		styleCss.setWidth("1360px");
		styleCss.setHeight("700px");
		showParam.getOpenStyle().setInlineStyleCss(styleCss);
		form.getView().showForm(showParam);
	}
	
	/**
	 * 脚本大小是否在默认的阈值以内
	 * @return true:在阈值以内；false:超过阈值
	 */
	public static boolean scripSizeLessThanThreshold(String script){
		// A null script counts as within the limit.
		if(null == script){
			return true;
		}
		// Length is counted in UTF-16 chars, and the check uses <=, so with the default limit a
		// 4096-char script passes and a 4097-char one fails.
		int scriptLength = script.length();
		// 默认限制 4096 字符；可通过系统属性ISC_SCRIPT_CONTENT_LIMIT_SIZE设置；
		return scriptLength <= getScriptLimitSize();
	}
	/**
	 * 在编辑页面，打开脚本编辑时  如果已经打开过该脚本，直接跳转到已经存在的脚本编辑Tab
	 */
	public static boolean openEditorTabIfExist(AbstractFormPlugin form, String entity, Map<String,Object> params){
        try{
            //没有独立的主页面时无法切换页签
            final IFormView view = form.getView();
            final IFormView mainView = view.getMainView();
            // With no main view, or when this view is the main view, there is no separate tab
            // strip to switch, so false is returned.
            if(mainView == null || mainView.getPageId().equals(view.getPageId())){
                return false;
            }
            // The app view's page id is the form's app id concatenated with the main page id. A
            // failed lookup here throws and ends in the catch below.
            final IFormView appView = SessionManager.getCurrent().getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
            final Control control = appView.getControl("_submaintab_");
            // Only a Tab control is searched; any other control type or a null control gives
            // false.
            if(control instanceof Tab){
                if(existEditorTabPage(entity, view, appView, (Tab)control, params)){
                    return true;
                }
            }
        }catch(Exception e){
            // Any failure is logged and treated as "no tab found", so showEditor opens the modal
            // instead.
            logger.warn("判断是否存在新页签时失败,原因是："+StringUtil.getCascadeMessage(e), e);
        }
        return false;
    }

    /**
     * 判断是否已经存在编辑脚本的页签
     */
    public static boolean existEditorTabPage(String entity, IFormView view, IFormView appView, Tab control, Map<String, Object> params){
		for(Object item : control.getItems()){
            // Each item is cast to TabPage; a non-TabPage item throws, and the exception is caught
            // in openEditorTabIfExist.
            TabPage tabPage = (TabPage)item;
            String tabPageKey = tabPage.getKey();
            IFormView pageView = appView.getViewNoPlugin(tabPageKey);
            // Pages without a view and the application main tab are skipped.
            if(pageView == null || "appmiantab".equals(tabPageKey)){
                continue;
            }
            FormShowParameter formShowParameter = pageView.getFormShowParameter();
            String formId;
            // For list pages the bill form id is compared, not the list form's own id.
            if(formShowParameter instanceof ListShowParameter){
                formId = ((ListShowParameter)formShowParameter).getBillFormId();
            }else{
                formId = formShowParameter.getFormId();
            }
            if(entity.equals(formId)){
                boolean matched = true;
                //判断参数是否匹配，忽略script、remark、billStatus
                if(params != null && !params.isEmpty()){
                    // Null or empty params make the first tab of the entity match.
                    Map<String, Object> customParams = formShowParameter.getCustomParams();
                    for(Map.Entry<String, Object> entry : params.entrySet()){
                        String key = entry.getKey();
                        // Script text, remark and status are ignored, so {operate=new_tab,
                        // script=a} matches a tab holding {operate=new_tab, script=b}. Other keys
                        // use Objects.equals, so a null value matches a missing key.
                        if("script".equals(key) || "remark".equals(key) || "billStatus".equals(key)){
                            continue;
                        }
                        if(!Objects.equals(entry.getValue(), customParams.get(key))){
                            matched = false;
                            break;
                        }
                    }
                }
                if(matched){
                    //激活已存在的页签
                    control.activeTab(tabPageKey);
                    // Sending the app view's actions through this view makes the tab activation
                    // take effect.
                    view.sendFormAction(appView);
                    return true;
                }
            }
        }
		return false;
	}
	
	public static int getScriptLimitSize(){
		// If the system property is unset, "4096" is used. If the conversion throws, the error is
		// logged and 4096 is kept.
		int limitSize = 4096;
		try{
            // 默认限制 4096 字符；可通过系统属性ISC_SCRIPT_CONTENT_LIMIT_SIZE设置；
            limitSize = D.i(System.getProperty("ISC_SCRIPT_CONTENT_LIMIT_SIZE", "4096"));
        }catch(Throwable e){
            logger.error("获取脚本内容大小限制的参数异常：" + e);
        }
		return limitSize;
	}

    /**
     * @param env 场景新版本编辑器 env 按业务分
     */
    public static String getScriptContentWarn(String env){
        //用户自定义函数提示
        Set<String> useDefinedFunctionWarn = new HashSet<>();
        // These environments get advice to split the script into custom functions.
        useDefinedFunctionWarn.add("data_copy_query_script");
        useDefinedFunctionWarn.add("data_copy_source_script");
        useDefinedFunctionWarn.add("data_copy_mapping_script");
        useDefinedFunctionWarn.add("data_copy_target_script");
        useDefinedFunctionWarn.add("api_script");
        int limit = getScriptLimitSize();
        if(useDefinedFunctionWarn.contains(env)){
            return String.format(ResManager.loadKDString(
                    "脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议使用自定义函数拆分脚本。请确认是否继续保存？",
                    "ScriptCommonUtil_4",
                    "isc-iscb-platform-formplugin", new Object[0]), limit
            );
        }
        // Service-flow script nodes get advice to split into several nodes, and every other
        // environment gets the generic message. In each case %s receives the current limit, for
        // example 4096.
        if("sf_script_node".equals(env)){
            return String.format(ResManager.loadKDString(
                    "脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议使用多个脚本节点拆分脚本。请确认是否继续保存？",
                    "ScriptCommonUtil_5",
                    "isc-iscb-platform-formplugin", new Object[0]), limit
            );
        }
        return String.format(ResManager.loadKDString(
                "脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议采取适当措施简化脚本。请确认是否继续保存？",
                "ScriptCommonUtil_6",
                "isc-iscb-platform-formplugin", new Object[0]), limit
        );
    }
}
