package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;

/** Stand-in for the Cosmic platform's form view: a plain view that keeps what is set and shown on it, for the caller to hand in. */
public class FormView implements IFormView {
	/** Each message shown, as {message, detail}. */
	public final List<String[]> messages = new ArrayList<>();
	/** The form's controls by key (the caller puts in those its form has). */
	public final Map<String, Control> controls = new HashMap<>();
	/** The visibility last set for each key. */
	public final Map<String, Boolean> visible = new HashMap<>();
	public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
	/** The forms shown, as the opened forms get their parameters. */
	public final List<FormShowParameter> shownForms = new ArrayList<>();

	public FormView addControl(Control c) {
		controls.put(c.getKey(), c);
		return this;
	}

	@Override
	public void showMessage(String msg) {
		messages.add(new String[] { msg, null });
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes type) {
		messages.add(new String[] { msg, detail });
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public void setVisible(Boolean v, String... keys) {
		for (String k : keys) {
			visible.put(k, v);
		}
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
		controlMetadata.put(key, metadata);
	}

	/** The opened form gets the custom parameters as text, as the host hands them over. */
	@Override
	public void showForm(FormShowParameter parameter) {
		parameter.getCustomParams().replaceAll((k, v) -> v == null ? null : String.valueOf(v));
		shownForms.add(parameter);
	}
}
