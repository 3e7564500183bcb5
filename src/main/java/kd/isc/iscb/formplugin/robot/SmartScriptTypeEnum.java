/*
 * Names the robot records the form plugins use, each constant holding a record number, and
 * resolves that number to the id of the matching "isc_smart_robot" record.
 */
package kd.isc.iscb.formplugin.robot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public enum SmartScriptTypeEnum {
    //下面的值，对应robot单据的number
    DataCopyTransScriptEX("ISCB_DataCopyTransScriptEX"),

    ;

    private String number;

    SmartScriptTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }


    /**
     * Queries the database on every call, loading only the id field of the record whose number
     * matches; returns 0 when no such record exists.
     */
    public long getGaiPromptId(){
        QFilter qFilter = new QFilter("number","=",number);
        DynamicObject object = BusinessDataServiceHelper.loadSingle("isc_smart_robot","id",new QFilter[]{qFilter});
        return object == null ? 0 : object.getLong("id");
    }
}
