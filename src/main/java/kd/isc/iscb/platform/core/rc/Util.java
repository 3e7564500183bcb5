package kd.isc.iscb.platform.core.rc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

/**
 * Health check records (entity isc_check_record): one row per fkey/fvalue, rows of one check
 * share a batch; the latest batch is the last check.
 */
public class Util {

	public static final String ENTITY = "isc_check_record";

	/**
	 * The fkey/fvalue rows of the last check, empty when no check ran yet.
	 */
	public static List<DataRow> getCheckRecord() {
		long last = 0;
		List<DynamicObject> rows = QueryServiceHelper.query(ENTITY, "batch,fkey,fvalue", null);
		for (DynamicObject row : rows) {
			last = Math.max(last, D.l(row.get("batch")));
		}
		List<DataRow> list = new ArrayList<>();
		for (DynamicObject row : rows) {
			if (D.l(row.get("batch")) == last) {
				Map<String, Object> values = new HashMap<>(2);
				values.put("fkey", row.get("fkey"));
				values.put("fvalue", row.get("fvalue"));
				list.add(new DataRow(values));
			}
		}
		return list;
	}

	/**
	 * Stores the values of one check as a new batch.
	 */
	public static void saveCheckRecord(Map<String, Object> values) {
		long batch = IDService.get().genLongId();
		List<DynamicObject> rows = new ArrayList<>(values.size());
		for (Map.Entry<String, Object> e : values.entrySet()) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			row.set("batch", batch);
			row.set("fkey", e.getKey());
			row.set("fvalue", e.getValue());
			rows.add(row);
		}
		SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
	}
}
