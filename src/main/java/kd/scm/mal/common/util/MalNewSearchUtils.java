/*
 * Searches goods in the "pur" full-text region across both pbd_goods and pbd_mallgoods, and turns
 * the hits into GoodsInfo objects. searchMallGoods and searchByClick each build an FTFilter tree
 * that always requires mallstatus "B" or "1" and add text, price, supplier and category
 * conditions. Each then runs searchMuiltExp with RETURN_FILEDS and hands the rows to
 * convertResult; search is searchMallGoods fixed to page 1, 1000 rows and no price range. getSales
 * then fills in sales figures on those GoodsInfo objects from audited mal_order lines of the past
 * year. Most text conditions take LIKE or MATCH from getFTCompare, which reads the cached
 * enableExactMatch parameter each time a filter is built.
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fulltext.FTCompare;
import kd.bos.fulltext.FTDataType;
import kd.bos.fulltext.FTFilter;
import kd.bos.fulltext.FTRowData;
import kd.bos.fulltext.FTValue;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.ValidateMatchUtil;

/**
 * 
 * description:全文检索工具类
 *
 */
@Deprecated
public class MalNewSearchUtils {

    private static Log logger = LogFactory.getLog(MalNewSearchUtils.class);
    /**
     * 需要检索的实体
     */
    private static final String[] ENTITY_GOODS = new String[] {"pbd_goods", "pbd_mallgoods" };

    /**
     * 返回字段
     */
    private static final String RETURN_FILEDS = "id_string,number_string,name_zh_cn_string,source_string,classid_string,brandid_string,"
            + "classname_string,classnumber_string,brandname_string,"
            + "brandnumber_string,mainpic_string,"
            + "model_string,"
            + "mallstatus_string,"
            + "price_float,"
            + "centralpurtype_string,"
            + "suppliername_string,"
            + "classlongnumber_string";

    /**
     * 全文检索区域
     */
    private static final String REGION = "pur";

    /**
     * 商品名称字段
     */
    private static final String NAME = "name";
    /**
     * 商品编号字段
     */
    private static final String NUMBER = "number";
    /**
     * 商品品牌字段
     */
    private static final String BRAND_NAME = "brandname";
    /**
     * 商品分类字段
     */
    private static final String CLASS_NAME = "classname";
    /**
     * 供应商字段
     */
    private static final String SUPPLIER_NAME = "suppliername";
    /**
     * 价格
     */
    private static final String PRICE = "price";
    
    /**
     * 商城状态
     */
    private static final String MALL_STATUS = "mallstatus";

