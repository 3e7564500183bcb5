// Stand-in for the host platform: check box field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class CheckBoxField extends EntityItem<Boolean> {
}
