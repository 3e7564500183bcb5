// Stand-in for the host platform: integer field metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class IntegerField extends EntityItem<Integer> {
}