    /**
     * 供应商
     */
    private static final String SEARCH_SUPPLIER = "supplier.name";
    /**
     * 
     * description:查询商城上架商品
     *
     * @return
     */
    public static List<GoodsInfo> searchMallGoods(String searchText, List<String> searchFields, Float startPrice,
            Float endPrice, Object source, List<String> categoryLongNumnberList, int pageNo, int pageSize) {
        // Returned by the two guards below, so blank or over-long text yields an empty list
        // without any query.
        List<GoodsInfo> productList = new ArrayList<>(1);
        if (StringUtils.isBlank(searchText)) {
            return productList;
        }
        // Text longer than 1000 characters is rejected before any filter is built; exactly 1000
        // characters is still searched.
        if (searchText.length() > 1000) {
            return productList;
        }
        List<FTRowData> result = new ArrayList<>(1);
        
        // Zero page values fall back to defaults: pageNo 0 becomes 1 and pageSize 0 becomes 1000,
        // so passing (0, 0) fetches the same page as search(...). Other values, including
        // negatives, pass through unchanged.
        pageNo = pageNo == 0 ? 1 : pageNo;
        pageSize = pageSize == 0 ? 1000 : pageSize;
        // Exactly one field switches to single-field mode below; searchFields must be non-null,
        // and an empty list takes the combined-fields branch.
        boolean isAccurateSearch = searchFields.size() == 1;
        logger.info("@@malsearch param:"+searchText+"|"+searchFields+"|"+startPrice+"|"+endPrice+"|"+source+"|"+categoryLongNumnberList+"|"+pageNo+"|"+pageSize);
        /**
         * 查询上架的和商城上架的
         */
        FullTextQuery fq = FullTextFactory.getFullTextQuery(REGION);

        // 全文查询状态筛选
        FTFilter filterStatus = new FTFilter(MALL_STATUS, FTCompare.EQ, FTValue.normal(FTDataType.STRING, "B"))
                .or(new FTFilter(MALL_STATUS, FTCompare.EQ, FTValue.normal(FTDataType.STRING, "1")));

        // 供应商搜索
        if (null != source) {
            // With a source given, searchText (past the guards), price and searchFields are
            // ignored and only status, source and category filter the goods; a null category list
            // returns an empty list without querying.
            if (null == categoryLongNumnberList) {
                return new ArrayList<>();
            }
            // source is compared through toString(), so any object works as long as its string
            // form equals the indexed source value.
            FTFilter filterSource = new FTFilter("source", FTCompare.EQ,
                    FTValue.normal(FTDataType.STRING, source.toString()));
            // 多选框有选中的分类才调用搜索
            FTFilter filterCategory = new FTFilter("classlongnumber", FTCompare.IN,
                    FTValue.normal(FTDataType.STRING, categoryLongNumnberList.toArray()));
            // All three conditions are ANDed, e.g. source "X" with categories ["01","02"] returns
            // only goods of that source whose classlongnumber is 01 or 02.
            result = fq.searchMuiltExp(ENTITY_GOODS, RETURN_FILEDS,
                    filterStatus.and(filterSource).and(filterCategory).toExp(), pageNo, pageSize);
            return convertResult(result);
        } else {

            // 价格筛选
            FTFilter filterPrice = null;
            // Both bounds are required; a single bound adds no price condition, and unlike
            // searchByClick zero bounds are accepted here. The bounds are exclusive: 10 to 20
            // leaves out an item priced exactly 10 or 20.
            if (null != startPrice && null != endPrice) {
                filterPrice = new FTFilter(PRICE, FTCompare.GT, FTValue.normal(FTDataType.FLOAT, startPrice))
                        .and(new FTFilter(PRICE, FTCompare.LT, FTValue.normal(FTDataType.FLOAT, endPrice)));
            }

            FTFilter filterSupplier = null;
            // 判断供应商是否存在
            if (searchFields.contains(SEARCH_SUPPLIER)) {
                // The supplier condition is built only when "supplier.name" is among the requested
                // fields; otherwise filterSupplier stays null.
                filterSupplier = getSupplierFilter(searchText);
            }

            // 品牌筛选
            FTFilter filterBrand = new FTFilter(BRAND_NAME, getFTCompare(),
                    FTValue.normal(FTDataType.STRING, searchText));

            // 分类筛选
            FTFilter filterClassify = new FTFilter(CLASS_NAME, getFTCompare(),
                    FTValue.normal(FTDataType.STRING, searchText));

            // 编号精准筛选
            FTFilter filterCode = new FTFilter(NUMBER, FTCompare.EQ,
                    FTValue.normal(FTDataType.STRING, searchText));

            // Model uses the same configurable comparison as brand and class, while the number
            // condition above is always an exact EQ.
            FTFilter filterModel = new FTFilter("model", getFTCompare(),
                    FTValue.normal(FTDataType.STRING, searchText));

            // Every branch below ANDs the status filter with one set of text conditions.
            FTFilter filterTotal = filterStatus;
            if (isAccurateSearch) {
                // Single-field mode picks one condition by a case-insensitive key: "brand",
                // "models", "classify" or "supplier.name"; any other key searches name or number.
                String field = searchFields.get(0);
                if (StringUtils.equalsIgnoreCase(field, "brand")) {
                    filterTotal = filterStatus.and(filterBrand);
                } else if (StringUtils.equalsIgnoreCase(field, "models")) {
                    filterTotal = filterStatus.and(filterModel);
                } else if (StringUtils.equalsIgnoreCase(field, "classify")) {
                    filterTotal = filterStatus.and(filterClassify);
                } else if (StringUtils.equalsIgnoreCase(field, SEARCH_SUPPLIER)) {
                    filterTotal = filterStatus.and(filterSupplier);
                } else {
                    // 默认按商品名称和编码查询
                    filterTotal = filterStatus.and(getNameFilter(searchText).or(filterCode));
                }
            } else if (null != filterSupplier && searchFields.size() > 1) {
                // Several fields including supplier.name: name, number or supplier may match,
                // while brand and class are left out.
                filterTotal = filterStatus.and(
                        getNameFilter(searchText).or(filterCode).or(filterSupplier));

            } else {
                // Default combination ORs the name, brand, class, number and supplier conditions.
                filterTotal = filterStatus
                        .and(getNameFilter(searchText).or(filterBrand).or(filterClassify).or(filterCode).or(filterSupplier));
            }

            if (null != filterPrice) {
                filterTotal.and(filterPrice);
            }

            // The logged expression contains the raw search text.
            logger.info("@@mal fulltext query filter:" + filterTotal.toExp());
            // Paging is done by the full-text service using the pageNo and pageSize after the
            // defaults above are applied.
            result = fq.searchMuiltExp(ENTITY_GOODS, RETURN_FILEDS,
                    filterTotal.toExp(), pageNo, pageSize);
            return convertResult(result);
        }

    }

