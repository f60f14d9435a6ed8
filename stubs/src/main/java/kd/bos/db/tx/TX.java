package kd.bos.db.tx;

/** Stand-in for the Cosmic platform's transactions. */
public class TX {
	public static TXHandle required() {
		return new TXHandle();
	}

	public static TXHandle requiresNew() {
		return new TXHandle();
	}
}
