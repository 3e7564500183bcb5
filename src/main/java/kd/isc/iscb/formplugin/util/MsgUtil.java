/*
 * Helpers shared by message integration forms: random object numbers, writing selector results
 * into the data model, whitespace stripping, building show parameters and filling the notice
 * method combo box. Both number generators draw from one static SecureRandom shared by all calls.
 * Each setter writes straight into the passed IDataModel or view and returns nothing, so callers
 * see the effect only through the model.
 */
package kd.isc.iscb.formplugin.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 消息集成相关的公用方法
 */
public class MsgUtil {

    private static final String NUM_SOURCES_STR = "0123456789";
    private static final String PREFIX = "PC-ISC-MSG-";

    /**
     * The alternatives are any run of whitespace (possibly empty) or a tab, CR or LF, so replacing
     * all matches with nothing removes every whitespace character.
     */
    private static final String REG = "\\s*|\t|\r|\n";

    private static final SecureRandom rd = new SecureRandom();

    private MsgUtil() {
        // utility class
    }

    /**
     * 生成消息中心集成对象编码 构成PC-ISC-MSG-+21位随机数字
     * 
     * @return
     */
    public static String getMsgNumber() {
        // The 11 prefix characters plus 21 digits always give 32 characters. Each digit is drawn
        // independently from 0 to 9, so leading zeros and repeats are possible.
        StringBuilder sb = new StringBuilder(PREFIX);

        for (int i = 0; i < 21; i++) {
            int num = rd.nextInt(NUM_SOURCES_STR.length());
            sb.append(NUM_SOURCES_STR.charAt(num));
        }
        return sb.toString();
    }

    /**
     * 生成消息中心集成对象编码 构成前缀+21位随机数字
     * @param prefix 
     * 
     * @return
     */
    public static String getMsgNumber(String prefix) {
        // Same scheme with a caller-chosen prefix, so the length is the prefix length plus 21,
        // e.g. 25 for a 4-character prefix.
        StringBuilder sb = new StringBuilder(prefix);

        for (int i = 0; i < 21; i++) {
            int num = rd.nextInt(NUM_SOURCES_STR.length());
            sb.append(NUM_SOURCES_STR.charAt(num));
        }
        return sb.toString();
    }

    /**
     * 集成对象-返回值处理
     * 
     * @param model
     * @param entryGrid
     * @param key
     * @param returnData
     */
    public static void setContent(IDataModel model, EntryGrid entryGrid, String key, Object returnData) {
        // Without a focused row (index -1), the model is left untouched.
        int index = entryGrid.getEntryState().getFocusRow();
        StringBuilder result = new StringBuilder();
        if (index > -1) {
            // Non-string return data still writes, but as an empty value, which clears the focused
            // cell.
            if (returnData instanceof String) {
                result.append(returnData);
            }
            model.setValue(key, result, index);
            model.updateCache();
        }
    }

    /**
     * 输出参数添加/ 解析值去空去回车换行符
     * 
     * @param data
     * @return
     */
    public static String replaceSymbol(String data) {
        String result = "";
        if (data != null) {
            // The pattern is compiled on every call; null input yields an empty string rather than
            // null.
            Pattern p = Pattern.compile(REG);
            Matcher m = p.matcher(data);
            result = m.replaceAll("");
        }
        return result;
    }

    /**
     * 获取表单参数
     * 
     * @param entityid 打开界面的id
     * @param isShowTitle 是否显示界面的标题
     * @param value 打开界面的方式
     * @param customParamId 自定义参数的键
     * @param customParamValue 自定义参数的值
     * @param closeCallBack 回调界面的值
     */
    public static FormShowParameter getFormParam(String entityid, boolean isShowTitle, ShowType value, String customParamId, Object customParamValue,
            CloseCallBack closeCallBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(entityid);
        fsp.setShowTitle(isShowTitle);
        fsp.getOpenStyle().setShowType(value);
        fsp.setCustomParam(customParamId, customParamValue);
        fsp.setCloseCallBack(closeCallBack);
        return fsp;
    }

    /**
     * 分录关闭设置值
     * 
     * @param value
     * @param formId
     * @param colId
     * @param model
     */
    public static void setEntryFromClosedCallBack(ListSelectedRowCollection value, String formId, String colId, IDataModel model) {
        if (value == null || value.isEmpty()) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
        List<Long> selectedIds = new ArrayList<Long>();
        for (ListSelectedRow row : value) {
            // Primary keys must be Long values, or this cast fails.
            selectedIds.add((Long) row.getPrimaryKeyValue());
        }
        DynamicObject[] dos = BusinessDataServiceHelper.load(selectedIds.toArray(), type);
        // If none of the selected keys load, the column keeps its previous value.
        if (dos == null || dos.length == 0) {
            return;
        }
        StringBuilder userName = new StringBuilder();
        // Builds "name(id)" pairs separated by commas in the order the service returns them, e.g.
        // two records give "A(1),B(2)" with no trailing comma.
        for (int i = 0; i < dos.length; i++) {
            // 最后一个不拼接逗号
            if (i == dos.length - 1) {
                userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append(')');
            } else {
                userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append("),");
            }
        }
        if (StringUtils.isNotEmpty(userName.toString())) {
            model.setValue(colId, userName);
        }
    }

    /**
     * 设置通知的变量
     * 
     * @param returnData
     * @param model
     */
    @SuppressWarnings("unchecked")
    public static void setNoticeVar(Object returnData, IDataModel model) {
        if (returnData instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) returnData;
            // A single selection names the target field in "key" and carries the value in
            // "full_number".
            String key = D.s(data.get("key"));
            String value = D.s(data.get("full_number"));
            model.setValue(key, value);

        } else if (returnData instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) returnData;
            // Values are joined with a trailing semicolon, e.g. a and b give "a;b;". The capacity
            // argument is only an initial size.
            StringBuilder sb = new StringBuilder(list.size());
            String key = null;
            for (Map<String, Object> data : list) {
                key = D.s(data.get("key"));// TODO::此处应该要判断key 是否为同一个
                String value = D.s(data.get("full_number"));
                sb.append(value).append(';');
            }

            // The target field is the key of the last map in the list, and nothing is written if
            // that key is empty.
            if (StringUtil.isEmpty(key)) {
                return;
            }

            model.setValue(key, sb.toString());
        }
    }

    /**
     * 设置消息种类
     * 
     * @param targetSystem
     * @param view
     */
    public static void setNoticeMethod(String targetSystem, IFormView view) {
        ComboEdit combo = (ComboEdit) view.getControl("notice_method");
        try {
            // The upper-cased target system name must match a MessageType constant. An unknown
            // name, a null targetSystem or any other failure while building items leaves the combo
            // with no items.
            MessageType messageType = MessageType.valueOf(targetSystem.toUpperCase());
            List<ComboItem> items = new ArrayList<>(messageType.getTypes().size());
            ComboItem item;
            for (Map.Entry<String, MultiLangEnumBridge> e : messageType.getTypes().entrySet()) {
                item = new ComboItem();
                // Each entry of the type's map becomes one item, with the map key as the stored
                // value and its localized text as the caption.
                item.setCaption(new LocaleString(e.getValue().loadKDString()));
                item.setValue(e.getKey());
                items.add(item);
            }
            combo.setComboItems(items);
        } catch (Exception e) {
            combo.setComboItems(Collections.emptyList());
        }
    }
}
