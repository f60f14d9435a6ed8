/*
 * Contract for adding a product to the mall cart by id, by id with a quantity, or by number and
 * source, plus default methods that total the current user's cart quantity.
 */
package kd.scm.mal.common.addcart;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 加入商城购物车
 * 
 */
public interface MalAddToCartService {
	/**
	 * 通过商品ID加入购物车
	 * 
	 * @param pkid
	 *            商品ID
	 * @return addStatus
	 */
	boolean addCart(Long pkid);

	/**
	 * 通过商品ID加借助参数加入购物车
	 * 
	 * @param pkid
	 *            商品ID
	 * @param addqty
	 *            商品数量
	 * @return addStatus
	 */
	boolean addCart(Long pkid, BigDecimal addqty);

	/**
	 * 通过商品编号和来源加入购物车
	 * 
	 * @param number
	 *            商品编号
	 * @param source
	 *            商品来源
	 * @return addStatus
	 */
	boolean addCart(String number, String source);

	/**
	 * 获得购物车商品数量
	 * 
	 * @return BigDecimal
	 */
	default BigDecimal getShopCartNum() {
		BigDecimal cartNo = BigDecimal.ZERO;
		Long userId = RequestContext.get().getCurrUserId();
		// Sums the qty of the current user's rows whose org is 0 or the request's current org. For
		// example, rows of 2.00 and 1.50 give 3.5 after stripTrailingZeros, and no rows give 0.
		QFilter filter = new QFilter("person", "=", userId);
		QFilter orgFilter = new QFilter("org", "=", 0L);
		orgFilter.or(new QFilter("org", "=", RequestContext.get().getOrgId()));
		filter.and(orgFilter);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("mal_shopcartbill", "id,qty",
				new QFilter[] { filter });
		if (null != dyoCol && dyoCol.size() > 0) {
			for (DynamicObject dyo : dyoCol) {
				cartNo = cartNo.add(dyo.getBigDecimal("qty"));
			}
		}
		return cartNo.stripTrailingZeros();
	}

	/**
	 * 获得购物车商品数量
	 * 
	 * @return BigDecimal
	 */
	default BigDecimal getShopCartNum(Long org) {
		BigDecimal cartNo = BigDecimal.ZERO;
		Long userId = RequestContext.get().getCurrUserId();
		// Same sum as getShopCartNum(), but for the given org instead of the request's current
		// org.
		QFilter filter = new QFilter("person", "=", userId);
		QFilter orgFilter = new QFilter("org", "=", 0L);
		orgFilter.or(new QFilter("org", "=", org));
		filter.and(orgFilter);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("mal_shopcartbill", "id,qty",
				new QFilter[] { filter });
		if (null != dyoCol && dyoCol.size() > 0) {
			for (DynamicObject dyo : dyoCol) {
				cartNo = cartNo.add(dyo.getBigDecimal("qty"));
			}
		}
		return cartNo.stripTrailingZeros();
	}

}
