package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** Stand-in for the Cosmic platform's page cache: a plain map of texts, for the caller to hand in. */
public class PageCache implements IPageCache {
	private final Map<String, String> values = new HashMap<>();

	@Override
	public String get(String key) {
		return values.get(key);
	}

	@Override
	public void put(Map<String, String> map) {
		values.putAll(map);
	}

	@Override
	public Map<String, String> getAll() {
		return new HashMap<>(values);
	}
}
