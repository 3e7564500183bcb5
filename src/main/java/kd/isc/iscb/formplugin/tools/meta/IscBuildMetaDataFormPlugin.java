/*
 * Backs a form where a developer lays out a new entity: a header with number, name and table name,
 * and one row per field in the treeentryentity grid, where entries rows hold child fields one
 * level down. Edits flow through propertyChanged, which derives table and column names from the
 * developer identifier, the header number and each row's field number. beforeFieldPostBack blocks
 * type changes that would break the two-level tree. Saving runs a fixed chain of checks in
 * beforeDoOperation, each cancelling with a tip on its first failure. The application picker lists
 * only the current developer's apps and then fills the business-unit combo, and each row's edit
 * link opens a helper dialog whose result comes back through closedCallBack.
 */
package kd.isc.iscb.formplugin.tools.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * Acts as its own row, cell, hyperlink and F7 listener; registerListener attaches it to the grid
 * and the bizapp picker so those events arrive here.
 */
public class IscBuildMetaDataFormPlugin extends AbstractFormPlugin implements RowClickEventListener, CellClickListener, BeforeF7SelectListener, AfterF7SelectListener, HyperLinkClickListener {

    /**
     * Guards three operations by key. Each rule calls args.setCancel and returns on its first
     * failure, so at most one tip is shown per attempt.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            // A child can be added only under an entries row that is itself top level, which keeps
            // the tree at most two levels deep.
            if ("insertsubentry".equals(operateKey)) { //添加下级逻辑校验
                int rowIndex = getModel().getEntryCurrentRowIndex("treeentryentity");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
                // With no current row (index -1) there is no entries row to add a child to.
                String dataType = rowIndex < 0 ? null : entryEntity.get(rowIndex).getString("field_type");
                if (!"entries".equals(dataType)) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中行：字段数据类型非【分录】,不能添加子节点。", "IscBuildMetaDataFormPlugin_0", "isc-iscb-platform-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // Child rows carry their parent's id in pid (see hasChildren and new_entry), so a
                // nonzero pid means the selected row is already a child.
                long pid = D.l(entryEntity.get(rowIndex).getString("pid"));
                if (pid != 0) {
                    getView().showTipNotification(ResManager.loadKDString("只支持生成一级分录", "IscBuildMetaDataFormPlugin_1", "isc-iscb-platform-formplugin"));
                    args.setCancel(true);
                    return;
                }
            } else if ("save".equals(operateKey)) {//保存校验
                //保存前置：删除空行
                dealEmptyColumn();
                // Every check after dealEmptyColumn sees only the rows it kept. The developer
                // identifier read here is needed again for the table-name prefix check further
                // down.
                String currentIsv = ISVService.getISVInfo().getId();
                if (currentIsv == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前开发商标识为空,不允许保存。", "IscBuildMetaDataFormPlugin_2", "isc-iscb-platform-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Order matters: the lowercase naming rule runs before checkKeyWordsKey, whose
                // suffix and prefix tests compare case-sensitively.
                String notMatchMsg = checkMatchKey();
                if (notMatchMsg != null) {
                    getView().showTipNotification(notMatchMsg);
                    args.setCancel(true);
                    return;
                }

                List<String> repeatFieldKey = checkRepeatField();
                if (!repeatFieldKey.isEmpty()) {
                    getView().showTipNotification(String.format(
                            //存在重复字段标识: %s
                            ResManager.loadKDString("存在重复字段标识: %s", "IscBuildMetaDataFormPlugin_4", "isc-iscb-platform-formplugin"),
                            Json.toString(repeatFieldKey, true)));
                    args.setCancel(true);
                    return;
                }

                //新增的元数据检查名称和编号是否合法
                if (D.l(getModel().getValue("id")) == 0) {
                    StringBuilder msg = PageBuilder.validateNameAndNumber(D.s(getModel().getValue("number")), new LocaleString(D.s(getModel().getValue("name"))), false);
                    if (D.s(msg) != null) {
                        getView().showTipNotification(msg.toString());
                        args.setCancel(true);
                        return;
                    }
                }
                // A stored entityid means metadata was generated before, so the record is flagged
                // update; the flag is set before the remaining checks and stays set even if one of
                // them cancels the save.
                if (D.s(getModel().getValue("entityid")) != null) {//该单据已生成过元数据
                    getModel().setValue("status", "update");
                }
                // The identifier is passed as read and lowercased inside the check, matching the
                // lowercase prefix that propertyChanged builds into number and table_field.
                String msg = checkTableNameLengthAndIsv(currentIsv);
                if (msg != null) {//数据表名称不能超过25,且要以tk_ + isv + **命名
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
                msg = checkKeyWordsKey();
                if (msg != null) {
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
                // Runs last and only matters once metadata exists, so after generation a field's
                // type cannot be changed to one that no longer fits the stored field.
                msg = checkMeteDateFieldType();
                if (msg != null) {
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                }
            } else if ("view_form".equalsIgnoreCase(operateKey)) {
                // view_form is refused until an entityid exists; afterDoOperation then opens the
                // generated form by its number.
                if (D.s(getModel().getValue("entityid")) == null){
                    getView().showTipNotification(ResManager.loadKDString("请先进行生成元数据操作。",
                            "IscBuildMetaDataFormPlugin_5", "isc-iscb-platform-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 处理空行
     */
    private void dealEmptyColumn() {
        // Uses the full data entity and removes through the iterator, which keeps the walk valid
        // while rows drop out; a row stays only when both field_number and field_desc pass the D.s
        // null test.
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        Iterator<DynamicObject> iterator = collection.iterator();
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            if (D.s(obj.get("field_number")) != null && D.s(obj.get("field_desc")) != null) {
                continue;
            }
            iterator.remove();
        }
        // Refreshes the grid so removed rows disappear on screen as well as in the model.
        getView().updateView("treeentryentity");
    }

    //字段标识命名规范
    private String checkMatchKey() {
        // matches() needs the whole string to fit, so order_1 passes while Order, 1order or
        // order-1 fail.
        Pattern expression = Pattern.compile("[a-z][a-z0-9_]*");
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        for (DynamicObject object : collection) {
            String number = D.s(object.get("field_number"));
            if (number != null) {
                Matcher matcher = expression.matcher(number);
                if (!matcher.matches()) {
                    return String.format(ResManager.loadKDString("字段标识只能为小写字母开头,可以包含小写字母,数字和下划线。不合法内容:%s", "IscBuildMetaDataFormPlugin_6", "isc-iscb-platform-formplugin"), number);
                }
            }
        }

        // The header number follows the same rule; a missing number is tested as an empty string,
        // which fails, so the save cannot go on without one.
        String number = D.s(getModel().getValue("number"));
        Matcher matcher = expression.matcher(number == null ? "" : number);
        if (!matcher.matches()) {
            return String.format(ResManager.loadKDString("只能为小写字母开头,可以包含小写字母,数字和下划线。不合法内容:%s", "IscBuildMetaDataFormPlugin_7", "isc-iscb-platform-formplugin"), number);
        }
        return null;
    }

    /**
     * 数据表名长度不能超过25
     * 以tk_+isv开头
     *
     * @param isv 开发商标识
     * @return null：可以保存
     */
    private String checkTableNameLengthAndIsv(String isv) {
        // Example: identifier ABC becomes abc, so tk_abc_order (12 characters) passes both tests,
        // tk_order fails the prefix test, and any name over 25 characters fails the length test
        // first.
        isv = isv.toLowerCase();
        String table_name = D.s(getModel().getValue("table_name"));
        // A null table_name skips both header checks and only the entry tables below are tested.
        if (table_name != null && table_name.length() > 25) {
            return ResManager.loadKDString("数据表名长度不能超过25,请修改编码来进行调整",
                    "IscBuildMetaDataFormPlugin_8", "isc-iscb-platform-formplugin");
        } else if (table_name != null && !table_name.startsWith("tk_" + isv)) {
            return String.format(ResManager.loadKDString("数据表名必须以tk_%s开头", "IscBuildMetaDataFormPlugin_9", "isc-iscb-platform-formplugin"), isv);
        }

        //分录名称
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        // Only entries rows own a table in table_field, so only they get the length and prefix
        // rules; setTableField gives them tk_<isv>_<field number>_e, e.g. tk_abc_lines_e.
        for (DynamicObject object : collection) {
            String field_type = D.s(object.get("field_type"));
            String table_field = D.s(object.get("table_field"));
            if ("entries".equals(field_type) && table_field != null && table_field.length() > 25) {
                return String.format(ResManager.loadKDString("分录表名【%s】长度不能超过25,请进行调整。", "IscBuildMetaDataFormPlugin_10", "isc-iscb-platform-formplugin"), table_field);
            }
            if ("entries".equals(field_type) && table_field != null && !table_field.startsWith("tk_" + isv)) {
                return String.format(ResManager.loadKDString("分录表名【%1$s】不合法,必须以tk_%2$s为开头。", "IscBuildMetaDataFormPlugin_11", "isc-iscb-platform-formplugin"), table_field, isv);
            }
        }
        return null;
    }

    private String checkKeyWordsKey() {
        // Whole words are compared ignoring case, while the suffix and prefix tests below are
        // case-sensitive; each hit returns a message listing the whole forbidden set.
        List<String> endKeys = Arrays.asList("_sumy", "_tb", "_tb_n", "_tb_d",
                "_chid", "_e", "_e_add", "_e_del");
        List<String> startKeys = Arrays.asList("isc_l", "isc_s");
        List<String> keyWords = Arrays.asList("seq", "id","entryid");
        DynamicObjectCollection collections = getModel().getDataEntity().getDynamicObjectCollection(
                "treeentryentity");
        for (DynamicObject collection : collections) {
            String tableField = D.s(collection.getString("table_field"));
            String field_number = D.s(collection.getString("field_number"));

            for (String keyWord : keyWords) {
                if (keyWord.equalsIgnoreCase(field_number)) {
                    return String.format(ResManager.loadKDString("不能用以下关键字作为字段标识: %s", "IscBuildMetaDataFormPlugin_21", "isc-iscb-platform-formplugin"),
                            keyWords);
                }
            }
            // Example: amount_e is refused by the _e suffix, isc_lname by the isc_l prefix.
            for (String s : endKeys) {
                if (field_number.endsWith(s)) {
                    return String.format(ResManager.loadKDString("字段标识不能为以下内容作为后缀: %s", "IscBuildMetaDataFormPlugin_12", "isc-iscb-platform-formplugin"),
                            endKeys);
                }
            }
            for (String s : startKeys) {
                if (field_number.startsWith(s)) {
                    return String.format(
                            ResManager.loadKDString("字段标识不能为以下内容作为前缀:  %s", "IscBuildMetaDataFormPlugin_20", "isc-iscb-platform-formplugin"), startKeys);
                }
            }

            // pid 0 marks a top-level field, where fid is refused; child rows of an entries row
            // are refused fseq, fentryid and fid, which the messages say are generated
            // automatically.
            long pid = D.l(collection.getString("pid"));
            if (pid == 0) {
                if ("fid".equalsIgnoreCase(tableField))
                    return ResManager.loadKDString("不允许使用fid作为数据表字段,会默认生成。",
                            "IscBuildMetaDataFormPlugin_13", "isc-iscb-platform-formplugin");
            } else {
                if ("fseq".equalsIgnoreCase(tableField) || "fentryid".equalsIgnoreCase(tableField) || "fid".equalsIgnoreCase(tableField))
                    return ResManager.loadKDString("不允许使用fseq和fentryid作为分录数据表字段,会默认生成。",
                            "IscBuildMetaDataFormPlugin_14", "isc-iscb-platform-formplugin");
            }
        }
        return null;
    }

    private List<String> checkRepeatField() {
        // list keeps first sightings and temp every later repeat, so a number entered three times
        // appears twice in the result; an empty result lets the save continue.
        List<String> list = new ArrayList<>();
        List<String> temp = new ArrayList<>();
        DynamicObjectCollection collections = getModel().getDataEntity().getDynamicObjectCollection(
                "treeentryentity");
        for (DynamicObject collection : collections) {
            String number = D.s(collection.getString("field_number"));
            if (!list.contains(number)) {
                list.add(number);
            } else {
                temp.add(number);
            }
        }
        return temp;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Handles the dialog opened by hyperLinkClick with action id field_setting; row_index is
        // the index hyperLinkClick passed in, so the tag lands on the row whose link was clicked.
        if ("field_setting".equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) e.getReturnData();
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            int index = D.i(map.get("row_index"));
            String field_info_atg = D.s(map.get("field_info_tag"));
            entryEntity.get(index).set("field_info_tag", field_info_atg);
            this.getView().updateView("treeentryentity");
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Reacts only to single-cell edits (changeSet length 1) of field_type, field_number, number
     * and insearch, and stops with a tip when no developer identifier is available, since the
     * derived names need it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        String currentIsv = ISVService.getISVInfo().getId();
        if (currentIsv == null) {
            getView().showTipNotification(ResManager.loadKDString("当前开发商标识为空。", "IscBuildMetaDataFormPlugin_24", "isc-iscb-platform-formplugin"));
            return;
        }
        // Lowercased once so every derived name uses the lowercase identifier that
        // checkTableNameLengthAndIsv later expects.
        currentIsv = currentIsv.toLowerCase();
        if (changeSet.length == 1 && "field_type".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            String oldValue = D.s(changeSet[0].getOldValue());
            // Dependent settings are cleared only when a set type is replaced by a different one;
            // choosing a type for the first time (old value null) keeps them.
            if (oldValue != null && newValue != null && !newValue.equals(oldValue)) {//只要修改了类型，其他字段就清空
                changeSet[0].getDataEntity().set("table_field", null);
                changeSet[0].getDataEntity().set("field_info", null);
                changeSet[0].getDataEntity().set("field_info_tag", null);
                changeSet[0].getDataEntity().set("field_defvalue", null);
                changeSet[0].getDataEntity().set("insearch", false);
                if ("entries".equals(newValue)) {//分录不能显示在列表和必录
                    changeSet[0].getDataEntity().set("show_inlist", false);
                    changeSet[0].getDataEntity().set("isrequired", false);
                }
            }

            // table_field is rebuilt under the new type, e.g. field number amount gives fk_amount,
            // or tk_abc_amount_e for an entries row with identifier abc.
            String field_number = D.s(changeSet[0].getDataEntity().get("field_number"));
            setTableField(changeSet, currentIsv, field_number, newValue);

            setFieldEdit(changeSet, newValue);

            this.getView().updateView("treeentryentity", changeSet[0].getRowIndex());
            //如果不是分录类型，不显示添加子节点按钮
            this.getView().setVisible("entries".equals(newValue), new String[]{"insertsubentry"});
        }
        // A new field number recomputes table_field with the row's current type; setTableField
        // leaves the cell alone when the number is null.
        if (changeSet.length == 1 && "field_number".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            String field_type = D.s(changeSet[0].getDataEntity().get("field_type"));
            setTableField(changeSet, currentIsv, newValue, field_type);
        }
        // Example with identifier abc: typing order sets table_name to tk_order and then rewrites
        // number to abc_order; a value already starting with abc_ is left as is.
        if (changeSet.length == 1 && "number".equals(prop)) {
            String newValue = D.s(changeSet[0].getNewValue());
            getModel().setValue("table_name", newValue == null ? null : "tk_" + newValue);
            //编码没有加开发商标识就拼接上
            if (newValue != null && !newValue.startsWith(currentIsv + "_")) {
                getModel().setValue("number", currentIsv + "_" + newValue);
            }
        }
        // Turning insearch on also turns show_inlist on; turning it off leaves show_inlist
        // unchanged.
        if (changeSet.length == 1 && "insearch".equals(prop)) {
            boolean newValue = D.x(changeSet[0].getNewValue());
            if (newValue) {//显示在查询条件，自动显示在列表
                changeSet[0].getDataEntity().set("show_inlist", newValue);
                this.getView().updateView("treeentryentity", changeSet[0].getRowIndex());
            }
        }
    }

    /**
     * Only varchar and combo rows get the edit link text; hyperLinkClick opens a settings dialog
     * from it, and afterBindData restores the same text when a record is loaded.
     */
    private void setFieldEdit(ChangeData[] changeSet, String newValue) {
        if ("varchar".equals(newValue) || "combo".equals(newValue)) {//如果是单行输入或者下拉框，显示编辑按钮
            changeSet[0].getDataEntity().set("isedit", ResManager.loadKDString("编辑",
                    "IscBuildMetaDataFormPlugin_23", "isc-iscb-platform-formplugin"));
        }
    }

    /**
     * Does nothing for a null field number; otherwise entries rows get table name
     * tk_<isv>_<number>_e and other rows column name fk_<number>, and the changed row is redrawn.
     */
    private void setTableField(ChangeData[] changeSet, String currentIsv, String field_number, String field_type) {
        if (field_number == null) {
            return;
        }
        if ("entries".equals(field_type)) {
            changeSet[0].getDataEntity().set("table_field", "tk_" + currentIsv + "_" + field_number + "_e");
        } else {
            changeSet[0].getDataEntity().set("table_field", "fk_" + field_number);
        }
        this.getView().updateView("treeentryentity", changeSet[0].getRowIndex());
    }

    /**
     * Shows the add-child button only when the clicked row is an entries row; a row of -1 or one
     * past the end of the collection is ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        int row = evt.getRow();
        if (-1 == row || row >= entryEntity.size()) {
            return;
        }

        String dataType = entryEntity.get(row).getString("field_type");
        //如果不是分录类型，不显示添加子节点按钮
        this.getView().setVisible("entries".equals(dataType), new String[]{"insertsubentry"});
    }

    /**
     * Runs before a cell value reaches the model, so cancelling keeps the old value; each
     * rejection also redraws the cell so the grid shows the value the model kept.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        if (e.getSource() instanceof FieldEdit) {
            FieldEdit fieldEdit = (FieldEdit) e.getSource();
            String fieldKey = fieldEdit.getKey();
            DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            int rowIndex = e.getRowIndex();
            if ("field_type".equals(fieldKey)) {
                Object newValue = e.getValue();//类型
                String oldValue = D.s(treeentryentity.get(rowIndex).get("field_type"));
                // The child check runs whenever the new type is not entries or the old type was
                // entries, so a row that already has children cannot leave the entries type.
                if (!"entries".equals(newValue) || "entries".equals(oldValue)) { //说明从分录切换，限制不能切换为其他类型（如果是非分录类型，不再检查其他逻辑）
                    Object pkValue = treeentryentity.get(rowIndex).getPkValue();
                    if (hasChildren(treeentryentity, pkValue)) {
                        getView().showTipNotification(ResManager.loadKDString("当前节点原数据类型为分录，且已存在下级节点，不允许直接更改为其他类型，建议删除其下级节点后，重新定义",
                                "IscBuildMetaDataFormPlugin_17", "isc-iscb-platform-formplugin"));
                        getView().updateView("field_type", rowIndex);
                        e.setCancel(true);
                    }
                }
                if ("entries".equals(newValue) && D.l(treeentryentity.get(rowIndex).get("pid")) != 0) {//下级节点不能设为分录
                    getView().showTipNotification(ResManager.loadKDString("只支持一级分录。",
                            "IscBuildMetaDataFormPlugin_18", "isc-iscb-platform-formplugin"));
                    getView().updateView("field_type", rowIndex);
                    e.setCancel(true);
                }
            }
            // These three flags can be set only once the row has a type; otherwise the post is
            // cancelled and the cell redrawn.
            if ("show_inlist".equals(fieldKey) || "insearch".equals(fieldKey) || "isrequired".equals(fieldKey)) {
                if (D.s(treeentryentity.get(rowIndex).get("field_type")) == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择字段类型。",
                            "IscBuildMetaDataFormPlugin_15", "isc-iscb-platform-formplugin"));
                    getView().updateView(fieldEdit.getKey(), rowIndex);
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Linear scan over all rows using equals on the boxed values, so a match needs pid and the
     * primary key to share a type as well as a value.
     */
    private boolean hasChildren(DynamicObjectCollection treeentryentity, Object id) {
        for (DynamicObject entity : treeentryentity) {
            Object pid = entity.get("pid");
            if (id.equals(pid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        // The grid gets cell, row and hyperlink listeners; the bizapp picker gets both F7
        // listeners.
        super.registerListener(e);
        EntryGrid treeentryentity = getView().getControl("treeentryentity");
        treeentryentity.addCellClickListener(this);
        treeentryentity.addRowClickListener(this);
        treeentryentity.addHyperClickListener(this);
        BasedataEdit baseentity = getView().getControl("bizapp");//所属应用
        baseentity.addBeforeF7SelectListener(this);
        baseentity.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if ("bizunit".equals(fieldKey)) {//业务单元
            DynamicObject obj = (DynamicObject) getModel().getValue("bizapp");
            if (obj == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择所属应用",
                        "IscBuildMetaDataFormPlugin_19", "isc-iscb-platform-formplugin"));
                e.setCancel(true);
            }
        } else if ("bizapp".equals(fieldKey)) { //所属应用
            String currentIsv = ISVService.getISVInfo().getId();
            if (currentIsv == null) {
                getView().showTipNotification(ResManager.loadKDString("当前开发商标识为空,不允许生成元数据。",
                        "IscBuildMetaDataFormPlugin_16", "isc-iscb-platform-formplugin"));
                e.setCancel(true);
            }
            // Limits the application picker to apps whose isv field equals the current developer
            // identifier.
            e.addCustomQFilter(new QFilter("isv", "=", currentIsv));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The source is cast to BasedataEdit; registerListener attaches this listener only to the
        // bizapp control.
        String fieldKey = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        if ("bizapp".equals(fieldKey)) {
            initBizUnitComb();
        }
    }

    /**
     * 初始化「业务线」
     */
    private void initBizUnitComb() {

        // Copies the chosen app's dbroute onto the form and lists its business units; with no app
        // the combo is given an empty item list, dropping old choices.
        DynamicObject obj = (DynamicObject) getModel().getValue("bizapp");
        List<Map<String, Object>> list = new ArrayList<>();
        if (obj != null) {
            getModel().setValue("dbroute", obj.get("dbroute"));
            list = getUnitListData(obj.getString("id"));
        }
        setBizUnitComb(list);
    }

    /**
     * 设置「业务线」的下拉框选项
     *
     * @param list 下拉框数据列表
     */
    private void setBizUnitComb(List<Map<String, Object>> list) {
        // Only name (shown text) and id (stored value) of each map are used; a missing bizunit
        // control skips the update.
        ComboEdit bizUnit = (ComboEdit) this.getView().getControl("bizunit");
        if (bizUnit != null) {
            List<ComboItem> comboItems = new ArrayList<>(list.size());
            for (Map<String, Object> map : list) {
                comboItems.add(new ComboItem(new LocaleString(D.s(map.get("name"))), D.s(map.get("id"))));
            }
            bizUnit.setComboItems(comboItems);
        }
    }

    /**
     * 获取业务线数据
     *
     * @param bizAppId 应用Id
     * @return List
     */
    public static List<Map<String, Object>> getUnitListData(String bizAppId) {
        // Reads the app from the metadata cache; an unknown id yields an empty list, otherwise one
        // map per function packet, which setBizUnitComb reduces to name and id.
        List<Map<String, Object>> array = new ArrayList<>();

        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMetadata != null) {
            String appType = appMetadata.getDevType();
            for (AppFunctionPacketElement funcPacket : appMetadata.getAppFunctionPackets()) {
                Map<String, Object> map = new HashMap<>();
                String unitId = funcPacket.getId();
                map.put("id", unitId);
                map.put("number", funcPacket.getNumber());
                map.put("name", funcPacket.getName().toString());
                map.put("description", funcPacket.getDescription());
                map.put("bizappid", appMetadata.getId());
                map.put("parentid", funcPacket.getParentId());
                map.put("unittype", funcPacket.getType());
                map.put("apptype", appType);
                array.add(map);
            }
        }
        return array;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            // beforeDoOperation has already refused view_form without an entityid; the header
            // number is used as the form id to open modally.
            if ("view_form".equalsIgnoreCase(operateKey)) {
                if (D.s(getModel().getValue("entityid")) != null) {
                    String form = D.s(getModel().getValue("number"));
                    FormOpener.showModalForm(this, form, null, Collections.emptyMap(), null);
                }
            } else if ("new_entry".equals(operateKey)) {//手动添加分录行
                DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
                // -1 means no selected row, so there is no pid to copy.
                int row = getModel().getEntryCurrentRowIndex("treeentryentity");
                if (row == -1) {//没有当前行
                    return;
                }
                // The new row copies the selected row's pid, making it a sibling: top level when
                // pid is 0, otherwise under the same entries row.
                long pid = treeentryentity.get(row).getLong("pid");
                DynamicObjectType type = treeentryentity.getDynamicObjectType();
                DynamicObject obj = new DynamicObject(type);
                obj.set("pid", pid);
                getModel().createNewEntryRow("treeentryentity", row, obj);
                getView().updateView("treeentryentity");
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //SystemContext.isProcEnv() 为真时隐藏保存按钮
        getView().setVisible(!SystemContext.isProcEnv(), new String[]{"bar_save"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The combo items are set on the control from the chosen app, so they are rebuilt on every
        // bind.
        initBizUnitComb();
        //适配界面设置，如果是文本和下拉框显示编辑链接
        DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        for (DynamicObject object : treeentryentity) {
            String field_type = D.s(object.get("field_type"));
            if ("varchar".equals(field_type) || "combo".equals(field_type)) {
                object.set("isedit", ResManager.loadKDString("编辑",
                        "IscBuildMetaDataFormPlugin_23", "isc-iscb-platform-formplugin"));
            }
        }
        this.getView().updateView("treeentryentity");
        // initBizUnitComb writes dbroute through the model and the loop writes isedit labels;
        // clearing the changed flag keeps a freshly opened record from counting as edited.
        this.getModel().setDataChanged(false);
    }

    /**
     * 检查字段类型是否与已生成的元数据一致
     *
     * @return 不一致时返回提示信息，否则返回 null
     */
    private String checkMeteDateFieldType() {
        // Skips the check for a record never generated (no entityid) or whose runtime entity
        // metadata cannot be read.
        String formId = D.s(getModel().getValue("entityid"));
        if (formId == null) {
            return null;
        }
        EntityMetadata metadata = (EntityMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Entity);
        if (metadata == null) {
            return null;
        }

        DynamicObjectCollection treeentryentity = getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
        List<EntityItem<?>> items = metadata.getItems();
        // For each field in the stored metadata, only the first row with the same field number is
        // compared; rows whose numbers are absent from the metadata are not checked, and duplicate
        // numbers were already refused earlier in the save.
        for (EntityItem<?> item : items) {
            for (DynamicObject object : treeentryentity) {
                String filedKey = D.s(object.get("field_number"));
                String field_type = D.s(object.get("field_type"));
                if (item.getKey().equals(filedKey)) {
                    String compareTypeRes = compareFieldType(filedKey, field_type, item);
                    if (compareTypeRes != null) {
                        return compareTypeRes;
                    }
                    break;
                }
            }
        }

        return null;

    }

    /**
     * Needs an exact class match, so a subclass of an expected field class counts as a mismatch.
     * Types not listed here never match.
     */
    private String compareFieldType(String filedKey, String field_type, EntityItem<?> item) {
        Class<?> aClass = item.getClass();
        if ("varchar".equals(field_type) && aClass == TextField.class) {
            return null;
        }
        if ("time".equals(field_type) && aClass == DateTimeField.class) {
            return null;
        }
        if ("decimal".equals(field_type) && aClass == DecimalField.class) {
            return null;
        }
        if ("int".equals(field_type) && aClass == IntegerField.class) {
            return null;
        }
        if ("long".equals(field_type) && aClass == BigIntField.class) {
            return null;
        }
        if ("combo".equals(field_type) && aClass == ComboField.class) {
            return null;
        }
        if ("checkbox".equals(field_type) && aClass == CheckBoxField.class) {
            return null;
        }
        if ("entries".equals(field_type) && aClass == EntryEntity.class) {
            return null;
        }
        // Reached when no pair matched, e.g. a row typed decimal whose key belongs to an
        // IntegerField in the stored metadata.
        return String.format(
                ResManager.loadKDString(
                        "字段标识【%s】当前配置的字段类型与元数据上已有字段类型不一致。",
                        "FieldCfgHelper_0", "isc-iscb-platform-core"),
                filedKey);
    }

    /**
     * Only the isedit link acts: the row's type, its field_info_tag parsed from JSON and the row
     * index go to the dialog, and action id field_setting routes the result to closedCallBack.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int index = hyperLinkClickEvent.getRowIndex();
        String field_key = hyperLinkClickEvent.getFieldName();
        if ("isedit".equalsIgnoreCase(field_key)) {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("treeentryentity");
            if (entryEntity.isEmpty()) {
                return;
            }
            DynamicObject object = entryEntity.get(index);
            if (object != null) {
                String field_type = D.s(object.getString("field_type"));
                Map<String, Object> map = new HashMap<>();
                map.put("field_type", field_type);
                map.put("field_info_tag", Json.toObject(D.s(object.get("field_info_tag"))));
                map.put("row_index", index);
                String entity = "isc_buildmeta_field_help";
                // combo rows open the combo helper form; every other type uses the general field
                // helper.
                if ("combo".equals(field_type)) {
                    entity = "isc_buildmeta_combo_help";
                }
                FormOpener.showModalForm(this, entity, null, map, "field_setting");
            }
        }
    }
}
