/*
 * Shows a tree of data-center accounts, each with one child node per license category, and fills
 * the entry grid with the licensed connections for the account and category that are picked.
 * initialize copies the custom show parameters into the page cache, and every later event reads
 * them from there. afterCreateNewData caches the tenant expiry date, builds the tree, picks the
 * node to focus and loads the first grid. Tree clicks and Enter in the search box read the tree's
 * focused node to work out an account id (or comma list of ids) and a category list, then call
 * showLicenseList. showLicenseList clears the grid, refills it from the tenant license info, sorts
 * it and colours the status cells. afterBindData fills the "type" combo from the
 * isc_connection_type records plus fixed message-queue entries.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Holds no state in fields except the static id counter; page state lives in the page cache under
 * the keys below, plus "acId" and "focusNodeId".
 */
public class LicenseSchemaTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener,SearchEnterListener {
    private static final String LICENSE_STATUS = "license_status";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Two different cache keys: this one holds the category to focus at first load, while
     * LICENSE_CATAGORY holds the comma-separated list of every category shown under each account.
     */
    private static final String FOCUS_LICENSE_CATAGORY = "licenseCatagory";
    private static final String LICENSE_CATAGORY = "license_catagory";
    private static final String ACCOUNT_ID = "accountId";
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_SEARCH = "searchap";
    private static final String EXPIRE_DATE = "expire_date";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search= this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();

        String accountId = D.s(params.get(ACCOUNT_ID));
        String licenseCatagory = D.s(params.get(LICENSE_CATAGORY));
        String acId = D.s(params.get("acId"));
        String catagory = D.s(params.get(FOCUS_LICENSE_CATAGORY));

