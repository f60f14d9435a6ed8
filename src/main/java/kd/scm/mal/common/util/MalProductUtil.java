/*
 * Static helpers for mall product pages, built on the platform query and business-data services.
 * They read product pool, product management, inventory, cart, address, tax-rate and configuration
 * entities and return filtered numbers, maps or GoodsInfo objects. checkProdStatusAndOrg combines
 * pool listing state, audit status and per-organization visibility into a map with at most one
 * entry; setMsgView passes that map to getIsView, which shows it on a form. The write paths delete
 * the current user's cart rows, save JD goods into pbd_goods, and sync mall goods into
 * pmm_prodmanage through filterNonSyncGoodsIds, getRunningAuthDyos and convertEcGoodsToProdManage.
 * User and organization come from RequestContext on every call, and no mutable state is kept
 * between calls.
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.MalStatusEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.malcore.enums.MallStatusEnum;

import net.sf.json.JSONObject;

/**
 * 商品工具类
 *
 */
public class MalProductUtil {

	private static final Log log = LogFactory.getLog(MalProductUtil.class);

	// 商品详情查询字段
	public static final String DETAILSELECTFEILDS = "id,number,content,guarantee,packinglist,specification,thumbnail,picture1,picture2,picture3,picture4,centralpurtype,supplier.name,shopprice,taxprice,taxrate,source,mallstatus,unit.id,price,name,model,content_tag,specification_tag";

	/**
	 * 校验商品上下架状态
	 *
	 * @param prodIdList
	 *            校验商品id
	 * @return 已上架商品编码
	 */
	public static List<String> checkProdMalStates(List<String> prodIdList) {

		// A product number is kept only if none of its pool rows has mallstatus equal to
		// MallStatusEnum.SOLD's value. Example: rows (P1, other), (P1, SOLD) and (P2, other) give
		// the list [P1, P2] and the remove list [P1], so the result is [P2].
		List<String> prodNumberList = new ArrayList<>(prodIdList.size());
		List<String> removeProdNumbers = new ArrayList<>(prodIdList.size());
		List<Long> prodLongIdList = new ArrayList<>(prodIdList.size());
		// Ids are trimmed before parsing, so " 12 " works, but a non-numeric id throws
		// NumberFormatException before any query runs.
		prodIdList.forEach(id -> {
			prodLongIdList.add(Long.valueOf(id.trim()));
		});
		// The filter is on goods.id, not on the pool id, so one product can match several pool
		// rows; the contains check keeps each number at most once in the result.
		QFilter fiter = new QFilter("goods.id", "in", prodLongIdList);
		DynamicObjectCollection dyoCol = QueryServiceHelper
				.query("pmm_prodpool", "goods.number,mallstatus", new QFilter[] { fiter });
		for (DynamicObject dyo : dyoCol) {
			if (!dyo.getString("mallstatus").equals(MallStatusEnum.SOLD.getVal())
					&& !prodNumberList.contains(dyo.getString("goods.number"))) {
				prodNumberList.add(dyo.getString("goods.number"));
			}
			if (dyo.getString("mallstatus").equals(MallStatusEnum.SOLD.getVal())) {
				removeProdNumbers.add(dyo.getString("goods.number"));
			}
		}
		// removeAll drops every occurrence and runs after the loop, so the order of the rows does
		// not affect the outcome.
		prodNumberList.removeAll(removeProdNumbers);
		return prodNumberList;

	}

