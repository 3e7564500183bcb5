// Stand-in for the host platform: base-data (reference) field metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {

    private String baseEntityNumber;
    private boolean viewDetail;
    private boolean cacheLookUpList;
    private boolean ignoreRefCheck;
    private boolean bizBasedata;

    public String getBaseEntityNumber() {
        return baseEntityNumber;
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    public void setCacheLookUpList(boolean cacheLookUpList) {
        this.cacheLookUpList = cacheLookUpList;
    }

    public void setIgnoreRefCheck(boolean ignoreRefCheck) {
        this.ignoreRefCheck = ignoreRefCheck;
    }

    public void setBizBasedata(boolean bizBasedata) {
        this.bizBasedata = bizBasedata;
    }
}
