package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** Stand-in for the Cosmic platform's card entry control: keeps the visibility set for each row's child controls. */
public class CardEntry extends Control {
	private final Map<String, Boolean> childVisible = new HashMap<>();

	public CardEntry(String key) {
		super(key);
	}

	public void setChildVisible(boolean visible, int row, String... keys) {
		for (String k : keys) {
			childVisible.put(row + ":" + k, visible);
		}
	}

	/** The visibility set for a row's child, or null where none was set. */
	public Boolean isChildVisible(int row, String key) {
		return childVisible.get(row + ":" + key);
	}
}
