package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

/** Stand-in for the SCM common library's error texts: an operation's messages, a stack trace. */
public class ExceptionUtil {
	public static String getErrorInfoDetails(List<IOperateInfo> infos) {
		StringBuilder sb = new StringBuilder();
		for (IOperateInfo info : infos) {
			sb.append(sb.length() > 0 ? "\n" : "").append(info.getMessage());
		}
		return sb.toString();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
