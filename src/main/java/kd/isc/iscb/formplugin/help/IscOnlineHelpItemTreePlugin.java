/*
 * Drives a help-article list form: a category tree, an article list filtered by the focused
 * category and by the script scene named in the open parameters, a search box and a Markdown
 * viewer for the clicked article. Building the tree from isc_help_category also fills two
 * page-cache maps that search reads back: categoriesCache (id to title:parent) and itemCache (id
 * to title:number:parent). Tree clicks, the refresh button and searches all end in
 * refreshBillList, which turns a node id into a category-subtree filter and, for item searches, an
 * item-id filter. Repeated Enter presses with the same text step through matching categories using
 * the group_last_index and last_search_text cache keys, then fall back to items, whose matched ids
 * are stored under the group key. Category add and edit open forms whose success callbacks rebuild
 * the tree; delete rebuilds it directly.
 */
package kd.isc.iscb.formplugin.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptScens;
import kd.isc.iscb.formplugin.util.ShowScriptHelpUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 脚本帮助文档
 */
public class IscOnlineHelpItemTreePlugin extends AbstractListPlugin implements ClickListener, ListRowClickListener,
        TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {

    // 控件标识
    private static final String KEY_TREEVIEW = "treeviewap";

    private static final String KEY_BILLLIST = "billlistap";

    private static final String KEY_SEARCH = "searchap";

    /**
     * Toolbar buttons for adding, editing and deleting categories, all routed through click.
     */
    private static final String BTNNEW = "btnnew";

    private static final String BTNEDIT = "btnedit";

    private static final String BTNDEL = "btndel";

    /**
     * Reloads the list for the focused node in mode 1 only; unlike a tree click, it does not
     * reapply the scene filter.
     */
    private static final String REFRESH = "refresh";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // The tree and both search caches are built before the scene filter is applied, so the
        // first list shown is already narrowed to the opener's scene.
        initTree();
        showItemByTargetScens();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Outside zh_CN only flex_tips is visible and the toolbar and split container are hidden;
        // a six-second tip then names the current language.
        getView().setVisible(Lang.zh_CN != Lang.get(), "flex_tips");
        getView().setVisible(Lang.zh_CN == Lang.get(), "toolbarap", "splitcontainerap");
        if (Lang.zh_CN != Lang.get()) {
            getView().showTipNotification(
                String.format(
                    ResManager.loadKDString("当前环境语言配置为：%s，非中文环境下该功能暂不支持使用。",
                        "IscOnlineHelpItemTreePlugin_11", "isc-iscb-platform-formplugin", new Object[0]),
                    Lang.get()),
                6000);
        }
    }

    /**
     * 按打开参数中的插件所属场景过滤列表
     */
    private void showItemByTargetScens() {
        // 从自定义参数获取插件名称，得到场景参数。
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        // Without a plugin_name parameter, or for the portal advertising plugin, the list keeps
        // whatever filter it already has.
        String plugin_name = D.s(params.get("plugin_name"));
        if (plugin_name == null || "isc_portal_advertising".equals(plugin_name)) {
            return;
        }
        ScriptScens scens = ShowScriptHelpUtil.getScensByPluginName(plugin_name);
        // 根据存在的场景参数进行场景过滤
        QFilter filter;
        // Articles marked for ALL scenes always show; for a specific scene, articles matching that
        // scene's name are joined with OR.
        if (ScriptScens.ALL == scens) {
            filter = new QFilter("target_scens", "match", ScriptScens.ALL.name());
        }
        else {
            String target_scens = scens.name();
            filter = new QFilter("target_scens", "match", ScriptScens.ALL.name())
                .or(new QFilter("target_scens", "match", target_scens));
        }
        // The filter goes into the list's filter parameter and is also appended to the query
        // filters by a set-filter listener whenever that listener fires.
        BillList billList = getControl(KEY_BILLLIST);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.addSetFilterListener(event -> event.getQFilters().add(filter));
        billList.refresh();
        // 清楚上次的记录
        billList.clearSelection();
    }

    /**
     * Rebuilds the whole tree: a synthetic root with id 0, labelled All, and every category loaded
     * recursively beneath it.
     */
    private void initTree() {
        TreeView tree = getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();
        // 添加“全部”节点
        TreeNode rootNode = new TreeNode("", "0",
            ResManager.loadKDString("全部", "IscOnlineHelpItemTreePlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
        tree.addNode(rootNode);
        // 设置选中的节点为“全部”节点
        tree.focusNode(rootNode);
        // 添加根节点和根的子节点
        List<TreeNode> nodes = getChildNodes("0");
        tree.addNodes(nodes);
        tree.expand("0");
        // scriptNode holds the id of the last top-level category met by getChildNodes, so that
        // branch opens expanded as well.
        tree.expand(getPageCache().get("scriptNode"));
        // Both caches are rebuilt together with the tree, so search sees categories added or
        // deleted since the previous rebuild.
        loadCategories(nodes);
        loadItems();
    }

    /**
     * description:加载文章标题缓存<br>
     */
    private void loadItems() {
        // Reads every help item, unfiltered and ordered by number.
        DynamicObjectCollection items =
            QueryServiceHelper.query("isc_help_item", "id,group,number,name", null, "number");
        Map<String, String> cache = new HashMap<>();
        for (DynamicObject item : items) {
            long pid = item.getLong("group");
            String parent = String.valueOf(pid);
            String id = String.valueOf(item.get("id"));
            String number = item.getString("number");
            String title = item.getString("name");
            // Stored as title:number:parent; searchAndShowEntry takes the part after the last
            // colon as the category, so a colon inside a title does not shift it.
            cache.put(id, title + ":" + number + ":" + parent);
        }
        getPageCache().put("itemCache", Json.toString(cache));
    }

    /**
     * description: 加载分类的缓存<br>
     */
    private void loadCategories(List<TreeNode> nodes) {
        // The linked map keeps the depth-first order in which buildCategoriesCache visits nodes,
        // parents before their children.
        Map<String, String> cache = new LinkedHashMap<>(nodes.size());
        buildCategoriesCache(nodes, cache);
        getPageCache().put("categoriesCache", Json.toString(cache));
    }

    /**
     * Walks the TreeNode children that getChildNodes attached; for example, id 12 titled Script
     * under the root is stored as 12 -> Script:0.
     */
    private void buildCategoriesCache(List<TreeNode> nodes, Map<String, String> cache) {
        for (TreeNode node : nodes) {
            String parent = node.getParentid();
            String id = node.getId();
            String title = node.getText();
            cache.put(id, title + ":" + parent);
            List<TreeNode> child = node.getChildren();
            if (child != null && !child.isEmpty()) {
                buildCategoriesCache(child, cache);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control)evt.getSource();
        if (KEY_TREEVIEW.equals(source.getKey())) {
            // Mode 1 filters by the clicked category and its descendants; showItemByTargetScens
            // then sets the scene filter and refreshes again.
            refreshBillList(evt.getNodeId(), 1);
            showItemByTargetScens();
        }
    }

    /**
     * description: 刷新列表 <br>
     */
    private void refreshBillList(Object nodeId, int mode) {
        // Mode 1 (tree click, refresh button, category search) uses only the node: id 0 sets no
        // filter, and any other id limits group to that category's subtree. Mode 2 (item search)
        // also restricts to the item ids cached under group; node 0 with group 101,102 gives id in
        // (101,102).
        BillList billList = getControl(KEY_BILLLIST);
        long id = D.l(nodeId);
        FilterParameter fp = new FilterParameter();
        String group = getPageCache().get("group");
        QFilter filter = null;
        if (id == 0) {
            if (mode == 2 && !StringUtil.isEmpty(group)) {
                List<Long> asList = getIDList(group);
                filter = new QFilter("id", "in", asList);
            }
        }
        else {
            List<Object> nodes = findChildrenNodes(id);
            filter = new QFilter("group", "in", nodes);
            if (mode == 2 && !StringUtil.isEmpty(group)) {
                List<Long> asList = getIDList(group);
                filter.and(new QFilter("id", "in", asList));
            }
        }
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        // Copied to a separate local because filter is reassigned above and a lambda may only
        // capture effectively final variables.
        QFilter finalFilter1 = filter;
        billList.addSetFilterListener(event -> event.getQFilters().add(finalFilter1));
        billList.refresh();
        // 清楚上次的记录
        billList.clearSelection();
    }

    /**
     * Parses a comma-separated list such as 101,102 into longs; any non-numeric part throws
     * NumberFormatException.
     */
    private List<Long> getIDList(String group) {
        String[] array = group.split(",");
        List<Long> ids = new ArrayList<Long>(array.length);
        for (String s : array) {
            ids.add(Long.parseLong(s));
        }
        return ids;
    }

    private List<Object> findChildrenNodes(long id) {
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject object = QueryServiceHelper.queryOne("isc_help_category", "longnumber", new QFilter[] {filter});
        assert object != null;
        String longnumber = object.getString("longnumber");
        // Matches the category and every descendant by long number: for 01.02 it keeps 01.02 and
        // 01.02.03 but not 01.020, because the dot is part of the prefix.
        QFilter qFilter = new QFilter("longnumber", "like", longnumber + ".%");
        qFilter.or(new QFilter("longnumber", "=", longnumber));

        // Returns at most 1000 category keys, which refreshBillList uses as the group filter.
        return QueryServiceHelper.queryPrimaryKeys("isc_help_category", new QFilter[] {qFilter}, null, 1000);
    }

    @Override
    public void registerListener(EventObject e) {
        // Wires row clicks, tree node clicks, lazy child queries, search Enter and the four
        // toolbar buttons to this plugin.
        super.registerListener(e);
        BillList list = getControl(KEY_BILLLIST);
        list.addListRowClickListener(this);

        TreeView treeView = getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);

        Search search = getControl(KEY_SEARCH);
        search.addEnterListener(this);
        addClickListeners(BTNNEW, BTNEDIT, BTNDEL, REFRESH);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (REFRESH.equals(key)) {
            // Reloads the list for the focused node in mode 1, which ignores any item ids left by
            // an earlier search.
            Object id = getFocusId();
            refreshBillList(id, 1);
        }
        else if (BTNEDIT.equals(key) || BTNDEL.equals(key)) {
            // 更新分类数据，分类编辑按钮/分类删除按钮
            updateCategory(key);
        }
        else if (BTNNEW.equals(key)) {
            // 添加分类
            FormOpener.showAddNew(this, "isc_help_category", Collections.emptyMap(), "add_category");
        }
    }

    /**
     * Edit and delete need a focused node other than the synthetic root 0; otherwise only a tip is
     * shown.
     */
    private void updateCategory(String action) {
        Object id = getFocusId();
        if (id == null || "0".equals(id.toString())) {
            getView().showTipNotification(ResManager.loadKDString("请选择一个树子节点。", "IscOnlineHelpItemTreePlugin_1",
                "isc-iscb-platform-formplugin", new Object[0]));
        }
        else {
            if (BTNEDIT.equals(action)) {
                // 编辑分类
                editCategory(id);
            }
            else {
                // 删除分类
                deleteCategory(id);
            }
        }
    }

    /**
     * Only leaf categories are deleted: any category whose parent is this id blocks the delete
     * with a two-second tip.
     */
    private void deleteCategory(Object id) {
        try {
            long parentId = D.l(id);
            if (QueryServiceHelper.exists("isc_help_category", new QFilter[] {new QFilter("parent", "=", parentId)})) {
                getView().showTipNotification(
                    ResManager.loadKDString("当前树节点存在子级，请先删除子级。", "IscOnlineHelpItemTreePlugin_2",
                        "isc-iscb-platform-formplugin", new Object[0]),
                    2000);
                return;
            }
            // The tree and caches are rebuilt only after the delete returns; an exception anywhere
            // in the block is shown through FormOpener instead.
            ConnectorUtil.delete("isc_help_category", parentId);
            // 更新树形结构
            initTree();
            getView().showSuccessNotification(
                ResManager.loadKDString("删除成功。", "IscOnlineHelpItemTreePlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
        }
        catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    private void editCategory(Object id) {
        // Opens the category in a modal edit form, passing its id as MUTEX_OBJ_ID; the
        // edit_category action id routes the close to closedCallBack.
        BillShowParameter param = new BillShowParameter();
        param.setFormId("isc_help_category");
        param.setCloseCallBack(new CloseCallBack(this, "edit_category"));
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
        param.setStatus(OperationStatus.EDIT);
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object result = evt.getReturnData();
        // The tree is rebuilt only when the add or edit form returned the string success; any
        // other close leaves it unchanged.
        if (("add_category".equals(actionId) || "edit_category".equals(actionId)) && "success".equals(result)) {
            initTree();
        }
    }

    /**
     * Reads the focused node from the tree's client state; gives null when nothing is focused, and
     * 0 for the synthetic root.
     */
    private Object getFocusId() {
        TreeView tree = this.getControl("treeviewap");
        Map<String, Object> node = tree.getTreeState().getFocusNode();
        return node == null ? null : node.get("id");
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // 监听列表点击事件
        BillList list = getView().getControl(KEY_BILLLIST);
        // 获取被点击的列表行数据
        ListSelectedRow info = list.getCurrentSelectedRowInfo();
        if (info != null) {
            // 获取被点击的行的主键
            Object pk = info.getPrimaryKeyValue();
            // Loads the number, the scenes and both text fields of the clicked item;
            // help_content_tag takes precedence over help_text.
            DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, "isc_help_item",
                "number,target_scens,help_text, help_content_tag");
            Markdown mk = getView().getControl("markdownap");
            String content = item.getString("help_content_tag");
            String scens = item.getString("target_scens");
            String number = item.getString("number");
            // target_scens is a comma-separated list of scene codes; each non-empty code becomes a
            // bullet showing that scene's display name.
            String[] strings = scens.split(",");
            StringBuilder sbuffer = new StringBuilder(strings.length);
            sbuffer.append(ResManager.loadKDString(" 适用场景：", "IscOnlineHelpItemTreePlugin_9", "isc-iscb-platform-formplugin",
                new Object[0])).append('\n');
            for (String string : strings) {
                if (!StringUtil.isEmpty(string)) {
                    String name = ScriptScens.getScens(string).getName();
                    sbuffer.append("- ").append(name).append('\n');
                }
            }
            // The scene block ends with an open level-four heading marker that prefixes whatever
            // text follows the insertion point.
            sbuffer.append("#### ");
            // Falls back to help_text; when both are empty a placeholder is shown and nothing else
            // is rendered.
            if (StringUtil.isEmpty(content)) {
                content = item.getString("help_text");
                if (StringUtil.isEmpty(content)) {
                    mk.setText(ResManager.loadKDString("该插件正在快马加鞭的开发中......", "IscOnlineHelpItemTreePlugin_5",
                        "isc-iscb-platform-formplugin", new Object[0]));
                    return;
                }
            }
            // Content without a leading heading gets one from the item number, e.g. number
            // http_get becomes the heading line '# http_get' above the text.
            if (!content.trim().startsWith("#")) {
                content = "# " + number + "\n" + content;
            }
            // When the content contains 基本用法, the scene block is inserted just before that word,
            // so the trailing '#### ' turns it into a level-four heading.
            int index = content.indexOf("基本用法");
            StringBuilder builder = new StringBuilder();
            if (index != -1) {
                String str = content.substring(0, index);
                builder.append(str).append(sbuffer).append(content.substring(index));
            }
            else {
                // Otherwise the block goes after the first line, opened by its own '#### ' so the
                // label becomes a heading; '# X' then '\nbody' yields '# X', the label, the
                // bullets, a bare '#### ' and '\nbody'.
                index = content.indexOf('\n');
                // A one-line content has no line end: the list goes after the whole line.
                if (index == -1) {
                    index = content.length();
                }
                String str = content.substring(0, index);
                builder.append(str).append("\n#### ").append(sbuffer).append(content.substring(index));
            }
            mk.setText(builder.toString());
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Empty search text does nothing.
        if (StringUtils.isNotEmpty(searchText)) {
            // 监听搜索框
            String last_search_text = D.s(getView().getPageCache().get("last_search_text"));
            // 如果上次输入的搜索文本与当前输入的搜索文本不同，重置分组索引状态。
            if (!searchText.equals(last_search_text)) {
                getView().getPageCache().put("group_last_index", null);
            }
            // 记录最后一次搜索文本，用于判断下一次搜索时是否更换了搜索文本
            getView().getPageCache().put("last_search_text", searchText);

            // Categories are searched first; a hit focuses one category and stops, so items are
            // searched only once no further category matches.
            String s = getPageCache().get("categoriesCache");
            @SuppressWarnings("unchecked")
            Map<String, String> categoriesCache = (Map<String, String>)Json.toObject(s);
            Iterator<Entry<String, String>> it = getEntryIterator(categoriesCache);
            // 先搜索分类
            boolean found = searchKeywords(searchText, it, 1);
            if (!found) {
                // 未找到，就搜索项
                s = getPageCache().get("itemCache");
                @SuppressWarnings("unchecked")
                Map<String, String> itemCache = (Map<String, String>)Json.toObject(s);
                it = getEntryIterator(itemCache);
                found = searchKeywords(searchText, it, 2);
                // The not-found tip appears only if no category matched during this cycle either,
                // since group_last_index is then still null.
                if (!found && getView().getPageCache().get("group_last_index") == null) {
                    getView().showTipNotification(ResManager.loadKDString("很抱歉没有找到匹配的帮助信息。", "IscOnlineHelpItemTreePlugin_7",
                        "isc-iscb-platform-formplugin", new Object[0]));
                }
                // Clearing the index makes the next Enter with the same text start again from the
                // first matching category.
                getView().getPageCache().put("group_last_index", null);
                // Reapplies the scene filter after the item-search refresh.
                showItemByTargetScens();
            }
        }
    }

    private Iterator<Entry<String, String>> getEntryIterator(Map<String, String> cache) {
        Set<Entry<String, String>> set = cache.entrySet();
        return set.iterator();
    }

    /**
     * Locates and focuses the match, then reloads the list in the same mode even on a miss; a hit
     * is any result other than the empty string.
     */
    private boolean searchKeywords(String text, Iterator<Entry<String, String>> it, int mode) {
        String nodeId = searchAndShowEntry(it, text, mode);
        refreshBillList(nodeId, mode);
        return !"".equals(nodeId);
    }

    /**
     * Returns the node to show: in mode 1, the next matching category after the position recorded
     * in group_last_index; in mode 2, the category of the matching item, or 0 when several match;
     * the empty string when nothing matches.
     */
    private String searchAndShowEntry(Iterator<Entry<String, String>> it, String text, int mode) {
        String[] keywords = text.split("\\s+");
        int flag = 0;
        String nodeId = "0";
        StringBuilder buf = new StringBuilder();
        // Clears the item id list first, so a category hit or a miss leaves group empty.
        getPageCache().put("group", "");
        int index = 0;
        while (it.hasNext()) {
            Entry<String, String> e = it.next();
            String value = e.getValue();
            // index is the 1-based position of the entry in iteration order, the number stored in
            // group_last_index.
            index++;
            if (containsAll(value, keywords)) {
                nodeId = e.getKey();
                if (mode != 1) {// 项的缓存值格式为 title:number:parent
                    String[] strings = value.split(":");
                    // Every matching item is collected into buf; nodeId ends as the category of
                    // the last match.
                    String group = strings[strings.length - 1];
                    buf.append(nodeId).append(',');
                    nodeId = group;
                    flag++;
                    continue;
                }
                // 目录搜索，跳过上次已定位过的分类
                int last_index = D.i(getView().getPageCache().get("group_last_index"));
                if (last_index >= index) {
                    continue;
                }
                getView().getPageCache().put("group_last_index", D.s(index));
                showEntry(nodeId);
                return nodeId;
            }
        }
        if (flag == 0) {
            return "";
        }
        // Any count above one switches to the root 0; a single match keeps its own category.
        if (flag > 1) {
            nodeId = "0";// 结果分散到多个组,显示“全部”
        }
        String s = buf.toString();
        // Drops the trailing comma, turning '101,102,' into '101,102', which refreshBillList later
        // parses.
        s = s.substring(0, s.length() - 1);
        getPageCache().put("group", s);
        showEntry(nodeId);
        return nodeId;
    }

    /**
     * Case-insensitive AND match: every keyword must occur in the cache value, which also holds
     * the number and parent id, so 'get 12' matches 'HTTP GET:http_get:12'.
     */
    private boolean containsAll(String topic, String[] keywords) {
        String lowerCase = topic.toLowerCase();
        for (String key : keywords) {
            if (!lowerCase.contains(key.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reveals the node in the tree and focuses it through a TreeNode built from the id alone, with
     * empty parent and text.
     */
    private void showEntry(String nodeId) {
        TreeView tree = getControl(KEY_TREEVIEW);
        tree.showNode(nodeId);
        tree.focusNode(new TreeNode("", nodeId, ""));
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = getView().getControl(KEY_TREEVIEW);
        String pNodeId = evt.getNodeId().toString();
        if ("root".equals(pNodeId)) {
            refreshBillList(pNodeId, 1);
            return;
        }
        List<TreeNode> nodes = getChildNodes(pNodeId);
        treeView.addNodes(nodes);
    }

    /**
     * Builds a full subtree: each category that has at least one child triggers another query, so
     * the number of queries grows with the size of the tree.
     */
    private List<TreeNode> getChildNodes(String pNodeId) {
        DynamicObjectCollection categories =
            QueryServiceHelper.query("isc_help_category", "id,parent,name", new QFilter[] {new QFilter("parent",
                "=", D.l(pNodeId))});
        List<TreeNode> nodes = new ArrayList<TreeNode>(categories.size());
        for (DynamicObject category : categories) {
            long pid = category.getLong("parent");
            String id = String.valueOf(category.get("id"));
            String title = category.getString("name");
            TreeNode node = new TreeNode(D.s(pid), id, title);
            // Each top-level category (parent 0) overwrites scriptNode, leaving the last one
            // loaded.
            if (pid == 0) {
                getPageCache().put("scriptNode", id);
            }
            if (QueryServiceHelper.exists("isc_help_category", new QFilter[] {new QFilter("parent", "=", D.l(id))})) {
                node.setChildren(getChildNodes(id));
            }
            nodes.add(node);
        }
        return nodes;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // rebuild starts an import job over the isc/iscb/help/item resources, or reopens the first
        // existing job with the same owner id instead of starting another.
        if ("rebuild".equals(e.getOperateKey())) {
            JarResourceImportJob job = new JarResourceImportJob(ResManager.loadKDString("重建脚本帮助",
                "IscOnlineHelpItemTreePlugin_8", "isc-iscb-platform-formplugin", new Object[0]), "isc/iscb/help/item");
            List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
            if (jobs.isEmpty()) {
                FormOpener.startJob(this, job);
            }
            else {
                FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle());
            }
        }
        else if ("refresh2".equals(e.getOperateKey())){
           // refresh2 resets the category search cycle, rebuilds the tree and caches, then
           // reapplies the scene filter.
           getView().getPageCache().put("group_last_index", null);
           initTree();
           showItemByTargetScens();
        }
    }

}
