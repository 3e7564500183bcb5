package kd.isc.iscb.util.db;

import java.util.Map;

/**
 * One row of a query result, values by column name.
 */
public class DataRow {

	private final Map<String, Object> values;

	public DataRow(Map<String, Object> values) {
		this.values = values;
	}

	public Object getValue(String column) {
		return values.get(column);
	}
}
