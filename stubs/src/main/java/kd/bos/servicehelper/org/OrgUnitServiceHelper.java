package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Stand-in for the Cosmic platform's org unit service: the accounting org above an org, from the stored {@code bos_org}. */
public class OrgUnitServiceHelper {
	/**
	 * The first accounting org ({@code isaccounting}) met from the org itself up its {@code parent}s: {id, number,
	 * name}, or an empty map where there is none. The two flags are not told apart here.
	 */
	public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean flag1, Boolean flag2) {
		Map<String, Object> company = new HashMap<>();
		Set<Object> seen = new HashSet<>();
		DynamicObject org = DataStore.load("bos_org", orgId);
		while (org != null && seen.add(org.getPkValue())) {
			if (org.getBoolean("isaccounting")) {
				company.put("id", org.getPkValue());
				company.put("number", org.getString("number"));
				company.put("name", org.getString("name"));
				break;
			}
			org = DataStore.load("bos_org", org.getRefId("parent"));
		}
		return company;
	}
}
