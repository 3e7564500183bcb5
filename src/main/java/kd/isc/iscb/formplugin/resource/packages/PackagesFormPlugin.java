/*
 * Drives the resource package form: a new package starts with the number prefix PACKAGE_, and a
 * tip banner is rendered after binding. The choose_res operation opens a modal, multi-select
 * resource picker whose close callback, tagged select_res, feeds the chosen rows into
 * addResources. That method merges the rows into the entryentity grid, refreshing resources
 * already listed and appending new ones until the tenant limit from PackagesUtil is reached.
 * Saving is blocked when the grid is empty or over the limit; otherwise res_count is set to the
 * row count before the save proceeds.
 */
package kd.isc.iscb.formplugin.resource.packages;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;

public class PackagesFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only a prefix is seeded here; the user completes the number.
		getModel().setValue("number", "PACKAGE_");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Html htmlap = getView().getControl("htmlap");
		// 为避免打包后本地资源发生变动导致资源包发生更改，请即时导出资源包。
		String tips = ResManager.loadKDString("为避免打包后本地资源发生变动导致资源包发生更改，请即时导出资源包。",
				"PackagesFormPlugin_3", "isc-iscb-platform-formplugin");
		// The localized tip is wrapped in an inline-styled div because the Html control takes raw
		// markup.
		String html = "<div style=\"background: #E0EEFD;padding: 4px 16px 4px 30px; box-sizing: border-box; width: 100%;"
				+ "font-weight: 400; font-style: normal; font-size: 12px; color: #1890FF; line-height: 40px;\">"
				+ " <p><span>" + tips + "</span></p>" + " </div>";
		htmlap.setConent(html);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String key = oper.getOperateKey();

		if ("save".equals(key)) {
			// The data entity is fetched with true so the entry collection is present and its size
			// reflects the rows currently in the grid.
			int size = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").size();
			if (size == 0) {
				String tips = ResManager.loadKDString("请选择资源", "PackagesFormPlugin_1",
						"isc-iscb-platform-formplugin");
				getView().showTipNotification(tips);
				args.setCancel(Boolean.TRUE);
			} else if (size > PackagesUtil.getPackagesLimit()) {
				String tips = ResManager.loadKDString("最多添加%s个资源", "PackagesFormPlugin_2",
						"isc-iscb-platform-formplugin", PackagesUtil.getPackagesLimit());
				getView().showTipNotification(tips, 10000);
				args.setCancel(Boolean.TRUE);
			} else {
				// res_count is written only when the save passes both checks.
				getModel().setValue("res_count", size);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String key = args.getOperateKey();
		if ("choose_res".equals(key)) {
			showF7();
		}
	}

	private void showF7() {
		ListShowParameter p = new ListShowParameter();
		p.setFormId("isc_resource_f7");
		p.getOpenStyle().setShowType(ShowType.Modal);
		// The picker opens as a modal list with multi-select, permission checks and a title, but
		// without filter panels, at a fixed size of 1200 by 700 pixels.
		p.setF7Style(0);
		p.setMultiSelect(true);
		p.setShowTitle(true);
		p.setHasRight(true);

		StyleCss css = new StyleCss();
		css.setWidth("1200px");
		css.setHeight("700px");
		p.getOpenStyle().setInlineStyleCss(css);
		// The select_res action id is what closedCallBack matches to route the returned rows into
		// addResources.
		p.setCloseCallBack(new CloseCallBack(this, "select_res"));
		p.setShowFilter(false);
		p.setShowQuickFilter(false);
		// The limit is passed to the picker form as a custom parameter.
		p.setCustomParam("limit", PackagesUtil.getPackagesLimit());
		getView().showForm(p);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A null return means the picker closed without a selection, so the grid is left
		// untouched.
		if (returnData == null)
			return;

		if ("select_res".equals(actionId)) {
			ListSelectedRowCollection resourceRefs = (ListSelectedRowCollection) returnData;
			addResources(resourceRefs);
		}
	}

	private void addResources(ListSelectedRowCollection collection) {

		DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		// The existing rows are indexed by full key so that a resource chosen twice updates its
		// row instead of being duplicated.
		Map<String, DynamicObject> objectMap = convertToMap(entries);

		for (ListSelectedRow row : collection) {

			Object resourcesId = row.getPrimaryKeyValue();
			String entity = row.getFormID();
			String key = SolutionUtil.getFullKey(entity, resourcesId);
			DynamicObject existedRes = objectMap.get(key);

			DynamicObject item;
			// A resource already in the grid is refreshed in place and does not count against the
			// limit.
			if (existedRes != null) {
				item = existedRes;
			} else {
				int limit = PackagesUtil.getPackagesLimit();
				// For example, with limit 500 and 498 rows, choosing five new resources adds two;
				// the third new one shows the tip and break stops the loop, so the remaining
				// selections are dropped while the rows added so far are kept.
				if (entries.size() >= limit) {
					// 选择的资源已经达到%1$s条，已经截断，一个资源包只能打包%2$s条资源。
					// 如果您觉得不够，可以用 isc_packages_limit 租户级参数修改配置
					String tips = ResManager.loadKDString(
							"选择的资源已经达到%1$s条，已经截断，一个资源包只能打包%2$s条资源。如果您觉得不够，可以用 isc_packages_limit 租户级参数修改配置",
							"PackagesFormPlugin_4", "isc-iscb-platform-formplugin", limit, limit);
					getView().showTipNotification(tips, 10000);
					break;
				}
				item = entries.addNew();
			}

			// Each selected resource is loaded by primary key and form id to copy its number,
			// name, key and time field into the row.
			DynamicObject res = BusinessDataServiceHelper.loadSingle(resourcesId, entity);
			item.set("res_type", BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype"));
			item.set("res_number", res.getString("number"));
			item.set("res_name", res.getString("name"));
			item.set("res_pk", res.getPkValue());
			// The time field name differs by entity, so SolutionUtil supplies it.
			item.set("res_time", res.get(SolutionUtil.getTimeField(entity)));
		}

		// res_count and the grid are refreshed even when the loop stopped early at the limit.
		getModel().setValue("res_count", entries.size());
		getView().updateView("entryentity");
	}

	private static Map<String, DynamicObject> convertToMap(DynamicObjectCollection entries) {
		Map<String, DynamicObject> map = new LinkedHashMap<>(entries.size());
		for (DynamicObject object : entries) {

			// The key is built from the row's res_type primary key and res_pk, so that it can be
			// looked up with the keys addResources builds from each selected row's form id and
			// primary key.
			String entity = D.s(((DynamicObject) object.get("res_type")).getPkValue());
			String pk = D.s(object.get("res_pk"));
			map.put(SolutionUtil.getFullKey(entity, pk), object);
		}
		return map;
	}
}
