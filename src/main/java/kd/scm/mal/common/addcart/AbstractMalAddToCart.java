/*
 * Shared add-to-cart logic for mall products. Subclasses turn a product into one or more GoodsInfo
 * entries and pass them to doAddCart, which writes the current user's mal_shopcartbill rows and
 * then fires the pmm_ecgoods.pricemonitor event with the product ids. The single-entry path only
 * chooses between updating and creating a row through MalAddToCartHelper. The list path reconciles
 * each organization's cart rows against the product pools to decide which rows to add, update or
 * delete. getProdDyo and getProdPoolDyo supply the rows that subclasses convert into GoodsInfo.
 */
package kd.scm.mal.common.addcart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.mal.common.util.MalProductUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 加入商城购物车抽象类
 * 
 */
@Deprecated
public abstract class AbstractMalAddToCart implements MalAddToCartService
{

	/**
	 * Returns true whenever it reaches the end; a productId that is not numeric makes
	 * Long.parseLong throw, but only after the cart row has been saved.
	 */
	public boolean doAddCart(GoodsInfo goodsInfo) {
		DynamicObject cartDyObject = null;
		if (MalAddToCartHelper.isExistNew(goodsInfo)) {
			cartDyObject = MalAddToCartHelper.upateCartProdNew(goodsInfo);
		}
		else {
			cartDyObject = MalAddToCartHelper.addnewCartProd(goodsInfo);
		}
		SaveServiceHelper.save(cartDyObject.getDataEntityType(), new DynamicObject[] { cartDyObject });

		//触发价格监控
		List<Long> goodsIds = new ArrayList<>(16);
		Map<String, Object> dataMap = new HashMap<>(16);
		goodsIds.add(Long.parseLong(goodsInfo.getProductId()));
		dataMap.put("goodsIds", goodsIds);
		EventServiceHelper.triggerEventSubscribe("pmm_ecgoods.pricemonitor", SerializationUtils.toJsonString(dataMap));

		return true;
	}

	/**
	 * The list must not be empty, because the first entry is read without a check once grouping
	 * finds a single product.
	 */
	public boolean doAddCart(List<GoodsInfo> goodsInfos) {
		DynamicObject cartDyObject = null;
		Set<Long> prodIds = new HashSet<>(1024);
		Map<String, List<GoodsInfo>> goods_infoMap = new HashMap<>(1024);
		for (GoodsInfo info : goodsInfos) {
			prodIds.add(Long.parseLong(info.getProductId()));
			goods_infoMap.computeIfAbsent(info.getProductId(), k -> new ArrayList<>(16)).add(info);
		}
		// 以下按组织判断购物车记录，只针对一个商品：多个商品时逐个商品加购
		if (goods_infoMap.size() > 1) {
			// Each product group is reconciled by its own recursive call, so each group gets its
			// own query, writes and price-monitor event.
			for (List<GoodsInfo> infos : goods_infoMap.values()) {
				doAddCart(infos);
			}
			return true;
		}
		// The first entry decides the branch: org id 0 marks goods visible to every organization.
		boolean isgoodvisible = goodsInfos.get(0).getOrgId() == 0;
		QFilter personFilter = new QFilter("person", "=", RequestContext.get().getCurrUserId());
		QFilter goodsFilter = new QFilter("goods", "in", prodIds);
		DynamicObjectCollection shopCarts = QueryServiceHelper.query("mal_shopcartbill", "id,goods,org",
				new QFilter[] { personFilter, goodsFilter });
		// Maps each cart row's org to that row; if two rows share an org, only the last one read
		// is kept here, while cartIds holds both.
		Map<Long, DynamicObject> ogr_goodsMap = new HashMap<>(1024);
		List<Long> deleteIds = new ArrayList<>(1024);
		List<GoodsInfo> addGoodInfos = new ArrayList<>(1024);
		List<GoodsInfo> updateGoodInfos = new ArrayList<>(1024);
		List<Long> cartIds = new ArrayList<>(1024);
		for (DynamicObject cart : shopCarts) {
			Long orgId = cart.getLong("org");
			cartIds.add(cart.getLong("id"));
			ogr_goodsMap.put(orgId, cart);
		}
		QFilter filter = new QFilter("goods.id", "in", prodIds);
		filter.and(new QFilter("mallstatus", "=",  MallStatusEnum.SOLD.getVal()));
		String selectFields = "goods.id,isgoodvisible,entryentity.orgname";
		List<DynamicObject> prodPools = MalProductUtil.getProdPools(filter.toArray(), selectFields, false);
		// Maps goods id to the orgs of its restricted pools; a cart row whose org is in this set
		// survives the cleanup below.
		Map<Long, Set<Long>> good_orgSet = new HashMap<>(1024);
		for (DynamicObject pool : prodPools) {
			boolean isgoodvisible1 = pool.getBoolean("isgoodvisible");
			Long org = pool.getLong("entryentity.orgname");
			Long goodId = pool.getLong("goods.id");
			if (!isgoodvisible1) {
				Set<Long> orgSet = new HashSet<>(1024);
				if (null != good_orgSet.get(goodId)) {
					orgSet = good_orgSet.get(goodId);
				}
				orgSet.add(org);
				good_orgSet.put(goodId, orgSet);
			}
		}
		Long orgId = RequestContext.get().getOrgId();
		// Visible to all: an existing org-0 row is updated with every entry. Otherwise every
		// existing row for these goods, including org-specific ones, is deleted and fresh rows are
		// added.
		if (isgoodvisible) {
			if (null != ogr_goodsMap.get(0l)) {
				updateGoodInfos.addAll(goodsInfos);
			}
			else {
				if (ogr_goodsMap.size() > 0) {
					deleteIds.addAll(cartIds);
				}
				addGoodInfos.addAll(goodsInfos);
			}
		}
		else {
			// Restricted goods replace an earlier org-0 row: that row is deleted and rows are
			// added for every entry.
			if (null != ogr_goodsMap.get(0l)) {
				deleteIds.add(ogr_goodsMap.get(0l).getLong("id"));
				addGoodInfos.addAll(goodsInfos);
			}
			else {
				// orgIds collects the orgs whose rows must stay: the current org's row, which is
				// updated, and rows of other listed orgs, which are left as they are.
				Set<Long> orgIds = new HashSet<>(1024);
				for (GoodsInfo info : goodsInfos) {
					Long poolOrgId = info.getOrgId();
					if (null != ogr_goodsMap.get(poolOrgId) && poolOrgId.equals(orgId)) {
						updateGoodInfos.add(info);
						orgIds.add(poolOrgId);
						continue;
					}
					else if (null == ogr_goodsMap.get(poolOrgId)) {
						addGoodInfos.add(info);
						continue;
					}
					else {
						orgIds.add(poolOrgId);
						continue;
					}
				}

				// Example: product 5 has entries for orgs 100 and 200, the current org is 100, the
				// existing rows are 1 (org 100) and 2 (org 300), and the restricted pools cover
				// {100, 200}. The loop above updates org 100 and adds org 200; here row 1 is kept
				// because 100 is in orgIds, and row 2 is deleted because 300 is in neither orgIds
				// nor the pool set.
				for (DynamicObject cart : shopCarts) {
					Long carOrgId = cart.getLong("org");
					Long goodsID = cart.getLong("goods");
					long id = cart.getLong("id");
					if (!orgIds.contains(carOrgId)) {
						if (null != good_orgSet.get(goodsID)) {
							Set<Long> orgSet = good_orgSet.get(goodsID);
							if (orgSet.contains(carOrgId)) {
								continue;
							}
							else {
								deleteIds.add(id);
							}
						}
						else {
							deleteIds.add(id);
						}
					}
				}
			}
		}
		if (addGoodInfos.size() > 0) {
			SaveServiceHelper.save(MalAddToCartHelper.addnewCartProd(addGoodInfos).toArray(new DynamicObject[0]));
		}
		if (updateGoodInfos.size() > 0) {
			SaveServiceHelper.save(MalAddToCartHelper.upateCartProdNew(updateGoodInfos).toArray(new DynamicObject[0]));
		}
		if (deleteIds.size() > 0) {
			DeleteServiceHelper.delete(
					BusinessDataServiceHelper.newDynamicObject("mal_shopcartbill").getDataEntityType(),
					deleteIds.toArray());
		}
		//触发价格监控
		List<Long> goodsIds = new ArrayList<>(16);
		Map<String, Object> dataMap = new HashMap<>(16);
		// Every entry adds its id, so a single-product list of three entries sends that id three
		// times.
		for(GoodsInfo goodsInfo : goodsInfos){
			goodsIds.add(Long.parseLong(goodsInfo.getProductId()));
		}
		dataMap.put("goodsIds", goodsIds);
		EventServiceHelper.triggerEventSubscribe("pmm_ecgoods.pricemonitor", SerializationUtils.toJsonString(dataMap));
		return true;
	}

