package kd.scm.mal.common.aftersale.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.exception.KDBizException;
import kd.scm.common.ecapi.jd.enums.AfterSaleServiceTypeEnum;
import kd.scm.common.ecapi.jd.enums.ComponentExportEnum;

/**
 * 电商平台售后服务基类：各平台实现提交、进度更新及可选的售后方式；平台不支持的操作予以拒绝
 */
public abstract class DefaultAfterSaleService {

	/**
	 * 提交售后申请
	 *
	 * @param malreturnreqDyn 退换货申请单
	 * @return 是否提交成功
	 */
	public abstract Boolean submitAfterSale(DynamicObject malreturnreqDyn);

	/**
	 * 根据退换货申请单包装平台的售后参数
	 *
	 * @param returnReqDyn 退换货申请单
	 * @return 平台的售后参数
	 */
	public abstract Object packageAfterSaleParam(DynamicObject returnReqDyn);

	/**
	 * 更新退换货申请单的售后进度
	 *
	 * @param malreturnreqDyn 退换货申请单
	 */
	public abstract void updateAfterServiceSchedule(DynamicObject malreturnreqDyn);

	/**
	 * 订单商品可选的返回方式
	 *
	 * @param ecOrderId 平台订单号
	 * @param sku 商品编号
	 * @return 返回方式
	 */
	public abstract List<ComponentExportEnum> getComponentExport(String ecOrderId, String sku);

	/**
	 * 取消订单的售后服务单
	 *
	 * @param ecOrderIds 平台订单号
	 * @param serviceIds 服务单号
	 * @return 已取消的服务单号
	 */
	public List<Long> cancelAfterSale(List<String> ecOrderIds, List<String> serviceIds) {
		// Optional operations throw by default. A platform without an override fails with a
		// business error instead of returning an empty result.
		throw unsupported();
	}

	/**
	 * 订单商品可申请的售后类型
	 */
	public List<AfterSaleServiceTypeEnum> getCustomerExpectComp(String ecOrderId, String sku) {
		throw unsupported();
	}

	/**
	 * 订单商品可申请售后的数量
	 */
	public BigDecimal getAvailableNumberComp(String ecOrderId, String sku) {
		throw unsupported();
	}

	/**
	 * 订单的服务单是否可取消
	 *
	 * @return Map<服务单号, 是否可取消>
	 */
	public Map<String, Boolean> canCancelAfterSale(String orderId) {
		throw unsupported();
	}

	/**
	 * 更新退换货申请单视图的服务跟踪列表
	 */
	public void updateAfterSaleTrack(AbstractFormDataModel model, String afservicebillid) {
		throw unsupported();
	}

	/**
	 * 所属电商平台，未指定时为空
	 */
	protected String getSource() {
		// Null means no platform is set; subclasses that depend on the platform override this.
		return null;
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw unsupported()" and
	 * each method visibly ends there.
	 */
	private KDBizException unsupported() {
		return new KDBizException(ResManager.loadKDString("当前电商平台暂不支持该售后操作。", "DefaultAfterSaleService_0",
				"scm-mal-common"));
	}
}
