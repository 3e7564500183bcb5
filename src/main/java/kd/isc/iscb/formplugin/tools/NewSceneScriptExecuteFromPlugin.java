/*
 * Drives a script editor form whose editing happens in the custom control
 * "common_script_editorv2". Before data binding, the plugin packs completion context, an
 * example-code tree, edit state, the current script and an AI flag into one map for that control.
 * Afterwards the two sides talk through commands: buttons and server-side results are pushed to
 * the control as cmd/id/info maps, and the control's custom events are dispatched by name to
 * handlers. Those handlers insert examples, call the AI prompt service, validate the script or
 * hand it back to the parent form. Page-cache entries written during binding (schema descriptions,
 * prompt id, chat session id, policy flag) carry state between these later events.
 */
package kd.isc.iscb.formplugin.tools;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.robot.SmartRobotChatFormPlugin;
import kd.isc.iscb.formplugin.robot.SmartRobotUtil;
import kd.isc.iscb.formplugin.robot.SmartScriptTypeEnum;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.encoding.PseudoBase64;
import kd.isc.iscb.util.script.feature.tool.string.IsQname;

public class NewSceneScriptExecuteFromPlugin extends AbstractScriptEditorFormPlugin {

    /**
     * Command names exchanged with the editor control; the same strings appear as outgoing cmd
     * values and as incoming custom event names.
     */
    private static final String CMD_QUERY_EXAMPLE_CODE = "query_example_code";
    private static final String CMD_INSERT_SCRIPT_EXAMPLE = "insert_script_example";
    private static final String CMD_SEND_COSMIC_MSG = "send_cosmic_msg";
    private static final String CMD_GET_COSMIC_MSG = "get_cosmic_msg";
    private static final String CMD_SEND_COSMIC_REPORT = "send_cosmic_report";
    private static final String CMD_GET_COSMIC_REPORT = "get_cosmic_report";
    private static final String CLEAN_SCRIPT = "clean_script";
    private static final String CMD_GET_SCRIPT_DATA = "get_script_data";
    private static final String CMD_RETURN_SCRIPT_DATA = "return_script_data";
    private static final String CMD_NEW_TAB_EDITOR = "new_tab_editor";
    private static final String CMD_TIPS_SHOW_HELPER = "tips_show_helper";
    private static final String CMD_VALIDATE_AI_AVAILABLE = "validate_ai_available";
    /**
     * Writes the AI request and response traces in sendCosmicMsg. LOGGER below is used for the
     * robot initialisation warning.
     */
    private static final Log LOG = LogFactory.getLog(SmartRobotChatFormPlugin.class);
    /**
     * Maps a plugin_name custom parameter to the notice shown when a message-queue script lacks a
     * return statement. Only plugin names listed here are checked by checkMqScriptValid.
     */
    private static final Map<String, String> TIPS_MSG = new HashMap<>();
    private static final Log LOGGER = LogFactory.getLog(NewSceneScriptExecuteFromPlugin.class);


