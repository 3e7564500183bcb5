/*
 * Drives a portal home page: on creation it shows or hides a new-feature card and a solution card,
 * and after binding it shows a license-expiry tip when the tenant license ends within 30 days. It
 * listens to the navigation tree, the tab control and an optional float menu. Selecting the
 * tabpageap or tabpageap1 tab loads its embedded form once per page, tracked by a flag in the page
 * cache. The float menu's refresh item reloads the monitor form on every click. One tree node
 * opens a configured developer portal URL.
 */
package kd.isc.formplugin.plugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.solution.PublicResourceUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 门户首页插件。
 *
 */
public class ApphomeGridPlugin extends AbstractFormPlugin implements TreeMenuClickListener, TabSelectListener{
    private static Log logger = LogFactory.getLog(ApphomeGridPlugin.class);
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Starts visible and is cleared when the remote query reports no rows or fails in any way,
        // so a network error only hides the card and never breaks page creation.
        boolean visibleNewFeature = true;
        try {
            Map<String,Object> param = new HashMap<String,Object>();
            // A page size of 1 is enough because only totalCount is read, not the rows themselves.
            param.put("pageNo", 1);
            param.put("pageSize", 1);
            Map<String,Object> data = PublicResourceUtil.queryDataByGet("kapi/v2/kdec/kdec_eip_resource/kdec_isc_new_feature/query_isc_new_feature",param,1500);
            if (D.i(data.get("totalCount")) <= 0) {visibleNewFeature=false;}
        }catch(Throwable t) {
            logger.warn("首页获取新增特性数据失败，原因是：",t);
            visibleNewFeature = false;
        }

