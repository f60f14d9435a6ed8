package kd.scm.common.jd.errorcode;

import kd.bos.exception.ErrorCode;

/** Stand-in for the SCM common library's JD API error codes. */
public class JDAPIErrorCode {
	public static final ErrorCode SYS_ERROR = new ErrorCode("SYS_ERROR", "系统异常：{0}");
}
