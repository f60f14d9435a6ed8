package kd.bos.fulltext;

import java.util.Map;

/** Stand-in for the Cosmic platform's full-text result row: the object's id and the fields asked for. */
public class FTRowData {
	private final String pkId;
	private final Map<String, Object> values;

	public FTRowData(String pkId, Map<String, Object> values) {
		this.pkId = pkId;
		this.values = values;
	}

	public String getPkId() {
		return pkId;
	}

	public Object get(String field) {
		return values.get(field);
	}
}
