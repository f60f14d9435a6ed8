package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.Control;

/** Stand-in for the Cosmic platform's form view: the members that the library calls. */
public interface IFormView {
	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	/** The control with this key, or null where the form has none. */
	<T extends Control> T getControl(String key);

	void setVisible(Boolean visible, String... keys);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void showForm(FormShowParameter parameter);
}
