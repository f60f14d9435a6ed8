package kd.scm.mal.common.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电商订单自动收货服务：电商平台通知订单已妥投后，确认其采购订单行收货
 */
public interface EcOrderAutoReceiveService {

	/**
	 * 确认采购订单行收货
	 *
	 * @param purOrders 采购订单
	 * @param completeEntryIds 已妥投的采购订单行ID
	 */
	void autoReceive(DynamicObject[] purOrders, Set<String> completeEntryIds);
}
