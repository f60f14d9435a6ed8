package kd.scm.common.util;

import java.util.Map;

import net.sf.json.JSONObject;

/** Stand-in for the SCM common library's JSON reader (on json-lib): a map, or a bean of the class asked for. */
public class JacksonJsonUtil {
	public static Object fromJson(String json, Class<?> clazz) {
		JSONObject obj = JSONObject.fromObject(json);
		return Map.class.isAssignableFrom(clazz) ? obj : JSONObject.toBean(obj, clazz);
	}
}
