// Stand-in for the host platform: long integer field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class BigIntField extends EntityItem<Long> {
}
