package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ShowStackTraceUtil {

	/** The stack trace of the error, causes included. */
	public static String getErrorMsg(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
