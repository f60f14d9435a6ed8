/*
 * Adds e-commerce goods to the mall cart by first turning the pbd_mallgoods record into a
 * pmm_prodmanage product with the same id. structureProdObj builds that product only from audited,
 * enabled mall goods. addCart updates the product when one with that id already exists, or saves
 * it as new through saveEcProdToSelfProd, then passes it to doAddCart as a single entry. Lookups
 * by number and source find the product id first and reuse addCart(Long).
 */
package kd.scm.mal.common.addcart.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.MalStatusEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.common.addcart.AbstractMalAddToCart;
import kd.scm.mal.common.addcart.MalAddToCartHelper;

/**
 * 电商商品加入商城购物车
 * 
 */

@Deprecated
public class MalEcAddToCart extends AbstractMalAddToCart {

	/**
	 * 通过商品ID加入购物车
	 * 
	 * @return addStatus
	 */
	@Override
	public boolean addCart(Long pkId) {
		DynamicObject dynamicObject = null;
		// structureProdObj copies the mall goods id into the product, so the first call takes the
		// save path and later calls take the update path, refreshing the product from current mall
		// goods data.
		if (QueryServiceHelper.exists("pmm_prodmanage", pkId)) {
			dynamicObject = structureProdObj(pkId);
			if (dynamicObject != null) {
				SaveServiceHelper.update(new DynamicObject[] { dynamicObject });
			}
		}
		else {
			dynamicObject = saveEcProdToSelfProd(pkId);
		}
		// Null means the mall goods row is missing, not audited or disabled, and nothing is added.
		if (dynamicObject == null) {
			return false;
		}
		return doAddCart(MalAddToCartHelper.getEcGoodsInfo(dynamicObject));
	}

	/**
	 * 通过商品ID加入购物车
	 * 
	 * @return addStatus
	 */
	@Override
	public boolean addCart(Long pkId, BigDecimal addqty) {
		DynamicObject dynamicObject = null;
		if (QueryServiceHelper.exists("pmm_prodmanage", pkId)) {
			dynamicObject = structureProdObj(pkId);
			if (dynamicObject != null) {
				SaveServiceHelper.update(new DynamicObject[] { dynamicObject });
			}
		}
		else {
			dynamicObject = saveEcProdToSelfProd(pkId);
		}
		if (dynamicObject == null) {
			return false;
		}
		return doAddCart(MalAddToCartHelper.getEcGoodsInfo(dynamicObject, addqty));
	}

	/**
	 * @param number
	 *            编号
	 * @param source
	 *            渠道
	 */
	@Override
	public boolean addCart(String number, String source) {
		QFilter sourceFilter = new QFilter("source", "=", source);
		QFilter goodsFilter = new QFilter("number", "=", number);
		// addCart re-reads this id from pbd_mallgoods, so a product with no audited, enabled mall
		// goods row still returns false.
		DynamicObject dyo = getProdDyo(new QFilter[] { sourceFilter, goodsFilter });
		if (dyo == null) {
			return false;
		}
		return addCart(dyo.getLong("id"));
	}

	/**
	 * 保存成自有商品并且获取商品Dingy
	 * 
	 * @param pkId
	 *            商品ID
	 * @return DynamicObject
	 */
	public DynamicObject saveEcProdToSelfProd(Long pkId) {
		DynamicObject prod = structureProdObj(pkId);
		if (prod != null) {
			SaveServiceHelper.save(new DynamicObject[] { prod });
		}
		return prod;
	}

	/**
	 * 构建DynamicObject
	 */
	private DynamicObject structureProdObj(Long pkId) {
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()));
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("id", "=", pkId));
		String selectFields = "id,number,name,mainpic,source,model,group,unitid,brandid";
		DynamicObject ecGoods = QueryServiceHelper.queryOne("pbd_mallgoods", selectFields,
				filters.toArray(new QFilter[0]));
		if (ecGoods == null) {
			return null;
		}
		String source = ecGoods.getString("source");
		DynamicObject prod = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
		// The shared id keeps this product and its mall goods record one-to-one.
		prod.set("id", ecGoods.get("id"));
		prod.set("number", ecGoods.getString("number"));
		prod.set("name", ecGoods.getString("name"));
		prod.set("model", ecGoods.getString("model"));
		prod.set("thumbnail", ecGoods.getString("mainpic"));
		// Supplier, standard, unit and currency come from MalOrderUtil lookups keyed by the goods'
		// source.
		prod.set("supplier", MalOrderUtil.getEcSupplierId(source));
		prod.set("standard_id", MalOrderUtil.getDefualtStandard(source));
		prod.set("unit_id", MalOrderUtil.getEcUnitId(source));
		prod.set("curr_id", MalOrderUtil.getEcCurrencyId(source));
		prod.set("category_id", ecGoods.getLong("group"));
		prod.set("origin", "1");
		prod.set("status", BillStatusEnum.AUDIT.getVal());
		prod.set("enable", "1");
		prod.set("source", source);
		prod.set("mallStatus", MalStatusEnum.B.getVal());
		prod.set("brand_id", ecGoods.getLong("brandid"));
		return prod;
	}
}
