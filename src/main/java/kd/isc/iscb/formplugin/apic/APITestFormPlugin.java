/*
 * Backs a form for trying out an API. It fills the form from the parameters it was opened with and
 * checks a test password and the proxy user's login password. It then either dispatches the
 * request in-process, for unpublished APIs, or posts it over HTTP with an access token, and shows
 * the pretty-printed reply in the output editor. afterDoOperation routes the "btnok" and
 * "get_access_token" keys, and each test writes a row to the operation log through recordLogs. The
 * page cache carries the initial URL, the unpublished flag and the last input text between
 * requests. A per-user entry in a distributed cache keeps the proxy user and passwords, encrypted,
 * for thirty minutes so the next opening can prefill them.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Reader;
import java.sql.Timestamp;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.HttpConnectionDecorator;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

/**
 * Api测试页面后台
 *
 */
public class APITestFormPlugin extends AbstractFormPlugin {

	/**
	 * Model field holding the full address that HTTP tests post to; unlike "url" it is not cut to
	 * 255 characters.
	 */
	private static final String URL_TAG = "url_tag";
	private static final String PARAM = "param";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String NOT_PUBLISH = "not_publish";
	/**
	 * Page cache key for the last request body, used when the editor's text comes back null.
	 */
	private static final String INPUT_CACHE = "input_cache";
	private static final Log LOG = LogFactory.getLog(APITestFormPlugin.class);

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// In the process environment the token button is hidden after binding, whatever
		// initInterface set earlier.
		if (SystemContext.isProcEnv()) {
			getView().setVisible(false, "btn_token");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (!params.isEmpty()) {
			initInterface(params);
		}
		// Seeds the cached input so getInputParams has a body to fall back on before the editor
		// text is read.
		this.getPageCache().put(INPUT_CACHE, D.s(params.get(PARAM)));

		RequestContext r = RequestContext.get();
		// The key is the current user's id, the same key putPasswordIntoRedis writes, so a user
		// only gets back their own saved entry.
		String key = D.s(r.getCurrUserId());
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("iscb.apitest");
		String redisValue = (String) cache.get(key);
		// On a hit the stored map is decrypted and the proxy user, test password and proxy
		// password are restored; the proxy password field shows only when the saved proxy user
		// differs from the current user.
		if (redisValue != null) {
			Map<String, String> value = (Map<String, String>) Json.toObject(Cipher.decrypt(redisValue));
			this.getModel().setValue("proxy_user_id", value.get("userId"));
			this.getModel().setValue("password", value.get("password"));
			this.getModel().setValue("proxy_user_pwd", value.get("userPassword"));
			long currUserId = RequestContext.get().getCurrUserId();
			this.getView().setVisible(currUserId != D.l(value.get("userId")), "proxy_user_pwd");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// A password is asked for only when acting as someone else, matching checkLoginPassword,
		// which skips the check for the current user.
		if ("proxy_user".equals(e.getProperty().getName())) {
			long currUserId = RequestContext.get().getCurrUserId();
			long chooseUserId = D.l(this.getModel().getValue("proxy_user_id"));
			this.getView().setVisible(currUserId != chooseUserId, "proxy_user_pwd");
		}
		// An editable address that the user changes is the one the test posts to.
		if ("url".equals(e.getProperty().getName())) {
			this.getModel().setValue(URL_TAG, this.getModel().getValue("url"));
		}
	}

	private void initInterface(Map<String, Object> params) {

		String name = D.s(params.get("name"));
		String url = D.s(params.get("url"));

		this.getModel().setValue("name", name);
		// The "url" field gets at most 255 characters through trimUrl, while URL_TAG keeps the
		// untouched value.
		this.getModel().setValue("url", trimUrl(url));
		this.getModel().setValue(URL_TAG, url);

		CodeEdit input = getView().getControl("input");
		input.setText(D.s(params.get(PARAM)));

		// invokeLocal dispatches on this cached value, not on the possibly edited model fields.
		this.getPageCache().put("initUrl", url);
		this.getPageCache().put(NOT_PUBLISH, D.s(params.get(NOT_PUBLISH)));

		// 代理用户默认值为自己的用户
		if (this.getModel().getValue("proxy_user") == null) {
			this.getModel().setValue("proxy_user", RequestContext.get().getCurrUserId());
			this.getView().setVisible(false, "proxy_user_pwd");
		}

		// 对于本地的api测试，url是可以编辑的，这种情况下需要显示caller参数。
		boolean urlEditable = D.x(params.get("url_editable"));
		// Visibility is reset to defaults first. For unpublished APIs url and the token button are
		// hidden; for published ones url stays visible but is editable only when url_editable is
		// true.
		this.getView().setVisible(true, "url", "btn_token");
		this.getView().setVisible(false, "caller");
		if (D.x(params.get(NOT_PUBLISH))) {
			this.getView().setVisible(false, "url", "btn_token");
			if (urlEditable) {
				this.getView().setVisible(true, "caller");
			}
		}
		else {
			this.getView().setEnable(urlEditable, "url");
		}
	}

	private String trimUrl(String initUrl) {
		// Example: a 300-character address keeps its first 255 characters; shorter ones pass
		// through unchanged.
		return initUrl.length() > 255 ? initUrl.substring(0, 255) : initUrl;
	}

	private DynamicObject getLink(Map<String, Object> params) {
		long id = D.l(params.get("link_id"));
		// A link_id that reads as 0 is rejected before the database link record is loaded.
		if (id == 0L) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("API测试页面连接参数为空，请检查初始化参数，保证link_id有值。",
							"APITestFormPlugin_0", "isc-iscb-platform-formplugin"));
		}
		return BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		// Nothing runs unless the operation itself reported success.
		if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
			return;
		}
		try {
			executeOperation(operateKey);
		} catch (Exception e) {
			// Business exceptions are rethrown so the platform reports them; any other error is
			// shown in an error dialog instead.
			if (e instanceof KDBizException) {
				throw e;
			}
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void executeOperation(String operateKey) {
		// Order matters: both passwords are checked before the request goes out, and the entered
		// values are cached only after executeTest returns without throwing, so credentials that
		// fail either check are not cached.
		if ("btnok".equals(operateKey)) {
			this.checkTestPassword();
			this.checkLoginPassword();
			this.executeTest();
			this.putPasswordIntoRedis();
		}
		else if ("get_access_token".equals(operateKey)) {
			// Fetching a token checks only the proxy password; the test password is not required
			// here.
			this.checkLoginPassword();
			this.getView().showMessage(ACCESS_TOKEN, this.getAccessToken(), MessageTypes.Default);
		}
	}

	private void putPasswordIntoRedis() {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("iscb.apitest");
		String userId = D.s(this.getModel().getValue("proxy_user_id"));
		String password = D.s(this.getModel().getValue("password"));
		String userPassword = D.s(this.getModel().getValue("proxy_user_pwd"));
		// The three values are stored as JSON, encrypted, under the current user's id with a
		// lifetime of 1800 seconds, i.e. thirty minutes.
		Map<String, String> value = new HashMap<>(3);
		value.put("userId", userId);
		value.put("password", password);
		value.put("userPassword", userPassword);
		RequestContext r = RequestContext.get();
		cache.put(D.s(r.getCurrUserId()), Cipher.encrypt(Json.toString(value)), 1800);
	}

	private void checkTestPassword() {
		String password = D.s(this.getModel().getValue("password"));
		// The entered password must equal the ISC_TEST_PASSWORD setting read from system
		// properties or the environment; a null entry fails at once.
		String envPwd = D.s(SystemProperties.getWithEnv("ISC_TEST_PASSWORD"));
		if (password == null || !StringUtil.equals(password, envPwd)) {
			throw new KDBizException(ResManager.loadKDString("集成云测试密码为空或不正确!",
					"APITestFormPlugin_1", "isc-iscb-platform-formplugin"));
		}
	}

	private void checkLoginPassword() {
		String userId = D.s(this.getModel().getValue("proxy_user_id"));
		// When the proxy user is the current user, no password is checked.
		if (RequestContext.get().getCurrUserId() == D.l(userId)) {
			return;
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingle(D.l(userId), "bos_user", "password");
		String userPassword = D.s(this.getModel().getValue("proxy_user_pwd"));
		String oldPassword = user.getString("password");
		// The entered password is compared with the stored salted hash, using the salt LoginUtils
		// gives for the proxy user's id.
		boolean passed = PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(userId),
				userPassword, oldPassword);
		if (!passed) {
			throw new KDBizException(
					ResManager.loadKDString("代理用户密码错误，请重新输入", "APITestFormPlugin_2", "isc-iscb-platform-formplugin"));
		}
	}

	private void executeTest() {
		// Unpublished APIs run in-process; published ones go over HTTP, logging either success or
		// the failure before rethrowing it.
		if (D.x(this.getPageCache().get(NOT_PUBLISH))) {
			this.fakeInvokeWebApi();
		}
		else {
			try {
				this.invokeWebApi();
				this.recordLogs(null);
			} catch (Exception e) {
				this.recordLogs(e);
				throw e;
			}
		}
	}

	private void fakeInvokeWebApi() {
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			// The request context is switched to the proxy user for the local call and put back in
			// finally; the restore runs only when the switch returned a context.
			new_rc = ContextUtil.restoreAndGetContext(current,
					D.s(this.getModel().getValue("proxy_user_id")));
			this.invokeLocal();
		} catch (Exception e) {
			// Errors are logged and shown here rather than rethrown, so executeOperation still
			// goes on to cache the passwords.
			this.recordLogs(e);
			FormOpener.showErrorMessage(this.getView(), e);
			return;
		} finally {
			if (new_rc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}

	}

	private void invokeLocal() {

		String url = D.s(this.getPageCache().get("initUrl"));
		// Any query string is dropped from the initial URL, e.g. "/api/x?a=1" becomes "/api/x";
		// the caller number, null when no caller is chosen, is passed as the only query parameter
		// instead.
		if (url.contains("?")) {
			url = url.substring(0, url.indexOf('?'));
		}
		DynamicObject caller = (DynamicObject) this.getModel().getValue("caller");
		String callerNum = null;
		if (caller != null) {
			callerNum = caller.getString("number");
		}

		WebApiContext ctx = new WebApiContext();
		ctx.setRequestURL(url);
		Map<String, Object> queryString = new HashMap<>(1);
		queryString.put("caller", callerNum);
		ctx.setQueryString(queryString);
		CodeEdit input = getView().getControl("input");
		try {
			// A body that fastjson can't parse as a JSON object is logged and reported as a format
			// error, and the dispatch is skipped.
			ctx.setData(JSON.parseObject(D.s(this.getInputParams(input))));
		} catch (Exception e) {
			this.recordLogs(e);
			FormOpener.showErrorMessage(this.getView(),
					String.format(ResManager.loadKDString("参数格式异常:%s", "APITestFormPlugin_9", "isc-iscb-platform-formplugin"),
							e.getMessage()),
					ShowStackTraceUtil.getErrorMsg(e));
			return;
		}

		ApiResult result = new CommonApiDispatcher().doMicroService(ctx);
		if (result.getSuccess()) {
			// The reply is pretty-printed with null map values kept, and its tabs are replaced by
			// four spaces.
			String rt = JSON
					.toJSONString(
							result.getData(), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
					.replaceAll("\t", "    ");

			CodeEdit output = getView().getControl("output");
			output.setText(rt);
			this.getView().updateView();
			this.recordLogs(null);
		}
		else {
			CodeEdit output = getView().getControl("output");
			// On failure the dispatcher's message is shown as the output and logged as an error.
			output.setText(result.getMessage());
			this.recordLogs(new IscBizException(result.getMessage()));
		}
		this.getView().updateView();
	}

	private String getInputParams(CodeEdit input) {
		String inputParams;
		// A null editor text falls back to the cached body; otherwise the text becomes the new
		// cached body.
		if (input.getText() == null) {
			inputParams = this.getPageCache().get(INPUT_CACHE);
		}
		else {
			inputParams = input.getText();
			this.getPageCache().put(INPUT_CACHE, inputParams);
		}
		return inputParams;
	}

	private void invokeWebApi() {
		// Posts to URL_TAG, the untruncated or user-edited address, with the token in an
		// access_token header.
		String url = D.s(this.getModel().getValue(URL_TAG));
		Map<String, Object> header = new HashMap<>();
		header.put(ACCESS_TOKEN, this.getAccessToken());
		CodeEdit input = getView().getControl("input");
		String param = D.s(this.getInputParams(input));
		HttpConnectionDecorator httpConnectionDecorator = new HttpConnectionDecorator(new HashMap<String, String>(),
				header);
		Reader result = NetUtil.httpPost(url, param, "UTF-8", httpConnectionDecorator);
		String readText = NetUtil.readText(result);
		// The reply is parsed as a map before pretty-printing, so it is expected to be a JSON
		// object.
		Object txtObj = SerializationUtils.fromJsonString(readText, Map.class);
		String rt = JSON
				.toJSONString(
						txtObj, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue)
				.replaceAll("\t", "    ");

		CodeEdit output = getView().getControl("output");
		output.setText(rt);
		this.getView().updateView();
	}

	private String getAccessToken() {
		String userId = D.s(this.getModel().getValue("proxy_user_id"));
		// Login info is built from the database link named by link_id and the proxy user's header
		// record, and the current domain URL is added as ierp_server_url.
		DynamicObject user = BusinessDataServiceHelper.loadHead(userId,
				EntityMetadataCache.getDataEntityType("bos_user"));
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		DynamicObject link = getLink(params);
		Map<String, String> loginInfo = ConnectorUtil.getThirdLoginInfo(link, user);
		loginInfo.put("ierp_server_url", UrlService.getDomainContextUrl());
		// When the connector requires a password, the proxy password is sent with logintype "2"; a
		// null password fails the assertion.
		if (ConnectorUtil.passwordRequired()) {
			String userPwd = D.s(this.getModel().getValue("proxy_user_pwd"));
			Assert.notNull(userPwd, ResManager.loadKDString("请填写代理用户密码后再进行测试。", "APITestFormPlugin_4",
					"isc-iscb-platform-formplugin"));
			loginInfo.put("password", userPwd);
			loginInfo.put("logintype", "2");
		}
		return ConnectorCallback.getAccessToken(loginInfo);
	}

	private void recordLogs(Throwable err) {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String type = D.s(params.get("apiEntityType"));
		// Failures to save the log are only warned about, so they do not replace the test's own
		// result.
		try {
			DynamicObject opLog = BusinessDataServiceHelper.newDynamicObject("isc_operation_log");
			opLog.set("number", params.get("apiNumber"));
			opLog.set("name", params.get("name"));
			opLog.set("schemaid", params.get("apiPkValue"));
			if (err == null) {
				opLog.set("desc",
						ResManager.loadKDString("测试成功", "APITestFormPlugin_5",
								"isc-iscb-platform-formplugin"));
			}
			else {
				// The error text is the cascaded message, trimmed by StringUtil.trim to 800.
				opLog.set("desc", String.format(
						ResManager.loadKDString("测试失败：原因%s", "APITestFormPlugin_10", "isc-iscb-platform-formplugin"),
						StringUtil.trim(StringUtil.getCascadeMessage(err), 800)));
			}
			opLog.set("type", type);
			opLog.set("creator", RequestContext.get().getCurrUserId());
			opLog.set("created_time", new Timestamp(System.currentTimeMillis()));
			opLog.set("operation_code", "test");
			SaveServiceHelper.save(new DynamicObject[] { opLog });
		} catch (Exception e) {
			LOG.warn("记录API测试操作日志失败，操作：测试，实体：+" + type + ", 原因：" + StringUtil.getCascadeMessage(e), e);
		}
	}

}