   /**
	* 校验商品供应商上下架状态
	*
	* @param prodIdList
	*            校验商品id
	* @return 已上架商品编码
	*/
  public static List<String> checkProdSupplierStates(List<String> prodIdList) {

		// Same scheme as checkProdMalStates, except that the test is on the supplier's mallstatus
		// equal to "B". Any row with that supplier value removes the product number, even if other
		// rows for it passed.
		List<String> prodNumberList = new ArrayList<>(prodIdList.size());
		List<String> removeProdNumbers = new ArrayList<>(prodIdList.size());
		List<Long> prodLongIdList = new ArrayList<>(prodIdList.size());
		prodIdList.forEach(id -> {
			prodLongIdList.add(Long.valueOf(id.trim()));
		});
		// A product appearing in several pool rows under different suppliers can be both added and
		// removed here; the removal wins.
		QFilter fiter = new QFilter("goods.id", "in", prodLongIdList);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_prodpool",
         "goods.number,mallstatus,goods.supplier.mallstatus", new QFilter[]{fiter});
		for (DynamicObject dyo : dyoCol) {
			if (!"B".equals(dyo.getString("goods.supplier.mallstatus"))
							&& !prodNumberList.contains(dyo.getString("goods.number"))) {
				prodNumberList.add(dyo.getString("goods.number"));
			}
			if ("B".equals(dyo.getString("goods.supplier.mallstatus"))) {
				removeProdNumbers.add(dyo.getString("goods.number"));
			}
		}
		prodNumberList.removeAll(removeProdNumbers);
		return prodNumberList;

	}

	/**
	 * 校验商品及供应商上下架状态
	 *
	 * @param prodIdList
	 *            校验商品池id
	 * @return 已上架商品编码+来源
	 */
	public static List<String> checkProdMalStatesWithSource(List<String> prodIdList) {

		// Each key is number + "+" + source, e.g. "P01+2". A key is removed only when a row has
		// pool status SOLD and supplier status "B" at the same time. Any other row adds the key,
		// unless a removal also names it.
		List<String> prodNumberList = new ArrayList<>(prodIdList.size());
		List<Long> idList = new ArrayList<>(prodIdList.size());
		List<String> removeProdNumbers = new ArrayList<>(prodIdList.size());
		for (String str : prodIdList) {
			// Ids are parsed without trimming, unlike the two methods above, so a padded id throws
			// NumberFormatException.
			idList.add(Long.parseLong(str));
		}
		// This filters on the pool row id itself, not on goods.id, so callers must pass
		// pmm_prodpool ids.
		QFilter fiter = new QFilter("id", "in", idList);
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_prodpool",
         "goods.source,goods.number,mallstatus,goods.supplier.mallstatus", new QFilter[]{fiter});
		for (DynamicObject dyo : dyoCol) {
			if (!dyo.getString("mallstatus").equals(MallStatusEnum.SOLD.getVal())
							|| !"B".equals(dyo.getString("goods.supplier.mallstatus"))) {
				if (!prodNumberList.contains(dyo.getString("goods.number") + "+" + dyo.getString("goods.source"))) {
					prodNumberList.add(dyo.getString("goods.number") + "+" + dyo.getString("goods.source"));
				}
			}
			if (dyo.getString("mallstatus").equals(MallStatusEnum.SOLD.getVal())
							&& "B".equals(dyo.getString("goods.supplier.mallstatus"))) {
				removeProdNumbers.add(dyo.getString("goods.number") + "+" + dyo.getString("goods.source"));
			}
		}
		prodNumberList.removeAll(removeProdNumbers);
		return prodNumberList;

	}

	/**
	 * 转换商品池数据
	 * 
	 * @param dyo
	 *            商品
	 * @return GoodsInfo
	 */
	public static GoodsInfo getProductInfo(DynamicObject dyo) {

		// 从商品池读取字段转换
		GoodsInfo productInfo = new GoodsInfo();
		// The row must carry every field read here, including category.number and category.name,
		// which are not in DETAILSELECTFEILDS.
		productInfo.setProductId(dyo.getString("id"));
		productInfo.setProductNumber(dyo.getString("number"));
		productInfo.setProductImgPath(dyo.getString("thumbnail"));
		productInfo.setProductName(dyo.getString("name"));
		productInfo.setProductModel(dyo.getString("model"));
		productInfo.setShopPrice(dyo.getBigDecimal("shopprice"));
		productInfo.setTaxPrice(dyo.getBigDecimal("taxprice"));
		productInfo.setProductSource(dyo.getString("source"));
		productInfo.setSupplier(dyo.getString("supplier.name"));
		// A blank source defaults to the self-operated source value, so callers can rely on a
		// non-blank product source.
		if (StringUtils.isBlank(productInfo.getProductSource())) {
			productInfo.setProductSource(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal());
		}
		productInfo.setCategoryNumber(dyo.getString("category.number"));
		productInfo.setCategoryName(dyo.getString("category.name"));
		productInfo.setCentralpurtype(dyo.getString("centralpurtype"));
		return productInfo;

	}

	/**
	 * 转换商品详情
	 *
	 * @param prodInfoJO
	 *            商品池的商品详情
	 * @return GoodsInfo
	 */
	@Deprecated
	public static GoodsInfo getProductInfo4Detail(JSONObject prodInfoJO) {

		// A null JSON object yields an empty GoodsInfo rather than null.
		GoodsInfo goodsInfo = new GoodsInfo();
		// The request language string selects which key of each localized name object to read.
		// When that key is missing, the zh_CN key is used; when both are missing, the field stays
		// unset.
		String lang = RequestContext.get().getLang().toString();
		// 从商品池读取字段转换
		if (prodInfoJO != null) {

			// The rich-text tag field takes precedence; the plain content field is used only when
			// the tag is null or empty. The specification field below follows the same rule.
			String content_tag = prodInfoJO.getString("content_tag");
			if (!StringUtils.isEmpty(content_tag)) {
				goodsInfo.setProductDetail(content_tag); // 商品详情
			} else {
				goodsInfo.setProductDetail(prodInfoJO.getString("content")); // 商品详情
			}
			String specification = prodInfoJO.getString("specification_tag");
			if (!StringUtils.isEmpty(specification)) {
				goodsInfo.setSpecification(specification); // 商品描述
			} else {
				goodsInfo.setSpecification(prodInfoJO.getString("specification")); // 商品描述
			}
			goodsInfo.setGuarantee(prodInfoJO.getString("guarantee")); // 售后服务
			goodsInfo.setPackinglist(prodInfoJO.getString("packinglist")); // 包装清单
			goodsInfo.setProductImgPath(prodInfoJO.getString("thumbnail")); // 商品图片路径
			goodsInfo.setPicture1(prodInfoJO.getString("picture1")); // 编辑图片
			goodsInfo.setPicture2(prodInfoJO.getString("picture2")); // 编辑图片2
			goodsInfo.setPicture3(prodInfoJO.getString("picture3")); // 编辑图片3
			goodsInfo.setPicture4(prodInfoJO.getString("picture4")); // 编辑图片4
			goodsInfo.setCentralpurtype(prodInfoJO.getString("centralpurtype")); // 是否集中采购

			// isNullObject guards against a JSON null supplier. The localized-name lookup then
			// needs supplier.name to be a JSON object.
			if (!prodInfoJO.getJSONObject("supplier").isNullObject()) {
				if (prodInfoJO.getJSONObject("supplier").getJSONObject("name").containsKey(lang)) {
					goodsInfo.setSupplier(prodInfoJO.getJSONObject("supplier").getJSONObject("name").getString(lang)); // 所属供应商（租户）
				} else if (prodInfoJO.getJSONObject("supplier").getJSONObject("name").containsKey("zh_CN")) {
					goodsInfo.setSupplier(prodInfoJO.getJSONObject("supplier").getJSONObject("name").getString("zh_CN")); // 所属供应商（租户）
				}
			}
			// Prices and the tax rate are read as doubles and wrapped with BigDecimal.valueOf,
			// which uses the double's shortest string form. For example, 0.13 becomes 0.13, not
			// the long binary expansion.
			goodsInfo.setShopPrice(BigDecimal.valueOf(prodInfoJO.getDouble("shopprice"))); // 不含税商城价
			goodsInfo.setTaxPrice(BigDecimal.valueOf(prodInfoJO.getDouble("taxprice"))); // 含税商城价
			goodsInfo.setTaxRate(BigDecimal.valueOf(prodInfoJO.getDouble("taxrate"))); // 税率
			goodsInfo.setProductId(prodInfoJO.getString("id"));
			goodsInfo.setProductSource(prodInfoJO.getString("source")); // 商品来源
			goodsInfo.setProductNumber(prodInfoJO.getString("number")); // 商品编码
			// Unlike the DataSet overload, the stock state here is copied from the row's
			// mallstatus.
			goodsInfo.setStockState(prodInfoJO.getString("mallstatus")); // 库存状态
			// The unit id is set only when unit is present as an object; otherwise productUnitID
			// stays unset.
			if (!prodInfoJO.getJSONObject("unit").isNullObject()) {
				goodsInfo.setProductUnitID(prodInfoJO.getJSONObject("unit").getString("id")); // 单位ID
			}
			goodsInfo.setPrice(BigDecimal.valueOf(prodInfoJO.getDouble("price"))); // 商品挂网价
			if (prodInfoJO.getJSONObject("name").containsKey(lang)) {
				goodsInfo.setProductName(prodInfoJO.getJSONObject("name").getString(lang)); // 商品名称
			} else if (prodInfoJO.getJSONObject("name").containsKey("zh_CN")) {
				goodsInfo.setProductName(prodInfoJO.getJSONObject("name").getString("zh_CN")); // 商品名称
			}

			if (prodInfoJO.getJSONObject("model").containsKey(lang)) {
				goodsInfo.setProductModel(prodInfoJO.getJSONObject("model").getString(lang)); // 商品型号
			} else if (prodInfoJO.getJSONObject("model").containsKey("zh_CN")) {
				goodsInfo.setProductModel(prodInfoJO.getJSONObject("model").getString("zh_CN")); // 商品型号
			}

		}

		return goodsInfo;
	}

	/**
	 * 转换商品详情
	 *
	 * @param prodInfoDs
	 *            商品池的商品详情
	 * @return GoodsInfo
	 */
	public static GoodsInfo getProductInfo4Detail(DataSet prodInfoDs) {

		// Only the first row of the DataSet is converted; an empty DataSet returns null.
		Iterator<Row> rows = prodInfoDs.iterator();
		if (rows.hasNext()) {
			Row row = rows.next();
			GoodsInfo goodsInfo = new GoodsInfo();
			// Detail and specification prefer their tag columns when they are non-empty, as in the
			// JSON overload.
			String content_tag = row.getString("content_tag");
			if (!StringUtils.isEmpty(content_tag)) {
				goodsInfo.setProductDetail(content_tag); // 商品详情
			} else {
				goodsInfo.setProductDetail(row.getString("content")); // 商品详情
			}
			String specification = row.getString("specification_tag");
			if (!StringUtils.isEmpty(specification)) {
				goodsInfo.setSpecification(specification); // 商品描述
			} else {
				goodsInfo.setSpecification(row.getString("specification")); // 商品描述
			}
			goodsInfo.setGuarantee(row.getString("guarantee")); // 售后服务
			goodsInfo.setPackinglist(row.getString("packinglist")); // 包装清单

			goodsInfo.setProductImgPath(row.getString("thumbnail")); // 商品图片路径
			goodsInfo.setPicture1(row.getString("picture1")); // 编辑图片

			goodsInfo.setPicture2(row.getString("picture2")); // 编辑图片2
			goodsInfo.setPicture3(row.getString("picture3")); // 编辑图片3
			goodsInfo.setPicture4(row.getString("picture4")); // 编辑图片4
			goodsInfo.setCentralpurtype(row.getString("centralpurtype")); // 是否集中采购
			goodsInfo.setSupplier(row.getString("supplier.name")); // 所属供应商（租户）
			goodsInfo.setShopPrice(row.getBigDecimal("shopprice")); // 不含税商城价
			goodsInfo.setTaxPrice(row.getBigDecimal("taxprice")); // 含税商城价
			goodsInfo.setTaxRate(row.getBigDecimal("taxrate")); // 税率
			goodsInfo.setProductId(row.getString("id"));
			goodsInfo.setProductSource(row.getString("source")); // 商品来源
			goodsInfo.setProductNumber(row.getString("number")); // 商品编码

			// The stock state is fixed to StockEnum.SALE's name, not read from the row.
			goodsInfo.setStockState(StockEnum.SALE.getName());
			goodsInfo.setProductUnitID(row.getString("unit.id"));// 单位ID

			goodsInfo.setPrice(row.getBigDecimal("price")); // 商品挂网价
			goodsInfo.setProductName(row.getString("name")); // 商品名称

			goodsInfo.setProductModel(row.getString("model")); // 商品型号
			// This runs a second query against pmm_prodmanage keyed by the product id just read.
			// That id must therefore be a numeric string, or Long.parseLong throws.
			goodsInfo.setAttributeMap(getGoodsInfoAttr(goodsInfo.getProductId()));
			return goodsInfo;
		}
		return null;
	}

	/**
	 * 获取商品属性值
	 * 
	 * @param goodsInfoId
	 * @return 属性组 -> (属性 -> 属性值名称列表)
	 */
	public static Map<Object, Map<Object, Object>> getGoodsInfoAttr(String goodsInfoId) {
		// pmm_prodmanage
		QFilter idFilter = new QFilter("id", "=", Long.parseLong(goodsInfoId));
		// The query returns one row per attribute entry, ordered by entry sequence. The
		// LinkedHashMaps below preserve that order, so groups and attributes appear in the
		// sequence of their first entry.
		DynamicObjectCollection prodManageDyoCol = QueryServiceHelper.query("pmm_prodmanage",
				"prodattributeentry," + "prodattributeentry.prodattribute prodattributeid,"
						+ "prodattributeentry.prodattribute.name attributename,"
						+ "prodattributeentry.prodattributevalue,"
						+ "prodattributeentry.prodattributevalue.name attributevaluename,"
						+ "prodattributeentry.prodattribute.prodattributegroup prodattributegroupid,"
						+ "prodattributeentry.prodattribute.prodattributegroup.name attributegroupname",
						new QFilter[] { idFilter }, "prodattributeentry.seq");

		// Rows are grouped by attribute group id, and within each group by attribute id; each
		// attribute maps to a list of its value names. Example: rows (g1, a1, Red), (g1, a1,
		// Blue), (g1, a2, L) give {g1: {a1: [Red, Blue], a2: [L]}}.
		Map<Object, List<DynamicObject>> groupMap = prodManageDyoCol.stream()
				.collect(Collectors.groupingBy(e -> e.getString("prodattributegroupid"), LinkedHashMap::new,
						Collectors.toList()));
		Map<Object, Map<Object, Object>> map = new LinkedHashMap<>(1024);
		for (Map.Entry<Object, List<DynamicObject>> entry : groupMap.entrySet()) {
			List<DynamicObject> list = entry.getValue();
			Map<Object, List<DynamicObject>> attributeMap = list.stream()
					.collect(Collectors.groupingBy(e -> e.getString("prodattributeid"), LinkedHashMap::new,
							Collectors.toList()));
			Map<Object, Object> valueMap = new LinkedHashMap<>(1024);
			for (Map.Entry<Object, List<DynamicObject>> attributeEntry : attributeMap.entrySet()) {
				List<String> attributeValueList = new ArrayList<>(attributeEntry.getValue().size());
				for (DynamicObject obj : attributeEntry.getValue()) {
					attributeValueList.add(obj.getString("attributevaluename"));
				}
				// Keys are group and attribute ids as strings, not names; the value is a List of
				// value names stored as Object.
				valueMap.put(attributeEntry.getKey(), attributeValueList);
			}
			map.put(entry.getKey(), valueMap);

		}
		return map;
	}

	/**
	 * 获取商品对象集合数据中的某一个字段值
	 * 
	 * @param selectedRowsDyObject
	 *            商品动态对象集合
	 * @param property
	 *            字段名
	 * @return selectedRowsDyObject中的某一个字段值的集合
	 */
	public static List<String> getListByProperty(DynamicObjectCollection selectedRowsDyObject, String property) {
		// One entry per row, in collection order; duplicates and null values are kept as they are.
		List<String> proList = new ArrayList<>();
		for (DynamicObject dyObj : selectedRowsDyObject) {
			proList.add(dyObj.getString(property));
		}
		return proList;

	}

	/**
	 * 判断字符串是否全为数字
	 * 
	 * @param str
	 *            传入的字符串
	 * @return 是否为数字
	 */
	public static boolean isAllNumber(String str) {

		// The pattern is an optional sign followed by zero or more digits. So "-12" and "+7"
		// match, "1.5" does not, and both "" and "+" also match.
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
		return pattern.matcher(str).matches();
	}

	/**
	 * 判断字符串中是否包含数字
	 * 
	 * @param content
	 *            传入字符串
	 * @return 是否含有数字
	 */
	public static boolean HasDigit(String content) {
		boolean flag = false;
		// matches() must cover the whole string, and "." does not cross line terminators. So
		// "abc\n1" returns false, because the digit sits on a second line.
		Pattern p = Pattern.compile(".*\\d+.*");
		Matcher m = p.matcher(content);
		if (m.matches())
			flag = true;
		return flag;
	}

	/**
	 * 判断字符串中是否包含汉字
	 * 
	 * @param str
	 *            传入字符串
	 * @return 字符串中是否包含汉字
	 */
	public static boolean isContainChinese(String str) {
		// find() succeeds on the first character in the CJK Unified Ideographs range U+4E00 to
		// U+9FA5. Characters outside that range are not detected.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(str);
		return m.find();

	}

	/**
	 * 格式化集合 将集合中的编码拼接成字符串 并用逗号隔开
	 * 
	 * @param prodNumberList
	 *            商品编码集合
	 * @return 以逗号分隔商品编码的字符串
	 */
	public static String formatProdNumber(List<String> prodNumberList) {

		StringBuilder sb = new StringBuilder();
		// A comma follows every element except the last: [A, B, C] gives "A,B,C", and an empty
		// list gives "".
		for (int i = 0; i < prodNumberList.size(); i++) {
			if (i == prodNumberList.size() - 1) {
				sb.append(prodNumberList.get(i));
			} else {
				sb.append(prodNumberList.get(i)).append(',');
			}

		}
		return sb.toString();

	}

	/**
	 * 删除购物车中相应的商品
	 * 
	 * @param goodsList
	 *            待删除的商品ID
	 */
	public static void deleteCartProds(List<Long> goodsList) {
		// 清空购物车表单中商品
		Long userId = RequestContext.get().getCurrUserId();
		// The goods condition is added only for a non-empty list. With a null or empty list, every
		// cart row of the current user in the matched organizations is deleted.
		QFilter personFiter = new QFilter("person", "=", userId);
		QFilter orgFilter;
		if (null != goodsList && goodsList.size() > 0) {
			QFilter filters = new QFilter("goods", "in", goodsList);
			personFiter.and(filters);
		}
		// Rows with organization 0 or the current organization are matched, so cart rows stored
		// without an organization are removed too.
		orgFilter = new QFilter("org", "=", 0L);
		orgFilter.or(new QFilter("org", "=", RequestContext.get().getOrgId()));
		personFiter.and(orgFilter);
		// Only ids are loaded; they are then deleted in one call by primary key.
		DynamicObject[] dyobjs = BusinessDataServiceHelper.load("mal_shopcartbill", "id", personFiter.toArray());
		if (null != dyobjs && dyobjs.length > 0) {
			Object[] pks = new Object[dyobjs.length];
			for (int i = 0; i < dyobjs.length; i++) {
				pks[i] = dyobjs[i].get("id");
			}
			// 批量删除
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mal_shopcartbill");
			DeleteServiceHelper.delete(obj.getDataEntityType(), pks);
		}
	}

	/**
	 * 清空购物车
	 */
	public static void deleteCartProds4Jd(List<String> goodsList) {

		// Unlike deleteCartProds, rows are matched on the remark field against the given strings,
		// and there is no organization condition. A null or empty list therefore clears the user's
		// whole cart across all organizations.
		QFilter personFiter = new QFilter("person", "=", RequestContext.get().getCurrUserId());
		QFilter[] filters;
		if (null != goodsList && goodsList.size() > 0) {
			QFilter pkFiter = new QFilter("remark", "in", goodsList);
			filters = new QFilter[] { personFiter, pkFiter };
		} else {
			filters = new QFilter[] { personFiter };
		}

		DynamicObject[] dyobjs = BusinessDataServiceHelper.load("mal_shopcartbill", "id", filters);
		if (null != dyobjs && dyobjs.length > 0) {
			Object[] pks = new Object[dyobjs.length];
			for (int i = 0; i < dyobjs.length; i++) {
				pks[i] = dyobjs[i].get("id");
			}
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mal_shopcartbill");
			DeleteServiceHelper.delete(obj.getDataEntityType(), pks);
		}
	}

	/**
	 * 获取商品的可用量
	 * 
	 * @param goodsList
	 * @return 商品ID -> 可用量
	 */
	public static Map<String, BigDecimal> getAvailableqty(List<String> goodsList) {
		// Empty ids are skipped. Any other non-numeric id throws NumberFormatException.
		List<Long> goodsIdList = new ArrayList<>(goodsList.size());
		for (String id : goodsList) {
			if (StringUtils.isNotEmpty(id)) {
				goodsIdList.add(Long.valueOf(id));
			}
		}
		BigDecimal value = BigDecimal.ZERO;
		Map<String, BigDecimal> resultMap = new HashMap<String, BigDecimal>();
		QFilter goodsidFilter = new QFilter("goods", "in", goodsIdList);
		String selectFields = "goods," + "availableqty";
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_inventory", selectFields,
				new QFilter[] { goodsidFilter });
		// Goods without an inventory row are absent from the map, not mapped to zero. If a goods
		// has several inventory rows, for example one per unit, the row read last overwrites the
		// earlier ones.
		if (dyoCol != null && dyoCol.size() > 0) {
			for (DynamicObject dyo : dyoCol) {
				String id = dyo.getString("goods");
				// The quantity goes through CommonUtil.getBigDecimalPro on its string form rather
				// than being read as a BigDecimal directly.
				value = CommonUtil.getBigDecimalPro(dyo.getString("availableqty"));
				resultMap.put(id, value);
			}
		}
		return resultMap;
	}

	/**
	 * 获取商城商品固定价
	 * 
	 * @param skuList
	 * @return 商品编码 -> 商城价
	 */
	public static Map<String, BigDecimal> getMalProdPrice(List<String> skuList) {

		// Skus with no pbd_goods row are absent from the result. If a number occurs on several
		// rows, the last row read wins.
		QFilter filter = new QFilter("number", "in", skuList);

		DynamicObjectCollection goodsDyos = QueryServiceHelper.query("pbd_goods", "id,number,shopprice",
				new QFilter[] { filter });

		Map<String, BigDecimal> price = new HashMap<>();
		for (DynamicObject goodsDyo : goodsDyos) {
			price.put(goodsDyo.getString("number"), goodsDyo.getBigDecimal("shopprice"));
		}

		return price;
	}

	/**
	 * 获取当前用户购物车中商品数量
	 * 
	 * @return 购物车商品总数量
	 */
	@Deprecated
	public static int getCartNumber() {
		// Sums qty over the current user's cart rows whose organization is 0 or the current
		// organization. No rows gives 0.
		int cartNo = 0;
		Long userId = RequestContext.get().getCurrUserId();
		QFilter filter = new QFilter("person", "=", userId);
		QFilter orgFilter;
		orgFilter = new QFilter("org", "=", 0L);
		orgFilter.or(new QFilter("org", "=", RequestContext.get().getOrgId()));
		filter.and(orgFilter);

		DynamicObjectCollection dyoCol = QueryServiceHelper.query("mal_shopcartbill", "id,qty",
				new QFilter[] { filter });
		if (null != dyoCol && dyoCol.size() > 0) {
			for (DynamicObject dyo : dyoCol) {
				// Quantities are read as int and added as int, so fractional quantities are
				// truncated by getInt.
				cartNo += dyo.getInt("qty");
			}
		}
		return cartNo;
	}

	/**
	 * 根据商品和单位ID，获取可用量
	 * 
	 * @param goodsid
	 * @param unitid
	 * @return 可用量
	 */
	public static BigDecimal getAvailableqty(String goodsid, String unitid) {
		// Zero is returned when no inventory row matches both the goods and the unit. Both ids
		// must be numeric strings, or Long.parseLong throws.
		BigDecimal bigDecimal = BigDecimal.ZERO;

		QFilter goodsidFilter = new QFilter("goods", "=", Long.parseLong(goodsid));
		QFilter unitidFilter = new QFilter("unit", "=", Long.parseLong(unitid));
		String selectFields = "availableqty";
		DynamicObject dyn = QueryServiceHelper.queryOne("pmm_inventory", selectFields,
				new QFilter[] { goodsidFilter, unitidFilter });
		if (dyn != null) {
			bigDecimal = CommonUtil.getBigDecimalPro(dyn.getString("availableqty"));
		}

		return bigDecimal;

	}

	/**
	 * Returns true when any pmm_bizconfig record is enabled and audited. The cached single load is
	 * tried first; the uncached query is the fallback, and its price ordering does not affect the
	 * boolean result.
	 */
	public static boolean isMalBizConfigExist() {

		QFilter enablefilter = new QFilter("enable", "=", "1");
		QFilter statusfilter = new QFilter("status", "=", BillStatusEnum.AUDIT.getVal());

		DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache("pmm_bizconfig",
				new QFilter[] { enablefilter, statusfilter });

		if (null != dyo) {
			return true;
		}

		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_bizconfig", "id",
				new QFilter[] { enablefilter, statusfilter }, "entryentity.price asc");
		if (null != dyoCol && dyoCol.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * 保存京东商品
	 * 
	 * @param skusList
	 * @param nameMap
	 * @param imgMap
	 * @return 商品编码 -> 商品ID
	 */
	public static Map<String, String> saveJdGoods(List<String> skusList, Map<String, String> nameMap,
			Map<String, String> imgMap) {
		// Returns number to id for every requested number that exists as a JD-source pbd_goods row
		// after this call, whether it existed before or was just created.
		Map<String, String> skuId = new HashMap<>();
		// The copy is reduced to the numbers not yet stored. List.remove drops one occurrence per
		// matching row, so a number repeated in skusList stays in the list once more than it
		// matched.
		List<String> needSaveSkusList = new ArrayList<>(skusList);
		QFilter filter = new QFilter("number", "in", skusList)
				.and(new QFilter("source", "=", EcPlatformEnum.ECPLATFORM_JD.getVal()));
		DynamicObjectCollection existDyoCol = QueryServiceHelper.query("pbd_goods", "id,number",
				new QFilter[] { filter });
		if (existDyoCol != null && existDyoCol.size() > 0) {
			for (DynamicObject dyo : existDyoCol) {
				String number = dyo.getString("number");
				needSaveSkusList.remove(number);
			}
		}
		if (needSaveSkusList.size() > 0) {
			DynamicObject[] prods = new DynamicObject[needSaveSkusList.size()];
			// After the loop, prod holds the last new object, whose entity type the save call
			// needs. The check at 635 guarantees at least one iteration.
			DynamicObject prod = new DynamicObject();
			for (int i = 0; i < needSaveSkusList.size(); i++) {
				prod = BusinessDataServiceHelper.newDynamicObject("pbd_goods");
				// Every new row gets this same fixed supplier id.
				Long supplier = Long.valueOf("486095512240421888");
				String number = needSaveSkusList.get(i);
				prod.set("number", number);
				prod.set("name", nameMap.get(number));
				prod.set("thumbnail", imgMap.get(number));
				prod.set("supplier_id", supplier);
				// 京东单位
				String jdUnit = MalOrderUtil.getJDUnit();
				if (StringUtils.isNotBlank(jdUnit)) {
					prod.set("unit_id", jdUnit);
				} else {
					prod.set("unit_id", "11");// 数量单位
				}
				prod.set("curr_id", "1"); // 币别
				prod.set("origin", 1); // 数据来源
				// New goods are created already audited and enabled, with the JD source and
				// MalStatusEnum.B's mall status.
				prod.set("status", BillStatusEnum.AUDIT.getVal()); // 状态
				prod.set("enable", "1"); // 启用状态
				prod.set("source", EcPlatformEnum.ECPLATFORM_JD.getVal()); // 商品来源
				prod.set("mallStatus", MalStatusEnum.B.getVal());
				prods[i] = prod;
			}
			SaveServiceHelper.save(prod.getDataEntityType(), prods);
		}
		// Re-querying after the save picks up the ids of the rows just created together with the
		// ones that existed before.
		QFilter allFilter = new QFilter("number", "in", skusList)
				.and(new QFilter("source", "=", EcPlatformEnum.ECPLATFORM_JD.getVal()));
		DynamicObjectCollection dyoCol = QueryServiceHelper.query("pbd_goods", "id,number",
				new QFilter[] { allFilter });
		if (dyoCol != null && dyoCol.size() > 0) {
			for (DynamicObject dyo : dyoCol) {
				skuId.put(dyo.getString("number"), dyo.getString("id"));
			}
		}
		return skuId;

	}

	/**
	 * 获取收货信息
	 * 
	 * @param addresId
	 * @return 收货信息
	 */
	public static Map<String, String> getRecieptInfo(String addresId) {
		Map<String, String> recieptMap = new HashMap<String, String>();
		Long userId = RequestContext.get().getCurrUserId();
		QFilter idFilter = new QFilter("id", "=", Long.valueOf(addresId));
		// The creator filter restricts the lookup to addresses owned by the current user. Another
		// user's address id therefore fails exactly like a missing one.
		QFilter creatorFilter = new QFilter("creator", "=", userId);

		String selectFields = "id," + "name," + "phone," + "wholeaddress," + "email," + "mapaddress," + "postalcode,"
				+ "jdaddressnum," // 京东地址
				+ "address"; // 行政区域

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_address", selectFields,
				new QFilter[] { idFilter, creatorFilter });

		// A missing address throws KDBizException with a localized message instead of returning an
		// empty map.
		if (dynamicObject == null) {
			throw new KDBizException(
					ResManager.loadKDString("用户地址不存在，请重新维护地址。", "MalProductUtil_0", "scm-mal-common", new Object[0]));
		} else {
			recieptMap.put("receiptname", dynamicObject.getString("name"));
			recieptMap.put("receiptphone", dynamicObject.getString("phone"));
			recieptMap.put("receiptemail", dynamicObject.getString("email"));
			// receiptAddr takes the map address field, not wholeaddress, although both are
			// selected.
			recieptMap.put("receiptAddr", dynamicObject.getString("mapaddress"));
			recieptMap.put("receiptzip", dynamicObject.getString("postalcode"));
			recieptMap.put("receiptjdadress", dynamicObject.getString("jdaddressnum")); // 京东地址
			recieptMap.put("admindivisionId", dynamicObject.getString("address")); // 行政区域
		}
		return recieptMap;
	}

	/**
	 * Appends a localized product-code suffix with the number filled in only when the cached
	 * parameter showgoodsnumber is true. Otherwise the name is returned unchanged, including when
	 * number is null.
	 */
	public static String contactProdNumber(String name, String number) {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		if (ParamConfigUtil.getCacheBooleanParamConfig("showgoodsnumber")) {
			sb.append(
					ResManager.loadKDString("（商品编码：{0}）", "MalProductUtil_1", "scm-mal-common", new Object[] { number }));

		}
		return sb.toString();
	}

	/**
	 * Prepends isgoodvisible and entryentity.orgname to the field list when the caller's selectors
	 * text does not already contain them, because the filter below reads both. The check is a
	 * substring test on the whole selectors string.
	 */
	public static List<DynamicObject> getProdPools(final QFilter[] qFilters, final String selectors) {
		StringBuilder stringBuilder = new StringBuilder();
		if (!selectors.contains("isgoodvisible")) {
			stringBuilder.append("isgoodvisible").append(',');
		}
		if (!selectors.contains("entryentity.orgname")) {
			stringBuilder.append("entryentity.orgname").append(',');
		}
		stringBuilder.append(selectors);
		DynamicObjectCollection pmmProdpools = QueryServiceHelper.query("pmm_prodpool", stringBuilder.toString(),
				qFilters);

		long orgId = RequestContext.get().getOrgId();
		List<DynamicObject> infos = new ArrayList<>(1024);
		// Selecting an entry field yields rows at entry level, so a pool can appear once per
		// organization entry. A row is kept when the pool is visible to all, or when its entry's
		// organization equals the current organization.
		for (DynamicObject prodpool : pmmProdpools) {
			long org = prodpool.getLong("entryentity.orgname");
			boolean isgoodvisible = prodpool.getBoolean("isgoodvisible");
			if (isgoodvisible) {
				infos.add(prodpool);
			} else {
				if (org == orgId) {
					infos.add(prodpool);
				}
			}
		}
		return infos;
	}

	/**
	 * Same as the two-argument overload, except that with isChaeckOrg false every row is returned
	 * without the visibility test.
	 */
	public static List<DynamicObject> getProdPools(final QFilter[] qFilters, final String selectors,
			boolean isChaeckOrg) {
		StringBuilder stringBuilder = new StringBuilder();
		if (!selectors.contains("isgoodvisible")) {
			stringBuilder.append("isgoodvisible").append(',');
		}
		if (!selectors.contains("entryentity.orgname")) {
			stringBuilder.append("entryentity.orgname").append(',');
		}
		stringBuilder.append(selectors);
		DynamicObjectCollection pmmProdpools = QueryServiceHelper.query("pmm_prodpool", stringBuilder.toString(),
				qFilters);
		long orgId = RequestContext.get().getOrgId();
		List<DynamicObject> infos = new ArrayList<>(1024);
		for (DynamicObject prodpool : pmmProdpools) {
			long org = prodpool.getLong("entryentity.orgname");
			boolean isgoodvisible = prodpool.getBoolean("isgoodvisible");
			if (isChaeckOrg) {
				if (isgoodvisible) {
					infos.add(prodpool);
				} else {
					if (org == orgId) {
						infos.add(prodpool);
					}

				}
			} else {
				infos.add(prodpool);
			}
		}
		return infos;
	}

	/**
	 * 根据商品id及组织id，获取可售商品id
	 * 
	 * @param prodIds
	 * @param orgId
	 * @return 可售商品id
	 */
	public static List<Long> getProdIdsByOrg(List<Long> prodIds, Long orgId) {
		// Only pool rows with MallStatusEnum.SOLD's status are considered. Visibility is then
		// checked as in getProdPools against the given orgId, which is unboxed for the comparison
		// and so must not be null.
		QFilter qFilter = new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal());
		qFilter.and(new QFilter("goods.id", "in", prodIds));
		DynamicObjectCollection pmmProdpools = QueryServiceHelper.query("pmm_prodpool",
				"goods.number,goods.id,isgoodvisible,entryentity.orgname,id", qFilter.toArray());

		// The list can hold the same goods id more than once, once for each qualifying entry row.
		List<Long> infoIds = new ArrayList<>(1024);
		for (DynamicObject prodpool : pmmProdpools) {
			long org = prodpool.getLong("entryentity.orgname");
			boolean isgoodvisible = prodpool.getBoolean("isgoodvisible");
			if (isgoodvisible) {
				infoIds.add(prodpool.getLong("goods.id"));
			} else {
				if (org == orgId) {
					infoIds.add(prodpool.getLong("goods.id"));
				}
			}
		}
		return infoIds;
	}

	/**
	 * Checks against the current request organization. Returns true when a message was shown on
	 * the view.
	 */
	public static Boolean setMsgView(IFormView view, List<Long> prodLongIDs, String option) {
		Map<String, String> msgMap = checkProdStatusAndOrg(prodLongIDs, option, RequestContext.get().getOrgId());
		return getIsView(view, msgMap);
	}

	public static Boolean setMsgView(IFormView view, List<Long> prodLongIDs, String option, Long orgId) {
		// Logs the organization being checked before running the same check as the overload above.
		log.info("orgId=" + orgId);
		Map<String, String> msgMap = checkProdStatusAndOrg(prodLongIDs, option, orgId);
		return getIsView(view, msgMap);
	}

	/**
	 * 有提示信息时弹出提示
	 * 
	 * @param view
	 * @param msgMap
	 * @return 是否已提示
	 */
	private static boolean getIsView(IFormView view, Map<String, String> msgMap) {
		// checkProdStatusAndOrg returns at most one entry, so the loop simply picks up that single
		// title and detail.
		boolean isView = false;
		if (msgMap.size() > 0) {
			String title = "";
			String detail = "";
			for (Map.Entry<String, String> map : msgMap.entrySet()) {
				title = map.getKey();
				detail = map.getValue();
			}
			// An empty detail, which is the single-product case, shows a plain message. A
			// non-empty detail shows the title with the detail text under MessageTypes.Default.
			if (detail.isEmpty()) {
				view.showMessage(title);
			} else {
				view.showMessage(title, detail, MessageTypes.Default);
			}
			isView = true;
		}
		return isView;
	}

	/**
	 * 检查商品是否可售以及组织可见性
	 * 
	 * @param prodIds
	 *            商品Id
	 * @param option
	 *            按钮值
	 * @param orgId
	 *            组织Id
	 * @return map,key为提示信息；单个商品时value为空，批量时value为商品信息
	 */
	public static Map<String, String> checkProdStatusAndOrg(List<Long> prodIds, String option, Long orgId) {

		Map<String, String> msgMap = new HashMap<>(1024);
		// Only self-operated goods are checked here; goods from external platforms never produce a
		// message.
		QFilter qFilter = new QFilter("goods.id", "in", prodIds);
		qFilter.and(new QFilter("goods.source", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
		String selectors = "entryentity.orgname,protocol.purmode,mallstatus,goods.number,goods.name,goods.id,isgoodvisible";
		DynamicObjectCollection pmmProdpools = QueryServiceHelper.query("pmm_prodpool", selectors, qFilter.toArray());
		
		// Self-operated products in pmm_prodmanage whose status is not audited are collected
		// separately. Any such product forces the status message below.
		QFilter prodQFilter = new QFilter("id", "in", prodIds);
		prodQFilter.and(new QFilter("source", "=", EcPlatformEnum.ECPLATFORM_SELF.getVal()));
		prodQFilter.and(new QFilter("status", "!=", BillStatusEnum.AUDIT.getVal()));
		DynamicObjectCollection pmmProds = QueryServiceHelper.query("pmm_prodmanage", "id,number,name",
				prodQFilter.toArray());
		Map<Long,String> prodStatus_numberMap=new HashMap<>(1024);
		for (DynamicObject prod : pmmProds) {
			Long id = prod.getLong("id");
			String number = prod.getString("number");
			// Each value is number, id and name run together, for example "P01" + 123 + "Pen" =
			// "P01123PenPen" without separators. getMsgDetail later splits it on the id text.
			prodStatus_numberMap.put(id, number + id + prod.getString("name"));
		}
		Set<Long> statusProdSet = new HashSet<>(1024);
		Map<Long, Set<Long>> orgIdMap = new HashMap<>(1024);
		Map<Long, String> prod_numberMap = new HashMap<Long, String>(1024);
		for (DynamicObject prodpool : pmmProdpools) {
			Long id = prodpool.getLong("goods.id");
			String number = prodpool.getString("goods.number");
			String name = prodpool.getString("goods.name");
			String mallstatus = prodpool.getString("mallstatus");
			prod_numberMap.put(id, number+id+name);
			// Visibility is recorded only for rows with the SOLD status. An organization set can
			// be stored empty, which later counts as not visible.
			if (MallStatusEnum.SOLD.getVal().equals(mallstatus)) {
				statusProdSet.add(id);
				long org = prodpool.getLong("entryentity.orgname");
				boolean isgoodvisible = prodpool.getBoolean("isgoodvisible");
				Set<Long> orgIdSet = orgIdMap.get(id);
				if (null == orgIdSet) {
					orgIdSet = new HashSet<>(1024);
				}
				// A visible-to-all row adds orgId itself, so the later contains(orgId) test passes
				// regardless of the entry organization.
				if (isgoodvisible) {
					orgIdSet.add(orgId);
				} else {
					if (org == orgId) {
						orgIdSet.add(orgId);
					}
				}
				orgIdMap.put(id, orgIdSet);
			}
		}
		//操作单个商品
		if (prodIds.size() == 1 && prod_numberMap.size()>0) {
			// The organization message takes precedence: it is returned, with an empty detail,
			// before the status test is reached.
			if (orgIdMap.containsKey(prodIds.get(0))) {
				Set<Long> orgIdSet = orgIdMap.get(prodIds.get(0));
				if (!orgIdSet.contains(orgId)) {
					String msg = getOrgErrMsg(option, false);
					msgMap.put(msg, "");
					return msgMap;
				}
			}
			// The status message appears when no row of the product has the SOLD status, or when
			// any requested product is unaudited.
			if (statusProdSet.size() == 0||prodStatus_numberMap.size()>0) {
				String msg = getProdStatusErrMsg(option, false);
				msgMap.put(msg, "");
				return msgMap;

			}
		} else {
			Set<Long> needCheckStatusProdSet = new HashSet<>(1024);
			Set<Long> needCheckOrgProdSet = new HashSet<>(1024);
			//批量操作商品
			for (Long prodId : prodIds) {
				// A product needs the status message if it has pool rows but none with the SOLD
				// status, or if it is unaudited. Operator precedence groups this as (A && B) || C.
				if (!statusProdSet.contains(prodId) && prod_numberMap.containsKey(prodId)||prodStatus_numberMap.containsKey(prodId)) {
					needCheckStatusProdSet.add(prodId);
				}
				Set<Long> orgIdSet = orgIdMap.get(prodId);
				if (null != orgIdSet) {
					// A product fails visibility only when it has SOLD rows whose organization set
					// lacks orgId.
					if (!orgIdSet.contains(orgId) && prod_numberMap.containsKey(prodId)) {
						needCheckOrgProdSet.add(prodId);
					}
				}
			}
			// In batch mode, visibility failures are reported before status failures, and only one
			// of the two messages is ever returned.
			if (needCheckOrgProdSet.size() > 0 && needCheckOrgProdSet.size() <= prodIds.size()) {
                String msg = getOrgErrMsg(option, true);
                msgMap.put(msg, getMsgDetail(needCheckOrgProdSet, prod_numberMap));
                return msgMap;
            }
            if ((needCheckStatusProdSet.size() > 0 && needCheckStatusProdSet.size() <= prodIds.size())||prodStatus_numberMap.size()>0) {

				String msg = getProdStatusErrMsg(option, true);
				// Unaudited products are merged into the lookup map so that getMsgDetail can
				// resolve their number and name.
				prod_numberMap.putAll(prodStatus_numberMap);
				msgMap.put(msg, getMsgDetail(needCheckStatusProdSet, prod_numberMap));
				return msgMap;
			}
		}
		return msgMap;
	}

	/**
	 * 获取商品编码及名称
	 * @param pmmProdpools
	 * @param prodIds
	 * @return 商品信息
	 */
	private static String getTempMegDetail(DynamicObjectCollection pmmProdpools, List<Long> prodIds) {
		// For more than one id, this lists the ids that have no pool row, resolving their numbers
		// from pmm_prodmanage. With one id or fewer it returns "".
		if (prodIds.size() > 1) {
			Set<Long> prodIdsClone= new HashSet<>(prodIds.size());
			prodIdsClone.addAll(prodIds);
			Set<Long> existIds = pmmProdpools.stream().map(k -> k.getLong("goods.id")).collect(Collectors.toSet());
			prodIdsClone.removeAll(existIds);
			QFilter qFilter = new QFilter("id", "in", prodIdsClone);
			DynamicObjectCollection goods = QueryServiceHelper.query("pmm_prodmanage", "id,number",qFilter.toArray());
			Map<Long, String> prod_numberMap = goods.stream()
					.collect(Collectors.toMap(k -> k.getLong("id"), k -> k.getString("number")));
			return getMsgDetail(prodIdsClone, prod_numberMap);
		}
		return "";
	}

	/**
	 * 获取商品编码及名称
	 * @param needCheckStatusProdSet
	 * @param prod_numberMap
	 * @return 商品信息
	 */
	private static String getMsgDetail(Set<Long> needCheckStatusProdSet, Map<Long, String> prod_numberMap) {
          // Produces one line per id: the number label, the number, spacing, the name label, the
          // name and a newline. Set iteration order decides the line order.
          StringBuilder stringBuilder = new StringBuilder();
          String title = ResManager.loadKDString("商品编码", "MalProductUtil_2", "scm-mal-common", new Object[0]);
          String name = ResManager.loadKDString("商品名称", "MalProductUtil_3", "scm-mal-common", new Object[0]);
          for (Long prodId : needCheckStatusProdSet) {
          	// Splitting the stored number+id+name text on the id recovers the number and the name.
          	// For example, "P01123Pen" split on "123" gives ["P01", "Pen"]. This needs the id text
          	// to occur only between a non-empty number and a non-empty name.
          	String[] keys = prod_numberMap.get(prodId).split(String.valueOf(prodId));
			stringBuilder.append(title).append(':').append(keys[0]).append("     ").append(name).append(':')
                           .append(keys[1]).append("\n");
          }
          return stringBuilder.toString();
	}

	/**
	 * 获取商品组织不可见错误信息
	 * @param option
	 * @param isBatch
	 * @return 错误信息
	 */
	private static String getOrgErrMsg(String option, boolean isBatch) {
		StringBuilder stringBuilder = new StringBuilder();
		// The localized "partial" prefix is built in advance; getBatchMsg attaches it only for
		// batch checks.
		stringBuilder.append(ResManager.loadKDString("部分", "MalProductUtil_19", "scm-mal-common", new Object[0]));
		String msg = "";
		// option must be non-null, because a string switch on null throws. An unknown option
		// leaves the body empty, so the result is "" or just the prefix.
		switch (option) {
		case "addcart":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法加入购物车，请联系企业采购运营专员处理。", "MalProductUtil_21", "scm-mal-common", new Object[0]);
			break;
		case "addpurscheme":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法加入采购方案，请联系企业采购运营专员处理。", "MalProductUtil_22", "scm-mal-common",
							new Object[0]);
			break;
		case "addcompare":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法加入对比，请联系企业采购运营专员处理。", "MalProductUtil_23", "scm-mal-common",
						  new Object[0]);
			break;
		case "settle":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法下单，请联系企业采购运营专员处理。", "MalProductUtil_24", "scm-mal-common",
						  new Object[0]);
			break;
		case "compare":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法对比，请联系企业采购运营专员处理。", "MalProductUtil_25", "scm-mal-common",
						  new Object[0]);
			break;
		case "addpurchase":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法加入选购，请联系企业采购运营专员处理。", "MalProductUtil_26", "scm-mal-common",
						  new Object[0]);
			break;
		case "makeorder":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法提交订单，请联系企业采购运营专员处理。", "MalProductUtil_27", "scm-mal-common",
						  new Object[0]);
			break;
		// quickmake reuses the settle message resource.
		case "quickmake":
			msg = ResManager.loadKDString("商品在当前组织中不可售，无法下单，请联系企业采购运营专员处理。", "MalProductUtil_24", "scm-mal-common",
						  new Object[0]);
			break;
		default:
			break;
		}
		msg = getBatchMsg(isBatch, stringBuilder, msg);
		return msg;
	}

	/**
	 * 批量时在提示信息前加上前缀
	 * 
	 * @param isBatch
	 * @param stringBuilder
	 * @param msg
	 * @return 提示信息
	 */
	private static String getBatchMsg(boolean isBatch, StringBuilder stringBuilder, String msg) {
		if (isBatch) {
			// This appends to the caller's builder, which already holds the prefix, giving prefix
			// followed by message.
			msg = stringBuilder.append(msg).toString();
		}
		return msg;
	}

	/**
	 * 获取商品状态错误信息
	 * @param option
	 * @param isBatch
	 * @return 错误信息
	 */
	private static String getProdStatusErrMsg(String option, boolean isBatch) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(ResManager.loadKDString("部分", "MalProductUtil_19", "scm-mal-common", new Object[0]));
		String msg = "";
		// Same option set as getOrgErrMsg. Here settle and makeorder share one resource key, while
		// quickmake has its own.
		switch (option) {
		case "addcart":
			msg = ResManager.loadKDString("商品已下架，无法加入购物车，请联系企业采购运营专员处理。", "MalProductUtil_28", "scm-mal-common",
							new Object[0]);
			break;
		case "addpurscheme":
			msg = ResManager.loadKDString("商品已下架，无法加入采购方案，请联系企业采购运营专员处理。", "MalProductUtil_29", "scm-mal-common",
							new Object[0]);
			break;
		case "addcompare":
			msg = ResManager.loadKDString("商品已下架，无法加入对比，请联系企业采购运营专员处理。", "MalProductUtil_30", "scm-mal-common",
							new Object[0]);
			break;
		case "settle":
			msg = ResManager.loadKDString("商品已下架，无法下单，请联系企业采购运营专员处理。", "MalProductUtil_17", "scm-mal-common",
							new Object[0]);
			break;
		case "compare":
			msg = ResManager.loadKDString("商品已下架，无法对比，请联系企业采购运营专员处理。", "MalProductUtil_32", "scm-mal-common",
							new Object[0]);
			break;
		case "addpurchase":
			msg = ResManager.loadKDString("商品已下架，无法加入选购，请联系企业采购运营专员处理。", "MalProductUtil_16", "scm-mal-common",
							new Object[0]);
			break;
		case "makeorder":
			msg = ResManager.loadKDString("商品已下架，无法下单，请联系企业采购运营专员处理。", "MalProductUtil_17", "scm-mal-common",
							new Object[0]);
			break;
		case "quickmake":
			msg = ResManager.loadKDString("商品已下架，无法下单,请联系企业采购运营专员处理。", "MalProductUtil_18", "scm-mal-common",
							new Object[0]);
			break;
		default:
			break;
		}
		msg = getBatchMsg(isBatch, stringBuilder, msg);
		return msg;
	}

	/**
	 * 依据商品的已售数量返回已售描述
	 * 
	 * @param sales
	 *            已售数量
	 */
	public static String getSalesDesc(BigDecimal sales) {
		// The localized ten-thousand-plus suffix is loaded on every call, even for small values
		// that do not use it.
		String wan = ResManager.loadKDString("万+", "MalProductUtil_20", "scm-mal-common", new Object[0]);
		// Below 1000 the exact value is shown without trailing zeros. For example, 100.00 strips
		// to 1E+2 and prints as "100". Negative values also take this branch.
		if (sales.compareTo(new BigDecimal("1000")) < 0) {
			return sales.stripTrailingZeros().toPlainString();
		}
		// From 1000 to 9999 the value is floored to its thousand with "+": 2500 gives "2000+".
		if (sales.compareTo(new BigDecimal("2000")) < 0) {
			return "1000" + "+";
		}
		if (sales.compareTo(new BigDecimal("3000")) < 0) {
			return "2000" + "+";
		}
		if (sales.compareTo(new BigDecimal("4000")) < 0) {
			return "3000" + "+";
		}
		if (sales.compareTo(new BigDecimal("5000")) < 0) {
			return "4000" + "+";
		}
		if (sales.compareTo(new BigDecimal("6000")) < 0) {
			return "5000" + "+";
		}
		if (sales.compareTo(new BigDecimal("7000")) < 0) {
			return "6000" + "+";
		}
		if (sales.compareTo(new BigDecimal("8000")) < 0) {
			return "7000" + "+";
		}
		if (sales.compareTo(new BigDecimal("9000")) < 0) {
			return "8000" + "+";
		}
		if (sales.compareTo(new BigDecimal("10000")) < 0) {
			return "9000" + "+";
		}
		// From 10000 to 99999 the count of ten-thousands is shown with the localized suffix: 25300
		// gives "2" followed by the suffix. At 100000 and above, "10" with the suffix is returned.
		if (sales.compareTo(new BigDecimal("20000")) < 0) {
			return "1" + wan;
		}
		if (sales.compareTo(new BigDecimal("30000")) < 0) {
			return "2" + wan;
		}
		if (sales.compareTo(new BigDecimal("40000")) < 0) {
			return "3" + wan;
		}
		if (sales.compareTo(new BigDecimal("50000")) < 0) {
			return "4" + wan;
		}
		if (sales.compareTo(new BigDecimal("60000")) < 0) {
			return "5" + wan;
		}
		if (sales.compareTo(new BigDecimal("70000")) < 0) {
			return "6" + wan;
		}
		if (sales.compareTo(new BigDecimal("80000")) < 0) {
			return "7" + wan;
		}
		if (sales.compareTo(new BigDecimal("90000")) < 0) {
			return "8" + wan;
		}
		if (sales.compareTo(new BigDecimal("100000")) < 0) {
			return "9" + wan;
		}
		return "10" + wan;
	}

	/**
	 * 按照商品ID批量查询商品来源，先查商品库，缺失的再查商城商品
	 * 
	 * @param goodsIds 商品ID集合
	 * @return 商品ID和商品来源的MAP数据
	 */
	public static Map<Long, String> getGoodsId2PlatformMap(List<Long> goodsIds) {
		Map<Long, String> res = new HashMap<>();
		// The source comes from pmm_prodmanage first. Only ids not found there are looked up among
		// audited, enabled pbd_mallgoods.
		DynamicObjectCollection prodPoolsDyns = getGoodsDyns(goodsIds);
		for (DynamicObject prodPoolDyn : prodPoolsDyns) {
			res.put(prodPoolDyn.getLong("id"), prodPoolDyn.getString("source"));
		}
		// Ids found in neither entity are absent from the result. A list with duplicates can make
		// this size test run the second query even when every id was found, which only repeats the
		// lookup.
		if (goodsIds.size() > res.size()) {
			Set<Long> nonSyncGoodsIdSet = new HashSet<>(goodsIds);
			nonSyncGoodsIdSet.removeAll(res.keySet());
			DynamicObjectCollection ecGoodsDyns = queryMallGoods(nonSyncGoodsIdSet);
			for (DynamicObject ecGoodsDyn : ecGoodsDyns) {
				res.put(ecGoodsDyn.getLong("id"), ecGoodsDyn.getString("source"));
			}
		}
		return res;
	}

	/**
	 * Reads id and source from pmm_prodmanage for the given ids.
	 */
	private static DynamicObjectCollection getGoodsDyns(List<Long> goodsIds) {
		String selectFields = "id," + "source";
		QFilter filter = new QFilter("id", "in", goodsIds);
		return QueryServiceHelper.query("pmm_prodmanage", selectFields, new QFilter[] { filter });
	}

	/**
	 * Mall goods must be audited and enabled. The selected fields are the ones
	 * convertEcGoodsToProdManage reads.
	 */
	private static DynamicObjectCollection queryMallGoods(Set<Long> nonSyncGoodsIdSet) {
		List<QFilter> filters = new ArrayList<>(3);
		filters.add(new QFilter("status", "=", BillStatusEnum.AUDIT.getVal()));
		filters.add(new QFilter("enable", "=", "1"));
		filters.add(new QFilter("id", "in", nonSyncGoodsIdSet));
		String selectFields = "id,number,name,mainpic,source,model,group,group.number,group.name,unitid,brandid,createtime,barcode";
		return QueryServiceHelper.query("pbd_mallgoods", selectFields, filters.toArray(new QFilter[0]));
	}

	/**
	 * 从bd_taxrate中获取税率实体的税率ID和税率的MAP集合
	 * 
	 * @return 税率ID和税率MAP集合
	 */
	public static Map<BigDecimal, Long> getTaxrate2TaxrateIdMap() {

		Map<BigDecimal, Long> res = new HashMap<>(32);
		// Only tax rates whose category number is "001" are loaded.
		QFilter tqfilter = new QFilter("taxcategoryid.number", "=", "001");
		Map<Object, DynamicObject> taxrateMap = BusinessDataServiceHelper.loadFromCache("bd_taxrate",
				"id,number,name,taxrate", new QFilter[] { tqfilter }, "issystem");
		for (DynamicObject taxrateDyn : taxrateMap.values()) {
			// Keys are stripped of trailing zeros because BigDecimal.equals compares scale, so
			// 13.00 and 13 become the same key, 1.3E+1. Lookups must strip trailing zeros the same
			// way; equal rates keep only one id.
			res.put(taxrateDyn.getBigDecimal("taxrate").stripTrailingZeros(), taxrateDyn.getLong("id"));
		}

		return res;
	}

	/**
	 * 获取完整的图片地址
	 * 
	 * @param pictureUrl
	 * @return 完整图片地址
	 */
	public static String getPictureUrl(String pictureUrl) {
		// Null or empty values and values already containing "http" are returned unchanged. Other
		// values are treated as relative paths and expanded by UrlService.getImageFullUrl.
		if (!StringUtils.isEmpty(pictureUrl) && !pictureUrl.contains("http") && !pictureUrl.contains("https")) {
			return UrlService.getImageFullUrl(pictureUrl);
		} else {
			return pictureUrl;
		}
	}

	/**
	 * 将商城商品同步/覆盖到采购商品池
	 *
	 * @param goodsIdSet 交易平台商品ID集合
	 * @return 转换后的商品，无可转换商品时为null
	 */
	public static DynamicObject[] syncEcGoodsToGoodsManage(Set<Long> goodsIdSet) {
		log.info("syncToGoodsManage goodsIdSet:" + goodsIdSet);
		// An empty input returns an empty array, whereas input with nothing convertible returns
		// null further down.
		if (goodsIdSet.isEmpty()) {
			return new DynamicObject[0];
		}
		// Existing ids must be read before anything is saved, because that state decides between
		// insert and update.
		final Set<Long> nonSyncGoodsIdSet = filterNonSyncGoodsIds(goodsIdSet);
		final Map<Long, DynamicObject> id2GoodsManageMap = covertEcGoodsToProdManage(goodsIdSet);
		if (!id2GoodsManageMap.isEmpty()) {
			final List<DynamicObject> updateGoodsDyns = new ArrayList<>(goodsIdSet.size());
			final List<DynamicObject> saveGoodsDyns = new ArrayList<>(goodsIdSet.size());
			// Goods missing from pmm_prodmanage are inserted with save; the rest overwrite the
			// stored rows with update.
			for (final DynamicObject goodsDyn : id2GoodsManageMap.values()) {
				if (nonSyncGoodsIdSet.contains(goodsDyn.getLong("id"))) {
					saveGoodsDyns.add(goodsDyn);
				} else {
					updateGoodsDyns.add(goodsDyn);
				}
			}
			if (!updateGoodsDyns.isEmpty()) {
				SaveServiceHelper.update(updateGoodsDyns.toArray(new DynamicObject[0]));
			}
			if (!saveGoodsDyns.isEmpty()) {
				SaveServiceHelper.save(saveGoodsDyns.toArray(new DynamicObject[0]));
			}
			log.info("success.save:{0},update:{1}", saveGoodsDyns.size(), updateGoodsDyns.size());
			// The result holds the converted objects, both inserted and updated, in HashMap value
			// order.
			return id2GoodsManageMap.values().toArray(new DynamicObject[0]);
		}
		return null;
	}

	/**
	 * 将商城商品集合转化为商品库商品
	 * 
	 * @param goodsIdSet 商城商品ID集合
	 * @return key为商城商品ID的MAP
	 */
	public static Map<Long, DynamicObject> covertEcGoodsToProdManage(Set<Long> goodsIdSet) {
		// Goods whose source platform has no running authorization are skipped, so the map can be
		// smaller than the input.
		if (goodsIdSet.isEmpty()) {
			return new HashMap<>();
		}
		final DynamicObjectCollection ecGoodsCol = queryMallGoods(goodsIdSet);
		final Map<Long, DynamicObject> res = new HashMap<>(goodsIdSet.size() << 2);
		final Map<String, DynamicObject> runningAuthDyos = getRunningAuthDyos();
		for (final DynamicObject ecGoods : ecGoodsCol) {
			final DynamicObject authDyo = runningAuthDyos.get(ecGoods.getString("source"));
			if (authDyo != null) {
				DynamicObject prod = convertEcGoodsToProdManage(ecGoods, authDyo);
				// The key is the mall goods id, because convertEcGoodsToProdManage copies that id
				// onto the product.
				res.put(prod.getLong("id"), prod);
			}
		}
		return res;
	}

	private static Map<String, DynamicObject> getRunningAuthDyos() {
		// Authorization rows must have openstatus "2" and be enabled. Their platform value is
		// matched against the mall goods source.
		final QFilter filter = new QFilter("openstatus", "=", "2").and(new QFilter("enable", "=", "1"));
		final Map<Object, DynamicObject> authDyoMap = BusinessDataServiceHelper.loadFromCache("pmm_ecadmit",
				"platform," + "malsupplier," + "malsupplier.id," + "standard," + "standard.id," + "mesureunits,"
						+ "mesureunits.id," + "currency," + "currency.id",
				new QFilter[] { filter });
		final Map<String, DynamicObject> res = new HashMap<>(authDyoMap.size() << 2);
		final Set<Long> supplierIdSet = new HashSet<>(authDyoMap.size());
		for (final DynamicObject authDyo : authDyoMap.values()) {
			supplierIdSet.add(authDyo.getLong("malsupplier.id"));
			// Rows are keyed by platform, so a later row for the same platform replaces an earlier
			// one.
			res.put(authDyo.getString("platform"), authDyo);
		}
		// Suppliers are loaded in one cached batch. Each authorization's malsupplier is then
		// replaced by the full bd_malsupplier object, or by null when it is not found, which makes
		// convertEcGoodsToProdManage skip the supplier.
		final Map<Object, DynamicObject> supplierMap = BusinessDataServiceHelper.loadFromCache(supplierIdSet.toArray(),
				"bd_malsupplier");
		for (final DynamicObject authDyo : res.values()) {
			authDyo.set("malsupplier", supplierMap.get(authDyo.get("malsupplier.id")));
		}
		return res;
	}

	/**
	 * 过滤商品库中不存在的商品
	 * 
	 * @param goodsIdSet 商城商品ID集合
	 * @return 不在商品库中的商品的集合
	 */
	private static Set<Long> filterNonSyncGoodsIds(Set<Long> goodsIdSet) {
		// Starts from all ids and removes those found in pmm_prodmanage, leaving the ones never
		// synced. The try-with-resources closes the DataSet.
		final Set<Long> nonSynGoodsIdSet = new HashSet<>(goodsIdSet);
		try (final DataSet ds = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pmm_prodmanage",
				"id", new QFilter[] { new QFilter("id", "in", goodsIdSet) }, null)) {
			ds.forEach(row -> nonSynGoodsIdSet.remove(row.getLong("id")));
		}
		return nonSynGoodsIdSet;
	}

	private static DynamicObject convertEcGoodsToProdManage(final DynamicObject ecGoods,
			final DynamicObject authDyo) {
		// 交易平台
		final String source = ecGoods.getString("source");
		// The product takes the mall goods id as its own id, so update and save in
		// syncEcGoodsToGoodsManage target the same key on every sync.
		final DynamicObject prod = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
		final DynamicObject supplierDyn = authDyo.getDynamicObject("malsupplier"); // 供应商
		prod.set("id", ecGoods.get("id")); // 商品id
		prod.set("number", ecGoods.getString("number")); // 商品编码
		prod.set("name", ecGoods.getString("name")); // 商品名称
		prod.set("model", ecGoods.getString("model")); // 型号
		prod.set("thumbnail", ecGoods.getString("mainpic")); // 主图片
		if (supplierDyn != null) {
			prod.set("supplier", supplierDyn); // 供应商
		}
		// Standard and currency come from the platform authorization, while the unit and brand
		// come from the mall goods row.
		prod.set("standard", authDyo.getLong("standard.id")); // 商品标准
		prod.set("unit", ecGoods.getLong("unitid")); // 数量单位
		prod.set("curr", authDyo.getLong("currency.id")); // 币别
		prod.set("category_id", ecGoods.getLong("group")); // 物品类别
		// A category object is built in memory from the group fields, so the product carries the
		// category number and name without a separate load.
		DynamicObject categoryDyn = BusinessDataServiceHelper.newDynamicObject("mdr_goodsclass");
		categoryDyn.set("number", ecGoods.get("group.number"));// 物品类别
		categoryDyn.set("name", ecGoods.get("group.name"));// 名称
		categoryDyn.set("id", ecGoods.getLong("group"));// ID
		prod.set("category", categoryDyn);
		// Synced products are stored as audited, enabled, centrally purchased and with
		// MalStatusEnum.B's mall status, whatever their previous stored values were.
		prod.set("origin", "1"); // 数据来源
		prod.set("status", BillStatusEnum.AUDIT.getVal()); // 状态
		prod.set("enable", "1"); // 启用状态
		prod.set("source", source);// 商品来源
		prod.set("mallStatus", MalStatusEnum.B.getVal());// 上下架状态
		prod.set("brand", ecGoods.getLong("brandid"));
		prod.set("centralpurtype", "1");
		prod.set("barcode", ecGoods.getString("barcode"));
		return prod;
	}

	/**
	 * Loads the bd_supplier record when MalOrderUtil reports a non-zero supplier id for the
	 * source. Returns null when that id is 0.
	 */
	@SuppressWarnings("unused")
	private static DynamicObject getEcSupplierDyn(String source) {
		Long supplierId = MalOrderUtil.getEcSupplierId(source);
		if (supplierId != 0) {
			return BusinessDataServiceHelper.loadSingleFromCache(supplierId, "bd_supplier");
		}
		return null;
	}

}
