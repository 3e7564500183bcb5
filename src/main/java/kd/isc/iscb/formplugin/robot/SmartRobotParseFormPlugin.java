/*
 * Shows an AI analysis of a data-copy script and lets the user accept or re-run it. Before
 * binding, the form copies the incoming script into the model and builds metadata descriptions of
 * the source and target schemas. It also looks up the prompt record id and keeps all three in the
 * page cache. After binding, and again on each "resend", invokeParseService sends the script, the
 * prompt id and the cached descriptions to the "GaiPromptService" business service. It writes the
 * formatted answer into the "report" field. On "ok" the current script value goes back to the
 * parent form.
 */
package kd.isc.iscb.formplugin.robot;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class SmartRobotParseFormPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(SmartRobotParseFormPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The script arrives as a custom show parameter from the opening form and is placed in the
        // model, so later calls read it from the "script" field and pick up any edits the user
        // made.
        String script = (String)getView().getFormShowParameter().getCustomParam("script");
        getModel().setValue("script",script);
        getModel().setValue("textareafield",ResManager.loadKDString("请注意，我们提供的AI脚本分析和修正建议服务仅供参考。虽然我们致力于确保建议的准确性和相关性，但不能保证这些建议在所有情况 下都是完全正确或适用的。","SmartRobotChatFormPlugin_4","isc-iscb-platform-formplugin"));


        // Both schema ids come from the show parameters; each description is built once here
        // rather than on every analysis call.
        long source_schema = D.l(getView().getFormShowParameter().getCustomParam("source_schema"));
        long target_schema = D.l(getView().getFormShowParameter().getCustomParam("target_schema"));
        String srcMetaDesc = SmartRobotChatFormPlugin.buildMetaSmartDesc(source_schema);
        String tarMetaDesc = SmartRobotChatFormPlugin.buildMetaSmartDesc(target_schema);
        // The descriptions and prompt id sit in the page cache because invokeParseService reads
        // them again on every "resend", long after this method has run.
        getPageCache().put("srcMetaDesc",srcMetaDesc);
        getPageCache().put("tarMetaDesc",tarMetaDesc);
        // The id is 0 when no robot record carries the enum's number, and that 0 is what gets
        // cached and sent to the service.
        long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
        getPageCache().put("gaiPromptId",D.s(gaiPromptId));

    }

    /**
     * Assembles the named inputs the prompt expects: "src" and "tar" are the cached schema
     * descriptions and "scene" is the localized instruction text; a cache entry not yet written
     * comes back as whatever the page cache returns for a missing key.
     */
    public Map<String,String> getPromptInputMap() {
        Map<String, String> promptInput = new HashMap<>();
        promptInput.put("src",getPageCache().get("srcMetaDesc"));
        promptInput.put("tar",getPageCache().get("tarMetaDesc"));
        promptInput.put("scene",getScene());
        return promptInput;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs the first analysis as soon as the data is bound, which relies on beforeBindData
        // having already filled the page cache.
        invokeParseService();
    }

    public void invokeParseService() {
        String script = getModel().getDataEntity().getString("script");
        // An empty script shows a tip and stops before any service call, leaving the previous
        // report unchanged.
        if (StringUtil.isEmpty(script)){
            getView().showTipNotification(ResManager.loadKDString("请输入脚本","SmartRobotChatFormPlugin_3","isc-iscb-platform-formplugin", new Object[0]));
            return;
        }

        Map<String,String> promptInputMap = getPromptInputMap();
        LOG.warn("AI解析调用的输入是："+ Json.toString(promptInputMap,true));

        // The prompt id is read back from its cached string form and passed with the raw script
        // and the input map to the service's "syncCall" method; the reply is treated as a map.
        Map<String,Object> resp = (Map<String, Object>)DispatchServiceHelper.invokeBizService("ai",
                "gai", "GaiPromptService", "syncCall", new Object[] {D.l(getPageCache().get("gaiPromptId")), script, promptInputMap});
        LOG.warn("AI解析返回的结果是："+Json.toString(resp,true));

        // The reply text, or its error message, replaces the report field, and updateView pushes
        // that one field to the client.
        String aiResp = SmartRobotUtil.formatAiResp(resp);
        getModel().setValue("report",aiResp);
        getView().updateView("report");
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // "ok" returns the possibly edited script, not the report, to the parent; "resend" re-runs
        // the analysis against the current script field.
        if ("ok".equals(operateKey)){
            //操作确认的话，执行参数回调
            getView().returnDataToParent(getModel().getValue("script"));
            getView().close();
        } else if ("resend".equals(operateKey)) {
            invokeParseService();
        }
    }

    private String getScene(){
        return ResManager.loadKDString("你是一个DSL检查工具，根据以下语法检查用户的脚本是否存在问题，并给出修改意见：","SmartRobotChatFormPlugin_2","isc-iscb-platform-formplugin");
    }
}
