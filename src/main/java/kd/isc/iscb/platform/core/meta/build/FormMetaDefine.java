/*
 * Plain holder of a form definition that FormMetaDefineUtil fills from a build record and
 * FormMetaDesign turns into metadata; fields keep their row order.
 */
package kd.isc.iscb.platform.core.meta.build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 待生成表单的定义：表头信息及字段，分录字段带其下级字段
 */
public class FormMetaDefine {

    String number;
    String name;
    String tableName;
    String bizAppId;
    String bizUnitId;
    String dbRoute;
    /**
     * Top-level fields only; an "entries" field carries its own fields in children.
     */
    final List<Field> fields = new ArrayList<>();

    static class Field {
        String key;
        String name;
        String type;
        String tableField;
        String defValue;
        boolean required;
        boolean showInList;
        boolean inSearch;
        int maxLength;
        /**
         * Combo value to caption, in the order the values were read.
         */
        final Map<String, String> comboItems = new LinkedHashMap<>();
        /**
         * Filled only for "entries" fields, and only one level deep.
         */
        final List<Field> children = new ArrayList<>();
    }
}
