package kd.bos.form;

import java.util.Map;

/** Stand-in for the Cosmic platform's page cache: texts by key kept for a form's page. */
public interface IPageCache {
	String get(String key);

	void put(Map<String, String> values);

	Map<String, String> getAll();
}