        getPageCache().put(ACCOUNT_ID, accountId);
        getPageCache().put(LICENSE_CATAGORY, licenseCatagory);
        getPageCache().put("acId", acId);
        getPageCache().put(FOCUS_LICENSE_CATAGORY, catagory);
    }
    /**
     * Works from the tree's current focus rather than from the event, so the search applies to
     * whatever node was last selected.
     */
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        String accountId = getPageCache().get(ACCOUNT_ID);
        TreeView treeView = (TreeView)getView().getControl(KEY_TREEVIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // Category node ids are "CATEGORY,n", so the part before the first comma is the category,
        // e.g. "BIZ_WEBAPI,7" gives "BIZ_WEBAPI".
        String licenseCatagory = D.s(focusNode.get("id")).split(",")[0];
        String isParent = D.s(focusNode.get("isParent"));
        String parentid = D.s(focusNode.get("parentid"));
        // Root and account nodes stand for every category, so the full cached list replaces the
        // id-derived value.
        if ("true".equals(isParent)){
            licenseCatagory = getPageCache().get(LICENSE_CATAGORY);
        }
        String id;
        // The root node is created with an empty parent id, so it maps to all accounts. A parent
        // of "root" marks an account node, which uses its own id. Any deeper node is a category,
        // which uses its parent account id.
        if(StringUtil.isEmpty(parentid)){
            id = accountId;
        }else if("root".equals(parentid)){
            id = D.s(focusNode.get("id"));
        }else {
            id = parentid;
        }
        showLicenseList(id,licenseCatagory, searchText);
    }
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        TreeView treeView = (TreeView)getView().getControl(KEY_TREEVIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String licenseCatagory = D.s(focusNode.get("id")).split(",")[0];
        String isParent = D.s(focusNode.get("isParent"));
        String parentid = D.s(focusNode.get("parentid"));
        Control source = (Control)evt.getSource();
        String nodeId = D.s(evt.getNodeId());
        String accountId = getPageCache().get(ACCOUNT_ID);
        getPageCache().put("focusNodeId", nodeId);
        if (StringUtils.equals(source.getKey(), KEY_TREEVIEW)) {
            if ("true".equals(isParent)){
                String catagory = getPageCache().get(LICENSE_CATAGORY);
                // The root node's id "root" is not an account, so clicking it lists the whole
                // cached account list instead.
                showLicenseList("root".equals(nodeId)
                        ?accountId
                        :nodeId, catagory, null);
            }else {
                showLicenseList(parentid, licenseCatagory, null);
            }
        }
    }

    /**
     * Fetches the tenant expiry date once per page and caches it. setEntryValues reads it from the
     * cache for each row, so this must run before any grid load.
     */
    private void putIfAbsent() {
        if (getPageCache().get(EXPIRE_DATE)==null) {
            // get expire date
            TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
            getPageCache().put(EXPIRE_DATE, tenantLicenseInfo.getExpiredDate());
        }
    }

    /**
     * Maps a category code to its localized label. BIZ_OTHER and any unrecognised code get the
     * same "other" label.
     */
    private String getCatagoryName(String catagory) {
        switch (catagory) {
            case "MQ_SERVER":
                catagory = ResManager.loadKDString("消息服务","LicenseSchemaTreePlugin_0","isc-iscb-platform-formplugin");
                break;
            case "BIZ_WEBAPI":
                catagory = ResManager.loadKDString("WebAPI连接","LicenseSchemaTreePlugin_1","isc-iscb-platform-formplugin");
                break;
            case "BIZ_DEDICATED":
                catagory = ResManager.loadKDString("专用连接","LicenseSchemaTreePlugin_2","isc-iscb-platform-formplugin");
                break;
            case "BIZ_OTHER":
            default:
                catagory = ResManager.loadKDString("其他","LicenseSchemaTreePlugin_3","isc-iscb-platform-formplugin");
                break;
        }
        return catagory;
    }
    /**
     * "TOTAL" becomes an empty string. Any other value must be a GroupCategory constant name,
     * because valueOf throws IllegalArgumentException otherwise, and it is returned unchanged.
     */
    private String getString(String category) {
        if ("TOTAL".equals(category)){
            return "";
        }else {
            return GroupCategory.valueOf(category).name();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        putIfAbsent();
        String accountId =getPageCache().get(ACCOUNT_ID);
        if (StringUtil.isEmpty(accountId)) {
            return;
        }
        String licenseCatagory = getPageCache().get(LICENSE_CATAGORY);
        String focusCatagory = getPageCache().get(FOCUS_LICENSE_CATAGORY);
        String acId = getPageCache().get("acId");
        if (StringUtil.isEmpty(focusCatagory)) {
            focusCatagory = licenseCatagory;
        } else  {
            focusCatagory = getString(focusCatagory);
        }
        initTree(accountId, licenseCatagory, focusCatagory, acId);
    }

    /**
     * Root node first, then one node per requested account that exists in the tenant's accounts,
     * each with one child per category. The focus ends as follows: root when acId is empty;
     * otherwise the category node matching acId and focusCatagory; otherwise the acId account node
     * if it was built; otherwise root.
     */
    private void initTree(String accountId, String licenseCatagory, String focusCatagory, String acId) {
        TreeView tree = this.getControl(KEY_TREEVIEW);
        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        Map<String,AccountInfo> licenseInfoMap = tenantLicenseInfo.getAccounts();

        TreeNode rootNode= new TreeNode("", "root", ResManager.loadKDString("数据中心","LicenseSchemaTreePlugin_4","isc-iscb-platform-formplugin"));
        tree.addNode(rootNode);
        TreeNode currentNode = rootNode;
        TreeNode tmp = null;
        // The account id may be a comma list, e.g. "a1,a2" asks for two account nodes.
        String[] accountIds = accountId.split(",");
        ArrayList<String> treeNodeFilterList = new ArrayList<String>(accountIds.length);
        for (AccountInfo licenseInfo : licenseInfoMap.values()) {
            String tmpId = licenseInfo.getAccountId();
            // An account id met twice among the map values is only turned into nodes once.
            if (treeNodeFilterList.contains(tmpId)){
                continue;
            }else {
                treeNodeFilterList.add(tmpId);
                for (String id : accountIds) {
                TreeNode node = null;
                if (id.equals(tmpId)) {
                    node = new TreeNode(rootNode.getId(), tmpId, licenseInfo.getAccountName());
                    String[] catagorys = licenseCatagory.split(",");
                    for (String catagory : catagorys) {
                        // The counter suffix keeps category node ids distinct when the same
                        // category appears under several accounts.
                        TreeNode childNode = new TreeNode(node.getId(), D.s(catagory + ',' + newId())
                                , getCatagoryName(catagory));
                        node.addChild(childNode);
                        if (id.equals(acId) && focusCatagory.equals(catagory)) {
                            tmp = childNode;
                        }
                    }
                }
                if (node != null) rootNode.addChild(node);
                // For ids that did not match this account, node is null and the current focus
                // candidate is kept.
                currentNode = getCurrentNode(id, currentNode, StringUtil.isEmpty(acId)?tmpId:acId, node);
            }
        }}
        if (tmp != null) {
            currentNode = tmp;
        }
        if (StringUtil.isEmpty(acId)) {
            currentNode = rootNode;
        }
        tree.focusNode(currentNode);
        expandTree(tree, rootNode , acId);
        // With no acId the first grid covers every requested account.
        acId = StringUtil.isEmpty(acId)?accountId:acId;
        // just for first load grid view
        showLicenseList(acId, focusCatagory, null);
    }

    /**
     * Recursive walk from the root. It expands each visited node and descends only into children
     * whose id or parent id equals acId. That opens the root, the acId account and that account's
     * category nodes.
     */
    private void expandTree(TreeView tree,TreeNode currentNode,String acId) {
        if (StringUtil.isEmpty(acId)) {
            return;
        }
        tree.expand(currentNode.getId());
        List<TreeNode> children = currentNode.getChildren();
        if (children == null) {
            return;
        }
        for (TreeNode child : children) {
            if (child.getId().equals(acId) || child.getParentid().equals(acId)) {
                expandTree(tree, child, acId);
            }
        }
    }

    /**
     * Static, so it is shared by all plugin instances in the JVM. Access goes through the
     * synchronized newId.
     */
    private static int counter = 0;
    // unique suffix for category node ids
    private static synchronized long newId() {
        return ++counter;
    }

    /**
     * Returns node when targetId names this account; otherwise returns the earlier candidate
     * unchanged.
     */
    private TreeNode getCurrentNode(String accountId, TreeNode currentNode, String targetId, TreeNode node) {
        if (node == null) {
            return currentNode;
        }
        if (targetId.equals(accountId)) {
            currentNode = node;
        }
        return currentNode;
    }

    /**
     * Accepts a comma list of accounts and appends the connections of each one. A group is kept
     * when its enum name occurs as a substring of licenseCatagory, so "BIZ_WEBAPI,MQ_SERVER" keeps
     * both groups and an empty string keeps none.
     */
    private void showLicenseList(String accountId,String licenseCatagory,String searchTxt  ) {
        // get data by accountId
        DynamicObjectCollection entries = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity");
        // Clearing first makes every call replace the grid contents instead of adding to them.
        entries.clear();
        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        String[] accountIds = accountId.split(",");
        for (String id : accountIds) {
        AccountInfo accountInfo = tenantLicenseInfo.getAccount(id);
        Map<GroupCategory, GroupInfo> groups = accountInfo.getGroups();
        ArrayList<ConnectionInfo> list = new ArrayList<>();
        for (Map.Entry<GroupCategory, GroupInfo> groupInfoEntry : groups.entrySet()) {
            GroupCategory key = groupInfoEntry.getKey();
            if (licenseCatagory.contains(key.name())) {
                GroupInfo groupInfo = groupInfoEntry.getValue();
                list.addAll(groupInfo.getConnections().values());
            }
        }
        initEntry(searchTxt, entries, list);
        }
        // Newest connections first, by descending create_time, across all accounts together.
        entries.sort(new Comparator<DynamicObject>() {
            public int compare(DynamicObject o1, DynamicObject o2) {
                long l1 = D.l( o1.get("create_time"));
                long l2 = D.l( o2.get("create_time"));
                return Long.compare(l2,l1);
            }
        });
        // Styles are tied to row indexes, so colouring has to follow the sort.
        setFontColor(entries);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Copies the connections, or filters them when search text is present, then adds one grid row
     * per connection.
     */
    private void initEntry(String searchText, DynamicObjectCollection entries, Collection<ConnectionInfo> values) {
        Collection<ConnectionInfo> newValues = new ArrayList<>(values);
        if (!StringUtil.isEmpty(searchText)) {
            newValues = values.stream().filter((cn) -> {
                return matches(cn, searchText);
            }).collect(Collectors.toList());
        }
        for (ConnectionInfo info : newValues) {
            DynamicObject row = entries.addNew();
            setEntryValues(info, row);
        }
    }

    /**
     * Case-sensitive substring match on name or number. A null field is treated as not matching.
     */
    private boolean matches(ConnectionInfo cnInfo, String text) {
        return (cnInfo.getName() != null && cnInfo.getName().contains(text)) ||
                (cnInfo.getNumber() != null && cnInfo.getNumber().contains(text));
    }

    private void setEntryValues(ConnectionInfo connectionLicenseInfo, DynamicObject row) {
        int licenseSN = connectionLicenseInfo.getLicenseSN();
        String state = connectionLicenseInfo.getStateString();
        Date createTime = connectionLicenseInfo.getCreateTime();
        row.set("type", connectionLicenseInfo.getType());
        row.set("name", connectionLicenseInfo.getName());
        row.set("number", connectionLicenseInfo.getNumber());
        row.set("create_time", D.t(createTime));
        row.set(LICENSE_STATUS, state);
        // A serial number of 0 leaves license_sn unset, so the cell stays blank.
        if(licenseSN != 0){
            row.set("license_sn",licenseSN);
        }
        // Every row shows the same tenant-wide expiry date cached by putIfAbsent.
        row.set("failure_time",
                this.getPageCache().get(EXPIRE_DATE));
    }

    /**
     * Builds one style per row for the status column: "expired" gets dark red, "no" gets red, and
     * "yes" or any other value gets no colour set.
     */
    private void setFontColor(DynamicObjectCollection entries) {
        List<CellStyle> styles = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey(LICENSE_STATUS);
            Object license_status = entry.get(LICENSE_STATUS);
            if (license_status.equals("expired")){
                cellStyle.setForeColor("rgb(128,0,0)");
            }else if (license_status.equals("no")){
                cellStyle.setForeColor("rgb(255,0,0)");
            }else if (license_status.equals("yes")) {
            }
            styles.add(cellStyle);
        }
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ComboEdit comboEdit = (ComboEdit) this.getControl("type");
        DynamicObject[] connectionTypeArray = BusinessDataServiceHelper.load("isc_connection_type", "number, name", null);
        final List<ComboItem> comboItemdata = new ArrayList<ComboItem>(connectionTypeArray.length);
        for (DynamicObject connectionType : connectionTypeArray) {
            comboItemdata.add(new ComboItem(new LocaleString(connectionType.getString("name")), connectionType.getString("number")));
        }
        // Message-queue types are not among the loaded records, so they are appended with fixed
        // codes and localized labels.
        comboItemdata.add(new ComboItem(new LocaleString(ResManager.loadKDString("内部RabbitMQ","LicenseSchemaTreePlugin_6","isc-iscb-platform-formplugin")), "InternalRabbit"));
        comboItemdata.add(new ComboItem(new LocaleString(ResManager.loadKDString("外部RabbitMQ","LicenseSchemaTreePlugin_7","isc-iscb-platform-formplugin")), "ExternalRabbit"));
        comboItemdata.add(new ComboItem(new LocaleString(ResManager.loadKDString("外部Kafka","LicenseSchemaTreePlugin_8","isc-iscb-platform-formplugin")), "ExternalKafka"));
        comboItemdata.add(new ComboItem(new LocaleString(ResManager.loadKDString("外部RocketMQ","LicenseSchemaTreePlugin_9","isc-iscb-platform-formplugin")), "ExternalRocket"));
        comboItemdata.add(new ComboItem(new LocaleString(ResManager.loadKDString("华为MQS","LicenseSchemaTreePlugin_10","isc-iscb-platform-formplugin")), "ExternalMqs"));
        comboItemdata.add(new ComboItem(new LocaleString(ResManager.loadKDString("外部ActiveMQ","LicenseSchemaTreePlugin_11","isc-iscb-platform-formplugin")), "ExternalActive"));
        comboItemdata.add(new ComboItem(new LocaleString(ResManager.loadKDString("外部MSMQ","LicenseSchemaTreePlugin_12","isc-iscb-platform-formplugin")), "ExternalMsmq"));
        comboEdit.setComboItems(comboItemdata);
    }
}
