package kd.isc.iscb.platform.core.connector;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Record operations and sign-in data of connections.
 */
public class ConnectorUtil {

	public static void save(DynamicObject obj) {
		doBatchAction(new DynamicObject[] { obj }, "save");
	}

	public static void delete(String entity, long id) {
		check(OperationServiceHelper.executeOperate("delete", entity, new Object[] { id }, OperateOption.create()));
	}

	/** Runs the operation on the records (all of one entity); a failure is an error. */
	public static OperationResult doBatchAction(DynamicObject[] objs, String operation) {
		if (objs.length == 0) {
			return new OperationResult();
		}
		String entity = objs[0].getDataEntityType().getName();
		return check(OperationServiceHelper.executeOperate(operation, entity, objs, OperateOption.create()));
	}

	private static OperationResult check(OperationResult result) {
		if (!result.isSuccess()) {
			throw new IscBizException(result.getMessage());
		}
		return result;
	}

	/** The record being saved belongs to the current account. */
	public static void setCurrentAccount(BeforeDoOperationEventArgs e, IDataModel model) {
		if (!e.isCancel()) {
			model.setValue("account", RequestContext.get().getAccountId());
		}
	}

	/**
	 * What the sign-in service needs to issue an access token for the user through the connection
	 * (isc_database_link): the user's number, the connection's app id and account.
	 */
	public static Map<String, String> getThirdLoginInfo(DynamicObject link, DynamicObject user) {
		if (link == null || user == null) {
			throw new IscBizException(ResManager.loadKDString("连接或用户不存在", "ConnectorUtil_0",
					"isc-iscb-platform-core"));
		}
		Map<String, String> info = new HashMap<>();
		info.put("user", user.getString("number"));
		info.put("appid", D.s(link.get("app_id")));
		String account = D.s(link.get("account"));
		info.put("accountId", account == null ? RequestContext.get().getAccountId() : account);
		return info;
	}

	/** Whether signing in for a connection also needs the user's password (tenant setting). */
	public static boolean passwordRequired() {
		return D.x(ContextUtil.getTenantProperty("isc_login_password_required"));
	}
}
