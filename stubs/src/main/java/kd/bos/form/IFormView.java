package kd.bos.form;

/** Stand-in for the Cosmic platform's form view: the members that the library calls. */
public interface IFormView {
	void showMessage(String msg);

	void showMessage(String msg, String detail, MessageTypes type);
}
