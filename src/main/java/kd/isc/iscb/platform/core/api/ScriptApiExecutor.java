/*
 * Runs the script in a new Rhino context whose scope holds only the safe standard objects, the
 * input map and an http object carrying the request function. The script text is wrapped in a
 * function that is called at once, so a top-level return gives the result. toJava turns script
 * values back into Java values, both for that result and for the header and body arguments of the
 * request function. Script, Rhino and JSON parse failures come out as IscBizException, and
 * Context.exit in finally pairs every enter.
 */
package kd.isc.iscb.platform.core.api;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.json.JsonParser;

import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Runs an integration script as a function body, with the variable input (the request data) and
 * the function http.request(method, url, header, body), which sends the request and returns the
 * answer text. The script's return value, converted to maps and lists, is the result.
 */
public class ScriptApiExecutor {

	public static Object execute(String script, Map<String, Object> input) {
		Context cx = Context.enter();
		try {
			cx.setLanguageVersion(Context.VERSION_ES6);
			ScriptableObject scope = cx.initSafeStandardObjects();
			// The input goes through JSON text so the script sees native objects and arrays, not
			// Java maps.
			Object in = new JsonParser(cx, scope).parseValue(Json.toString(input));
			ScriptableObject.putProperty(scope, "input", in);
			NativeObject http = new NativeObject();
			http.setPrototype(ScriptableObject.getObjectPrototype(scope));
			// The property name is the part of FUNC after the first dot: "http.request" gives
			// "request".
			String fn = IscHttpFuncGenerator.FUNC.substring(IscHttpFuncGenerator.FUNC.indexOf('.') + 1);
			ScriptableObject.putProperty(http, fn, new HttpRequest());
			ScriptableObject.putProperty(scope, "http", http);
			Object result = cx.evaluateString(scope, "(function(){" + (script == null ? "" : script) + "\n})()",
					"script", 1, null);
			return toJava(cx, scope, result);
		} catch (JavaScriptException e) {
			throw new IscBizException(Context.toString(e.getValue()) + " (line " + e.lineNumber() + ")", e);
		} catch (RhinoException e) {
			throw new IscBizException(e.details() + " (line " + e.lineNumber() + ")", e);
		} catch (JsonParser.ParseException e) {
			throw new IscBizException(e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	/**
	 * Strings and booleans pass as they are, numbers are narrowed, and everything else goes to
	 * JSON text and back into Java maps and lists.
	 */
	private static Object toJava(Context cx, Scriptable scope, Object v) {
		if (v == null || v instanceof Undefined) {
			return null;
		}
		if (v instanceof CharSequence || v instanceof Boolean) {
			return v instanceof Boolean ? v : v.toString();
		}
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			// A whole number below 1e15 in magnitude becomes a long (3.0 gives 3L), and any other
			// number stays a double (2.5 stays 2.5, 1e15 stays 1.0E15).
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
		}
		return Json.toObject((String) NativeJSON.stringify(cx, scope, v, null, null));
	}

	/** http.request(method, url, header, body): the answer text; an answer other than 2xx is an error. */
	private static class HttpRequest extends BaseFunction {
		private static final long serialVersionUID = 1L;

		@Override
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
			// Missing arguments default to GET, with no url, no header and no body; the method is
			// upper-cased, so "post" is sent as POST.
			String method = args.length > 0 ? Context.toString(args[0]).toUpperCase() : "GET";
			String url = args.length > 1 ? Context.toString(args[1]) : null;
			Object header = args.length > 2 ? toJava(cx, scope, args[2]) : null;
			Object body = args.length > 3 ? toJava(cx, scope, args[3]) : null;
			@SuppressWarnings("unchecked")
			HttpConnectionDecorator d = new HttpConnectionDecorator(null,
					header instanceof Map ? (Map<String, Object>) header : null);
			byte[] data = null;
			if (body != null) {
				data = (body instanceof String ? (String) body : Json.toString(body)).getBytes(StandardCharsets.UTF_8);
			}
			HttpURLConnection conn = NetUtil.send(method, url, data, d.getHeader("Content-Type"), d);
			return NetUtil.read(conn);
		}
	}
}
