package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Runs an integration API in this process: the last path segment of the request URL is the number
 * of a script API (isc_apic_by_script), whose script runs on the request data. A caller given in
 * the query string must be a known API caller (isc_api_caller).
 */
public class CommonApiDispatcher {

	private static final String ENTITY_SCRIPT_API = "isc_apic_by_script";
	private static final Log LOG = LogFactory.getLog(CommonApiDispatcher.class);

	public ApiResult doMicroService(WebApiContext ctx) {
		String number = getApiNumber(ctx.getRequestURL());
		DynamicObject api = number == null ? null
				: BusinessDataServiceHelper.loadSingle(ENTITY_SCRIPT_API, "id,number,name,script",
						new QFilter[] { new QFilter("number", "=", number) });
		if (api == null) {
			return ApiResult.fail(String.format(ResManager.loadKDString("请求地址%s对应的API不存在", "CommonApiDispatcher_0",
					"isc-iscb-platform-core"), ctx.getRequestURL()));
		}
		String caller = ctx.getQueryString() == null ? null : D.s(ctx.getQueryString().get("caller"));
		if (caller != null && !QueryServiceHelper.exists("isc_api_caller",
				new QFilter[] { new QFilter("number", "=", caller) })) {
			return ApiResult.fail(String.format(ResManager.loadKDString("API调用方%s不存在", "CommonApiDispatcher_1",
					"isc-iscb-platform-core"), caller));
		}
		try {
			return ApiResult.success(ScriptApiExecutor.execute(api.getString("script"), ctx.getData()));
		} catch (Exception e) {
			LOG.warn("API " + number + " failed: " + StringUtil.getCascadeMessage(e), e);
			return ApiResult.fail(StringUtil.getCascadeMessage(e));
		}
	}

	private static String getApiNumber(String url) {
		if (url == null) {
			return null;
		}
		int q = url.indexOf('?');
		String path = q >= 0 ? url.substring(0, q) : url;
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return D.s(path.substring(path.lastIndexOf('/') + 1));
	}
}
