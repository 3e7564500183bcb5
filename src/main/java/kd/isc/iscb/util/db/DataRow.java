package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a query result, values by column name (case-insensitive).
 */
public class DataRow {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public DataRow(Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			this.values.put(e.getKey().toLowerCase(), e.getValue());
		}
	}

	public Object getValue(String column) {
		return values.get(column.toLowerCase());
	}
}
