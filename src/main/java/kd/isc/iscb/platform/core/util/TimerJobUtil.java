package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TimerJobUtil {

	/** The id of the user (bos_user) with the number, or null when there is none. */
	public static Long getUserIdByNumber(String number) {
		if (number == null || number.trim().isEmpty()) {
			return null;
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id",
				new QFilter[] { new QFilter("number", "=", number.trim()) });
		return user == null ? null : user.getLong("id");
	}
}