    static {
        TIPS_MSG.put("isc_mq_subscriber_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。", "ScriptEditorPlugin_0", "isc-iscb-platform-formplugin",new Object[0]));
        TIPS_MSG.put("isc_mq_bill_data_pub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回需要发布的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的发布；如果不以 return 语句明确返回处理结果，消息发布的最终结果不可预测。",
                "ScriptEditorPlugin_1", "isc-iscb-platform-formplugin",new Object[0]));
        TIPS_MSG.put("isc_mq_bill_data_sub_reader", ResManager.loadKDString("注意：脚本必须以 “return result_var; ”语句在脚本结束执行时明确返回预处理后的消息数据；如果以“return null;” 结束脚本的执行则可以忽略当前消息的订阅；如果不以 return 语句明确返回处理结果，消息订阅的最终结果不可预测。",
                "ScriptEditorPlugin_2", "isc-iscb-platform-formplugin",new Object[0]));
    }

    /**
     * Skips the AI lookup entirely unless env is "data_copy_mapping_script". When editable is
     * false, the OK and clean buttons are disabled and a view-only notice is shown. The goto_tab
     * button is hidden when the form was opened with operate "new_tab".
     */
    @Override
    public void beforeBindData(EventObject e) {
        String env = (String) getView().getFormShowParameter().getCustomParam("env");
        String remark = (String) getView().getFormShowParameter().getCustomParam("remark");
        CustomControl c = (CustomControl)this.getControl("common_script_editorv2");
        boolean enableRobot = false;
        if("data_copy_mapping_script".equals(env)){
            enableRobot = isSmartRobotEnabled();
        }
        boolean editable = getEditable();
        // The whole initial payload goes to the control in one setData call. Without the control,
        // nothing is sent, but buttons and notices are still set.
        if(c!=null) {
            Map<String, Object> data = new HashMap<>();
            data.put("context", getContext());
            data.put("scene", env);
            data.put("remark", remark);
            data.put("helper", getCodeHelperTree());
            data.put("editable", editable);
            data.put("height", getHeight());
            data.put("width", getWidth());
            data.put("script", getScript());
            data.put("enableRobot", enableRobot);
            c.setData(data);
        }

        String operate = (String) getView().getFormShowParameter().getCustomParam("operate");
        getView().setVisible("new_tab".equals(operate) ? false : true,"goto_tab");
        getView().setEnable(editable,"btn_ok","btn_clean");
        if (!editable) {
            getView().showTipNotification(ResManager.loadKDString("当前脚本为查看态，不允许修改", "ScriptEditorPlugin_3", "isc-iscb-platform-formplugin",new Object[0]));
        }
        // These cache entries run after the control has already been told enableRobot. If loading
        // the schema descriptions throws, only a warning is logged, and later AI calls read
        // whatever cache entries exist.
        if(enableRobot){
            try{
                // D.l converts the schema parameters to long. buildMetaSmartDesc returns "" for
                // ids not above zero, so a missing schema yields an empty description rather than
                // a query.
                long source_schema = D.l(getView().getFormShowParameter().getCustomParam("source_schema"));
                long target_schema = D.l(getView().getFormShowParameter().getCustomParam("target_schema"));
                String srcMetaDesc = buildMetaSmartDesc(source_schema);
                String tarMetaDesc = buildMetaSmartDesc(target_schema);
                getPageCache().put("srcMetaDesc",srcMetaDesc);
                getPageCache().put("tarMetaDesc",tarMetaDesc);
                long gaiPromptId = SmartScriptTypeEnum.DataCopyTransScriptEX.getGaiPromptId();
                getPageCache().put("gaiPromptId", D.s(gaiPromptId));
                // A new random session id is created on every bind. All AI calls from this page
                // then share it.
                getPageCache().put("chatSessionId",UUID.randomUUID().toString());
            }catch(Throwable e1){
                LOGGER.warn("初始化机器人信息失败,暂不支持调用AI微服务。", e1);
            }
        }

    }

    /**
     * Dispatches control events by exact name, and unknown names are ignored. Example-code queries
     * without a "leaf" marker in the argument are dropped, so clicks on group nodes, whose ids
     * carry no "leaf_" prefix, insert nothing.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (CMD_QUERY_EXAMPLE_CODE.equals(event)) {
            if (null == eventArgs || (!eventArgs.contains("leaf"))) {
                return;
            }
            queryExampleCode(eventArgs);
        } else if (CMD_SEND_COSMIC_MSG.equals(event)) {
            // Generation and checking share sendCosmicMsg and differ only in the scene description
            // and the reply command. A null response means the input was empty, so nothing is sent
            // back.
            Map<String, Object> resp = sendCosmicMsg(eventArgs,getGenSceneDesc());
            if(null != resp) {
                afterInvokeGpt(CMD_GET_COSMIC_MSG, resp);
            }
        } else if (CMD_SEND_COSMIC_REPORT.equals(event)) {
            Map<String, Object> resp = sendCosmicMsg(eventArgs,getParseSceneDesc());
            if(null != resp) {
                afterInvokeGpt(CMD_GET_COSMIC_REPORT, resp);
            }
        }else if(CMD_RETURN_SCRIPT_DATA.equals(event)){
            // The control sends the script PseudoBase64-encoded inside a JSON object with "script"
            // and "remark" keys, and it is decoded here before validation.
            Map<String,Object> map = (Map<String,Object> )Json.toObject(eventArgs);
            String script = PseudoBase64.decode((String)map.get("script"));
            String remark = D.s(map.get("remark"));
            handleScript(script,remark);
        }
        else if(CMD_NEW_TAB_EDITOR.equals(event)){
            // Unlike return_script_data, this path skips all validation. It returns the script
            // with operate "new_tab" so the parent can tell it apart from a normal confirm.
            Map<String,Object> map = (Map<String,Object> )Json.toObject(eventArgs);
            String script = PseudoBase64.decode((String)map.get("script"));
            String remark = D.s(map.get("remark"));
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            Map<String, Object> returns = new HashMap<>(params);
            returns.put("script", script);
            returns.put("remark", remark);
            returns.put("operate", "new_tab");
            getView().returnDataToParent(returns);
            getView().close();
        }else if(CMD_TIPS_SHOW_HELPER.equals(event)){
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            FormOpener.showForm(this, "isc_online_helper_view", params);
        } else if(CMD_VALIDATE_AI_AVAILABLE.equals(event)){
            validateAiAvailable();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok","btn_clean","goto_tab");
    }

    /**
     * Button clicks only send commands to the control. For OK, the script and remark reach
     * handleScript only through the later return_script_data event. Clean both tells the control
     * to clear and immediately returns null script and remark to the parent.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            returnDataToCustomControl(CMD_GET_SCRIPT_DATA, null);
        }else if("btn_clean".equals(key)){
            returnDataToCustomControl(CLEAN_SCRIPT, null);
            clearScriptAndReturn();
        }else if("goto_tab".equals(key)) {
            returnDataToCustomControl(CMD_NEW_TAB_EDITOR, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * 检查脚本的合法性
     */
    private boolean checkScriptValid(String script) {
        try {
            Script.compile(script);
            return true;
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(),
                    String.format(ResManager.loadKDString("输入的内容不合法，错误原因：%s", "ScriptEditorPlugin_7", "isc-iscb-platform-formplugin",new Object[0]), e.getMessage()),
                    ShowStackTraceUtil.getErrorMsg(e));
            return false;
        }
    }

    /**
     * 检查Mq脚本的合法性
     */
    private String checkMqScriptValid(String remark, String script) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String plugin_name = D.s(params.get("plugin_name"));
        String errorMsg = TIPS_MSG.get(plugin_name);
        if (errorMsg == null) {
            return errorMsg;
        }
        if(D.s(script) != null){
            return script.contains("return") ? null : errorMsg;
        }
        return remark.contains("return") ? null : errorMsg;
    }

    /**
     * Checks run in order: remark present, script compiles, message-queue return rule. The first
     * failure shows a message and keeps the editor open. On success, all show parameters are
     * copied back with script and remark. "operate" is removed so a copied "new_tab" value is not
     * passed on.
     */
    protected void handleScript(String script, String remark) {
        if (remark == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“备注”。", "ScriptEditorPlugin_5", "isc-iscb-platform-formplugin",new Object[0]));
            return;
        }
        if(!checkScriptValid(script)){
            return;
        }
        String checkMqScriptValid = checkMqScriptValid(remark,script);
        if(checkMqScriptValid != null){
            getView().showTipNotification(checkMqScriptValid);
            return;
        }
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> returns = new HashMap<>(params);
        returns.put("script", script);
        returns.put("remark", remark);
        returns.remove("operate");
        getView().returnDataToParent(returns);
        getView().close();
    }
    /**
     * Sends explicit null script and remark, with the other show parameters, so the parent
     * receives a cleared value; then the editor closes.
     */
    private void clearScriptAndReturn(){
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Map<String, Object> returns = new HashMap<>(params);
        returns.put("script", null);
        returns.put("remark", null);
        returns.remove("operate");
        getView().returnDataToParent(returns);
        getView().close();
    }

    /**
     * Every push carries a fresh random id, so two pushes with the same cmd and info still differ.
     * The cast assumes the editor control exists on the form.
     */
    private void returnDataToCustomControl(String cmd, Object info) {
        Map<String, Object> data = new HashMap<>(3);
        data.put("cmd", cmd);
        data.put("id", UUID.randomUUID().toString());
        data.put("info", info);
        ((CustomControl) getControl("common_script_editorv2")).setData(data);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

    }

    /**
     * Fixed editor size handed to the control as height and width in beforeBindData.
     */
    @Override
    protected int getHeight() {
        return 670;
    }

    @Override
    protected int getWidth() {
        return 1350;
    }

    /**
     * The example group comes from the form's entity id only for the script-node editor, and from
     * plugin_name otherwise. The three API call plugins (mq, event, timer) share the "api_task"
     * group, so they see the same examples.
     */
    private String getGroup() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String group = getView().getEntityId();
        if(!"isc_sf_script_node_editor".equals(group)){
            // other editors take the group from plugin_name
            group = D.s(customParams.get("plugin_name"));
        }
        if("isc_call_api_by_mq".equals(group) || "isc_call_api_by_evt".equals(group)
                ||"isc_call_api_by_timer".equals(group)){
            group = "api_task";
        }
        return group;
    }

    /**
     * Attaches one child per example stored under this node's id. Each child is shown as "</> "
     * plus the name with id "leaf_" plus the record id; the "leaf_" prefix is what
     * queryExampleCode strips and customEvent tests for. Nodes with no examples keep their
     * children unset.
     */
    private void addNodeToLeaf(TreeNode root, Map<String, List<DynamicObject>> scriptMap, List<TreeNode> leafTreeNodes) {
        List<DynamicObject> script = scriptMap.get(root.getId());
        if(script != null) {
            List<TreeNode> childNodeList = new ArrayList<>(script.size());
            for(DynamicObject object : script) {
                TreeNode node = new TreeNode();
                node.setText("</> " + D.s(object.get("name")));
                node.setId("leaf_" + D.s(object.get("id")));
                node.setParentid(root.getId());
                childNodeList.add(node);
            }
            leafTreeNodes.addAll(childNodeList);
            root.setChildren(childNodeList);
        }
    }

    /**
     * Walks down to nodes without children and hangs examples there. With the tree from
     * buildScriptGroup, that means each scene node under ROOT. An empty or null map leaves the
     * tree unchanged.
     */
    public void addScriptIntoTree(TreeNode root, Map<String, List<DynamicObject>> scriptMap, List<TreeNode> leafTreeNodes) {
        if(scriptMap == null || scriptMap.size() == 0) {
            return;
        }
        if(root.getChildren() == null) {
            addNodeToLeaf(root, scriptMap, leafTreeNodes);
        } else {
            for(TreeNode node : root.getChildren()) {
                addScriptIntoTree(node, scriptMap, leafTreeNodes);
            }
        }
    }

    /**
     * Scene nodes use the scene number as id and the name as text. That id is what getAllScript's
     * group.number keys must match for examples to attach. Scene ids are returned in query order
     * for the example lookup.
     */
    private List<Object> fillTree(TreeNode root, DynamicObjectCollection collection) {
        List<TreeNode> childNodeList = new ArrayList<>(collection.size());
        List<Object> groupList = new ArrayList<>(collection.size());
        for(DynamicObject dynamicObject : collection) {
            String childId = D.s(dynamicObject.get("number"));
            String childName = D.s(dynamicObject.get("name"));
            groupList.add(dynamicObject.get("id"));
            TreeNode childNode = new TreeNode(root.getId(),childId,childName);
            childNodeList.add(childNode);
        }
        root.setChildren(childNodeList);
        return groupList;
    }


    /**
     * Loads up to three scene groups: the current group plus "for_common" and "common_function".
     * Example: group "api_task" gives ROOT children api_task, for_common and common_function if
     * all three exist. No match returns an empty list and leaves ROOT without children.
     */
    public List<Object> buildScriptGroup(TreeNode root, String group) {
        root.setIsOpened(true);
        //查询当前分组及公共分组
        DynamicObjectCollection scriptSort =
                QueryServiceHelper.query("isc_script_scene", "name,number,id",
                        new QFilter[]{
                                new QFilter("number", QCP.equals, group).or(new QFilter("number", QCP.equals, "for_common")).or(new QFilter("number", QCP.equals, "common_function"))});
        if(scriptSort == null || scriptSort.isEmpty()) {
            return Collections.emptyList();
        } else {
            return fillTree(root, scriptSort);
        }
    }

    /**
     * Groups examples by their scene number, keeping query order inside each list. Example: two
     * examples in scene "for_common" yield {"for_common": [e1, e2]}. An empty or null result gives
     * an empty map.
     */
    public Map<String, List<DynamicObject>> getAllScript(List<Object> groupList) {
        DynamicObjectCollection scriptSort =
                QueryServiceHelper.query(
                        "isc_script_example",
                        "name,group.number,id,group.id", new QFilter[]{new QFilter("group.id", QCP.in, groupList)});
        Map<String, List<DynamicObject>> map = new HashMap<>(10);
        if(scriptSort == null || scriptSort.isEmpty()) {
            return map;
        }
        for(DynamicObject object : scriptSort) {
            String key = object.getString("group.number");
            List<DynamicObject> list = map.get(key);
            if(list == null) {
                list = new ArrayList<>();
                list.add(object);
                map.put(key, list);
            } else {
                list.add(object);
            }
        }
        return map;
    }

    /**
     * Builds the helper tree in three steps: scenes under ROOT, examples fetched by scene id, then
     * examples attached under their scene node. The tree object is passed to the control as
     * "helper".
     */
    private TreeNode getCodeHelperTree() {
        String group = getGroup();
        TreeNode root = new TreeNode("", "ROOT", ResManager.loadKDString("全部", "ScriptExampleTreeFormPlugin_0",
                "isc-iscb-platform-formplugin", new Object[0]));
        root.setIsOpened(true);
        List<Object> groupList = buildScriptGroup(root, group);
        Map<String, List<DynamicObject>> allScript = getAllScript(groupList);
        List<TreeNode> leafTreeNodes = new ArrayList<>(allScript.size());
        addScriptIntoTree(root, allScript, leafTreeNodes);
        return root;
    }

    /**
     * Read-only wins in this order: a true "view" parameter, then billStatus "VIEW", then an
     * explicit "editable" parameter converted by D.x. With none of them present, the editor is
     * editable.
     */
    private boolean getEditable(){
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if(params.get("view") != null && (Boolean)params.get("view")){
            return false;
        }
        if("VIEW".equals(D.s(params.get("billStatus")))){
            return false;
        }
        Object editable = getView().getFormShowParameter().getCustomParam("editable");
        return editable==null?true:D.x(editable);
    }

    /**
     * A missing script parameter becomes "" so the control always receives a string.
     */
    private String getScript(){
        String script = D.s(getView().getFormShowParameter().getCustomParam("script"));
        return script==null?"":script;
    }

    /**
     * The event argument is a tree node id such as "leaf_42". The prefix is stripped, D.l converts
     * the rest, and example 42's script_code_tag is loaded. The snippet is wrapped between
     * localized start and end comment lines. A timestamp is added so inserting the same example
     * twice still sends distinct data.
     */
    private void queryExampleCode(String id) {
        QFilter qFilter = new QFilter("id", QCP.equals, D.l(id.replace("leaf_", "")));
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(
                        "isc_script_example",
                        "id,script_code_tag",
                        new QFilter[]{qFilter});
        Map<String, Object> data = new HashMap<>(2);
        data.put("script","\n//" +  ResManager.loadKDString("开始", "ScriptExampleTreeFormPlugin_2", "isc-iscb-platform-formplugin",new Object[0])  + "\n" + dynamicObject.getString("script_code_tag") + "\n//" + ResManager.loadKDString("结束", "ScriptExampleTreeFormPlugin_3", "isc-iscb-platform-formplugin",new Object[0]) + "\n");
        data.put("time",System.currentTimeMillis());
        returnDataToCustomControl(CMD_INSERT_SCRIPT_EXAMPLE, data);
    }

    /**
     * Environment tips default to the "tool" environment when no env parameter was given.
     */
    private List<Map<String, String>> readEnvTips() {
        String env = (String) getView().getFormShowParameter().getCustomParam("env");
        if (env == null) {
            env = "tool";
        }
        return readResource("iscb/script/isc/context.js", Collections.emptyList(), env);
    }

    /**
     * The robot counts as enabled only if an isc_smart_robot record with the data-copy script
     * number has enable equal to "1".
     */
    private boolean isSmartRobotEnabled(){
        QFilter qFilter = new QFilter("number",QCP.equals,SmartScriptTypeEnum.DataCopyTransScriptEX.getNumber());
        qFilter.and("enable",QCP.equals,"1");
        return QueryServiceHelper.exists("isc_smart_robot",new QFilter[]{qFilter});
    }

    /**
     * The unchecked cast expects the caller to pass context_variables as a string collection.
     * Absence gives an empty set.
     */
    private Collection<String> getContextVariables(){
        Collection<String> vars = (Collection<String>)getView().getFormShowParameter().getCustomParam("context_variables");
        return vars!=null?vars:Collections.<String>emptySet();
    }

    private List<Map<String, Object>> getDynamicTips() {
        List<Map<String, Object>> tips = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("dynamic_tips");
        return tips != null ? tips : Collections.<Map<String, Object>>emptyList();
    }

    /**
     * The path goes through FileUtil.checkFilePath before loading from the class loader. A missing
     * resource yields "", and the stream is closed in all cases.
     */
    private String readStringResource(String path) {
        FileUtil.checkFilePath(path);
        InputStream in = ScriptDebugCoordinator.class.getClassLoader().getResourceAsStream(path);
        try {
            if (in == null) {
                return "";
            }
            return NetUtil.readText(in);
        } finally {
            DbUtil.close(in);
        }
    }

    /**
     * Splits names into rich suggestions (found in scriptv2_context.js) and plain api names (not
     * found). Context variables are taken only if they are valid qualified names. Environment tips
     * have semicolons removed and are skipped when already a context variable, so a name is not
     * listed twice from both sources. Example: tip text "log;" becomes "log", and is added as a
     * suggestion if the context map has "log", else to apis. Common suggestions are appended last.
     */
    private Map<String, Object> getContext(){
        Map<String, Object> ScriptContextMap = readResource("iscb/script/isc/scriptv2_context.js", new HashMap<String, Object>(50));
        String libSource = readStringResource("iscb/script/isc/lifescript_api.d.ts");
        List<Map<String, Object>> commonSuggestions = readResource("iscb/script/isc/suggestions.js",new ArrayList<Map<String,Object>>());
        Collection<String> allContextVariables = getContextVariables();
        List<Map<String, String>> tips = readEnvTips();
        List<Map<String, Object>> dynamicTips = getDynamicTips();
        List<Map<String,Object>> suggestions = new ArrayList<>();
        List<String> apis = new ArrayList<>(20);
        Map<String,Object> context = new HashMap<>(4);
        for(String var : allContextVariables){
            if(IsQname.valid(var)){
                Map<String,Object> suggestion = (Map<String, Object>) ScriptContextMap.get(var);
                if(null != suggestion){
                    suggestions.add(suggestion);
                }else{
                    apis.add(var);
                }
            }
        }
        for(Map<String,String> map: tips){
            String mapKey = map.get("text").replace(";", "");
            if(allContextVariables.contains(mapKey)){
                continue;
            }
            Map<String,Object> suggestion = (Map<String, Object>) ScriptContextMap.get(mapKey);
            if(null != suggestion){
                suggestions.add(suggestion);
            }else{
                apis.add(mapKey);
            }
        }
        suggestions.addAll(commonSuggestions);
        context.put("suggestions",suggestions);
        context.put("apis",apis);
        context.put("mapping", dynamicTips);
        context.put("libSource", libSource);
        return context;
    }

    private String getGenSceneDesc() {
        return ResManager.loadKDString("你是一个DSL生成工具，不要使用JavaScript语法，请严格根据以下提供的语法生成脚本，只需要返回生成的脚本和脚本里的注释，如果无法生成请说明原因", "SmartRobotChatFormPlugin_0", "isc-iscb-platform-formplugin", new Object[]{});
    }

    private String getParseSceneDesc() {
        return ResManager.loadKDString("你是一个DSL检查工具，根据以下语法检查用户的脚本是否存在问题，并给出修改意见：","SmartRobotChatFormPlugin_2", "isc-iscb-platform-formplugin", new Object[]{});
    }

    /**
     * The page cache remembers a positive privacy answer, so the AI service is asked once per
     * page. When the user has not agreed, the agreement form opens modally and the control is told
     * policyAgree false right away, not after the dialog closes.
     */
    private void validateAiAvailable() {
        if (D.x(getPageCache().get("PolicyAgreeRecords"))) {
            Map<String, Object> data = new HashMap<>(3);
            data.put("policyAgree", true);
            returnDataToCustomControl(CMD_VALIDATE_AI_AVAILABLE, data);
            return;
        }
        Boolean result = (Boolean)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree", new Object[0]);
        if (result) {
            getPageCache().put("PolicyAgreeRecords", "true");
            Map<String, Object> data = new HashMap<>(3);
            data.put("policyAgree", true);
            returnDataToCustomControl(CMD_VALIDATE_AI_AVAILABLE, data);
        } else {
            getView().getPageCache().put("showAgreement", "true");
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("gai_privacy_agreement");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCustomParam("agreementType", "userAgreement");
            getView().showForm(fsp);
            Map<String, Object> data = new HashMap<>(3);
            data.put("policyAgree", false);
            returnDataToCustomControl(CMD_VALIDATE_AI_AVAILABLE, data);
        }
    }

    /**
     * Empty input shows a prompt and returns null, which customEvent treats as nothing to send
     * back. Otherwise the text goes to the GaiPromptService together with the session id and
     * prompt id cached in beforeBindData, and the source/target schema descriptions from
     * getPromptInputMap.
     */
    private Map<String, Object> sendCosmicMsg(String text, String sceneDesc) {
        String chatSessionId = getPageCache().get("chatSessionId");
        if(StringUtil.isEmpty(text)){
            getView().showTipNotification(ResManager.loadKDString("请描述您的需求", "SmartRobotChatFormPlugin_1", "isc-iscb-platform-formplugin", new Object[]{}));
            return null;
        }
        Map<String, String> promptInputMap = getPromptInputMap(sceneDesc);
        LOG.warn("AI调用的输入是，chatSessionId："+ chatSessionId +"\n" + Json.toString(promptInputMap,true));
        Map<String,Object> resp = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCallUseHistoryMsg", new Object[]{chatSessionId, D.l(getPageCache().get("gaiPromptId")), text,promptInputMap});
        LOG.warn("AI返回的结果是："+ Json.toString(resp,true));
        return resp;
    }

    /**
     * Formats the raw AI response through SmartRobotUtil and pushes it with a timestamp under the
     * given reply command.
     */
    public void afterInvokeGpt(String command,Map<String,Object> resp){
        Map<String,Object> aiResultInfo = new HashMap<>(2);
        String aiResult = SmartRobotUtil.formatAiResp(resp);
        aiResultInfo.put("message",aiResult);
        aiResultInfo.put("time",System.currentTimeMillis());
        returnDataToCustomControl(command, aiResultInfo);
    }

    /**
     * Prompt inputs are the cached source and target schema descriptions plus the scene
     * instruction. Values are null if beforeBindData never cached the schemas.
     */
    public Map<String,String> getPromptInputMap(String sceneDesc){
        Map<String,String> promptInput = new HashMap<>();
        promptInput.put("src",getPageCache().get("srcMetaDesc"));
        promptInput.put("tar",getPageCache().get("tarMetaDesc"));
        promptInput.put("scene",sceneDesc);
        return promptInput;
    }



    /**
     * Turns a schema's property tree into a JSON object keyed by property name, keeping the order
     * of the property map's values. Example: a schema with "number" and an "entry" holding "qty"
     * gives {"number":desc,"entry":{"qty":desc}}. Ids of zero or less give "".
     */
    public static String buildMetaSmartDesc(long id){
        if(id>0){
            Map<String, PropertyModel> propModels = PropertyUtil.initPropertyMap(id,"","");
            Collection<PropertyModel> values = propModels.values();
            Map<String,Object> map = new LinkedHashMap<>(values.size());
            for (PropertyModel tarProp : values) {
                buildOneProp(map, tarProp);
            }
            return JSON.toJSONString(map);
        }else{
            return "";
        }

    }


    /**
     * Recurses depth first. A property with children becomes a nested ordered map, and a property
     * without children maps to its detailed description. Sibling properties with the same name
     * overwrite each other, so the later one wins.
     */
    public static void buildOneProp(Map<String,Object> map,PropertyModel prop ){
        Map<String, PropertyModel> childProps = prop.getChildProps();
        if(!childProps.isEmpty()){
            Map<String,Object> subMap = new LinkedHashMap<>();
            for (PropertyModel value : childProps.values()) {
                buildOneProp(subMap,value);
            }
            map.put(prop.getName(),subMap);
        }else{
            map.put(prop.getName(),prop.getDetailedDesc());
        }
    }
}