    /**
     * 
     * description:指定类型查询
     *
     * @param searchText
     * @param searchFields
     * @param source
     * @param category
     * @param brand
     * @param startPrice
     * @param endPrice
     * @param centralPurType
     * @return
     */

    public static List<GoodsInfo> searchByClick(String searchText, String searchFields, String source,
            String category, String brand, Float startPrice, Float endPrice, String centralPurType) {
        List<GoodsInfo> productList = new ArrayList<>(1);
        // Both the text and the field string must be non-blank, or an empty list is returned.
        if (StringUtils.isBlank(searchText) || StringUtils.isBlank(searchFields)) {
            return productList;
        }
        if (searchText.length() > 1000) {
            return productList;
        }
        // searchFields is underscore-separated, e.g. "name_supplier.name" splits into two entries,
        // "name" and "supplier.name".
        List<String> searchFieldList = Arrays.asList(searchFields.split("_"));
        FTFilter filterTotal = null;
        // 全文查询状态筛选
        FTFilter filterStatus = new FTFilter(MALL_STATUS, FTCompare.EQ, FTValue.normal(FTDataType.STRING, "B"))
                .or(new FTFilter(MALL_STATUS, FTCompare.EQ, FTValue.normal(FTDataType.STRING, "1")));

        FTFilter filterSupplier = null;
        // 判断供应商是否存在
        if (searchFieldList.contains(SEARCH_SUPPLIER)) {
            filterSupplier = getSupplierFilter(searchText);
        }

        // 价格筛选
        FTFilter filterPrice = null;
        // A zero bound on either side, such as 0 to 50, drops the price condition entirely. The
        // check goes through BigDecimal.compareTo, so both 0.0f and -0.0f count as zero.
        if (null != startPrice && null != endPrice
                && (BigDecimal.valueOf(startPrice.floatValue()).compareTo(BigDecimal.ZERO) != 0)
                && (BigDecimal.valueOf(endPrice.floatValue()).compareTo(BigDecimal.ZERO) != 0)) {
            filterPrice = new FTFilter(PRICE, FTCompare.GT, FTValue.normal(FTDataType.FLOAT, startPrice))
                    .and(new FTFilter(PRICE, FTCompare.LT, FTValue.normal(FTDataType.FLOAT, endPrice)));
        }

        // Unlike searchMallGoods, name, brand and class always use MATCH here whatever
        // enableExactMatch says.
        FTFilter filterName = new FTFilter(NAME, FTCompare.MATCH, FTValue.lang(Lang.zh_CN, searchText));
        
        // 品牌筛选
        FTFilter filterBrand = new FTFilter(BRAND_NAME, FTCompare.MATCH,
                FTValue.normal(FTDataType.STRING, searchText));

        // 分类筛选
        FTFilter filterClassify = new FTFilter(CLASS_NAME, FTCompare.MATCH,
                FTValue.normal(FTDataType.STRING, searchText));

        // The pinyin form of the text is matched against name even when the text contains Chinese.
        FTFilter filterNamePy = new FTFilter(NAME, FTCompare.MATCH,
                FTValue.pinyin(searchText));

        // 编号精准筛选
        FTFilter filterCode = new FTFilter(NUMBER, FTCompare.EQ,
                FTValue.normal(FTDataType.STRING, searchText));

        // supplier.name plus at least one other field adds supplier to the five text conditions;
        // supplier.name alone uses only the supplier condition; without it, only the five text
        // conditions apply.
        if (null != filterSupplier && searchFieldList.size() > 1) {
            filterTotal = filterStatus.and(
                    filterName.or(filterBrand).or(filterClassify).or(filterNamePy).or(filterCode).or(filterSupplier));
        } else if (null != filterSupplier && searchFieldList.size() == 1) {
            filterTotal = filterStatus.and(filterSupplier);
        } else {
            filterTotal = filterStatus.and(filterName.or(filterBrand).or(filterClassify).or(filterNamePy).or(filterCode));
        }

        if (null != filterPrice) {
            filterTotal.and(filterPrice);
        }

        // Brand and category are compared by EQ against brandid and classid, so callers pass ids
        // rather than names.
        if (!StringUtils.isEmpty(brand)) {
            filterTotal.and(new FTFilter("brandid", FTCompare.EQ, FTValue.normal(FTDataType.STRING, brand)));
        }
        if (!StringUtils.isEmpty(category)) {
            filterTotal.and(new FTFilter("classid", FTCompare.EQ, FTValue.normal(FTDataType.STRING, category)));
        }
        if (!StringUtils.isEmpty(source)) {
            filterTotal.and(new FTFilter("source", FTCompare.EQ, FTValue.normal(FTDataType.STRING, source)));
        }

        // Any non-empty centralPurType compares the field with the constant "1", not with the
        // value of the argument.
        if (!StringUtils.isEmpty(centralPurType)) {
            filterTotal.and(
                    new FTFilter("centralpurtype", FTCompare.EQ, FTValue.normal(FTDataType.STRING, "1")));
        }
        
        /**
         * 查询上架的和商城上架的
         */
        FullTextQuery fq = FullTextFactory.getFullTextQuery(REGION);
        // This method has no paging parameters and always fetches the first page of up to 1000
        // rows.
        List<FTRowData> result = fq.searchMuiltExp(ENTITY_GOODS, RETURN_FILEDS, filterTotal.toExp(), 1,
                1000);
        return convertResult(result);
    }

