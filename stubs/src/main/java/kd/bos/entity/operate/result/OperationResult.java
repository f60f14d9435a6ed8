package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Cosmic platform's operation result: the ids that passed and the messages of those that did not. */
public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();
	private String message;
	private boolean success = true;

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public boolean isSuccess() {
		return success && errors.isEmpty();
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	/** Records a refused object's message. */
	public void addError(String msg) {
		errors.add(() -> msg);
		message = msg;
	}
}
