package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Cosmic platform's form data model: keeps the entries' rows set on it. */
public abstract class AbstractFormDataModel {
	/** Each entry's rows, as values by field. */
	public final Map<String, List<Map<String, Object>>> entries = new HashMap<>();

	public void deleteEntryData(String entryKey) {
		entries.remove(entryKey);
	}

	public void batchCreateNewEntryRow(String entryKey, TableValueSetter vs) {
		List<Map<String, Object>> rows = entries.computeIfAbsent(entryKey, k -> new ArrayList<>());
		for (int i = 0; i < vs.getCount(); i++) {
			rows.add(new LinkedHashMap<>(vs.getRow(i)));
		}
	}
}
