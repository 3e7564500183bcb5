package kd.isc.iscb.formplugin.util;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Text fields that act as a selector (F7): the field keeps the number of the row picked in a list.
 */
public class ArtificialF7Util {

	/** Sets the field to the number of the first selected row; nothing when none was picked. */
	public static void setValue(IFormView view, ListSelectedRowCollection rows, String field) {
		if (rows == null || rows.isEmpty()) {
			return;
		}
		view.getModel().setValue(field, rows.get(0).getNumber());
	}
}
