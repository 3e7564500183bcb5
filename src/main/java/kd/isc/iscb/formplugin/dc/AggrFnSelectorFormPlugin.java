/*
 * Runs a dialog for building an aggregation expression. A grid lists each supported function with
 * a short description, a Markdown panel shows a longer help text for the clicked row, and a code
 * editor collects the expression. afterCreateNewData fills the static aggrExp map of help texts,
 * and afterBindData then fills the grid and shows the first help text. Each row click swaps the
 * help text and appends the function name to the editor, joined by ::. The result leaves through
 * the form's custom params under aggr_fn, set by the OK button or by a row double-click, and
 * beforeClosed hands those params back to the parent form.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;

/**
 * As a RowClickEventListener the plugin gets both entryRowClick and entryRowDoubleClick from the
 * function grid once registerListener attaches it. The click override handles the OK button.
 */
public class AggrFnSelectorFormPlugin extends AbstractListPlugin implements RowClickEventListener {

    /**
     * Key of the function grid. It serves as the control key for the row-click listener and view
     * refresh, and as the entry entity name whose rows afterBindData creates and entryRowClick
     * reads.
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Field in each grid row that holds the function name. Its value is the lookup key into
     * aggrExp and the text appended to the editor. The custom param written for the parent uses
     * the same string, spelled as a literal in click and entryRowDoubleClick.
     */
    public static final String AGGR_FN = "aggr_fn";
    /**
     * Key of the code editor that accumulates the expression. Its full text is what the OK button
     * returns to the parent.
     */
    public static final String CODEEDITAP = "codeeditap";
    private static Log logger = LogFactory.getLog(AggrFnSelectorFormPlugin.class);
    /**
     * This map is static and concurrent, so one map serves every open selector form. Each
     * afterCreateNewData run rewrites the same 21 keys, so refilling never changes the key set.
     * Its keys must match those in afterBindData exactly, because entryRowClick looks up help
     * texts by the grid's aggr_fn value.
     */
    private static Map<String, String> aggrExp = new ConcurrentHashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryentity = (EntryGrid) getView().getControl(ENTRYENTITY);
        // Without this registration neither entryRowClick nor entryRowDoubleClick would run, so
        // the help panel, the editor and the double-click result would never change.
        entryentity.addRowClickListener(this);
        // Registers btnok only, and click compares the source key against the same literal, so a
        // renamed button needs both places changed.
        this.addClickListeners(new String[] { "btnok" });
    }

    /**
     * Puts one Markdown help text per function into aggrExp. Each text goes through
     * ResManager.loadKDString with the literal text, a resource key and the project name. The
     * texts share one layout: basic usage, a sample mapping of target field, source field and
     * function, then sample source and target data.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The to_eas_id(BOSTYPE) help states that the argument is the document type the generated
        // id should belong to. This is also the text setDefault shows when the form opens.
        aggrExp.put("to_eas_id(BOSTYPE)", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "to_eas_id(BOSTYPE)\n"
                + "```\n\n"
                + "#### 入参说明：\n"
                + "- BOSTYPE为期望生成的EAS单据的BOSTYPE\n\n"
                + "#### 结果说明：\n"
                + "得到EAS/BOS的合法单据ID\n\n"
                + "#### 代码示例： \n"
                + "```\n"
                + "to_eas_id(BOSTYPE)  //BOSTYPE按实际场景替换\n"
                + "```\n"
                + "#### 输出结果：\n"
                + "```\n"
                + "ICy5YqxZB1uWSwcVLSNLcFpbXF1eX2BhYmNkZWZnaGl/\n"
                + "```","AggrFnSelectorFormPlugin_21","isc-iscb-platform-formplugin", new Object[0]));
        // The avg example averages ages 12, 17 and 20: 49 / 3 ≈ 16.33, shown as 16.3 in the target
        // header field.
        aggrExp.put("avg", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "avg\n"
                + "```\n\n"
                + "#### 示例： \n"
                + "在数据集成方案中，在源单分录的age年龄字段使用 [avg]，表示对源单年龄求均值，并赋值给目标单头的avg_age平均年龄字段。\n"
                + "```\n"
                + "     目标字段       <——       源字段                <——       聚合运算\n"
                + "     \n"
                + "     avg_age       <——       entryentity.age       <——       avg\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"age\":12}, {\"age\":17}, {\"age\":20}]\n"
                + "}\n"
                + "```\n\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "   \t\"avg_age\":16.3\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_22","isc-iscb-platform-formplugin", new Object[0]));
        // The sum example totals 32.0 + 14.0 + 5.0 = 51.0 from three entry rows into one header
        // field.
        aggrExp.put("sum", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "sum\n"
                + "```\n\n"
                + "#### 示例： \n"
                + "在数据集成方案中，在源单分录的物品总价totalprice字段使用 [sum]，表示对源单分录的商品总价进行求和，并赋值给目标单头的entry_totalprice总价字段。\n"
                + "```\n"
                + "     目标字段             <——      源字段                     <——      聚合运算\n"
                + "     \n"
                + "     entry_totalprice    <——      entryentity.totalprice     <——      sum\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"totalprice\":32.0}, {\"totalprice\":14.0}, {\"totalprice\":5.0}]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"entry_totalprice\":51.0\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_23","isc-iscb-platform-formplugin", new Object[0]));
        // The count example has users zs, lm and an empty string, and only the two non-empty
        // values are counted, giving 2.
        aggrExp.put("count", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "count\n"
                + "```\n\n"
                + "#### 示例： \n"
                + "在数据集成方案中，在源单分录的user用户字段使用 [count]，表示对源单的用户名进行计数，并赋值给目标单头的total_num总条数字段。\n"
                + "```\n"
                + "     目标字段        <——     源字段                <——     聚合运算\n"
                + "     \n"
                + "     total_num      <——     entryentity.user      <——     count\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"user\":\"zs\"}, {\"user\":\"lm\"}, {\"user\":\"\"}]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\t\n"
                + "    \t\"total_num\":2\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_24","isc-iscb-platform-formplugin", new Object[0]));
        // The [n] example uses [1] and gets the first row's value, 李雷, so rows in this help are
        // counted from 1.
        aggrExp.put("[n]", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "在数据集成方案中，如果分录行某个字段每一行数据都一样或者希望集成到目标数据的时候，把某个分录字段数据展现在单头，可以取第n行分录字段的值赋给目标字段。\n"
                + "```\n"
                + "[n]\n"
                + "```\n"
                + "#### 示例： \n"
                + "如下示例，使用 `[1]`赋值给目标字段。\n"
                + "```\n"
                + "     目标字段       <——       源字段                 <——       聚合运算\n"
                + "     \n"
                + "     name          <——       entryentity.user       <——       [1]\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"user\":\"李雷\"}, {\"user\":\"韩梅梅\"}, {\"user\":\"王华\"}]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"name\":\"李雷\"\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_25","isc-iscb-platform-formplugin", new Object[0]));
        // The [-n] help numbers the last row -1, so [-1] over three users returns the third, 王华.
        aggrExp.put("[-n]", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "在数据集成方案中，如果分录行某个字段每一行数据都一样或者希望集成到目标数据的时候，把某个分录字段数据展现在单头，可以取倒数第n行分录字段的值赋给目标字段。\n"
                + "```\n"
                + "[-n]   //最末一行的序号是-1 \n"
                + "```\n"
                + "#### 示例： \n"
                + "如下示例，使用 `[-1]`取倒数第一行分录的值赋值给目标字段。\n"
                + "```\n"
                + "     目标字段       <——       源字段                 <——       聚合运算\n"
                + "     \n"
                + "     name          <——       entryentity.user       <——       [-1]\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"user\":\"李雷\"}, {\"user\":\"韩梅梅\"}, {\"user\":\"王华\"}]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"name\":\"王华\"\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_26","isc-iscb-platform-formplugin", new Object[0]));
        // The level(+) example turns each first-level entry row into a row holding a one-row
        // second-level entry: two rows in, two rows out, each with its pair of fields moved down a
        // level.
        aggrExp.put("level(+)", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "level(+)\n"
                + "```\n\n"
                + "#### 示例： \n"
                + "如下示例，使用 [level(+)] 将一级分录entryentity转换为二级分录entryentity.subentryentity数据结构\n"
                + "```\n"
                + "     目标字段                               <——     源字段              <——      聚合运算\n"
                + "     \n"
                + "     entryentity.subentryentity.sub_e2     <——     entryentity.e1      <——      level(+)\n"
                + "     \n"
                + "     entryentity.subentryentity.sub_e1     <——     entryentity.ke2     <——      level(+)\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"ke2\":\"S001\",\"e1\":\"I001\"},{\"ke2\":\"S002\",\"e1\":\"I002\"}]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[\n\n"
                + "              {\"subentryentity\":[{\"sub_e2\":\"I001\",\"sub_e1\":\"S001\"}]},\n\n"
                + "              {\"subentryentity\":[{\"sub_e2\":\"I002\",\"sub_e1\":\"S002\"}]}\n\n"
                + "        ]\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_27","isc-iscb-platform-formplugin", new Object[0]));
        // level(-) goes the other way, lifting a second-level field, the student name, into a
        // first-level target entry.
        aggrExp.put("level(-)", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "level(-)\n"
                + "```\n\n"
                + "#### 示例： \n"
                + "如下示例，源的entryentity和subentryentity分别是班级分录（一级）、学生分录（二级），目标字段的entryentity是用户信息分录（一级），使用 [level(-)] 将源数据学生分录的stu_name字段赋值给目标数据用户信息分录的user字段。\n"
                + "```\n"
                + "     目标字段               <——      源字段                                    <——      聚合运算\n"
                + "     \n"
                + "     entryentity.user      <——      entryentity.subentryentity.stu_name      <——      level(-)    \n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[\n"
                + "\t\t{\"subentryentity\":[{\"stu_name\":\"李明\"}]}\n"
                + "        ]\n"
                + "}\n"
                + "```\n\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\t\n"
                + "\t\"entryentity\":[{\"user\":\"李明\"}]\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_28","isc-iscb-platform-formplugin", new Object[0]));
        // The split example turns one header string holding two comma-separated provinces into two
        // target entry rows. The help also states that the entry row count should be a multiple of
        // the split array's length.
        aggrExp.put("split(s)", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "split(s)   //按指定的分隔字符串（s）对源表（主表）字段值进行分拆，实现1行转N行的效果。\n"
                + "```\n\n"
                + "#### 示例： \n"
                + "在数据集成方案中，如下示例，使用聚合函数 [split(,)] 将源数据单头的provinces字段按照字符（,）分割后，赋值给目标分录的province字段。\n"
                + "有前提条件：provinces字段分割后是一个数组，分录行数应该是数组的长度的倍数。\n"
                + "```\n"
                + "     目标字段                  <——       源字段         <——      聚合运算\n"
                + "     \n"
                + "     entryentity.province      <——      provinces      <——      split(,)\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\t\n"
                + "   \t\"provinces\":\"广东省,黑龙江省\"\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"province\":\"广东省\"},{\"province\":\"黑龙江省\"}]\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_29","isc-iscb-platform-formplugin", new Object[0]));
        // The join example is the reverse of the split one: two entry rows become one comma-joined
        // header value.
        aggrExp.put("join(s)", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "join(s)   //用指定的分隔字符串（s）对源表（分录）字段值进行连接,实现N行合并为1行的效果。\n"
                + "```\n\n"
                + "#### 示例： \n"
                + "在数据集成方案中，如下示例使用 [join(,)] 表示把分录的province字段按照逗号拼接在一起，赋值给目标数据单头的provinces字段。\n"
                + "```\n"
                + "     目标字段        <——      源字段                    <——      聚合运算\n"
                + "     \n"
                + "     provinces      <——      entryentity.province      <——      join(,)\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"province\":\"广东省\"},{\"province\":\"黑龙江省\"}]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\t\n"
                + "   \t\"provinces\":\"广东省,黑龙江省\"\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_30","isc-iscb-platform-formplugin", new Object[0]));
        // The key is rtrim(s), but the usage line shows several suffix arguments, as in
        // rtrim(省,市,自治区). The example strips the listed suffixes, so 上海市 becomes 上海 and 黑龙江省
        // becomes 黑龙江.
        aggrExp.put("rtrim(s)", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "```\n"
                + "rtrim(s1,s2,..)     //字符串右切除，将源单的字符串值指定的右侧字符子串切除后返回。\n"
                + "```\n"
                + "#### 示例： \n"
                + "在数据集成方案中，源单的省级行政单位包含“省/市/自治区”后缀，而目标单的省级行政单位不需要类似后缀，则可用聚合运算表达式“rtrim(省,市,自治区)”表示\n"
                + "```\n"
                + "     目标字段                 <——      源字段                   <——     聚合运算\n"
                + "     \n"
                + "     entryentity.address     <——      entryentity.province     <——     rtrim(省,市,自治区)\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"province\":\"上海市\"}, {\"province\":\"黑龙江省\"}]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"address\":\"上海\"}, {\"address\":\"黑龙江\"}]\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_31","isc-iscb-platform-formplugin", new Object[0]));
        // The [field=value] example finds the row whose name is pear and copies its type B into
        // every target row.
        aggrExp.put("[field=value]", ResManager.loadKDString("> \n\n#### 基本用法：\n"
                + "选择指定字段值的分录行的值，例如：[[locale=en_US]]，通常用于同步苍穹基础资料到EAS基础资料\n"
                + "```\n"
                + "[field=value] \n"
                + "```\n\n"
                + "#### 示例： \n"
                + "如下示例，使用 `[name=pear]`取源分录name等于pear的分录行的type字段赋值给目标分录的type字段\n"
                + "```\n"
                + "     目标字段                  <——        源字段                  <——       聚合运算\n"
                + "     \n"
                + "     entryentity.type         <——        entryentity.type        <——       [name=pear]\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"name\":\"apple\",\"type\":\"A\"}, {\"name\":\"pear\",\"type\":\"B\"}, {\"name\":\"banana\",\"type\":\"C\"}]\n"
                + "}\n"
                + "```\n\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"name\":\"apple\",\"type\":\"B\"}, {\"name\":\"pear\",\"type\":\"B\"}, {\"name\":\"banana\",\"type\":\"B\"}]\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_32","isc-iscb-platform-formplugin", new Object[0]));
        // The repeat_on example copies one first-level class value into each row of the named
        // second-level entry, so both student rows get the same class.
        aggrExp.put("repeat_on(entry_property)", ResManager.loadKDString("> \n\n"
                + "#### 基本用法：\n"
                + "```\n"
                + "repeat_on(entry_property)\n"
                + "```\n\n"
                + "#### 代码示例： \n"
                + "如下示例，使用 [repeat_on(subentryentity)  ] 将一级分录entryentity的class字段按二级分录subentryentity行数复制给目标二级分录的stu_no字段\n"
                + "```\n"
                + "  目标字段                                  <——      源字段                  <——      聚合运算\n"
                + "     \n"
                + "  entryentity.subentryentity.stu_class     <——      entryentity.class       <——      repeat_on(subentryentity)    \n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"subentryentity\":[{\"stu_no\":\"2018011\"},{\"stu_no\":\"2018032\"}]},\"class\":\"三（1）\"]\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"entryentity\":[{\"subentryentity\":[{\"stu_no\":\"2018011\",\"stu_class\":\"三（1）\"},{\"stu_no\":\"2018032\",\"stu_class\":\"三（1）\"}]}]\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_33","isc-iscb-platform-formplugin", new Object[0]));
        // The :: help chains split(;), rtrim(省) and join(,), so 湖南省;广东省 becomes 湖南,广东.
        // entryRowClick builds such chains by inserting :: between clicked names.
        aggrExp.put("::", ResManager.loadKDString("> \n\n"
                + "#### 基本用法：\n"
                + "```\n"
                + "::\n"
                + "```\n"
                + "#### 示例： \n"
                + "在数据集成方案中，组合split(;)、rtrim(省)、join(,)三个聚合函数对源单字段alias_name以（;）进行拆分，排除其中的“省”后缀，再用逗号（,）串联起来。\n"
                + "```\n"
                + "     目标字段              <——     源字段                <——     聚合运算\n"
                + "     \n"
                + "     alias_name.zh_CN     <——     alias_name.zh_CN      <——     split(;)::rtrim(省)::join(,)\n"
                + "```\n\n"
                + "#### 源数据： \n"
                + "```\n"
                + "{\n"
                + "\t\"alias_name\":{\n"
                + "\t\t\"zh_CN\":\"湖南省;广东省\"\n"
                + "\t}\n"
                + "}\n"
                + "```\n"
                + "#### 目标数据：\n"
                + "```\n"
                + "{\n"
                + "\t\"alias_name\":{\n"
                + "\t\t\"zh_CN\":\"湖南,广东\"\n"
                + "\t}\n"
                + "}\n"
                + "```","AggrFnSelectorFormPlugin_34","isc-iscb-platform-formplugin", new Object[0]));
        // The entries from here on cover the type conversions date, decimal, int and long, and the
        // value guards default(s), if and null_if. Their keys match the last seven rows
        // afterBindData adds.
        aggrExp.put("date",ResManager.loadKDString("> \n\n"
                        + "#### 基本用法：\n"
                        + "```\n"
                        + "date\n"
                        + "```\n\n"
                        + "#### 示例： \n"
                        + "在数据集成方案中，对源单字段createtime使用 [date]，将值转换为日期/时间\n"
                        + "```\n"
                        + "     目标字段         <——      源字段            <——       聚合运算\n     \n     createtime      <——      createtime        <——       date\n```\n\n"
                        + "#### 源数据： \n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"createtime\":\"2024-02-20 15:00:30\"\n"
                        + "}\n"
                        + "```\n\n"
                        + "#### 目标数据：\n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"createtime\":\"2024-02-20 15:00:30\"\n"
                        + "}\n"
                        + "```",
                "AggrFnSelectorFormPlugin_35","isc-iscb-platform-formplugin", new Object[0]));
        aggrExp.put("decimal",ResManager.loadKDString("> \n\n"
                        + "#### 基本用法：\n"
                        + "```\n"
                        + "decimal\n"
                        + "```\n\n"
                        + "#### 示例： \n"
                        + "在数据集成方案中，对源单字段price使用 [decimal]，将值转换为整数\n"
                        + "```\n"
                        + "     目标字段     <——      源字段       <——       聚合运算\n"
                        + "     \n"
                        + "     price       <——      price        <——       decimal\n"
                        + "```\n\n"
                        + "#### 源数据： \n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":7.88\n"
                        + "}\n"
                        + "```\n\n"
                        + "#### 目标数据：\n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":7.88\n"
                        + "}\n"
                        + "```",
                "AggrFnSelectorFormPlugin_36","isc-iscb-platform-formplugin", new Object[0]));
        // The int and long entries differ in the stated width, 32 against 64 bits. Their examples
        // pass 18 and 5000 through unchanged.
        aggrExp.put("int",ResManager.loadKDString("> \n\n"
                        + "#### 基本用法：\n"
                        + "```\n"
                        + "int\n"
                        + "```\n\n"
                        + "#### 说明：\n"
                        + "32位，最大值2147483648\n"
                        + "\n"
                        + "#### 示例： \n"
                        + "在数据集成方案中，对源单字段age使用 [int]，将值转换为整数\n"
                        + "```\n"
                        + "     目标字段     <——      源字段       <——       聚合运算\n"
                        + "     \n"
                        + "     age         <——      age          <——       int\n"
                        + "```\n\n"
                        + "#### 源数据： \n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":18\n"
                        + "}\n"
                        + "```\n\n"
                        + "#### 目标数据：\n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":18\n"
                        + "}\n"
                        + "```",
                "AggrFnSelectorFormPlugin_37","isc-iscb-platform-formplugin", new Object[0]));
        aggrExp.put("long",ResManager.loadKDString("> \n\n"
                        + "#### 基本用法：\n"
                        + "```\n"
                        + "long\n"
                        + "```\n\n"
                        + "#### 说明：\n"
                        + "64位，最大值9223372036854775808\n"
                        + "\n"
                        + "#### 示例： \n"
                        + "在数据集成方案中，对源单字段total使用 [long]，将值转换为长整数\n"
                        + "```\n"
                        + "     目标字段     <——      源字段       <——       聚合运算\n"
                        + "     \n"
                        + "     total       <——       total       <——       long\n"
                        + "```\n\n"
                        + "#### 源数据： \n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"avg_age\":5000\n"
                        + "}\n"
                        + "```\n\n"
                        + "#### 目标数据：\n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"avg_age\":5000\n"
                        + "}\n"
                        + "```",
                "AggrFnSelectorFormPlugin_38","isc-iscb-platform-formplugin", new Object[0]));
        // The default(s) example combines a default with a conversion: default(1970-01-01)::date
        // turns a null createtime into 1970-01-01 00:00:00.
        aggrExp.put("default(s)",ResManager.loadKDString("> \n\n"
                        + "#### 基本用法：\n"
                        + "```\n"
                        + "default(s)\n"
                        + "如果默认值的数据类型不是字符串，需要转换为特定类型，则可与数据类型转换聚合函数结合起来使用\n"
                        + "```\n\n"
                        + "#### 示例： \n"
                        + "在数据集成方案中，对源单字段createtime使用 [default(1970-01-01)::date]，当值为NULL或是空时将1970-01-01指定为默认时间\n"
                        + "```\n"
                        + "     目标字段         <——      源字段            <——       聚合运算\n"
                        + "     \n"
                        + "     createtime      <——      createtime        <——       default(1970-01-01)::date\n"
                        + "```\n\n"
                        + "#### 源数据： \n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"createtime\":null\n"
                        + "}\n"
                        + "```\n\n"
                        + "#### 目标数据：\n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"createtime\":\"1970-01-01 00:00:00\"\n"
                        + "}\n"
                        + "```",
                "AggrFnSelectorFormPlugin_39","isc-iscb-platform-formplugin", new Object[0]));
        // With if(age=18), an input age of 20 fails the condition and the target gets null.
        aggrExp.put("if(field=value)",ResManager.loadKDString("> \n\n"
                        + "#### 基本用法：\n"
                        + "```\n"
                        + "if(field=value)\n"
                        + "```\n\n"
                        + "#### 示例： \n"
                        + "在数据集成方案中，对源单字段age使用 [if(age=18)]，age不为18时取空值\n"
                        + "```\n"
                        + "     目标字段         <——      源字段            <——       聚合运算\n"
                        + "     \n"
                        + "     age             <——      age               <——       if(age=18)\n"
                        + "```\n\n"
                        + "#### 源数据： \n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":20\n"
                        + "}\n"
                        + "```\n\n"
                        + "#### 目标数据：\n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":null\n"
                        + "}\n"
                        + "```",
                "AggrFnSelectorFormPlugin_40","isc-iscb-platform-formplugin", new Object[0]));
        // null_if is the opposite of if: on the same input of 20 the condition fails, so the value
        // 20 is kept.
        aggrExp.put("null_if(field=value)",ResManager.loadKDString("> \n\n"
                        + "#### 基本用法：\n"
                        + "```\n"
                        + "null_if(field=value)\n"
                        + "```\n\n"
                        + "#### 示例： \n"
                        + "在数据集成方案中，对源单字段age使用 [null_if(age=18)]，age为18时取空值\n"
                        + "```\n"
                        + "     目标字段         <——      源字段            <——       聚合运算\n"
                        + "     \n"
                        + "     age             <——      age               <——       null_if(age=18)\n"
                        + "```\n\n"
                        + "#### 源数据： \n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":20\n"
                        + "}\n"
                        + "```\n\n"
                        + "#### 目标数据：\n"
                        + "```\n"
                        + "{\n"
                        + "   \t\"age\":20\n"
                        + "}\n"
                        + "```",
                "AggrFnSelectorFormPlugin_41","isc-iscb-platform-formplugin", new Object[0]));
    }

    /**
     * Adds one grid row per function, then shows the first function's help. It relies on aggrExp
     * already being filled; because the map is static, an earlier afterCreateNewData from any form
     * instance also counts.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // LinkedHashMap keeps insertion order, so the grid rows appear in exactly the order of
        // these put calls. 25 is only the initial capacity for the 21 entries.
        Map<String, String> map = new LinkedHashMap<>(25);
        // Each value is the short text for the desc column, localized through
        // ResManager.loadKDString. Each key becomes that row's aggr_fn value.
        map.put("to_eas_id(BOSTYPE)",ResManager.loadKDString("将字符串转换为EAS/BOS的合法单据ID", "", "isc-iscb-platform-formplugin", new Object[0]));
        map.put("avg",ResManager.loadKDString("计数，对源单分录属性值中的非空值计数", "AggrFnSelectorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        map.put("sum",ResManager.loadKDString("求和，对源单分录属性值求和", "AggrFnSelectorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        map.put("count",ResManager.loadKDString("计数，对源单分录属性值中的非空值计数", "AggrFnSelectorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        map.put("[n]",ResManager.loadKDString("多数据行定位取第n行的值", "AggrFnSelectorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
        map.put("[-n]",ResManager.loadKDString("多数据行定位取倒数第n行的值", "AggrFnSelectorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
        map.put("level(+)",ResManager.loadKDString("增加分录层级","AggrFnSelectorFormPlugin_5","isc-iscb-platform-formplugin", new Object[0]));
        map.put("level(-)",ResManager.loadKDString("减少分录层级","AggrFnSelectorFormPlugin_6","isc-iscb-platform-formplugin", new Object[0]));
        map.put("split(s)",ResManager.loadKDString("分拆字符串","AggrFnSelectorFormPlugin_7","isc-iscb-platform-formplugin", new Object[0]));
        map.put("join(s)",ResManager.loadKDString("合并字符串","AggrFnSelectorFormPlugin_8","isc-iscb-platform-formplugin", new Object[0]));
        map.put("rtrim(s)",ResManager.loadKDString("字符串右切除","AggrFnSelectorFormPlugin_9","isc-iscb-platform-formplugin", new Object[0]));
        map.put("[field=value]",ResManager.loadKDString("选择指定字段值的分录行的值","AggrFnSelectorFormPlugin_10","isc-iscb-platform-formplugin", new Object[0]));
        map.put("repeat_on(entry_property)",ResManager.loadKDString("根据指定的分录属性，将属性值按下一级分录行数予以复制","AggrFnSelectorFormPlugin_11","isc-iscb-platform-formplugin", new Object[0]));
        map.put("::",ResManager.loadKDString("组合使用多个聚合运算","AggrFnSelectorFormPlugin_12","isc-iscb-platform-formplugin", new Object[0]));
        map.put("date",ResManager.loadKDString("将值转换为日期/时间","AggrFnSelectorFormPlugin_13","isc-iscb-platform-formplugin", new Object[0]));
        map.put("decimal",ResManager.loadKDString("将值转换为定点小数","AggrFnSelectorFormPlugin_14","isc-iscb-platform-formplugin", new Object[0]));
        map.put("int",ResManager.loadKDString("将值转换为整数","AggrFnSelectorFormPlugin_15","isc-iscb-platform-formplugin", new Object[0]));
        map.put("long",ResManager.loadKDString("将值转换为长整数","AggrFnSelectorFormPlugin_16","isc-iscb-platform-formplugin", new Object[0]));
        map.put("default(s)",ResManager.loadKDString("当值为NULL或空字符串时，将指定的字符串（s）作为默认值","AggrFnSelectorFormPlugin_17","isc-iscb-platform-formplugin", new Object[0]));
        map.put("if(field=value)",ResManager.loadKDString("条件满足时取源单字段值，否则取空值","AggrFnSelectorFormPlugin_18","isc-iscb-platform-formplugin", new Object[0]));
        map.put("null_if(field=value)",ResManager.loadKDString("条件满足时取空值，否则取源单字段值","AggrFnSelectorFormPlugin_19","isc-iscb-platform-formplugin", new Object[0]));
        // Rows are appended with addNew to the entry collection of the form's data entity. The
        // updateView call after the loop makes the grid show them.
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            DynamicObject item = entryentity.addNew();
            item.set(AGGR_FN, key);
            item.set("desc", value);
        }
        getView().updateView(ENTRYENTITY);
        // Runs after the rows exist, so on open the help panel matches the first grid row instead
        // of being empty.
        setDefault();
    }

    /**
     * Shows the help for to_eas_id(BOSTYPE), the first grid row. It reads only aggrExp, so the
     * text is whatever afterCreateNewData put under that key, or null if nothing was put.
     */
    private void setDefault(){
        Markdown mk = (Markdown)getView().getControl("markdownap");
        mk.setText(aggrExp.get("to_eas_id(BOSTYPE)"));
        // Refreshes the Markdown control so the newly set text is shown.
        getView().updateView("markdownap");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int evtRow = evt.getRow();
        // A row index of -1 does not point at a data row, so there is nothing to read and the
        // click is ignored.
        if(-1 == evtRow){
            return;
        }

        // The event's index selects the row from the model's entry collection, and its aggr_fn
        // holds the function key used for both the help lookup and the editor text.
        DynamicObject row = this.getModel().getEntryEntity(ENTRYENTITY).get(evtRow);
        Markdown mk = (Markdown)getView().getControl("markdownap");
        String aggrFn = row.getString(AGGR_FN);
        // The help panel always follows the most recently clicked row, whatever the editor holds.
        mk.setText(aggrExp.get(aggrFn));

        // Appends the clicked name to the editor, inserting :: unless the existing text already
        // ends with :: or the name itself is ::. Example: with "split(;)", clicking rtrim(s) gives
        // "split(;)::rtrim(s)". With "split(;)", clicking :: gives "split(;)::", and then clicking
        // join(s) gives "split(;)::join(s)" with no doubled separator.
        if(aggrFn != null ){
            StringBuilder sb = new StringBuilder();
            CodeEdit codeeditap = (CodeEdit)getView().getControl(CODEEDITAP);
            // The editor text goes through D.s first. Only a non-null result is kept as the
            // prefix; otherwise the new text is just the clicked name with no separator.
            String originalText = D.s(codeeditap.getText());
            if(originalText != null){
                sb.append(originalText);
                if(!originalText.endsWith("::") && !aggrFn.equals("::")){
                    sb.append("::");
                }
            }
            sb.append(aggrFn);
            codeeditap.setText(sb.toString());
            // Refreshes both the help panel and the editor, since this click changed both.
            getView().updateView("markdownap, codeeditap");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcControl = (Control)evt.getSource();
        // Only the OK button is handled here; other clicks get only the base handling from
        // super.click.
        if("btnok".equals(srcControl.getKey())){
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            CodeEdit codeeditap = (CodeEdit)getView().getControl(CODEEDITAP);
            // The whole editor text, built by clicks or typed by hand, becomes the result.
            String expression = D.s(codeeditap.getText());
            // Stored before the view is closed, because beforeClosed is where the custom params
            // are read again and handed to the parent.
            params.put("aggr_fn", expression);
            getView().close();
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt){
        int row = evt.getRow();
        // Row -1 means the double-click did not land on a data row.
        if (-1 == row) {
            return;
        }
        // A double-click records only that row's function name as aggr_fn, ignoring the editor
        // text. It does not close the form, so a later OK click replaces the value with the editor
        // text.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY, row);
        params.put("aggr_fn", D.s(rowEntity.get(AGGR_FN)));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns the whole custom param map to the parent. It holds whatever the parent passed
        // in, plus aggr_fn if OK or a double-click set it. Closing without either leaves aggr_fn
        // as the parent provided it, if at all.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getView().returnDataToParent(params);
    }
}
