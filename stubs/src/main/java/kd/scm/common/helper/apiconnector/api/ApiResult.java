package kd.scm.common.helper.apiconnector.api;

/** Stand-in for the SCM common library's parsed answer of a platform API: success, code, message and result. */
public class ApiResult<T> {
	private Boolean success;
	private String resultCode;
	private String resultMessage;
	private T result;

	public boolean isSuccess() {
		return Boolean.TRUE.equals(success);
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
