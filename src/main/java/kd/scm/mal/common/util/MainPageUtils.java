/*
 * Helpers for the mall home page and its navigation. They load home-page product categories, fetch
 * up to 12 goods per category (own catalogue by long number, JD by category number with JSON
 * results kept in the page cache) and fill up to eight numbered card entries, marking signed goods
 * and goods whose price fell in recent price audits. They also build the grouped category tree,
 * open the cart, order and detail forms with the open style under the "opentype" key, and resolve
 * that style again from form parameters or the page cache. showMainPage calls
 * getAvailableCategory, then showCustomCategoryGoodsList, which calls the batch isPriceDown.
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.jd.errorcode.JDAPIErrorCode;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.common.info.Category2JsonInfo;

import net.sf.json.JSONArray;

public class MainPageUtils {
	/**
	 * Shared logger; showMainPage logs cache hits and load time, getCategory logs its cost and any
	 * query error.
	 */
	private static final Log log = LogFactory.getLog(MainPageUtils.class);
	/**
	 * Key for the open style in form custom params and in the page cache, read back by both
	 * getShowType overloads.
	 */
	public static final String OPEN_TYPE = "opentype";
	/**
	 * Default byte length passed by the one-argument getCategory.
	 */
	private static final int SUBBYTE_LEN = 8;

	/**
	 * 根据分类查询商品
	 */
	public static List<GoodsInfo> getProductByCategory(String category) {
		// The single search field "category" makes the self search match the given value against
		// product categories only.
		List<String> searchList = new ArrayList<>();
		searchList.add("category");
		return MalSearchUtils.searchFromSelfByKey(category, searchList, null, false);
	}

	@SuppressWarnings("unused")

	public static Map<String, String> getSecondCategoryByFirst(DynamicObject[] col) {
		// Keyed by second-level category id with its name as value; ids are strings, as
		// getThirdCategoryBySecond expects.
		Map<String, String> secondCategoryMap = new HashMap<>();
		for (DynamicObject dyn : col) {
			// One query per first-level category, asking for an enabled, non-leaf child;
			// loadSingle yields one object or null, so each parent adds at most one entry.
			DynamicObject secondDyn = BusinessDataServiceHelper.loadSingle("pbd_goodsclass",
					"id,number,name,parent,source",
					new QFilter[] { new QFilter("parent", "=", dyn.getLong("id")),
							new QFilter("isleaf", "=", '0'), new QFilter("enable", "=", '1') });
			if (secondDyn != null) {
				secondCategoryMap.put(secondDyn.getString("id"), secondDyn.getString("name"));
			}
		}
		return secondCategoryMap;
	}

	@SuppressWarnings("unused")

	public static Map<String, String> getThirdCategoryBySecond(Map<String, String> secondCateGoryMap) {
		Map<String, String> thirdCategoryMap = new HashMap<>();
		for (Map.Entry<String, String> entry : secondCateGoryMap.entrySet()) {
			// Parses each key back to a long for the parent filter; a non-numeric key throws
			// NumberFormatException.
			DynamicObject thirdDyn = BusinessDataServiceHelper.loadSingle("pbd_goodsclass",
					"id,number,name,parent,source",
					new QFilter[] { new QFilter("parent", "=", Long.parseLong(entry.getKey())),
							new QFilter("enable", "=", '1') });
			if (thirdDyn != null) {
				// The value joins the parent and child names with "_", e.g. "Office" and "Paper"
				// give "Office_Paper"; showMainPage later shows only the text before the first
				// "_".
				thirdCategoryMap.put(thirdDyn.getString("id"), entry.getValue() + "_" + thirdDyn.getString("name"));
			}
		}
		return thirdCategoryMap;
	}

	/**
	 * 设置主页商品序列数据显示
	 */
	@Deprecated
	public static void showMainPage(String source, IFormView view, IDataModel model, IPageCache pageCache) {
		// Works on a copy of the page cache, so entries added during the loop are written back in
		// one put at the end.
		Map<String, String> pageCacheTempMap = new HashMap<>();
		if (pageCache != null) {
			Map<String, String> pageCacheAll = pageCache.getAll();
			if (pageCacheAll != null) {
				pageCacheTempMap.putAll(pageCacheAll);
			}
		}
		long start = System.currentTimeMillis();
		try {
			// Clears up to eight numbered entry grids first, so that goods from an earlier source
			// switch do not linger; slots missing from the form are skipped.
			for (int i = 0; i < 8; i++) {
				if (view.getControl("search_entryentity" + i) != null) {
					model.deleteEntryData("search_entryentity" + i);
				}
			}
			// 获取商商品分类信息,查询包含“首页显示”勾选字段的商品分类
			DynamicObject[] col = getAvailableCategory(source);

			// 只有一个分类时隐藏第二个展示区域
			if (col.length == 1) {
				view.setVisible(false, new String[] { "cardflex1" });
			}
			// Counts the slots actually filled; a category with no goods does not advance it, so
			// the next category reuses that slot and the shown slots stay contiguous.
			int index = 0;
			StringBuilder logString = new StringBuilder();
			for (int i = 0; i < col.length && i < 8; i++) {
				DynamicObject categoryDyn = col[i];
				List<GoodsInfo> goodsInfos = new ArrayList<>();
				if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source)) {
					String longNumber = categoryDyn.getString("longnumber");
					ArrayList<String> searchFields = new ArrayList<>();
					searchFields.add("catlongnumber");
					// Own-catalogue goods are matched on the category long number, which should
					// include goods of sub-categories, capped at 12.
					goodsInfos = MalSearchUtils.searchFromSelfByKey(longNumber, searchFields, null, false, 12,
							new QFilter[0]);
					// Set before it is known whether goods exist; if the category turns out empty,
					// index is not advanced and the next category overwrites this field.
					model.setValue("category" + index, categoryDyn.getString("name") + ";" + categoryDyn
							.getString("longnumber"));
				} else if (ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(source)) {
					final String number = categoryDyn.getString("number");
					// The cache is keyed by JD category number and holds the goods list as a JSON
					// string.
					String goodsInfoListStr = pageCacheTempMap.get(number);
					if (StringUtils.isNotEmpty(goodsInfoListStr)) {
						// 缓存中有数据
						goodsInfos = SerializationUtils.fromJsonStringToList(goodsInfoListStr,
								GoodsInfo.class);
						logString.append(ResManager.loadKDString("缓存-->jd分类编码", "MainPageUtils_3", "scm-mal-common",
								new Object[0])).append(number).append(":").append(ResManager
										.loadKDString("分类商品数量", "MainPageUtils_4", "scm-mal-common", new Object[0]))
										.append(goodsInfos.size()).append("\n");
					} else {
						// Cache miss: the first page of 12 goods is fetched from JD, and only a
						// non-empty result is cached, so empty categories are queried again on the
						// next load.
						goodsInfos = MalSearchUtils.searchFromJDByCategory(number, 1, 12);
						logString.append(ResManager.loadKDString("jd接口-->jd分类编码", "MainPageUtils_5", "scm-mal-common",
								new Object[0])).append(number).append(":").append(ResManager
										.loadKDString("分类商品数量", "MainPageUtils_4", "scm-mal-common", new Object[0]))
										.append(goodsInfos.size()).append("\n");
						if (goodsInfos.size() > 0) {
							pageCacheTempMap.put(number, SerializationUtils.toJsonString(goodsInfos));
						}
					}
					model.setValue("category" + index, categoryDyn.getString("name") + ";"
							+ categoryDyn.getString("number"));
				}
				Label label = view.getControl("category_labelap" + index);
				String cateGoryName = categoryDyn.getString("name");
				if (label != null && cateGoryName != null) {
					// Shows only the part of the name before the first "_", e.g. "Office_Paper"
					// becomes "Office".
					label.setText(cateGoryName.split("_")[0]);
				}
				if (view.getControl("search_entryentity" + index) != null && goodsInfos.size() > 0) {
					view.setVisible(Boolean.TRUE, new String[] { "cardflex" + index, "search_entryentity" + index });
					// The cast needs a model that extends AbstractFormDataModel; any other
					// IDataModel throws ClassCastException here.
					AbstractFormDataModel modelCus = (AbstractFormDataModel) model;
					showCustomCategoryGoodsList(goodsInfos, index + "", view, modelCus);
					index++;
				}
			}
			if (pageCache != null) {
				pageCache.put(pageCacheTempMap);
			}
			log.info(logString.toString());
			// Hides every card from the first unused slot through slot 7; e.g. with three filled
			// slots, cards 3 to 7 are hidden.
			if (index < 8) {
				for (int i = index; i < 8; i++) {
					view.setVisible(Boolean.FALSE, new String[] { "cardflex" + i });
				}
			}
			log.info("->首页切换耗时：" + (System.currentTimeMillis() - start));
		} catch (Exception e) {
			// A business exception hides all eight cards and is swallowed; any other error is
			// rethrown as a system error carrying the stack trace.
			if (e instanceof KDBizException) {
				for (int i = 0; i < 8; i++) {
					view.setVisible(false, new String[] { "cardflex" + i });
				}
			} else {
				throw new KDException(JDAPIErrorCode.SYS_ERROR, new Object[] {
						ExceptionUtil.getStackTrace(e) });
			}
		}
	}

	public static DynamicObject[] getAvailableCategory(String source) {
		String selectFields = "id,number,longnumber,name,parent.id,parent.number,parent.name,level,isleaf,enable,status";
		// The standard filter ties the categories to the given source through
		// EcApiUtil.getStandard.
		QFilter sourceFilter = new QFilter("standard", "=", EcApiUtil.getStandard(source)); // 自贸区
																							// ||
																							// 京东
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter isonhomepageFilter = new QFilter("isonhomepage", "=", "1");
		// Only enabled categories flagged for the home page, ordered by id; that order decides
		// which fill the eight slots in showMainPage.
		return BusinessDataServiceHelper.load("mdr_goodsclass", selectFields, new QFilter[] {
				sourceFilter,
				isonhomepageFilter,
				enableFilter }, "id");
	}

	public static void showCustomCategoryGoodsList(List<GoodsInfo> productList, String index, IFormView view,
			AbstractFormDataModel model) {
		// Values are staged per row index and written in one batch call further down.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		CardEntry cardEntry = view.getControl("search_entryentity" + index);
		if (productList.size() > 0) {
			view.setVisible(Boolean.TRUE, new String[] { "cardentryrowap" + index });
			view.setVisible(Boolean.FALSE, new String[] { "nodataentryap" + index });
			// Marks price-down goods in one query before the rows are built, so isPriceDown()
			// below is already set.
			isPriceDown(productList);
			for (int i = 0; i < productList.size(); i++) {
				vs.set("searchgoods_img" + index, productList.get(i).getProductImgPath(), i);
				vs.set("searchgoods_price" + index, productList.get(i).getShopPrice(), i);
				vs.set("productgoods_source" + index, productList.get(i).getProductSource(), i);
				// Name and model are joined with a tab into a single display field.
				vs.set("searchgoods_name" + index, productList.get(i).getProductName() + "\t"
						+ productList.get(i).getProductModel(), i);
				vs.set("searchgoods_pk" + index, productList.get(i).getProductId(), i);
				vs.set("supplier" + index, productList.get(i).getSupplier(), i);
				// Both tags are hidden on every row first and switched on only for rows that
				// qualify, so no tag is carried over from earlier content.
				cardEntry.setChildVisible(false, i, new String[] { "pricedown" + index });
				cardEntry.setChildVisible(false, i, new String[] { "qysp" + index });
				// centralpurtype为1的商品显示签约标签
				if ("1".equals(productList.get(i).getCentralpurtype())) {

					// The signed tag is set only if this slot's form has a qysp control.
					if (view.getControl("qysp" + index) != null) {
						vs.set("qysp" + index, ResManager.loadKDString("签约商品", "MainPageUtils_0", "scm-mal-common",
								new Object[0]), i);
						cardEntry.setChildVisible(true, i, new String[] { "qysp" + index });
					}
				}
				if (productList.get(i).isPriceDown()) {
					vs.set("pricedown" + index, ResManager.loadKDString("降价", "MainPageUtils_1", "scm-mal-common",
							new Object[0]), i);
					cardEntry.setChildVisible(true, i, new String[] { "pricedown" + index });
				}
			}
		} else {
			view.setVisible(Boolean.TRUE, new String[] { "nodataentryap" + index });
			view.setVisible(Boolean.FALSE, new String[] { "cardentryrowap" + index });
			// An empty list still gets one row, with product id "0" and the no-data image, so the
			// grid is never left empty.
			vs.set("searchgoods_pk" + index, "0", 0);
			vs.set("nodata_img" + index,
					RequestContext.get().getClientFullContextPath() + "public/img/e7b3e1d2.no_data_rows.png", 0);
		}
		if (("search_entryentity" + index) != null) {
			model.batchCreateNewEntryRow("search_entryentity" + index, vs);
		}
		// Clears rows the model flags as no-data after the batch insert.
		model.clearNoDataRow();
	}

	/**
	 * 设置跟价格相关的两个控件的可见性
	 */
	public static void setLabelVisible(boolean vi, int index, String key, IFormView view) {
		// Metadata update that sends the signed and price-down tag keys for this slot under "k", a
		// fixed 0 under "r" and the visibility flag under "vi" to the control named by key.
		Map<String, Object> fieldMap = new HashMap<>();
		List<String> keys = new ArrayList<String>();
		keys.add("qysp" + index); // 签约标签的key
		keys.add("pricedown" + index); // 降价标签的key
		fieldMap.put("k", keys);
		fieldMap.put("r", 0);
		fieldMap.put("vi", vi);
		view.updateControlMetadata(key, fieldMap);
	}

	public static boolean isPriceDown(String goodId) {
		String selectFields = "entryentity.shopprice_old,entryentity.shopprice,auditdate";
		// Looks back getDayIn() days, 7, from the server time, e.g. audits from the last week
		// only.
		QFilter dateFilter = new QFilter("auditdate", ">=", DateUtil.getDateByOffsetDay(TimeServiceHelper
				.now(), -(int) getDayIn()));
		// The id must be numeric; otherwise Long.valueOf throws NumberFormatException.
		QFilter goodIdFilter = new QFilter("entryentity.goods", "=", Long.valueOf(goodId));

		QFilter statusFilter = new QFilter("cfmstatus", "=", "B");
		// Confirmed audits (status B) are sorted newest first, so the loop below judges only the
		// latest audit row.
		DynamicObjectCollection dyn = QueryServiceHelper.query("pmm_priceaudit", selectFields, new QFilter[] {
				dateFilter,
				goodIdFilter,
				statusFilter }, "auditdate desc");
		if (dyn.size() > 0) {
			for (DynamicObject dynamicObject : dyn) {
				BigDecimal shopprice = dynamicObject.getBigDecimal("entryentity.shopprice");
				BigDecimal shoppriceold = dynamicObject.getBigDecimal("entryentity.shopprice_old");
				// True only if the newest audited price is below the old price; any other result
				// of that first row returns false.
				if (shopprice.compareTo(shoppriceold) < 0) {
					return true;
				} else
					return false;
			}
		}
		return false;
	}

	public static void isPriceDown(List<GoodsInfo> productList) {
		String selectFields = "entryentity.goods.id,entryentity.shopprice_old,entryentity.shopprice,auditdate";
		QFilter dateFilter = new QFilter("auditdate", ">=", DateUtil.getDateByOffsetDay(TimeServiceHelper
				.now(), -(int) getDayIn()));
		// All product ids go into one "in" filter, one query per list rather than one per product;
		// every id must be numeric.
		List<Long> goodsIds = new ArrayList<>(productList.size());
		for (GoodsInfo goodsInfo : productList) {
			goodsIds.add(Long.valueOf(goodsInfo.getProductId()));
		}
		QFilter goodIdFilter = new QFilter("entryentity.goods", "in", goodsIds);
		QFilter statusFilter = new QFilter("cfmstatus", "=", "B");
		DynamicObjectCollection dynCol = QueryServiceHelper.query("pmm_priceaudit", selectFields, new QFilter[] {
				dateFilter,
				goodIdFilter,
				statusFilter }, "auditdate desc");
		for (GoodsInfo good : productList) {
			String productId = good.getProductId();
			for (int i = 0; i < dynCol.size(); i++) {
				DynamicObject dyn = dynCol.get(i);
				String id = dyn.getString("entryentity.goods.id");
				// Rows are sorted newest first, so the first row for a product decides; the break
				// stops older audits from changing the flag.
				if (productId.equals(id)) {
					// 如果存在
					BigDecimal shopprice = dyn.getBigDecimal("entryentity.shopprice");
					BigDecimal shoppriceold = dyn.getBigDecimal("entryentity.shopprice_old");
					if (shopprice.compareTo(shoppriceold) < 0) {
						// Only ever sets the flag to true; a product with no qualifying audit
						// keeps whatever value it already had.
						good.setPriceDown(true);
					}
					break;
				}
				// 继续找
			}
		}
	}

	/**
	 * Size in days of the look-back window used by both isPriceDown overloads.
	 */
	public static long getDayIn() {
		return 7;
	}

	public static void jumpToCart(IFormView view, ShowType showType) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mal_shopcart");
		showParameter.setAppId("mal");
		// The show type goes into the custom params as well as the open style, so the cart form
		// can read it back with getShowType.
		showParameter.setCustomParam(OPEN_TYPE, showType);
		showParameter.getOpenStyle().setShowType(showType);
		view.showForm(showParameter);
	}

	public static ShowType getShowType(FormShowParameter fsp) {
		if (fsp.getCustomParam(OPEN_TYPE) != null) {
			// The stored value is cast to String and matched to an enum constant by name; a value
			// of another type throws ClassCastException.
			return ShowType.valueOf((String) fsp.getCustomParam(OPEN_TYPE));

		} else
			return ShowType.MainNewTabPage;
	}

	public static ShowType getShowType(IPageCache pageCache) {
		if (StringUtils.isNotBlank(pageCache.get(OPEN_TYPE))) {
			// The cache holds the show type as its integer value, parsed and mapped with forValue;
			// a blank or missing entry falls back to a main new tab page.
			return ShowType.forValue(Integer.parseInt(pageCache.get(OPEN_TYPE)));
		}
		return ShowType.MainNewTabPage;
	}

	public static void showDetailPage(IFormView view, String productId, String source, String caption,
			ShowType showType) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mal_productdetail");
		showParameter.getOpenStyle().setShowType(showType);
		Map<String, Object> detailParamMap = new HashMap<>();
		detailParamMap.put(OPEN_TYPE, showType);
		// Source is accepted as either the enum name or its value.
		if (ProductSourceEnum.PRODUCTSOURCE_SELF.getName().equals(source)
				|| ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source)) {
			// Loads the product with productId as primary key and passes it to the detail form as
			// a JSON string.
			DynamicObject productDyn = BusinessDataServiceHelper.loadSingle(productId,
					"pbd_goods");
			detailParamMap.put("productDyn", SerializationUtils.toJsonString(productDyn));
		}
		if (ProductSourceEnum.PRODUCTSOURCE_JD.getName().equals(source)
				|| ProductSourceEnum.PRODUCTSOURCE_JD.getVal().equals(source)) {
			detailParamMap.put("productJdSku", productId);
		}
		showParameter.setCustomParams(detailParamMap);
		// Captions are cut to their first six characters, e.g. "Printer paper A4" becomes
		// "Printe".
		if (caption.length() > 6) {
			caption = caption.substring(0, 6);
		}
		showParameter.setCaption(caption);
		view.showForm(showParameter);
	}

	public static void showNewDetailPage(IFormView view, String productId, String source, String caption,
			ShowType showType) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("mal_newproductdetail");
		showParameter.getOpenStyle().setShowType(showType);
		Map<String, Object> detailParamMap = new HashMap<>();
		detailParamMap.put(OPEN_TYPE, showType);
		// Self goods pass their id; any other source passes the id as a SKU together with the
		// source so the detail form can tell platforms apart.
		if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
			detailParamMap.put("productSelfId", productId);
		} else {
			detailParamMap.put("productJdSku", productId);
			detailParamMap.put("productsource", source);
		}
		showParameter.setCustomParams(detailParamMap);
		if (caption.length() > 6) {
			caption = caption.substring(0, 6);
		}
		showParameter.setCaption(caption);
		view.showForm(showParameter);
	}

	public static void jumpToOrder(IFormView view, ShowType showType) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("mal_order");
		// The list form gets the show type in its custom params as well as in its open style, as
		// jumpToCart does.
		parameter.setCustomParam(OPEN_TYPE, showType);
		parameter.setAppId("mal");
		parameter.getOpenStyle().setShowType(showType);
		view.showForm(parameter);
	}

	public static ProductSourceEnum getDefaultMal() {
		String appId = "UUPIH+47DAK";
		String defaultmal = (String) ParamUtil.getParam(appId, "defaultmal");
		// An empty parameter falls back to the self mall; any other value is looked up with
		// fromVal.
		return "".equals(defaultmal) ? ProductSourceEnum.PRODUCTSOURCE_SELF
				: ProductSourceEnum.fromVal(defaultmal);
	}

	// 获取商品分类树结构
	public static JSONArray getCategory(String source) {
		return getCategory(source, SUBBYTE_LEN);
	}

	/**
	 * Loads all enabled categories for the source, links them into a tree and splits the
	 * first-level categories into column groups.
	 */
	public static JSONArray getCategory(String source, int byteLen) {
		long start = System.currentTimeMillis();
		List<Category2JsonInfo> fistCategoryList = new ArrayList<Category2JsonInfo>();
		Map<String, Category2JsonInfo> categoryMap = new HashMap<String, Category2JsonInfo>();

		String selectFields = "id,number,longnumber,name,parent.id,parent.number,parent.name,level,isleaf,enable,status";
		QFilter filter = new QFilter("standard", "=", EcApiUtil.getStandard(source));
		QFilter enableFilter = new QFilter("enable", "=", "1");
		
		boolean selfColumnShow = false;
		if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)){
			// 判断是否需要自贸区显示
			String isselfshowalways = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "isselfshowalways");
			// For the self source, selfColumnShow is true unless the system parameter is "1"; for
			// other sources it stays false.
			selfColumnShow = "1".equals(isselfshowalways) ? false : true;
		}
		
		try (DataSet ds = QueryServiceHelper.queryDataSet(MainPageUtils.class.getName(), "mdr_goodsclass",
				selectFields, new QFilter[] { filter, enableFilter }, null)) {
			// Level-1 nodes become roots; every other node records its parent id, and all nodes
			// are indexed by id for linking.
			ds.forEach((row) -> {
				Category2JsonInfo node1 = new Category2JsonInfo();
				String nodeID = row.getString("id");
				node1.setLongNumber(row.getString("longnumber"));
				node1.setName(row.getString("name"));
				node1.setId(nodeID);
				node1.setLevel(row.getInteger("level"));
				node1.setNumber(row.getString("number"));
				String parentid = row.getString("parent.id");
				if (node1.getLevel() == 1) {
					fistCategoryList.add(node1);
				} else {
					node1.setParentid(parentid);
				}
				categoryMap.put(nodeID, node1);
			});
		} catch (Exception e) {
			// A query failure is only logged; the method goes on with whatever rows were read,
			// possibly none.
			log.warn(ExceptionUtil.getStackTrace(e));
		}

		for (Map.Entry<String, Category2JsonInfo> en : categoryMap.entrySet()) {
			Category2JsonInfo node = en.getValue();
			// A node whose parent was not loaded, for example a disabled parent, is attached
			// nowhere; HashMap order means children appear in no set order.
			Category2JsonInfo parentNode = categoryMap.get(node.getParentid());
			if (parentNode != null) {
				List<Category2JsonInfo> children = parentNode.getChildren();
				if (children == null) {
					children = new ArrayList<>();
				}
				children.add(node);
				parentNode.setChildren(children);
			}
		}

		List<List<Category2JsonInfo>> resArr = new ArrayList<List<Category2JsonInfo>>();
		List<Category2JsonInfo> resItem = new ArrayList<Category2JsonInfo>();
		
		if (!fistCategoryList.isEmpty()) {
			resItem.add(fistCategoryList.get(0));
		}
		
		int index = 0;
		// firstLen is how many categories join the first of a group: with 2, seven categories A to
		// G give [A,B,C], [D,E,F], [G]; with 0 each category gets its own group.
		int firstLen = selfColumnShow ? 0 : 2;
		for (int i = 1; i < fistCategoryList.size(); i++) {
			Category2JsonInfo jo = fistCategoryList.get(i);
			if (index < firstLen) {
				resItem.add(jo);
				index++;
			} else {
				index = 0;
				resArr.add(resItem);
				resItem = new ArrayList<Category2JsonInfo>();
				resItem.add(jo);
			}
		}
		
		// Adds the last, possibly partial group; with no first-level categories the result is an
		// empty array.
		if (!resItem.isEmpty()) {
			resArr.add(resItem);
		}
	
		JSONArray resJa = JSONArray.fromObject(resArr);
		log.info("@@getCategory cost:" + (System.currentTimeMillis() - start));
		return resJa;
	}

	public static String bSubstring(String s, int length) throws Exception {
		// Java's "Unicode" charset writes a two-byte byte order mark, then big-endian UTF-16, so
		// the scan starts at index 2.
		byte[] bytes = s.getBytes("Unicode");
		int n = 0; // 表示当前的字节数
		int i = 2; // 要截取的字节数，从第3个字节开始
		// Counts display bytes: each character counts one for its low byte plus one more when its
		// high byte is non-zero, so a wide character counts two and an ASCII letter one.
		for (; i < bytes.length && n < length; i++) {
			// 奇数位置，如3、5、7等，为UCS2编码中两个字节的第二个字节
			if (i % 2 == 1) {
				n++; // 在UCS2第二个字节时n加1
			} else {
				// 当UCS2编码的第一个字节不等于0时，该UCS2字符为汉字，一个汉字算两个字节
				if (bytes[i] != 0) {
					n++;
				}
			}
		}
		// 如果i为奇数时，处理成偶数
		if (i % 2 == 1) {
			// 该UCS2字符是汉字时，去掉这个截一半的汉字
			if (bytes[i - 1] != 0)
				i = i - 1;
			// 该UCS2字符是字母或数字，则保留该字符
			else
				i = i + 1;
		}
		// Decodes from index 0 so the byte order mark tells the decoder the byte order.
		return new String(bytes, 0, i, "Unicode");
	}

	public static boolean isInsider() {
		// Reads the current user from the cache; a missing user raises a business error instead of
		// returning false.
		DynamicObject userDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
				"id,fullpinyin,usertypes,usertypes.category",
				new QFilter[] { new QFilter("id", "=", RequestContext.get().getCurrUserId()) });
		if (userDyn == null) {
			log.warn(MainPageUtils.class.getName() + ":current user is not exsit.");
			throw new KDBizException(ResManager.loadKDString("当前用户不存在。", "MainPageUtils_2", "scm-mal-common",
					new Object[0]));
		}
		DynamicObjectCollection userTpyeDynCol = userDyn.getDynamicObjectCollection("usertypes");
		for (DynamicObject userTpyeDyn : userTpyeDynCol) {
			// True as soon as any of the user's types has category "1"; a user with no such type
			// is not counted as an insider.
			if ("1".equals(userTpyeDyn.getDynamicObject("fbasedataid").getString("category"))) {
				return true;
			}
		}
		return false;
	}
}
