/*
 * Wraps another auto-receive service and forwards to it only when at least one purchase order is
 * given; otherwise it logs and returns.
 */
package kd.scm.mal.common.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.mal.common.service.EcOrderAutoReceiveService;

/**
 * 电商订单自动收货代理：有采购订单时交给自动收货服务
 */
public class EcOrderAutoReceiceProxy implements EcOrderAutoReceiveService {

	private static final Log logger = LogFactory.getLog(EcOrderAutoReceiceProxy.class);

	private final EcOrderAutoReceiveService service;

	public EcOrderAutoReceiceProxy(EcOrderAutoReceiveService service) {
		this.service = service;
	}

	@Override
	public void autoReceive(DynamicObject[] purOrders, Set<String> completeEntryIds) {
		// Null and empty arrays are handled alike: the wrapped service is not called and nothing
		// is saved.
		if (purOrders == null || purOrders.length == 0) {
			logger.info("@@@EcOrderAutoReceiceProxy无采购订单，不自动收货");
			return;
		}
		service.autoReceive(purOrders, completeEntryIds);
	}
}
