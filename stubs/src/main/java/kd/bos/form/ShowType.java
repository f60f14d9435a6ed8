package kd.bos.form;

/** Stand-in for the Cosmic platform's ways of opening a form, each with its number. */
public enum ShowType {
	Modal(0), NonModal(1), MainNewTabPage(2), InContainer(3);

	private final int value;

	ShowType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static ShowType forValue(int value) {
		for (ShowType t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		throw new IllegalArgumentException("ShowType " + value);
	}
}
