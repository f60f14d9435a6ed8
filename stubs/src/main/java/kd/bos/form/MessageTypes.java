package kd.bos.form;

/** Stand-in for the Cosmic platform's message box types. */
public enum MessageTypes {
	Default, Commit, Warning, Error
}