	/**
	 * 获得商品需求DyObject
	 */
	@Deprecated
	public DynamicObject getProdDyo(QFilter[] filters) {
		String selectFields = "id,number,thumbnail,name,description,model,remark,source,supplier,unit,taxrate,curr,price,taxprice,shopprice";
		// Returns the first pmm_prodmanage row that matches all filters, or null when none does.
		return QueryServiceHelper.queryOne("pmm_prodmanage", selectFields, filters);
	}

	/**
	 * 获得商品池需求DyObject集合
	 */
	public List<DynamicObject> getProdPoolDyo(QFilter[] filters) {
		String selectFields = "id poolid,isgoodvisible,mallstatus,entryentity.orgname,protocol.purmode,goods.id id,goods.number number,goods.thumbnail thumbnail,goods.name name,goods.description description,goods.model model,goods.remark remark,goods.source source,goods.supplier supplier,goods.unit unit,goods.taxrate taxrate,goods.curr curr,goods.price,goods.taxprice,goods.shopprice shopprice,taxprice,price";
		List<DynamicObject> prodPools = MalProductUtil.getProdPools(filters, selectFields, false);

		List<DynamicObject> newProdPools = new ArrayList<>(1024);
		Long orgId = RequestContext.get().getOrgId();
		Long pooldId = null;
		// If several restricted pools list the current org, the last one read wins. Example: rows
		// for pool 7 (all orgs) and pool 9 (restricted, current org) set pooldId to 9, so only
		// pool 9's rows are returned; with no such pool, every row is returned.
		for (DynamicObject info : prodPools) {
			boolean isgoodvisible = info.getBoolean("isgoodvisible");
			Long org = info.getLong("entryentity.orgname");
			if (!isgoodvisible && org.equals(orgId)) {
				pooldId = info.getLong("poolid");
			}
		}
		for (DynamicObject info : prodPools) {
			if (null != pooldId) {
				long id = info.getLong("poolid");
				if (id == pooldId.longValue()) {
					newProdPools.add(info);
				}
			}
			else {
				newProdPools.add(info);
			}
		}

		return newProdPools;
	}
}