    /**
     * 
     * description:通用全文检索方法
     *
     * @param searchContent 
     * @param searchFields 
     * @return
     */
    public static List<GoodsInfo> search(String searchContent, List<String> searchFields,
            Object source, List<String> categoryLongNumnberList) {
        
        // Source and category behave as in searchMallGoods; the result is the first page of up to
        // 1000 rows with no price range.
        return searchMallGoods(searchContent, searchFields, null, null, source,
                categoryLongNumnberList, 1, 1000);

    }

    /**
     * 
     * description:全文检索结果转GoodsInfo
     *
     * @param result
     * @return
     */
    public static List<GoodsInfo> convertResult(List<FTRowData> result) {
        // A null result list becomes an empty list.
        if (null == result) {
            return new ArrayList<>(1);
        }
        logger.info("@@@result size:" + result.size());
        List<GoodsInfo> productList = new ArrayList<>(result.size());
        // Caches supplier names of external platforms by source for this call only, so many rows
        // from one platform need only one MalOrderUtil.getEcSupplier lookup.
        Map<String, String> ecSupplierNameMap = new HashMap<String, String>(8);
        for (FTRowData rowData : result) {
            GoodsInfo goodsInfo = new GoodsInfo();
            goodsInfo.setProductId(rowData.getPkId());
            // Read once, then used both to build the display name and as the product number.
            String number = getValueByKey(NUMBER, rowData);
            goodsInfo.setProductName(MalProductUtil.contactProdNumber(getValueByKey("name_zh_cn", rowData),number));
            goodsInfo.setProductModel(getValueByKey("model", rowData));
            goodsInfo.setProductImgPath(getValueByKey("mainpic", rowData));
            goodsInfo.setProductNumber(number);
            goodsInfo.setProductSource(getValueByKey("source", rowData));
            goodsInfo.setCategoryName(getValueByKey("classname", rowData));
            goodsInfo.setCategoryNumber(getValueByKey("classlongnumber", rowData));
            // Price text is parsed with new BigDecimal; a missing price becomes zero.
            goodsInfo.setShopPrice(null == getValueByKey("price_float", rowData) ? BigDecimal.ZERO
                    : new BigDecimal(getValueByKey("price_float", rowData)));
            goodsInfo.setCentralpurtype(getValueByKey("centralpurtype", rowData));
            goodsInfo.setBrandNumber(getValueByKey("brandnumber", rowData));
            goodsInfo.setBrandName(getValueByKey("brandname", rowData));
            // Every row must carry source, because it is read directly rather than through
            // getValueByKey.
            String source = rowData.get("source").toString();
            // Self-platform goods take the indexed supplier name; other sources take the name of
            // the supplier linked to their platform.
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equalsIgnoreCase(source)) {
                goodsInfo.setSupplier(getValueByKey("suppliername", rowData));
            } else {
                // A missing or blank cache entry triggers a lookup. When no platform supplier is
                // found nothing is stored, so the next row with that source queries again and its
                // supplier stays null.
                if (StringUtils.isBlank(ecSupplierNameMap.get(source))) {
                DynamicObject supplierObj = MalOrderUtil.getEcSupplier(source);
                    if (Objects.nonNull(supplierObj)) {
                        ecSupplierNameMap.put(source, supplierObj.getString("malsupplier.name"));
                    }
                }
                goodsInfo.setSupplier(ecSupplierNameMap.get(source));
            }
            goodsInfo.setBrandId(getValueByKey("brandid", rowData));
            goodsInfo.setCategoryId(getValueByKey("classid", rowData));
            productList.add(goodsInfo);
        }
        return productList;
    }

    /**
     * 
     * description:根据键值判断返回数据
     *
     * @param keyName
     * @param rowData
     * @return
     */
    private static String getValueByKey(String keyName, FTRowData rowData) {
        // A null value returns null; a multi-valued field comes back as a list and only its first
        // element is used, e.g. ["A","B"] yields "A".
        if (rowData.get(keyName) == null) {
            return null;
        }
        if (rowData.get(keyName) instanceof List) {
            return ((List) rowData.get(keyName)).get(0).toString();
        } else {
            return rowData.get(keyName).toString();
        }
    }

    /**
     * 
     * description:是否是价格筛选
     *
     * @param startPricestr
     * @param endPricestr
     * @return
     */
    public static boolean isPriceSearch(String startPricestr, String endPricestr) {
        // Both arguments must be non-null strings. For example ("", "5") is true, ("10", "5") is
        // false and ("", "") is false.
        boolean flag = false;

        // Only an end price given: true when it passes both isDouble and isPositiveNumber.
        if (startPricestr.length() == 0 && endPricestr.length() > 0) {
            if (ValidateMatchUtil.isDouble(endPricestr)) {
                if (ValidateMatchUtil.isPositiveNumber(endPricestr)) {
                    flag = true;
                }
            }
        }
        // Only a start price given: the same two checks are applied to the start.
        if (endPricestr.length() == 0 && startPricestr.length() > 0) {
            if (ValidateMatchUtil.isDouble(startPricestr)) {
                if (ValidateMatchUtil.isPositiveNumber(startPricestr)) {
                    flag = true;
                }
            }
        }

        // Both given: each must pass both checks and start must not exceed end, so ("5", "5") is
        // true.
        if (startPricestr.length() > 0 && endPricestr.length() > 0) {
            if (ValidateMatchUtil.isDouble(endPricestr)) {
                if (ValidateMatchUtil.isPositiveNumber(endPricestr)) {
                    if (ValidateMatchUtil.isDouble(startPricestr)) {
                        if (ValidateMatchUtil.isPositiveNumber(startPricestr)
                                && Double.parseDouble(startPricestr) - Double.parseDouble(endPricestr) <= 0) {
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * description:通过商品单销量构造销量信息
     *
     * @param productList
     * @return
     */
    public static List<GoodsInfo> getSales(List<GoodsInfo> productList) {
        // Every product id must parse as a long, or Long.valueOf throws NumberFormatException.
        List<Long> goodsIdList = new ArrayList<>(productList.size());
        for (GoodsInfo goodsInfo : productList) {
            goodsIdList.add(Long.valueOf(goodsInfo.getProductId()));
        }
        // Counts only order lines for these goods whose order header is audited and created on or
        // after getTime(), and whose line ERP status is audited or closed. The mal_order authority
        // filter limits them to orders the current user may view.
        QFilter goodsFilter = new QFilter("entryentity.goods.id", "in", goodsIdList);
        QFilter billstatusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        QFilter orgFilter = MalAuthorityUtils.getMalOrderViewAuthorityFilter(RequestContext.get().getUserId(), "deporg.id", "mal_order");
        Set<String> purillStatusSet = Stream.of(BillStatusEnum.AUDIT.getVal(),
                BillStatusEnum.CLOSED.getVal()).collect(Collectors.toSet());
        QFilter purillStatusFilter = new QFilter("entryentity.erpbillstatus", "in", purillStatusSet);
        QFilter timeFilter = new QFilter("createtime", ">=", getTime());
        String selectFields = "entryentity.goods.id id,entryentity.goods.number number,entryentity.qty";
        // Both DataSets are closed by try-with-resources; the grouping runs on a copy of the raw
        // query, summing qty per goods id in descending order.
        try (DataSet ds = QueryServiceHelper.queryDataSet("MalNewSearchUtils", "mal_order",
                selectFields, new QFilter[] { goodsFilter, billstatusFilter, timeFilter,orgFilter, purillStatusFilter }, null);
                DataSet groupByDs = ds.copy().groupBy(new String[] { "id" }).sum("entryentity.qty").finish()
                    .orderBy(new String[] { "entryentity.qty desc" })) {
                Iterator<Row> groupByDsItr = groupByDs.iterator();
                // For example, two lines of goods 7 with qty 3 and 4 give countMap {7: 7}.
                Map<Long, BigDecimal> countMap = new HashMap<>();
                StringBuilder logString = new StringBuilder();

                while (groupByDsItr.hasNext()) {
                    Row row = groupByDsItr.next();
                    countMap.put(row.getLong("id"), row.getBigDecimal("entryentity.qty"));
                    logString.append("@@").append(row.getString("id")).append(":")
                            .append(SerializationUtils.toJsonString(row.getBigDecimal("entryentity.qty")))
                            .append("\n");
                }

                logger.info(logString.toString());
                for (GoodsInfo goodsInfo : productList) {
                    String id = goodsInfo.getProductId();
                    BigDecimal qty = countMap.get(Long.valueOf(id));
                    // Goods with no qualifying lines get zero; the same list objects are updated
                    // and returned.
                    goodsInfo.setSales((qty == null) ? BigDecimal.ZERO : qty);
                }
        }
        return productList;

    }

    /**
     * 
     * description:获取当前时间前一年的Date
     *
     * @return
     */
    public static Date getTime() {

        Calendar ca = Calendar.getInstance();
        // 设置时间，此时的时间会被初始化为当前时间
        ca.setTime(new Date());
        // Calendar.add clamps the day, so Feb 29 becomes Feb 28 of the prior year.
        ca.add(Calendar.YEAR, -1);
        // 结果
        return ca.getTime();

    }

    /**
     * 
     * description:商品名称查询条件
     *
     * @param searchText
     * @return
     */
    private static FTFilter getNameFilter(String searchText) {
        // The zh_CN name value is compared with the configured LIKE or MATCH.
        FTFilter filterName = new FTFilter(NAME, getFTCompare(), FTValue.lang(Lang.zh_CN, searchText));
        // Text without Chinese characters also gets a pinyin LIKE condition on name.
        if (!MalProductUtil.isContainChinese(searchText)) {
            filterName.or(new FTFilter(NAME, FTCompare.LIKE,
                    FTValue.pinyin(searchText)));
        }
        return filterName;
    }
    
    /**
     * 
     * description:供应商查询条件
     *
     * @param searchText
     * @return
     */
    private static FTFilter getSupplierFilter(String searchText) {
        // Supplier name uses the configured comparison; for non-Chinese text the reassignment
        // below keeps a pinyin LIKE alternative as well.
        boolean hasChinese = MalProductUtil.isContainChinese(searchText);
        FTFilter filterSupplier = new FTFilter(SUPPLIER_NAME, getFTCompare(),
                FTValue.normal(FTDataType.STRING, searchText));

        if (!hasChinese) {
            filterSupplier = filterSupplier.or(new FTFilter(SUPPLIER_NAME, FTCompare.LIKE,
                    FTValue.pinyin(searchText)));
        }
        // Only the first platform constant whose name contains the trimmed text adds a source EQ
        // condition on its value, and the loop stops there; text found in two platform names uses
        // only the earlier constant.
        EcPlatformEnum[] values = EcPlatformEnum.values();
        for (EcPlatformEnum ecPlatformEnum : values) {
            String name = ecPlatformEnum.getName();
            if (name.contains(searchText.trim())) {
                filterSupplier.or(new FTFilter("source", FTCompare.EQ, FTValue.normal(FTDataType.STRING, ecPlatformEnum.getVal())));
                break;
            }
        }
        return filterSupplier;
    }


    private static FTCompare getFTCompare() {
        // enableExactMatch true selects LIKE and false selects MATCH; the cached parameter is read
        // on every call.
        return ParamConfigUtil.getCacheBooleanParamConfig("enableExactMatch") ? FTCompare.LIKE : FTCompare.MATCH;
    }
}
