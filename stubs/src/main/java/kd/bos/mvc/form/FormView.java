package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/** Stand-in for the Cosmic platform's form view: a plain view that keeps what is shown on it, for the caller to hand in. */
public class FormView implements IFormView {
	/** Each message shown, as {message, detail}. */
	public final List<String[]> messages = new ArrayList<>();

	@Override
	public void showMessage(String msg) {
		messages.add(new String[] { msg, null });
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes type) {
		messages.add(new String[] { msg, detail });
	}
}
