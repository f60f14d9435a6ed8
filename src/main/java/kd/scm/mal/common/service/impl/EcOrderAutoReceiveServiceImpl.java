/*
 * Marks delivered purchase-order lines as received by copying each matching line's qty into
 * receiveqty, then saves all the given orders in one call.
 */
package kd.scm.mal.common.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.common.service.EcOrderAutoReceiveService;

/**
 * 采购订单自动收货：已妥投的行按采购订单数量收货
 */
public class EcOrderAutoReceiveServiceImpl implements EcOrderAutoReceiveService {

	@Override
	public void autoReceive(DynamicObject[] purOrders, Set<String> completeEntryIds) {
		for (DynamicObject purOrder : purOrders) {
			for (DynamicObject entry : purOrder.getDynamicObjectCollection("materialentry")) {
				// Lines are matched by their id as text, so the set must hold string ids.
				if (completeEntryIds.contains(entry.getString("id"))) {
					entry.set("receiveqty", entry.getBigDecimal("qty"));
				}
			}
		}
		SaveServiceHelper.save(purOrders);
	}
}
