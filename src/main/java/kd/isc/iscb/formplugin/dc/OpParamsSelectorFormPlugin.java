/*
 * Lets a user pick operation parameters from a grid and returns them to the parent form as JSON
 * text. Each plugin instance loads preset parameters from a bundled JSON resource, merges in the
 * parameters passed by the parent under op_param, and turns that list into entry rows with
 * localized descriptions. Rows matching the passed parameters start selected, and each selection
 * change rebuilds a Markdown summary and a code editor holding the merged default values. Clicking
 * btnok sends the editor text, which the user may have edited by hand, back under op_param and
 * closes the view.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

/**
 * Acts both as the form plugin and as the entry grid's row click listener; registerListener wires
 * up both before any event arrives.
 */
public class OpParamsSelectorFormPlugin extends AbstractListPlugin implements RowClickEventListener {

    public final static String ENTRYENTITY = "entryentity";
    public final static String OP_PARAM = "op_param";
    public final static String CODEEDITAP = "codeeditap";
    private static Log logger = LogFactory.getLog(OpParamsSelectorFormPlugin.class);

    /**
     * Each entry is a map with name, desc and default, where default is JSON object text; rows are
     * built in list order, so a row index equals a list index.
     */
    private List<Map<String, String>> op_params_list = new ArrayList<>();
    /**
     * Holds localized descriptions keyed by exact parameter name; when a name has one, it replaces
     * the description from the resource.
     */
    private Map<String, String> op_exp = new HashMap<>();

