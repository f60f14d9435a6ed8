package kd.bos.exception;

import java.text.MessageFormat;

/** Stand-in for the Cosmic platform's exception: an error code whose message is formatted with the arguments. */
public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(ErrorCode code, Object... args) {
		super(format(code, args));
		this.errorCode = code;
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(format(code, args), cause);
		this.errorCode = code;
	}

	private static String format(ErrorCode code, Object... args) {
		String msg = code == null ? null : code.getMessage();
		return msg != null && args != null && args.length > 0 ? MessageFormat.format(msg, args) : msg;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
