/*
 * Builds the localized help texts shown as tips for the SQL editor and for importing integration
 * object property fields.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.resource.ResManager;

public class GetDemoTipsUtil {
    public static final String getSqlHelpTips() {
        // Localized sentences are interleaved with fixed SQL sample lines that are not translated.
        // Each piece ends in a newline, including the last.
        String tips = ResManager.loadKDString("支持访问EAS/苍穹/苍穹连接器的数据库系统，"
            + "同一段SQL中不能同时访问苍穹的多个库（路由），如需则采用中间变量分段处理，如：", "GetDemoTipsUtil_1", "isc-iscb-platform-formplugin") + "\n"
            + "use $tar;// " + ResManager.loadKDString("目标系统变量", "GetDemoTipsUtil_2", "isc-iscb-platform-formplugin") + "\n"
            + "SELECT fnumber as temp_value FROM T_ISC_DEMO_BASEDATA_1@EIP WHERE fnumber = #{param};\n"
            + "SELECT fid as result FROM T_SEC_USER@SYS WHERE ftruename = #{temp_value};\n"
            + ResManager.loadKDString("更多请参考：https://help.example/school/2881", "GetDemoTipsUtil_3", "isc-iscb-platform-formplugin") + "\n";
        return tips;
    }

    public static String getImportFieldTips() {

        StringBuilder sb = new StringBuilder();
        // The valid examples are fixed text, one field path per line followed by a blank line, and
        // they come before the localized wrong examples.
        sb.append(ResManager.loadKDString("支持集成对象属性字段导入，注意：输入内容请用换行分隔", "GetDemoTipsUtil_4", "isc-iscb-platform-formplugin")).append("\n").append(ResManager.loadKDString("正确示例:", "GetDemoTipsUtil_5", "isc-iscb-platform-formplugin")).append("\n").append("number\nentryentity.id\ndemo1.creator.status\n\n")
                        .append(ResManager.loadKDString("错误示例:num ber\nentryentity.id.id(id非基础资料)", "GetDemoTipsUtil_6", "isc-iscb-platform-formplugin"));
        return sb.toString();
    }
}