    {
        // Runs for every new instance, so each form reads its own copy of the resource; on
        // IOException the warning is logged and the list stays empty, leaving only the passed
        // parameters to show.
        try (InputStream in = OpParamsSelectorFormPlugin.class.getResourceAsStream("/aggr/op_params.json")) {
            String jsonStr = NetUtil.readText(in);
            op_params_list = (List<Map<String, String>>) Script.parseJson(jsonStr);
        } catch (IOException ioe) {
            logger.warn(ResManager.loadKDString("操作参数弹窗解析失败，原因是：", "OpParamsSelectorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), ioe);
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        EntryGrid entryentity = this.getView().<EntryGrid>getControl(ENTRYENTITY);
        entryentity.addRowClickListener(this);
        // Clicks on btnok reach click below only after this registration.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Must fill op_exp before the row loop below reads it.
        initOpParamsExp();
        String op_param = (String) this.getView().getFormShowParameter().getCustomParam(OP_PARAM);

        Map<String, Object> paramMap = formatInputMap(op_param);

        // Runs before the rows are built, so passed values replace preset defaults and unknown
        // names get rows of their own.
        addParams(paramMap);
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        for (int i = 0; i < op_params_list.size(); i++) {
            DynamicObject item = entryentity.addNew();
            Map<String, String> map = op_params_list.get(i);
            // The seq value is zero based here, matching the list index.
            item.set("seq", i);
            item.set(OP_PARAM, map.get("name"));
            String desc = op_exp.get(D.s(map.get("name")));
            item.set("desc", desc == null ? map.get("desc") : desc);
            item.set("default", map.get("default"));
        }
        this.getView().updateView(ENTRYENTITY);
        if (!paramMap.isEmpty()) {
            // Names are matched ignoring case, as getPresit matches them.
            Map<String, Object> keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            keys.putAll(paramMap);
            // addParams gave each passed key a row, so the array is sized by the case-folded key
            // count; for keys WF and ishasright, the indices of the rows holding those names are
            // collected.
            int[] focus = new int[keys.size()];
            int j = 0;
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject item = entryentity.get(i);
                if (keys.containsKey(item.getString(OP_PARAM))) {
                    focus[j++] = i;
                }
            }

            EntryGrid entry = getControl("entryentity");
            // Selecting the rows here lets setMarkDown show the passed parameters straight away.
            entry.selectRows(focus, 0);

        }
        setMarkDown();
    }

    private void initOpParamsExp() {
        op_exp.put("autogeneratebillno", ResManager.loadKDString("数据包的编码为空时，webapi自动生成编码", "OpParamsSelectorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
        op_exp.put("checkrefentityids", ResManager.loadKDString("操作可选参数，删除基础资料，只检查这些单据有没有引用待删除的资料，\n如需检查多种单据，使用逗号隔开，\"pur_order,pur_stock\"", "OpParamsSelectorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
        op_exp.put("ignorerefentityids", ResManager.loadKDString("操作可选参数，删除基础资料，不需检查这些单据有没有引用待删除的资料，\n如果需排除多种单据，使用逗号隔开，\"pur_order,pur_stock\"", "OpParamsSelectorFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
        op_exp.put("ishasright", ResManager.loadKDString("操作可选参数，已经验权，执行操作服务时，不需要再次验权", "OpParamsSelectorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
        op_exp.put("ignoreValidation", ResManager.loadKDString("网控检查,忽略网络控制的校验器，即不走网络控制校验器", "OpParamsSelectorFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
        op_exp.put("orm_removeDataCache", ResManager.loadKDString("是否跳过系统默认的权限校验，数据、操作权限等", "OpParamsSelectorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
        op_exp.put("skipbillnovalidator", ResManager.loadKDString("保存、提交单据时，略过单据编号字段的必录、重复检查，\n由编码规则在校验通过后自动生成编码", "OpParamsSelectorFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]));

        op_exp.put("isc_tag_of_datasource", ResManager.loadKDString("保存时如果单据编号没有值根据编码规则生成编号，\n编号有值则更新编码规则最大号", "OpParamsSelectorFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]));
        op_exp.put("WF", ResManager.loadKDString("是否进入工作流", "OpParamsSelectorFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]));

    }

    /**
     * Returns an empty map when the text fails to parse or parses to null, so the caller always
     * gets a map.
     */
    private Map<String, Object> formatInputMap(String op_param) {
        Map<String, Object> paramMap = new HashMap<>();
        try {
            paramMap = (Map<String, Object>) Json.toObject(op_param);
        } catch (Exception ex) {
            logger.warn("invalid json map string :" + op_param, ex);
        }
        return paramMap == null ? new HashMap<>() : paramMap;
    }

    /**
     * For a name already listed in any case, getPresit returns the list's own map, so setting
     * default edits that entry in place; otherwise a new entry with a fixed description is
     * appended. In both cases default becomes a one-key JSON object that maps the passed name to
     * its value as produced by D.s.
     */
    private void addParams(Map<String, Object> paramMap) {
        if (paramMap == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            Map<String, String> to_add_map = getPresit(entry.getKey());
            if (to_add_map.isEmpty()) {
                to_add_map.put("name", entry.getKey());
                to_add_map.put("desc", ResManager.loadKDString("非集成云提供，用户手动添加", "OpParamsSelectorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
                Map<String, String> default_value = new HashMap<>();
                default_value.put(entry.getKey(), D.s(entry.getValue()));
                to_add_map.put("default", Json.toString(default_value, true));
                op_params_list.add(to_add_map);
            } else {
                Map<String, String> default_value = new HashMap<>();
                default_value.put(entry.getKey(), D.s(entry.getValue()));
                to_add_map.put("default", Json.toString(default_value, true));
            }
        }
    }

    /**
     * Compares names ignoring case and returns the first match; a miss yields a new empty map,
     * which addParams fills and appends. Every listed entry needs a non-null name, or the
     * comparison throws.
     */
    private Map<String, String> getPresit(String key) {
        for (Map<String, String> map : op_params_list) {
            if (map.get("name").equalsIgnoreCase(key)) {
                return map;
            }
        }
        return new HashMap<>();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        setMarkDown();
    }

    /**
     * Rebuilds both panes from the current selection: each selected row adds a fenced block of its
     * name and description, and its default JSON is merged into one map, so a later row overwrites
     * an earlier one on the same key. Selecting defaults {"WF":"x"} and {"ishasright":"y"} puts
     * both keys in the editor; with no selection, or only empty defaults, the editor is cleared.
     */
    private void setMarkDown() {
        EntryGrid entry = getControl(ENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        Markdown mk = (Markdown) this.getView().getControl("markdownap");
        CodeEdit codeeditap = (CodeEdit) this.getView().getControl(CODEEDITAP);

        StringBuilder sb = new StringBuilder();
        sb.append("\n\n").append(ResManager.loadKDString("#### 已选操作参数：", "OpParamsSelectorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0])).append('\n');
        Map<String, String> result = new HashMap<>();
        for (int selectRow : selectRows) {
            DynamicObject row = getModel().getEntryEntity(ENTRYENTITY).get(selectRow);
            sb.append("```\n\n").append(row.getString(OP_PARAM)).append('：').append(row.get("desc")).append("\n```\n\n");
            // Expects default to parse to a JSON object; text of any other shape fails the cast.
            result.putAll((Map<String, String>) Json.toObject(row.getString("default")));
        }
        mk.setText(sb.toString());
        if (result.isEmpty()) {
            codeeditap.setText("");
        } else {
            codeeditap.setText(Json.toString(result, true));
        }
        this.getView().updateView("markdownap, codeeditap");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control) evt.getSource();
        if ("btnok".equals(srcControl.getKey())) {
            // Reuses the custom params map the form was opened with, so other params go back
            // unchanged and op_param is replaced by the editor text, including any manual edits.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

            CodeEdit codeeditap = (CodeEdit) getView().getControl(CODEEDITAP);
            String expression = D.s(codeeditap.getText());
            params.put(OP_PARAM, expression);
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    /**
     * Empties the list that afterBindData turns into rows.
     */
    private void remove() {
        op_params_list.clear();
    }
}
