/*
 * Backs the edit form for a timer that calls an API. Clicks on the script button, the user field
 * and the cron field each open a dialog, and closedCallBack copies that dialog's result back into
 * the model by its action id. Changing the interval rebuilds the cron expression from the start
 * time. Save checks the time range. Enable and disable register or remove the timer trigger keyed
 * by the saved record id, so the record must be saved before either one works.
 */
package kd.isc.iscb.formplugin.apic;

import java.sql.Timestamp;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.isc.iscb.formplugin.mq.AbstractMqFormPlugin;
import kd.isc.iscb.formplugin.util.ArtificialF7Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil;
import kd.isc.iscb.platform.core.api.TimerParam;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.util.TimerJobUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class CallApiByTimerFormPlugin extends AbstractMqFormPlugin {
    private static final String END_TIME = "end_time";
    private static final String START_TIME = "start_time";
    private static final String CRON_EXPR = "cron_expr";
    private static final String REMARK = "remark";
    private static final String EDIT_SCRIPT_BTN = "edit_script_btn";
    private static final String FORMAT_SCRIPT = "format_script";
    private static final String FORMAT_SCRIPT_TAG = "format_script_tag";
    private static final String INTERVAL = "interval";
    private static final String EXE_JOB_USER = "exe_job_user";
    private static final String BOS_USER = "bos_user";
    private static final String USER_SELECT = "user_select";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these three keys routes their clicks into click(), which opens the matching
        // dialog.
        this.addClickListeners(EDIT_SCRIPT_BTN, EXE_JOB_USER, CRON_EXPR);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Clears the dirty flag after the base binding, so values filled in while the form loads
        // do not count as unsaved user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // This action id is the one click() passes to showEditor, so this branch handles the
        // script editor's result.
        if ("get_timer_script".equals(e.getActionId())) {
            Map<String, Object> params = (Map<String, Object>) e.getReturnData();
            if (params != null) {
                // A "new_tab" result means the editor asked to continue in a tab; its own caption
                // and action id are passed on, and the model is not touched.
                if ("new_tab".equals(params.get("operate"))) {
                    String caption = (String) params.get("caption");
                    String actionId = (String) params.get("actionId");
                    ScriptCommonUtil.showTabEditor(this, caption, params, actionId);
                } else {
                    // The fields are unpacked the same way click() packed them: the editor's
                    // remark goes to FORMAT_SCRIPT and its script to FORMAT_SCRIPT_TAG.
                    getModel().setValue(FORMAT_SCRIPT, params.get(REMARK));
                    getModel().setValue(FORMAT_SCRIPT_TAG, params.get("script"));
                    this.getView().updateView();
                }
            }
        } else if (USER_SELECT.equals(e.getActionId())) {
            // The return data is the row selection from the user list that showPersonForm opened.
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) e.getReturnData();
            ArtificialF7Util.setValue(getView(), lsrc, EXE_JOB_USER);
        } else if (CRON_EXPR.equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            // If the cron dialog returns nothing, the current expression is kept.
            if (returnData == null) {
                return;
            }
            getModel().setValue(CRON_EXPR, ((Map<String, Object>) returnData).get(CRON_EXPR));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        if (src instanceof Control) {
            Control srcControl = (Control) src;
            if (EDIT_SCRIPT_BTN.equals(srcControl.getKey())) {
                HashMap<String, Object> params = new HashMap<>();
                params.put(REMARK, getModel().getValue(FORMAT_SCRIPT));
                params.put("script", getModel().getValue(FORMAT_SCRIPT_TAG));
                params.put("field", FORMAT_SCRIPT);

                // The entity id and the record id go along with the script, so the editor knows
                // which record it is editing.
                params.put("plugin_name", this.getView().getEntityId());
                params.put("id", this.getView().getModel().getValue("id"));

                ScriptCommonUtil.showEditor(this, ResManager.loadKDString("脚本编辑",
                        "CallApiByTimerFormPlugin_0", "isc-iscb-platform-formplugin",
                        new Object[0]), params, "get_timer_script");
            } else if (EXE_JOB_USER.equals(srcControl.getKey())) {
                showPersonForm();
            } else if (CRON_EXPR.equals(srcControl.getKey())) {
                Map<String, Object> params = new HashMap<>(1);
                params.put(CRON_EXPR, getModel().getValue(CRON_EXPR));
                // The cron dialog gets the time window as Timestamps converted by D.t, along with
                // the current expression.
                params.put(END_TIME, D.t(getModel().getValue(END_TIME)));
                params.put(START_TIME, D.t(getModel().getValue(START_TIME)));
                FormOpener.showForm(this, "isc_cron_expression", "", params, CRON_EXPR);
            }
        }
    }

    private void showPersonForm() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(BOS_USER, false, 0);
        parameter.setCloseCallBack(new CloseCallBack(this, USER_SELECT));
        String user = (String) getModel().getValue(EXE_JOB_USER);
        // The field stores a user number, so it is turned into an id to preselect the current user
        // in the list.
        parameter.setSelectedRow(TimerJobUtil.getUserIdByNumber(user));
        this.getView().showForm(parameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        if (INTERVAL.equals(property.getName())) {
            // Only the first entry of the change set is read, so this assumes a single-row change.
            String interval = (String) e.getChangeSet()[0].getNewValue();
            // An interval other than "0" overwrites the cron expression with one built from the
            // interval and the start time span.
            if (!"0".equals(interval)) {
                TimeSpan ts = getTimeSpan();
                this.getModel().setValue(CRON_EXPR, DataCopyTaskUtil.buildCron(interval, ts));
            }
            // Only interval "0" leaves the cron field editable. For example, choosing "0" keeps
            // the existing expression and unlocks it, while any other value locks it after
            // regenerating it.
            getView().setEnable("0".equals(interval), CRON_EXPR);
        }
    }

    private TimeSpan getTimeSpan() {
        Date start = (Date) getModel().getValue(START_TIME);
        if (start == null) {
            // With no start time set, the span is based on now minus 86,400,000 ms (24 × 3600 ×
            // 1000), which is one day and fits in int arithmetic.
            start = new Timestamp(System.currentTimeMillis() - 24 * 3600 * 1000);
        }
        return DataCopyTaskUtil.getTimeSpan(start.getTime());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // An exception from any check cancels the operation and shows it as an error message, so
        // nothing is saved or scheduled.
        try {
            if ("save".equalsIgnoreCase(operationKey)) {
                checkTimeField();
                // The base class check is given this form's entity name.
                checkEnable("isc_call_api_by_timer", args);
            } else if ("enable".equalsIgnoreCase(operationKey) || "disable".equalsIgnoreCase(operationKey)) {
                handleSchedule(operationKey);
            }
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void checkTimeField() {
        Timestamp startTime = D.t(getModel().getValue(START_TIME));
        Timestamp endTime = D.t(getModel().getValue(END_TIME));
        // The comparison is strict, so equal start and end times pass.
        if (endTime.before(startTime)) {
            throw new IscBizException(ResManager.loadKDString("结束时间要大于开始时间",
                    "CallApiByTimerFormPlugin_1", "isc-iscb-platform-formplugin",
                    new Object[0]));
        }
    }

    private void handleSchedule(String operationKey) {
        long id = D.l(getModel().getValue("id"));
        // A non-positive id means the record was never saved, and the trigger has no key to be
        // stored under.
        if (id <= 0) {
            throw new IscBizException(ResManager.loadKDString("请先保存数据",
                    "CallApiByTimerFormPlugin_2", "isc-iscb-platform-formplugin",
                    new Object[0]));
        }
        if ("enable".equalsIgnoreCase(operationKey)) {
            innerHandleEnable(id);
        } else {
            // Disable removes the trigger using the record id as a string.
            ApiTimerTriggerUtil.disableTrigger(D.s(id));
        }
    }

    private void innerHandleEnable(long id) {
        Timestamp startTime = D.t(getModel().getValue(START_TIME));
        Timestamp endTime = D.t(getModel().getValue(END_TIME));
        String interval = D.s(getModel().getValue(INTERVAL));
        String cronExpr = D.s(getModel().getValue(CRON_EXPR));
        // The trigger takes the cron expression, time window and interval from the current model
        // values, which may differ from what was last saved.
        TimerParam timerParam = new TimerParam(cronExpr, startTime, endTime, interval);

        // The trigger is registered under the record id, with the record name and the executing
        // user's number.
        ApiTimerTriggerUtil.enableTrigger(D.s(id), D.s(getModel().getValue("name")),
                D.s(getModel().getValue(EXE_JOB_USER)), timerParam);
    }

    @Override
    protected void disableStatus(DynamicObject entity) {
        // When the base class disables a record, its trigger is removed using the entity's primary
        // key as a string.
        ApiTimerTriggerUtil.disableTrigger(D.s(entity.getPkValue()));
    }
}
