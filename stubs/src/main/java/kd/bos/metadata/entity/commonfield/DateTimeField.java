// Stand-in for the host platform: date and time field metadata.
package kd.bos.metadata.entity.commonfield;

import java.util.Date;

import kd.bos.metadata.entity.EntityItem;

public class DateTimeField extends EntityItem<Date> {
}
