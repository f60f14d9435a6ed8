/*
 * Supports platform message handling with three independent static helpers. The first trims a sku
 * list to goods already in pbd_mallgoods when the external-search switch is on. The second starts
 * a service flow with the sku list as its only parameter. The third traces platform order numbers
 * through mal_order entries to the pur_order entry ids pushed from them.
 */
package kd.scm.mal.common.ecmessage.msg.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.ServiceFlowServiceHelper;
import kd.scm.common.util.ParamConfigUtil;

/**
 * 电商平台消息工具类
 */
public class EcMessageUtil {

	/** 开关：启用外部商品搜索（平台商品不必同步到商城） */
	private static final String ENABLE_EXTERNAL_SEARCH = "enableexternalsearch";

	/**
	 * 启用外部商品搜索时，只保留已同步到商城的平台商品
	 *
	 * @param skus 平台商品编码
	 * @param platform 电商平台
	 * @return 需要更新的商品编码
	 */
	public static List<String> filterUnsyncWhenEnableExternalSearch(List<String> skus, String platform) {
		// With the switch off, the same list instance comes back unfiltered, so callers get every
		// sku.
		if (!ParamConfigUtil.getCacheBooleanParamConfig(ENABLE_EXTERNAL_SEARCH)) {
			return skus;
		}
		QFilter filter = new QFilter("number", "in", skus).and(new QFilter("source", "=", platform));
		Set<String> synced = new HashSet<>();
		QueryServiceHelper.query("pbd_mallgoods", "number", filter.toArray()).forEach(row -> synced.add(row.getString("number")));
		// Copying first leaves the caller's list unchanged; retainAll keeps input order and
		// duplicates. Example: skus [A, B, A] with only A synced gives [A, A].
		List<String> res = new ArrayList<>(skus);
		res.retainAll(synced);
		return res;
	}

	/**
	 * 启动平台商品更新的服务流程
	 *
	 * @param flowNumber 服务流程编码
	 * @param skus 平台商品编码
	 */
	public static void startServiceFlow(String flowNumber, List<String> skus) {
		ServiceFlowServiceHelper.start(flowNumber, Collections.singletonMap("skus", skus));
	}

	/**
	 * 电商订单对应的采购订单行
	 *
	 * @param ecOrderNos 电商订单号
	 * @param ecEntity 电商订单实体
	 * @param selectFields 电商订单查询字段
	 * @param orderNoField 电商订单号字段
	 * @return 采购订单行ID（由商城订单行下推）
	 */
	public static Set<String> getPurEntryIdsByEcOrderNo(Set<String> ecOrderNos, String ecEntity, String selectFields, String orderNoField) {
		List<Object> ecOrderPks = new ArrayList<>();
		QueryServiceHelper.query(ecEntity, selectFields, new QFilter(orderNoField, "in", ecOrderNos).toArray())
				.forEach(row -> ecOrderPks.add(row.get("id")));
		// Second and third hops: platform order primary keys select mal_order entry rows by their
		// order field, and those entry ids then select pur_order material rows by source entry id.
		List<Object> malEntryIds = new ArrayList<>();
		QueryServiceHelper.query("mal_order", "entryentity.id entryid", new QFilter("entryentity.order", "in", ecOrderPks).toArray())
				.forEach(row -> malEntryIds.add(row.get("entryid")));
		Set<String> res = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("pur_order", "materialentry.id entryid",
				new QFilter("materialentry.srcentryid", "in", malEntryIds).toArray())) {
			res.add(row.getString("entryid"));
		}
		return res;
	}
}
