/*
 * Wraps one loaded isc_webapi record and reads its fields on demand. get loads the record by id
 * and refuses id 0 or a missing record, so a WebApi always holds a record. The header and url
 * parameter examples come from flat name/value entry rows. The body example first groups the body
 * rows by pid, then builds nested maps recursively starting from pid 0.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A WebAPI definition (isc_webapi): the address, method and request parameters of a remote API,
 * with examples of the header, url parameters and body built from its entries.
 */
public class WebApi implements Const {

	private final DynamicObject obj;

	private WebApi(DynamicObject obj) {
		this.obj = obj;
	}

	public static WebApi get(long id) {
		// Id 0 is rejected without a load.
		DynamicObject obj = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY_WEBAPI);
		if (obj == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("WebAPI（id=%s）不存在或已被删除", "WebApi_0",
					"isc-iscb-platform-core"), id));
		}
		return new WebApi(obj);
	}

	public long getId() {
		return D.l(obj.getPkValue());
	}

	public String getNumber() {
		return obj.getString("number");
	}

	public String getUrl() {
		return D.s(obj.get("url"));
	}

	public String getMethod() {
		String method = D.s(obj.get("method"));
		// With no method set, POST is used; a stored "get" is returned as GET.
		return method == null ? "POST" : method.toUpperCase();
	}

	public boolean isMultipart() {
		return D.x(obj.get("is_multipart"));
	}

	public Map<String, Object> getHeaderExample() {
		return pairs(WEB_REQ_HEADER, "req_h_param_name", "req_h_param_value");
	}

	public Map<String, Object> getUrlParamsExample() {
		return pairs(WEB_REQ_PARAM, "req_p_param_name", "req_p_param_value");
	}

	/**
	 * Rows whose name comes out null are skipped. A later row with the same name replaces the
	 * value but keeps the first position.
	 */
	private Map<String, Object> pairs(String entry, String nameKey, String valueKey) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (DynamicObject row : obj.getDynamicObjectCollection(entry)) {
			String name = D.s(row.get(nameKey));
			if (name != null) {
				map.put(name, row.get(valueKey));
			}
		}
		return map;
	}

	/**
	 * The body example: rows under pid 0 by name, a STRUCT row holding its child rows, an array row
	 * a list of one element; a row's example, else its value, converted to its type.
	 */
	public Map<String, Object> getBodyExample() {
		// Rows are grouped under their parent pid in row order, so each level of the example keeps
		// the order of the entry rows.
		Map<Long, List<DynamicObject>> children = new LinkedHashMap<>();
		for (DynamicObject row : obj.getDynamicObjectCollection(WEB_REQ_BODY)) {
			Long pid = D.l(row.get("pid"));
			List<DynamicObject> list = children.get(pid);
			if (list == null) {
				list = new ArrayList<>();
				children.put(pid, list);
			}
			list.add(row);
		}
		// Top-level rows carry pid 0; a row whose pid matches no STRUCT row's key is never
		// reached.
		return example(children, 0L);
	}

	private Map<String, Object> example(Map<Long, List<DynamicObject>> children, long pid) {
		Map<String, Object> map = new LinkedHashMap<>();
		List<DynamicObject> rows = children.get(pid);
		if (rows == null) {
			return map;
		}
		for (DynamicObject row : rows) {
			String type = D.s(row.get("req_b_param_type"));
			Object value;
			if (TYPE_STRUCT.equals(type)) {
				// The children of a STRUCT row are the rows whose pid equals this row's primary
				// key.
				value = example(children, D.l(row.getPkValue()));
			} else {
				String v = D.s(row.get("req_b_param_example"));
				// The example text wins; the value is used only when the example is null.
				value = convert(type, v == null ? D.s(row.get("req_b_param_value")) : v);
			}
			// An array row becomes a one-element mutable list: an int row with example "5" gives
			// [5L].
			map.put(D.s(row.get("req_b_param_name")), D.x(row.get("req_b_param_is_array"))
					? new ArrayList<>(Collections.singletonList(value)) : value);
		}
		return map;
	}

	/**
	 * "12" as int or long gives 12L, and "1.5" as double or decimal gives BigDecimal 1.5. Text
	 * that fails to parse, such as "abc" as int, and any other type come back as the original
	 * string.
	 */
	private static Object convert(String type, String v) {
		if (v == null || type == null) {
			return v;
		}
		try {
			switch (type) {
			case "int":
			case "long":
				return Long.valueOf(v);
			case "double":
			case "decimal":
				return new BigDecimal(v);
			case "boolean":
				return D.x(v);
			default:
				return v;
			}
		} catch (NumberFormatException e) {
			return v;
		}
	}
}
