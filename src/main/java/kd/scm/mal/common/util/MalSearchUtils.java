/*
 * Searches goods in two ways: self-operated goods on sale are loaded from pbd_goods under a
 * keyword condition, and JD goods of one category are fetched page by page as a SKU list, with
 * details then fetched one SKU at a time. The four-argument keyword overload hands off to the
 * six-argument one with no limit and no extra filters. SEARCH_FIELDS is filled once by the static
 * initializer and is only read afterwards. The keyword search uses it to turn logical field names
 * into entity paths, and names not in the map are used as given.
 */
package kd.scm.mal.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.apiconnector.api.ApiAccessor;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商城商品查询工具类：自营商城上架商品、京东分类商品
 */
public class MalSearchUtils {
	/** 检索字段对应的商品字段：catlongnumber 分类长编码，category 分类编码；其他为商品字段本身 */
	private static final Map<String, String> SEARCH_FIELDS = new HashMap<>();

	static {
		// A prefix match on category.longnumber also reaches goods of lower categories. A key that
		// starts a category's long number matches that category and every category whose long
		// number begins the same way.
		SEARCH_FIELDS.put("catlongnumber", "category.longnumber");
		SEARCH_FIELDS.put("category", "category.number");
	}

	/**
	 * 按关键字查询自营商城上架商品
	 *
	 * @param key
	 *            关键字
	 * @param searchFields
	 *            检索字段，任一字段匹配即可
	 * @param orderBy
	 *            排序，可为空
	 * @param exactMatch
	 *            是否精确匹配，否则按关键字开头匹配（分类长编码可查到下级分类的商品）
	 * @return 商品信息
	 */
	public static List<GoodsInfo> searchFromSelfByKey(String key, List<String> searchFields, String orderBy,
			boolean exactMatch) {
		// A top of 0 means no limit, and the empty array adds no conditions beyond the keyword,
		// source and mall status.
		return searchFromSelfByKey(key, searchFields, orderBy, exactMatch, 0, new QFilter[0]);
	}

	/**
	 * 按关键字查询自营商城上架商品
	 *
	 * @param top
	 *            最多返回的商品数，0 为不限
	 * @param filters
	 *            其他过滤条件
	 */
	public static List<GoodsInfo> searchFromSelfByKey(String key, List<String> searchFields, String orderBy,
			boolean exactMatch, int top, QFilter[] filters) {
		// Each field's condition is ORed onto this one, so a product matches when any one field
		// matches.
		QFilter keyFilter = null;
		for (String field : searchFields) {
			// Names outside the map pass through unchanged. For example, "number" stays "number"
			// while "category" becomes "category.number".
			String path = SEARCH_FIELDS.getOrDefault(field, field);
			// A non-exact search is a prefix match. Key "P00" on field "number" becomes number
			// like "P00%", which matches both P001 and P002.
			QFilter filter = exactMatch ? new QFilter(path, "=", key) : new QFilter(path, "like", key + "%");
			// The first condition is taken as it is, and every later one is ORed onto what has
			// been built so far.
			keyFilter = keyFilter == null ? filter : keyFilter.or(filter);
		}
		// The caller's array is copied into an ArrayList because the list from Arrays.asList is
		// fixed-size and the add calls below would throw UnsupportedOperationException.
		List<QFilter> allFilters = new ArrayList<>(Arrays.asList(filters));
		// The keyword group is added as one entry, so its ORs stay grouped while the caller's
		// filters, the source and the status sit alongside it.
		allFilters.add(keyFilter);
		allFilters.add(new QFilter("source", "=", ProductSourceEnum.PRODUCTSOURCE_SELF.getVal()));
		allFilters.add(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()));
		// orderBy is passed straight to load and may be null, in which case no order is requested.
		DynamicObject[] goods = BusinessDataServiceHelper.load("pbd_goods", MalProductUtil.DETAILSELECTFEILDS,
				allFilters.toArray(new QFilter[0]), orderBy);
		// The limit is applied in memory after every matching row is loaded. A top of 0 or less
		// becomes Long.MAX_VALUE, which in effect means no limit.
		return Arrays.stream(goods).limit(top > 0 ? top : Long.MAX_VALUE).map(MalProductUtil::getProductInfo)
				.collect(Collectors.toList());
	}

	/**
	 * 查询京东某分类下在售的商品，分页
	 *
	 * @param categoryNumber
	 *            京东分类编码
	 * @param pageNo
	 *            页码，从 1 开始
	 * @param pageSize
	 *            每页商品数
	 * @return 商品信息
	 */
	@SuppressWarnings("unchecked")
	public static List<GoodsInfo> searchFromJDByCategory(String categoryNumber, int pageNo, int pageSize) {
		// Capacity 4 with the default 0.75 load factor gives a threshold of 3, so the three
		// entries fit without a resize.
		Map<String, Object> params = new HashMap<>(4);
		params.put("catId", categoryNumber);
		params.put("pageNo", pageNo);
		params.put("pageSize", pageSize);
		// The parsed response is cast unchecked to a list of SKU strings, which is why the method
		// suppresses unchecked warnings.
		List<String> skus = (List<String>) EcApiUtil.parseResful(ApiAccessor.invoke("SRM_JD_GOODS_searchByCategory", params));
		// There is one detail call per SKU, so a page of pageSize SKUs costs pageSize + 1 remote
		// calls. The results keep the order of the SKU list.
		return skus.stream().map(sku -> JdApiUtil.getJdProdDetail(sku, false)).collect(Collectors.toList());
	}
}
