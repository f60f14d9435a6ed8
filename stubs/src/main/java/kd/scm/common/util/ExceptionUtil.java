package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Stand-in for the SCM common library's exception helper. */
public class ExceptionUtil {
	public static String getStackTrace(Throwable e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
