package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Stand-in for the Cosmic platform's JSON serialization, on json-lib (a data object as its fields, references as ids). */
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
		return JSONObject.fromObject(o instanceof DynamicObject ? fields((DynamicObject) o) : o).toString();
	}

	private static Map<String, Object> fields(DynamicObject o) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			Object v = o.peek(p.getName());
			if (v instanceof DynamicObjectCollection) {
				List<Object> rows = new ArrayList<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					rows.add(fields(row));
				}
				v = rows;
			}
			m.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		}
		return m;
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