        // The solution card depends only on the UI language, and the new-feature card needs both
        // Chinese and at least one remote record.
        getView().setVisible((RequestContext.get().getLang()== Lang.zh_CN),"flex_card_solution");
        visibleNewFeature = (RequestContext.get().getLang()== Lang.zh_CN) && visibleNewFeature;
        getView().setVisible(visibleNewFeature,"flex_new_feature");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        tipLicenseExpireInfo();
    }

    /**
     * 1.初始化显示控件 
     * 2.判断license到期后显示提示内容
     */
    private void tipLicenseExpireInfo() {
        // Reads the tenant from the license cache and decides visibility of the license_flex
        // container on every data bind.
        TenantInfo tenantInfo = LicenseCache.getTenant();
        String expiredDateStr = tenantInfo.getExpiredDate();
        String expiredDateStrX = expiredDateStr;
        // Parses with yyyy-MM-dd and discards the result, so its only effect is that a string that
        // does not begin with such a date raises KDException here; an empty string passes without
        // error.
        string2date(expiredDateStr,"yyyy-MM-dd");
        // A date-only expiry is moved to 23:59:59 of that day, so the license counts as valid for
        // the whole last day; a value that already has a time is used as is.
        if(D.getDateFormat(expiredDateStr).equals("yyyy-MM-dd")){// 只有日期时补全为当天末尾
            expiredDateStrX = expiredDateStr + " 23:59:59";
        }
        long daysBetween = getDaysBetween(expiredDateStrX);
        // Also true for negative values, so an expiry already in the past still shows the tip.
        if(daysBetween<=30){
            // The message takes the tenant group name and the end-of-day expiry string as its two
            // placeholders.
            String tipText = String.format(ResManager.loadKDString("%1$s许可在（%2$s）到期，请尽快续费。", "ApphomeGridPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),tenantInfo.getGroupName(),expiredDateStrX);
            getView().setVisible(Boolean.TRUE, "license_flex");
            Control control= getView().getControl("tip_label");
            if(control instanceof Label){
                Label label = (Label)control;
                label.setText(tipText);
            }
        }else{
            getView().setVisible(Boolean.FALSE, "license_flex");
        }
    }
    /**
     * @param expiredDate yyyy-MM-dd HH:mm:ss
     */
    private long getDaysBetween(String expiredDate){
        // Integer division drops the partial day: an expiry 30.9 days away gives 30 and shows the
        // tip, while 31.2 days gives 31 and hides it.
        return (D.t(expiredDate).getTime() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
    }

    /**
     * 实现日期字符串转日期格式的方法
     * @param pattern yyyy-MM-dd HH:mm:ss
     */
    private Date string2date(String str,String pattern){
        SimpleDateFormat format = null;
        // An empty pattern falls back to the full date-time format.
        if(StringUtils.isNotEmpty(pattern)){
            format = new SimpleDateFormat(pattern);
        }else{
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        Date date = null;
        // An empty input returns null instead of throwing, so only non-empty unparseable text
        // raises KDException.
        if(StringUtils.isNotEmpty(str)){
            try {
                date = format.parse(str);
            } catch (ParseException e) {
                throw new KDException(new ErrorCode("00", "Date Parse Error"), str);
            }
        }
        return date;
    }

    /**
     * @param pattern yyyy-MM-dd HH:mm:ss
     */
    private String date2str(Date date,String pattern){
        // A null date returns null before any formatter is built.
        if(null == date)return null;
        SimpleDateFormat format = null;
        if(StringUtils.isNotEmpty(pattern)){
            format = new SimpleDateFormat(pattern);
        }else{
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        return format.format(date);
    }

    /* (non-Javadoc)
     * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
     */
    @Override
    public void registerListener(EventObject event) {
        //注册树事件
        TreeMenu tree=(TreeMenu)this.getView().getControl("navigationbar");
        // The tree and tab controls are cast directly, while the float menu is registered only
        // when it exists on the form.
        tree.addTreeMenuClickListener(this);
        Tab tab=(Tab)this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        FloatMenu floatMenu = (FloatMenu) this.getControl("floatmenu");
        if(floatMenu != null) {
        	floatMenu.addItemClickListener(this);
        }
    }

    /* (non-Javadoc)
     * @see kd.bos.form.control.events.TreeMenuClickListener#treeMenuClick(kd.bos.form.control.events.TreeNodeEvent)
     */
    @Override
    public void treeMenuClick(TreeNodeEvent treeNodeEvent) {
        String nodeId = D.s(treeNodeEvent.getNodeId());
        // Only this fixed node id is handled; clicks on any other node are ignored.
        if("1660736548527688704".equals(nodeId)) {
            String devPortalUrl = D.s(SystemParamServiceHelper.loadAppParameterFromCache(AppParameterServiceHelper.getAppParam(), "dev_portal_url"));
            if(StringUtils.isEmpty(devPortalUrl)) {
                getView().showTipNotification(ResManager.loadKDString("开发者门户url未配置。请前往系统服务云-配置工具-参数配置-【集成管理系统参数】界面进行开发者门户url配置。", "ApphomeGridPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
                // Cancelling the event after the tip keeps the node click from going any further
                // when no URL is configured.
                treeNodeEvent.setCancel(true);
                return;
            }
            this.getView().openUrl(devPortalUrl);
        }
    }
    /* (non-Javadoc)
     * @see kd.bos.form.control.events.TreeMenuClickListener#treeMenuDoubleClick(kd.bos.form.control.events.TreeNodeEvent)
     */
    @Override
    public void treeMenuDoubleClick(TreeNodeEvent treeNodeEvent) {
        
    }

    @Override
	public void itemClick(ItemClickEvent evt) {
    	String key = evt.getItemKey();
    	if("refresh".equals(key)) {
    		// Refresh always reopens the monitor form in its tab, unlike tabSelected, which opens
    		// it only once.
    		setCurrentTabCard("isc_monitortab_card", "tabpageap");
    	}
	}
	/* (non-Javadoc)
	 * @see kd.bos.form.control.events.TabSelectListener#tabSelected(kd.bos.form.control.events.TabSelectEvent)
	 */
	@Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
		if (tabSelectEvent.getTabKey().equals("tabpageap")) {
			String value = this.getView().getPageCache().get("monitor_page");
			// The page-cache flag makes each tab load its embedded form only on the first
			// selection during this page's life; later selections reuse what was already shown.
			if(value==null) {
				this.getView().getPageCache().put("monitor_page", "monitor_page");
				this.setCurrentTabCard("isc_monitortab_card", "tabpageap");
			}
		}else if(tabSelectEvent.getTabKey().equals("tabpageap1")) {
			String value = this.getView().getPageCache().get("devops_page");
			if(value==null) {
				this.getView().getPageCache().put("devops_page", "devops_page");
				this.setCurrentTabCard("isc_devopstab_card", "tabpageap1");
			}
		}
    }
	/**
	 * Opens formId in view mode inside the container whose key is tabKey, as a child of this page,
	 * stretched to full width.
	 */
	private void setCurrentTabCard(String formId, String tabKey) {
		Map<String,Object> params=new HashMap<String,Object>();
        FormShowParameter param=new FormShowParameter();
        param.setFormId(formId);
        param.setAppId("iscb");
        // The custom parameter map is always empty.
        param.setCustomParams(params);
        param.setParentPageId(this.getView().getPageId());
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(tabKey);
        StyleCss css = new StyleCss();
        css.setWidth("100%");
        param.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(param);
	}
}
