package kd.bos.form.control;

/** Stand-in for the Cosmic platform's label control: keeps its text. */
public class Label extends Control {
	private String text;

	public Label(String key) {
		super(key);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
