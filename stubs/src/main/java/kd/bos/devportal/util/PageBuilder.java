// Stand-in for the host platform: checks of a new form's number and name against the metadata store.
package kd.bos.devportal.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetadataDao;

public class PageBuilder {

    /** Messages of what is wrong, or null when number and name may be used. */
    public static StringBuilder validateNameAndNumber(String number, LocaleString name, boolean allowExisting) {
        StringBuilder msg = new StringBuilder();
        if (number == null || number.trim().isEmpty()) {
            msg.append("编码不能为空。");
        } else if (number.length() > 36 || !number.matches("[a-zA-Z][a-zA-Z0-9_]*")) {
            msg.append("编码只能由字母、数字和下划线组成，以字母开头，长度不超过36。");
        } else if (!allowExisting && MetadataDao.getIdByNumber(number) != null) {
            msg.append(String.format("编码%s已存在。", number));
        }
        if (name == null || name.toString().trim().isEmpty()) {
            msg.append("名称不能为空。");
        }
        return msg.length() == 0 ? null : msg;
    }
}
