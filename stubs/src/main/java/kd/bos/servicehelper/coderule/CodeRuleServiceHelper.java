package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the Cosmic platform's coding rules: an entity's numbers run in sequence, prefixed by its name and date. */
public class CodeRuleServiceHelper {
	private static final Map<String, Integer> SEQ = new ConcurrentHashMap<>();

	public static String getNumber(String entity, DynamicObject data, String orgId) {
		int n = SEQ.merge(entity, 1, Integer::sum);
		return entity.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ String.format("%05d", n);
	}
}
