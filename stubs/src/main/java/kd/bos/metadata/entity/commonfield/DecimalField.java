// Stand-in for the host platform: decimal field metadata.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

import kd.bos.metadata.entity.EntityItem;

public class DecimalField extends EntityItem<BigDecimal> {
}
