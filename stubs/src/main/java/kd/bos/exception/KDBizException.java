package kd.bos.exception;

/** Stand-in for the Cosmic platform's business exception. */
public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(new ErrorCode("", message));
	}

	public KDBizException(ErrorCode code, Object... args) {
		super(code, args);
	}
}
