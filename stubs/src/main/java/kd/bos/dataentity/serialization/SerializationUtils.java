package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Stand-in for the Cosmic platform's JSON serialization, on json-lib. */
public class SerializationUtils {
	public static String toJsonString(Object o) {
		if (o == null) {
			return "null";
		}
		if (o instanceof Collection || o.getClass().isArray()) {
			return JSONArray.fromObject(o).toString();
		}
		if (o instanceof Number || o instanceof Boolean) {
			return o.toString();
		}
		if (o instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return sb.append('"').toString();
		}
		return JSONObject.fromObject(o).toString();
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<T> cls) {
		if (json == null) {
			return null;
		}
		if (Map.class.isAssignableFrom(cls)) {
			return (T) JSONObject.fromObject(json);
		}
		if (List.class.isAssignableFrom(cls) || Collection.class.isAssignableFrom(cls)) {
			return (T) JSONArray.fromObject(json);
		}
		if (cls == String.class) {
			return (T) json;
		}
		return (T) JSONObject.toBean(JSONObject.fromObject(json), cls);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
		List<T> list = new ArrayList<>();
		for (Object o : JSONArray.fromObject(json)) {
			list.add(o instanceof JSONObject && !Map.class.isAssignableFrom(cls)
					? (T) JSONObject.toBean((JSONObject) o, cls) : (T) o);
		}
		return list;
	}
}
