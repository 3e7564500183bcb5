// Stand-in for the host platform: base-data (reference) field metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class BasedataField extends EntityItem<Object> {

    private String baseEntityNumber;

    public String getBaseEntityNumber() {
        return baseEntityNumber;
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    /** Settings of the host that the stand-in does not use. */
    public void setViewDetail(boolean viewDetail) {
    }

    public void setCacheLookUpList(boolean cacheLookUpList) {
    }

    public void setIgnoreRefCheck(boolean ignoreRefCheck) {
    }

    public void setBizBasedata(boolean bizBasedata) {
    }
}
