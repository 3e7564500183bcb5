/*
 * Backs the form for message-queue server records. It fills the server-type dropdown from enabled
 * connection types. Before a save it clears the fields that do not apply to the chosen type and
 * rejects duplicate connection settings. It blocks edits while a record is enabled, and it looks
 * up or tears down the queue manager on enable and disable. When a record is saved on the generic
 * form with a type that has its own form, that form is opened in the current page. Custom
 * parameters are kept as a JSON string in custom_config, edited in a popup whose result comes back
 * through closedCallBack.
 */
package kd.isc.iscb.formplugin.mq;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueInitiator;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class MqServerFormPlugin extends AbstractFormPlugin {

    /**
     * Used both as the entity queried for duplicate records and as the form id that marks the
     * generic form.
     */
    private static final String ISC_MQ_SERVER = "isc_mq_server";
    private static final String VHOST = "vhost";
    private static final String BOOTSTRAP_SERVERS = "bootstrap_servers";
    private static final String SERVER_PORT = "server_port";
    private static final String SERVER_IP = "server_ip";
    private static final String USER = "user";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would never receive events from the custom_config
        // control.
        addClickListeners("custom_config");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // If no connection type is enabled, the method returns early and the type combo keeps
        // whatever items it already had.
        DynamicObject[] types = BusinessDataServiceHelper.load("isc_connection_type", "number,name,index", new QFilter[]{new QFilter("enable", "=", "1")});
        if (types.length == 0) {
            return;
        }
        // Sorts ascending by index; for indexes 3 and 1 the comparator returns 2, so the type with
        // index 1 comes first.
        Arrays.sort(types, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return D.i(o1.get("index")) - D.i(o2.get("index"));
            }
        });
        ComboEdit combo = (ComboEdit) this.getView().getControl("type");
        // The default MQ items come first, followed by the items built from the sorted types for
        // MessageQueueServerFactory.
        List<ComboItem> items = InitBindDataUtil.getDefaultMq();
        items.addAll(InitBindDataUtil.getComboItems(types, MessageQueueServerFactory.class));
        combo.setComboItems(items);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if (source instanceof Save) {
            // Validation may cancel the save through e.setCancel, but the current account is still
            // set afterwards.
            validateMQConfig(e);
            ConnectorUtil.setCurrentAccount(e, getModel());
        } else if (source instanceof Modify) {
            // A record whose enable flag is set cannot be modified; the tip shows for 1000 ms and
            // the operation is cancelled.
            if (D.x(getModel().getValue("enable"))) {
                getView().showTipNotification(ResManager.loadKDString("方案启用中，请先禁用后修改。", "MqServerFormPlugin_0", "isc-iscb-platform-formplugin"), 1000);
                e.setCancel(true);
            }
        } else if (source instanceof StatusConvert) {
            StatusConvert convert = (StatusConvert) source;
            long id = D.l(getModel().getValue("id"));
            if ("enable".equals(convert.getOperateKey())) {
                try {
                    // Any exception raised while looking up the manager for this id cancels the
                    // enable and shows the error.
                    MessageQueueManager.get(id);
                } catch (Exception exception) {
                    e.setCancel(true);
                    FormOpener.showErrorMessage(getView(), exception);
                }
            } else if ("disable".equals(convert.getOperateKey())) {
                try {
                    // Listeners are disabled before the manager is removed. A failure is only
                    // reported, and the disable itself is not cancelled.
                    MessageQueueInitiator.disableAllListeners(id);
                    MessageQueueManager.remove(id);
                } catch (Exception exception) {
                    FormOpener.showErrorMessage(getView(), exception);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            String type = D.s(getModel().getValue("type"));
            String formId = DatabaseType.getForm(type);
            // A type whose form is the generic form needs no further form, so the license refresh
            // and the navigation are skipped.
            if (ISC_MQ_SERVER.equals(formId)) {
                return;
            }
            // The cache is refreshed before checkLicense so that the check reads license state
            // taken after this save.
            IscLicenseUtil.refreshCache();
            checkLicense();
            openDetailForm();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        String type, formId;
        if ("type".equals(propName)) {
            type = D.s(getModel().getValue("type"));
            formId = null;
            try {
                // getForm throws when the type's factory class cannot be found. Save is then
                // disabled, and a later successful lookup enables it again.
                formId = DatabaseType.getForm(type);
                this.getView().setEnable(Boolean.TRUE, "bar_save");
            } catch (Exception exception) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("根据消息队列服务工厂类路径未找到该类。：%s如需使用该工厂类，需联系集成云部门人员提供对应部署包。",
                                "MqServerFormPlugin_12", "isc-iscb-platform-formplugin"), exception.getMessage())
                );
                this.getView().setEnable(Boolean.FALSE, "bar_save");
            }
            // When the lookup failed, formId stays null, so the panel is hidden.
            if (ISC_MQ_SERVER.equals(formId)) {
                this.getView().setVisible(Boolean.TRUE, "flexpanelap");
            } else {
                this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
            setCustomParamVisible();
        }
    }

    private void setCustomParamVisible() {
        // If the factory lookup throws, factory stays null and the custom_config visibility is
        // left as it was.
        Object factory = null;
        try {
            String type = D.s(getModel().getValue("type"));
            factory = FactoryManager.get(type);
        } catch (Exception e) {
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("根据消息队列服务工厂类路径未找到该类。：%s如需使用该工厂类，需联系集成云部门人员提供对应部署包。",
                            "MqServerFormPlugin_12", "isc-iscb-platform-formplugin"), e.getMessage())
            );
            this.getView().setEnable(Boolean.FALSE, "bar_save");
        }
        if (factory instanceof MessageQueueServerFactory) {
            MessageQueueServerFactory mqFactory = (MessageQueueServerFactory) factory;
            this.getView().setVisible(mqFactory.supportCustomParam(), "custom_config");
            // Factories without custom-parameter support get custom_config cleared, so a stale
            // JSON string is not saved with the record.
            if (!mqFactory.supportCustomParam()) {
                getModel().setValue("custom_config", null);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("custom_config".equals(c.getKey())) {
            Map<String, Object> config = getConfig();
            Map<String, Object> param = new HashMap<>();
            // The current config is sent pretty-printed; a blank field is sent as an empty JSON
            // object.
            param.put("configuration", Json.toString(config, true));
            param.put("edit", Boolean.TRUE);
            String caption = ResManager.loadKDString("自定义参数配置", "MessageSubscriberFormPlugin_1", "isc-iscb-platform-formplugin");
            // The action id getCustomParam is what closedCallBack matches to pick up the popup's
            // result.
            FormOpener.showForm(this, "isc_param_custom_config", caption, param, "getCustomParam");
        }
    }

    private Map<String, Object> getConfig() {
        String configValue = D.s(getModel().getValue("custom_config"));
        if (StringUtil.isEmpty(configValue)) {
            // A blank field yields an immutable empty map; otherwise the stored JSON is parsed and
            // cast to a map without a check.
            return Collections.emptyMap();
        }
        return (Map<String, Object>) Json.toObject(configValue);
    }

    private Map<String, Object> getDefaultConfig() {
        String type = D.s(getModel().getValue("type"));
        // Unlike setCustomParamVisible, this lets any exception from FactoryManager.get propagate;
        // factories that are not MQ factories yield an empty map.
        Object factory = FactoryManager.get(type);
        if (factory instanceof MessageQueueServerFactory) {
            MessageQueueServerFactory mqFactory = (MessageQueueServerFactory) factory;
            return mqFactory.getDefaultConfig();
        }
        return Collections.emptyMap();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("getCustomParam".equals(evt.getActionId()) && evt.getReturnData() != null) {
            // The returned data is parsed only to check that it is non-empty, and the original
            // string is what gets stored. A null or empty result keeps the previous config.
            Map<String, Object> returnMap = (Map<String, Object>) Json.toObject(evt.getReturnData().toString());
            if (returnMap == null || returnMap.isEmpty()) {
                return;
            }
            getModel().setValue("custom_config", evt.getReturnData());
        }
    }

    private void openDetailForm() {
        String formId = this.getView().getFormShowParameter().getFormId();
        // Navigation happens only from the generic form. The type-specific form opens for the same
        // record id, replacing the current form and keeping the same parent page.
        if (ISC_MQ_SERVER.equals(formId)) {
            BillShowParameter param = new BillShowParameter();
            String type = D.s(getModel().getValue("type"));
            param.setFormId(DatabaseType.getForm(type));
            param.setPkId(getModel().getValue("id"));
            param.getOpenStyle().setShowType(ShowType.InCurrentForm);
            param.setParentPageId(this.getView().getParentView().getPageId());
            this.getView().showForm(param);
        }
    }

    private void validateMQConfig(BeforeDoOperationEventArgs e) {
        String type = D.s(getModel().getValue("type"));
        // Only InternalRabbit skips the license check on save.
        if (!"InternalRabbit".equals(type)) {
            checkLicense();
        }
        String ip = D.s(getModel().getValue(SERVER_IP));
        long port = D.l(getModel().getValue(SERVER_PORT));
        String servers = D.s(getModel().getValue(BOOTSTRAP_SERVERS));
        String vHost = D.s(getModel().getValue(VHOST));
        long id = D.l(getModel().getValue("id"));
        // Excluding the record's own id lets an edited record avoid matching itself. Restricting
        // to the same type keeps, for example, a Kafka record from clashing with a Rabbit one.
        QFilter filter1 = new QFilter("id", "!=", id).and(new QFilter("type", "=", type));
        QFilter filter2 = new QFilter(SERVER_IP, "=", ip);
        QFilter filter3 = new QFilter(SERVER_PORT, "=", port);
        // A blank virtual host is looked up as "/", the value it is stored with.
        QFilter filter4 = new QFilter(VHOST, "=", vHost == null ? "/" : vHost);
        QFilter filter5 = new QFilter(BOOTSTRAP_SERVERS, "=", servers);

        // Every filter already holds the values as entered, so clearing fields that do not apply
        // to the type does not change the duplicate queries.
        if ("InternalRabbit".equals(type)) {
            getModel().setValue(SERVER_IP, null);
            getModel().setValue(SERVER_PORT, null);
            getModel().setValue(VHOST, null);
            getModel().setValue(BOOTSTRAP_SERVERS, null);
            //内部RabbitMQ服务器只能有一条，校验同一时刻只有一条
            validateInternalRabbit(e, id, filter1);
        } else if ("ExternalRabbit".equals(type)) {
            // ExternalRabbit counts as a duplicate only when type, IP, port and virtual host all
            // match another record.
            getModel().setValue(BOOTSTRAP_SERVERS, null);
            //检验网络地址
            validateExternalRabbit(e, ip, port, vHost, filter1, filter2, filter3, filter4);
        } else if ("ExternalKafka".equals(type) || "ExternalRocket".equals(type)) {
            getModel().setValue(VHOST, null);
            getModel().setValue(SERVER_IP, null);
            getModel().setValue(SERVER_PORT, null);
            validateOthers(e, servers, ResManager.loadKDString("已存在相同的配置，请检查连接地址!", "MqServerFormPlugin_3", "isc-iscb-platform-formplugin"), filter1, filter5);
        } else if ("ExternalMqs".equals(type)) {
            //外部MQS校验连接地址、用户
            getModel().setValue(VHOST, null);
            getModel().setValue(SERVER_IP, null);
            getModel().setValue(SERVER_PORT, null);
            // For MQS, the same servers with a different user is allowed.
            String user = D.s(getModel().getValue(USER));
            validateOthers(e, servers, ResManager.loadKDString("已存在相同的配置，请检查连接地址和用户!", "MqServerFormPlugin_4", "isc-iscb-platform-formplugin"), filter1, filter5, new QFilter("user", "=", user));
        }
    }

    /**
     * 校验内部RabbitMQ配置的正确性
     */
    private void validateInternalRabbit(BeforeDoOperationEventArgs e, long id, QFilter... filters) {
        // Any other InternalRabbit record cancels the save, which limits that type to one record.
        boolean exists = QueryServiceHelper.exists(ISC_MQ_SERVER, filters);
        if (exists) {
            getView().showTipNotification(ResManager.loadKDString("已存在服务器类型为内部RabbitMQ的消息队列服务，该类型的消息队列" + "服务只允许存在一个。", "MqServerFormPlugin_5", "isc-iscb-platform-formplugin"), 1500);
            e.setCancel(true);
        } else if (id == 0) {
            // A new record (id 0) is given the fixed id 9999 before it is saved.
            getModel().setValue("id", 9999L);
        }
    }

    private void validateExternalRabbit(BeforeDoOperationEventArgs e, String ip, long port, String vHost, QFilter... filters) {
        // A missing IP, or a port of zero or less, cancels the save before any duplicate query
        // runs.
        if (ip == null || port <= 0) {
            getView().showTipNotification(ResManager.loadKDString("服务器IP、端口不能为空!", "MqServerFormPlugin_6", "isc-iscb-platform-formplugin"), 1500);
            e.setCancel(true);
        } else {
            if (vHost == null) {
                // A null virtual host is stored as "/", which matches the value filter4 looked up.
                getModel().setValue(VHOST, "/");
            }
            boolean exists = QueryServiceHelper.exists(ISC_MQ_SERVER, filters);
            if (exists) {
                getView().showTipNotification(ResManager.loadKDString("已存在相同的配置，请检查服务器IP、端口和虚拟主机!", "MqServerFormPlugin_7", "isc-iscb-platform-formplugin"), 1500);
                e.setCancel(true);
            }
        }
    }

    private void validateOthers(BeforeDoOperationEventArgs e, String servers, String tips, QFilter... filters) {
        // Only a null address is rejected here; the duplicate query runs only when an address is
        // present.
        if (servers == null) {
            getView().showTipNotification(ResManager.loadKDString("连接地址不能为空!", "MqServerFormPlugin_8", "isc-iscb-platform-formplugin"), 1500);
            e.setCancel(true);
        } else {
            boolean exists = QueryServiceHelper.exists(ISC_MQ_SERVER, filters);
            if (exists) {
                getView().showTipNotification(tips, 1500);
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on each data bind, so the license notices show whenever the form is loaded.
        checkLicense();
        setCustomParamVisible();
    }

    private void checkLicense() {
        // An expired license only produces a message and never cancels anything.
        if (IscLicenseUtil.getTenantLicenseInfo().isExpired()) {
            this.getView().showMessage(ResManager.loadKDString("检查到许可失效，请及时续期或者购买许可。", "MqServerFormPlugin_9", "isc-iscb-platform-formplugin"));
        }

        // New records are checked for spare license count, while saved records are checked for a
        // license on their own id.
        if (isAddNew()) {
            if (!IscLicenseUtil.hasUnusedLicenseCount()) {
                this.getView().showMessage(ResManager.loadKDString("当前许可不足，仅新增内部RabbitMQ类型消息队列服务有效，请及时购买许可。", "MqServerFormPlugin_10", "isc-iscb-platform-formplugin"));
            }
        } else {
            long id = D.l(getModel().getValue("id"));
            if (!IscLicenseUtil.mqHasLicense(id)) {
                this.getView().showMessage(ResManager.loadKDString("当前连接没有许可！", "MqServerFormPlugin_11", "isc-iscb-platform-formplugin"));
            }
        }
    }

    private boolean isAddNew() {
        // The form counts as new only when it was opened in ADDNEW status.
        return this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }
}
