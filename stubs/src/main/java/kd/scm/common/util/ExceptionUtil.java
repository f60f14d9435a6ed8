package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the SCM common library's exception helpers. */
public class ExceptionUtil {
	public static String getStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
