/*
 * Edits a privacy policy that attaches data tags to the request-body parameters of a Web API. The
 * body is shown as the tree entry "treeentryentity", whose rows link to parents through pid, with
 * root rows under pid 0. On save, rows are grouped by pid (coverToMap) and nested into a JSON tree
 * of "fields" maps keyed by parameter name (returnJson), which is stored in privacy_info_tag. On
 * load, that JSON is merged with the API's current request body, so tags survive where a parameter
 * keeps its name and type, and the user is warned when the two differ.
 */
package kd.isc.iscb.formplugin.apic.webapi.privacy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * webapi隐私策略form插件
 */
public class WebApiPrivacyFormPlugin extends AbstractFormPlugin implements Const, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the "privacy_num" control opens the tag picker in click; hyperlink clicks in
        // the grid go to hyperLinkClick.
        addClickListeners("privacy_num");
        EntryGrid entryGrid = getView().getControl("treeentryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Rebuilds the tree from the API's current request body rather than from the bound rows, then
     * restores saved tags onto it. When privacy_info_tag parses to null or holds no root fields,
     * nothing is rebuilt and the bound rows stay as loaded.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String datainfoTag = D.s(getModel().getValue("privacy_info_tag"));
        Map<String, Object> dataInfo = (Map<String, Object>) Json.toObject(datainfoTag);
        if (dataInfo == null) {
            return;
        }
        // The flag is reset before the comparison so that resetDataInfoByCurApiBody can raise it
        // to "true" for this load only.
        getView().getPageCache().put("hasDiff", "false");
        Map<String, Map<String, Object>> originalFields = (Map<String, Map<String, Object>>) dataInfo.get("fields");
        if (originalFields == null || originalFields.size() <= 0) {
            return;
        }

        DynamicObject api = (DynamicObject) getModel().getValue("api");
        String type = D.s(getModel().getValue("type"));
        // The "type" field names the entity the API record is loaded from; api is dereferenced
        // here, so this path needs an api value whenever privacy_info_tag has fields.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(D.l(api.getPkValue())), type);
        if (obj == null) {
            getView().showTipNotification(ResManager.loadKDString("当前数据已不存在。", "WebApiPrivacyFormPlugin_1", "isc-iscb-platform-formplugin", new Object[]{}));
            return;
        }
        DynamicObjectCollection webReqBody = obj.getDynamicObjectCollection("web_req_body");
        Map<String, Object> curApiBody = new LinkedHashMap<>();
        // false leaves the privacy columns out, because the live API body carries no tags; they
        // come only from the stored JSON in the merge below.
        Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(webReqBody, false);
        returnJson(curApiBody, coverToMap, 0L);
        Map<String, Map<String, Object>> curApiBodyFields = (Map<String, Map<String, Object>>) curApiBody.get("fields");
        resetDataInfoByCurApiBody(curApiBodyFields, originalFields);

        // The entry is cleared before refilling so no stale rows remain; initApiBody then adds
        // each parent before its children, depth first.
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        collection.clear();
        initApiBody(curApiBodyFields, collection);
        getView().updateView("treeentryentity");
        TreeEntryGrid treeentryentity = (TreeEntryGrid) getControl("treeentryentity");
        treeentryentity.setCollapse(false);

        // Warns when a current field had no same-name, same-type match (hasDiff is "true") or when
        // a stored field was left unmatched in originalFields; for example, renaming parameter a
        // to b triggers both.
        if (D.x(getView().getPageCache().get("hasDiff")) || originalFields.size() > 0) {//有变更时提示重新配置
            getView().showTipNotification(ResManager.loadKDString("当前API隐私策略所引用的原始【WebAPI】请求体信息已发生变更，请重新配置并保存。",
                    "WebApiPrivacyFormPlugin_2", "isc-iscb-platform-formplugin", new Object[]{}));
        }

    }

    /**
     * Flattens the nested fields map depth first: each field becomes a row, and a STRUCT's
     * children follow it. Order within a level is the LinkedHashMap order returnJson built, which
     * is the API's row order.
     */
    private void initApiBody(Map<String, Map<String, Object>> curApiBodyFields, DynamicObjectCollection collection) {
        if (curApiBodyFields == null) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> entry : curApiBodyFields.entrySet()) {
            Map<String, Object> curApiBodyField = entry.getValue();
            String paramType = D.s(curApiBodyField.get("req_b_param_type"));
            setApiBodyInfo(collection, curApiBodyField);
            if ("STRUCT".equals(paramType)) {
                Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) curApiBodyField.get("fields");
                initApiBody(fields, collection);
            }
        }
    }

    /**
     * Copies one field map into a new row; the "op" hyperlink text is set only when a tag number
     * is present, so untagged rows show no link.
     */
    private void setApiBodyInfo(DynamicObjectCollection collection, Map<String, Object> curApiBodyField) {
        DynamicObject item = collection.addNew();
        item.set("id", curApiBodyField.get("id"));
        item.set("pid", curApiBodyField.get("pid"));
        String paramType = D.s(curApiBodyField.get("req_b_param_type"));
        item.set("req_b_param_name", curApiBodyField.get("req_b_param_name"));
        item.set("req_b_param_value", curApiBodyField.get("req_b_param_value"));
        item.set("req_b_param_type", paramType);
        item.set("req_b_param_desc", curApiBodyField.get("req_b_param_desc"));
        item.set("req_b_param_is_array", curApiBodyField.get("req_b_param_is_array"));
        item.set("req_b_param_required", curApiBodyField.get("req_b_param_required"));
        item.set("req_b_param_example", curApiBodyField.get("req_b_param_example"));
        String privacy_num = D.s(curApiBodyField.get("privacy_num"));
        item.set("privacy_num", privacy_num);
        item.set("privacy_id", curApiBodyField.get("privacy_id"));
        item.set("privacy_name", curApiBodyField.get("privacy_name"));
        if (privacy_num != null) {
            item.set("op", ResManager.loadKDString("查看数据标签详情", "WebApiPrivacyFormPlugin_3", "isc-iscb-platform-formplugin", new Object[]{}));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only a single, non-null change of api rebuilds the tree; clearing the field leaves the
        // existing rows as they are.
        if ("api".equals(name) && e.getChangeSet().length == 1 && e.getChangeSet()[0].getNewValue() != null) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Object newValueId = newValue.getPkValue();
            String type = D.s(getModel().getValue("type"));
            DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(newValueId, type);
            DynamicObjectCollection webReqBody = api.getDynamicObjectCollection("web_req_body");
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            collection.clear();
            // Rows are copied flat in the API's order with their own id and pid, so the tree shape
            // is kept while every tag column starts empty.
            for (DynamicObject item : webReqBody) {
                DynamicObject aNew = collection.addNew();
                aNew.set("id", item.get("id"));
                aNew.set("pid", item.get("pid"));
                aNew.set("req_b_param_name", item.get("req_b_param_name"));
                aNew.set("req_b_param_value", item.get("req_b_param_value"));
                aNew.set("req_b_param_type", item.get("req_b_param_type"));
                aNew.set("req_b_param_desc", item.get("req_b_param_desc"));
                aNew.set("req_b_param_is_array", item.get("req_b_param_is_array"));
                aNew.set("req_b_param_required", item.get("req_b_param_required"));
                aNew.set("req_b_param_example", item.get("req_b_param_example"));
            }

            getView().updateView("treeentryentity");
            TreeEntryGrid treeentryentity = (TreeEntryGrid) getControl("treeentryentity");
            treeentryentity.setCollapse(false);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Before the save runs, the rows and their tags are serialised into privacy_info_tag, so
        // the saved record carries the JSON that afterBindData reads back.
        if ("save".equals(operationKey)) {
            Map<String, Object> dataTag = new HashMap<>();
            DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            Map<Long, List<Map<String, Object>>> coverToMap = coverToMap(collection, true);
            returnJson(dataTag, coverToMap, 0L);
            getModel().setValue("privacy_info_tag", Json.toString(dataTag));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if ("save".equals(operationKey)) {
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭时不检查数据变更
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        String key = ((Control) src).getKey();
        if ("privacy_num".equals(key)) {
            // Opens the data-tag list as an F7; the result comes back in closedCallBack under
            // action id "select_strategy".
            FormOpener.showF7(this, "privacy_transdatatag", null, "select_strategy", false, false, true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("select_strategy".equals(evt.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            if (returnData != null && returnData.size() == 1) {
                ListSelectedRow privacyObj = returnData.get(0);
                //找到当前选中的行，并修改其中参数
                EntryGrid treeEntryGrid = getControl("treeentryentity");
                int[] selectRows = treeEntryGrid.getSelectRows();
                // The tag is applied only when exactly one tag was picked and exactly one grid row
                // is selected; otherwise the pick is dropped without a message.
                if (selectRows != null && selectRows.length == 1) {
                    DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                    DynamicObject item = treeentryentity.get(selectRows[0]);
                    item.set("privacy_num", privacyObj.getNumber());
                    item.set("privacy_name", privacyObj.getName());
                    item.set("privacy_id", privacyObj.getPrimaryKeyValue());
                    item.set("op", ResManager.loadKDString("查看数据标签详情", "WebApiPrivacyFormPlugin_3", "isc-iscb-platform-formplugin", new Object[]{}));
                    // Refreshes only the edited row instead of the whole tree.
                    getView().updateView("treeentryentity", selectRows[0]);
                }
            }
        }
    }

    /**
     * Groups rows by parent id and keeps row order within each group. For example, rows A(id 1,
     * pid 0, STRUCT), B(id 2, pid 1) and C(id 3, pid 0) give {0: [A, C], 1: [B]}. When
     * isCurrentForm is true, the three privacy columns are added, each only when present, so
     * untagged fields carry no privacy keys in the saved JSON.
     */
    private Map<Long, List<Map<String, Object>>> coverToMap(DynamicObjectCollection entryEntity, boolean isCurrentForm) {
        Map<Long, List<Map<String, Object>>> struct = new HashMap<>();
        for (DynamicObject item : entryEntity) {
            Long pid = item.getLong("pid");
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            // The row's primary key becomes id, which returnJson uses to look up the children
            // grouped under it.
            map.put("id", item.getPkValue());
            map.put("pid", pid);
            map.put("req_b_param_name", item.getString("req_b_param_name"));
            map.put("req_b_param_value", item.getString("req_b_param_value"));
            map.put("req_b_param_type", item.getString("req_b_param_type"));
            map.put("req_b_param_desc", item.getString("req_b_param_desc"));
            map.put("req_b_param_is_array", item.getString("req_b_param_is_array"));
            map.put("req_b_param_required", item.getString("req_b_param_required"));
            map.put("req_b_param_example", item.getString("req_b_param_example"));
            //当前表单时带上数据标签信息
            if (isCurrentForm) {
                String privacyName = D.s(item.getString("privacy_name"));
                String privacyNum = D.s(item.getString("privacy_num"));
                String privacyId = D.s(item.getString("privacy_id"));
                if (privacyName != null) map.put("privacy_name", privacyName);
                if (privacyNum != null) map.put("privacy_num", privacyNum);
                if (privacyId != null) map.put("privacy_id", privacyId);
            }


            List<Map<String, Object>> list = struct.get(pid);
            if (list == null) {
                LinkedList<Map<String, Object>> newList = new LinkedList<>();
                newList.add(map);
                struct.put(pid, newList);
            } else {
                list.add(map);
            }
        }
        return struct;
    }

    /**
     * Builds the nested form from the groups, starting at pid. Each child map is keyed by
     * req_b_param_name inside a "fields" map, and a STRUCT child gets its own "fields" by
     * recursing on its id. Continuing the example, pid 0 yields fields {A, C}, and A gains fields
     * {B}. A pid with no group, or a STRUCT without children, adds no "fields" key. If two
     * siblings share a name, only the later map is kept, at the first one's position.
     */
    private void returnJson(Map<String, Object> details, Map<Long, List<Map<String, Object>>> coverToMap, Long pid) {
        List<Map<String, Object>> list = coverToMap.get(pid);
        if (list == null) return;
        LinkedHashMap<String, Map<String, Object>> fields = new LinkedHashMap<>(list.size());
        for (Map<String, Object> map : list) {
            Object type = map.get("req_b_param_type");
            if ("STRUCT".equals(type)) returnJson(map, coverToMap, D.l(map.get("id")));
            fields.put(D.s(map.get("req_b_param_name")), map);
        }
        if (!fields.isEmpty()) details.put("fields", fields);
    }

    /**
     * Matches current fields to stored ones by name at each level; a match also needs the same
     * req_b_param_type. For each match, the stored tag is copied into the current field and STRUCT
     * children are matched recursively. The stored entry is removed once it has no children left,
     * so afterwards originalFields holds only the stored fields that found no match.
     */
    private void resetDataInfoByCurApiBody(Map<String, Map<String, Object>> curApiBodyFields, Map<String, Map<String, Object>> originalFields) {
        if (curApiBodyFields == null) {
            return;
        }
        if (originalFields == null) {
            originalFields = new HashMap<>();
        }
        boolean hasDiff = false;
        for (Map.Entry<String, Map<String, Object>> entry : curApiBodyFields.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> curFieldInfo = entry.getValue();
            Map<String, Object> oldFieldInfo = originalFields.get(key);
            if (oldFieldInfo != null) {
                String curFieldType = D.s(curFieldInfo.get("req_b_param_type"));
                String oldFieldType = D.s(oldFieldInfo.get("req_b_param_type"));
                if (curFieldType != null && curFieldType.equals(oldFieldType)) {
                    // Despite its name, the local flag marks that this entry matched a stored
                    // field.
                    hasDiff = true;
                    Object privacy_num = oldFieldInfo.get("privacy_num");
                    if (privacy_num != null) {//判断旧的隐私策略是否为空，不为空，就返回到当前body中
                        curFieldInfo.put("privacy_id", oldFieldInfo.get("privacy_id"));
                        curFieldInfo.put("privacy_num", privacy_num);
                        curFieldInfo.put("privacy_name", oldFieldInfo.get("privacy_name"));
                    }
                    Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) oldFieldInfo.get("fields");
                    // Example: stored {a: STRING tagged T1, s: STRUCT {x}} and current {a: STRING,
                    // s: STRUCT {x, y}}. Here a gets T1, x matches and is removed, which empties s
                    // so s is removed too, and the unmatched y raises hasDiff.
                    if ("STRUCT".equals(curFieldType))
                        resetDataInfoByCurApiBody((Map<String, Map<String, Object>>) curFieldInfo.get("fields"), fields);
                    // Entries are removed from originalFields while the loop runs over
                    // curApiBodyFields, so the iteration is not disturbed.
                    if (fields == null || fields.isEmpty())
                        originalFields.remove(key);// 如果 fields 为空，则从原始字段中移除当前字段
                }
            }
            IPageCache pageCache = this.getView().getPageCache();
            // A current field without a match (new name or changed type) sets the page-cache
            // hasDiff to "true". The local flag is then reset for the next entry.
            if (!(hasDiff) && !D.x(pageCache.get("hasDiff"))) {
                getView().getPageCache().put("hasDiff", "true");
            }
            hasDiff = false;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //当点击操作为+查看时，就跳转到当前数据标签详情界面
        if ("op".equals(hyperLinkClickEvent.getFieldName())) {
            // Reads the clicked row's tag number and looks the tag up by number. If no record has
            // that number, a tip naming the number is shown instead of the detail view.
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            String privacy_num = D.s(treeentryentity.get(rowIndex).getString("privacy_num"));
            if (privacy_num != null) {
                DynamicObject item = BusinessDataServiceHelper.loadSingle("privacy_transdatatag", new QFilter[]{new QFilter("number", "=", privacy_num)});
                if (item != null) {
                    FormOpener.showView(this, "privacy_transdatatag", item.getPkValue());
                } else {
                    getView().showTipNotification(String.format(ResManager.loadKDString("编码为：%s 的数据标签在系统中不存在或已被删除，无法查看。", "WebApiPrivacyFormPlugin_4", "isc-iscb-platform-formplugin", new Object[]{}), privacy_num));
                }
            }
        }
    }
}
