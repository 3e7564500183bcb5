/*
 * Adds two row actions and a permission gate to the list of isc_buildmeta records. "view_form" and
 * "build" each act only when exactly one row passed the operation. view_form opens the bill list
 * of the generated form once the record's status is no longer "new". build turns the record into a
 * FormMetaDefine, saves it through FormMetaDesign, writes the resulting form id and status
 * "success" back to the record, and refreshes the list. afterCreateNewData hides the editing
 * buttons when FormMetaDefineUtil.hasPermission fails or SystemContext reports a production
 * environment.
 */
package kd.isc.iscb.formplugin.tools.meta;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefine;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefineUtil;
import kd.isc.iscb.platform.core.meta.build.FormMetaDesign;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

public class IscBuildMetaDataListPlugin extends AbstractListPlugin {
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			String operateKey = oper.getOperateKey();
			if (operateKey.equals("view_form")) { // 查看表单

				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				// An empty selection also lands here and shows the one-row tip, unlike build,
				// which returns quietly when nothing succeeded.
				if (successPkIds.size() != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。",
							"IscBuildMetaDataListPlugin_0", "isc-iscb-platform-formplugin", new Object[] {}));
					return;
				} else {
					showForm(successPkIds);
				}
			}else if("build".equals(operateKey)) {
				List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
				if (successPkIds.isEmpty()) {
					return;
				} else if (successPkIds.size() != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。",
							"IscBuildMetaDataListPlugin_0", "isc-iscb-platform-formplugin", new Object[] {}));
					return;
				} else {
					build(successPkIds);
				}
			}
		}
		
	}
	
	private void showForm(List<Object> successPkIds) {
		try {
			// Any exception thrown while loading the record or opening the list is caught and
			// shown as an error message on the list view.
			final DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle("isc_buildmeta",new QFilter[] {new QFilter("id", "=", D.l(successPkIds.get(0)))});
			if("new".equals(dataEntity.get("status"))) {
				this.getView().showTipNotification(ResManager.loadKDString("当前元数据还未生成。", "IscBuildMetaDataListPlugin_1", "isc-iscb-platform-formplugin", new Object[] {}));
				return;
			}else {
				String form = D.s(dataEntity.get("number"));
		        FormOpener.openExistedBillList(this, form, null);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}
	
	private void build(List<Object> successPkIds) {
		final DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle("isc_buildmeta", new QFilter[] {
				new QFilter("id", "=", D.l(successPkIds.get(0))) });
		// The bizapp check sits outside the try block, so its KDBizException reaches the framework
		// rather than FormOpener.showErrorMessage.
		if (dataEntity.get("bizapp") == null) {
			throw new KDBizException(ResManager.loadKDString("所属应用不允许为空。", "IscBuildMetaDataListPlugin_2", "isc-iscb-platform-formplugin", new Object[] {}));
		}
		try {
			final FormMetaDefine formConfig = FormMetaDefineUtil.newFormMetaDefine(dataEntity);
			final String formId = dataEntity.getString("entityid");
			FormMetaDesign design = new FormMetaDesign(formConfig);
			// The list is refreshed only after the build overload has saved the record, so the new
			// status and entityid show up in it.
			this.build(dataEntity,formId,design);
			this.getView().invokeOperation("refresh");
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
		
	}
	
	private void build(DynamicObject dataEntity,String formId,FormMetaDesign design) {
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		// When no runtime form exists for the stored entityid, a null id is passed to design.save.
		// Only a non-null formid in its result overwrites entityid, so the existing id is
		// otherwise kept.
		if (formMeta == null) {
			formId = null;
		}
		Map<String, Object> result = design.save(formId);
		if (D.s(result.get("formid")) != null) {
			dataEntity.set("entityid", D.s(result.get("formid")));
		}
		// Status becomes "success" whenever save returns without throwing, and that is what later
		// lets showForm open the list instead of showing the not-generated tip.
		dataEntity.set("status", "success");
		SaveServiceHelper.save(new DynamicObject[] { dataEntity });
		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IscBuildMetaDataListPlugin_3", "isc-iscb-platform-formplugin", new Object[] {}));
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		if (!FormMetaDefineUtil.hasPermission() || SystemContext.isProcEnv()) {
			this.getView().setVisible(false, "copy", "new", "build", "delete");
			this.getView().showTipNotification(ResManager.loadKDString("仅私有云且非生产环境允许新建集成中间表。", "IscBuildMetaDataListPlugin_5", "isc-iscb-platform-formplugin", new Object[] {}));
		}
	}
	
}
