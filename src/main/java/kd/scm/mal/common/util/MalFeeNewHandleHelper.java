/*
 * Works out one supplier's part of an order bill whose fields carry a supplier index suffix:
 * per-line extension (surcharge) fees, the supplier's freight chosen by delivery region and
 * free-shipping threshold, and the spreading of that freight over the goods lines. Reference data
 * from pbd_goods, ent_surcharge, ent_freightscheme and bd_admindivision is loaded into a shared
 * string cache under "mal_fee_" keys, and the calculations read it back from there. For a
 * self-operated supplier the order is fixed: preHandleData fills the cache, calExtendFee reads it
 * and writes taxprice and extamount, calAvgFreight reads those, chooses freight and allocates it,
 * handleTaxAmount then reads avgfreight, and the subtotal is extension total plus goods total plus
 * freight. For other suppliers the freight is passed in and is only allocated. ProductInfo and
 * EntryInfo hold the per-goods figures, keyed by goods id, during allocation.
 */
package kd.scm.mal.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalFeeHandleHelper;

/**
 * 运费处理帮助类，计算各供应商运费
 */
@Deprecated
public class MalFeeNewHandleHelper {
    //行政区划 基础资料 实体 编码
    private static final String BD_ADMINDIVISION = "bd_admindivision";

    /**
     * Goods ids, surcharge ids and supplier ids all get this same prefix, so one cache holds all
     * three kinds of entry.
     */
    private static String CACHEPREFIX = "mal_fee_";

    /**
     * Every cache read and write in this class goes through this one shared map, so entries put by
     * cacheExtFee, updateCacheExtFee and cacheFreight are what the later calculations read.
     */
    private static Map<String, String> getCacheHolder() {
        return MalFeeHandleHelper.getCacheHolder();
    }

    /**
     * 获取收货地址的层级编码
     * @param addressId
     * @return
     */
    public static String getAddressLongNum(String addressId) {
        String longNum = "";
        // Long.valueOf throws NumberFormatException when addressId is not numeric; the long number
        // is later matched against freight-scheme region keys by substring.
        QFilter idfilter = new QFilter("id", "=", Long.valueOf(addressId));
        DynamicObject address = QueryServiceHelper.queryOne(BD_ADMINDIVISION, "id,longnumber", new QFilter[] {idfilter});
        longNum = address.getString("longnumber");
        return longNum;
    }

    /**
     * 计算自营供应商金额
     * @param bill
     * @param addressId
     * @param supplierIndex
     * @param supplierId
     */
    public static void calculateSelfSupplierFee(DynamicObject bill, String addressId, int supplierIndex, String supplierId) {
        //预处理数据
        preHandleData(bill, false, supplierIndex, supplierId);
        //计算扩展费用
        calExtendFee(bill, supplierIndex);
        //计算运费
        calAvgFreight(bill, addressId, supplierIndex, supplierId);
        //处理含税总金额
        handleTaxAmount(bill.getDynamicObjectCollection("entryentity" + supplierIndex), true, supplierIndex);
        //设置订单小计金额
        bill.set("subtotalamount" + supplierIndex, bill.getBigDecimal("totalextamount" + supplierIndex)
                .add(bill.getBigDecimal("totalgoodsamt" + supplierIndex)
                        .add(bill.getBigDecimal("freight" + supplierIndex))));
    }

    /**
     * 计算非自营供应商费用
     * @param bill
     * @param addressId
     * @param supplierIndex
     * @param supplierId
     * @param freight
     */
    public static void calculateSupplierFee(DynamicObject bill, String addressId, int supplierIndex, String supplierId, BigDecimal freight) {
        //运费
        bill.set("freight" + supplierIndex, freight);
        //处理平均运费
        calAvgFreight(bill, supplierIndex, supplierId);
        //处理含税总金额
        handleTaxAmount(bill.getDynamicObjectCollection("entryentity" + supplierIndex), false, supplierIndex);
        
        //计算商品总金额
        BigDecimal totalGoodsAmt = BigDecimal.ZERO;
        // This path does not run calExtendFee, so the goods total is rebuilt here as the sum of
        // goodprice times qty over all lines.
        DynamicObjectCollection dyoCol = bill.getDynamicObjectCollection("entryentity" + supplierIndex);
        for (DynamicObject dyo : dyoCol) {
            totalGoodsAmt = totalGoodsAmt.add(dyo.getBigDecimal("goodprice" + supplierIndex)
                    .multiply(dyo.getBigDecimal("qty" + supplierIndex)));
        }
        // The subtotal below adds the freight argument, which equals the bill freight because
        // handleAvgFreight4Entry writes the group's total freight back unchanged.
        bill.set("totalgoodsamt" + supplierIndex, totalGoodsAmt);
        
        //设置订单小计金额
        bill.set("subtotalamount" + supplierIndex, bill.getBigDecimal("totalgoodsamt" + supplierIndex)
                .add(freight));
    }

    /**
     * 计算扩展费用
     * @param bill
     * @param supplierIndex
     */
    public static void calExtendFee(
            DynamicObject bill,
            int supplierIndex) {
        
        //计算扩展费用
        int pricePrecision = ((DynamicObject)bill.get("curr")).getInt("priceprecision");
        
        String goodsId = "";
        
        BigDecimal goodPrice = BigDecimal.ZERO;
        BigDecimal taxPrice = BigDecimal.ZERO;
        BigDecimal extAmount = BigDecimal.ZERO;
        BigDecimal maxAmount = BigDecimal.ZERO;
        BigDecimal perAmount = BigDecimal.ZERO;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal totalExtAmount = BigDecimal.ZERO;
        BigDecimal rowTotalExtAmount = BigDecimal.ZERO;
        BigDecimal totalGoodsAmt = BigDecimal.ZERO;
        
        // Each line is priced on its own; taxprice starts at goodprice and grows by each
        // surcharge, while the goods total adds goodprice times qty.
        DynamicObjectCollection dyoCol = bill.getDynamicObjectCollection("entryentity" + supplierIndex);
        for (DynamicObject dyo : dyoCol) {
            goodsId = dyo.getString("goods" + supplierIndex);
            goodPrice = dyo.getBigDecimal("goodprice" + supplierIndex);
            qty = dyo.getBigDecimal("qty" + supplierIndex);
             
            //计算总商品金额
            totalGoodsAmt = totalGoodsAmt.add(goodPrice.multiply(qty));
            //默认含税单价等于未税单价
            taxPrice = goodPrice;
            // Reset for each line so a line's extension total holds only its own surcharges.
            rowTotalExtAmount = BigDecimal.ZERO;
            
            // The cached value is either "NOEXTFEE" or a comma-joined list of prefixed surcharge
            // keys put there by cacheExtFee, so preHandleData must have run for this bill first.
            String extFeeCacheIds = getCacheHolder().get(CACHEPREFIX + goodsId);
            if (StringUtils.equalsIgnoreCase(extFeeCacheIds, "NOEXTFEE")) {
                //无扩展费用
                dyo.set("extamount" + supplierIndex, extAmount);
                dyo.set("taxprice" + supplierIndex, taxPrice);
            } else {
                //根据缓存计算扩展费用
                for (String key : extFeeCacheIds.split(",")) {
                    // Reset for each surcharge so that every surcharge's cap applies to that
                    // surcharge alone.
                    extAmount = BigDecimal.ZERO;
                    perAmount = BigDecimal.ZERO;
                    maxAmount = BigDecimal.ZERO;
                    String feeAmount = getCacheHolder().get(key);
                    // The cached value is "cost_maxcost". Example: cost 2, cap 50, qty 10 gives 20
                    // within the cap, so taxprice rises by 2 and the fee is 20; with qty 30, 60
                    // exceeds the cap, so the fee is 50 and taxprice rises by 50/30, rounded
                    // half-up to the price precision. A surcharge missing from the cache leaves
                    // both values zero and adds nothing.
                    if (null != feeAmount) {
                        //获取单价及上限
                        perAmount = CommonUtil.getBigDecimalPro(feeAmount.split("_")[0]);
                        maxAmount = CommonUtil.getBigDecimalPro(feeAmount.split("_")[1]);
                    }

                    //数量*单价<=上限
                    if (qty.multiply(perAmount).compareTo(maxAmount) <= 0) {
                        //含税单价加上单件扩展费用
                        taxPrice = taxPrice.add(perAmount);
                        //行扩展费用 累加
                        extAmount = extAmount.add(perAmount.multiply(qty));
                    } else {
                        //行扩展费用等于上限值
                        extAmount = maxAmount;
                        //含税单价加上最大金额除以数量
                        taxPrice = taxPrice.add(maxAmount.divide(qty, RoundingMode.HALF_UP)).setScale(pricePrecision, RoundingMode.HALF_UP);
                    }
                    //累计行总扩展费用
                    rowTotalExtAmount = rowTotalExtAmount.add(extAmount);
                }
            }
            // Runs for both branches, so a NOEXTFEE line ends with extamount zero and taxprice
            // equal to goodprice.
            dyo.set("extamount" + supplierIndex, rowTotalExtAmount);
            dyo.set("taxprice" + supplierIndex, taxPrice);
            //计算总扩展费用
            totalExtAmount = totalExtAmount.add(rowTotalExtAmount);
        }
        // Bill totals are the sums over every line of the extension fee and of goodprice times
        // qty.
        bill.set("totalextamount" + supplierIndex, totalExtAmount);
        bill.set("totalgoodsamt" + supplierIndex, totalGoodsAmt);
    }

    /**
     * 计算平均运费
     * @param bill
     * @param addressId
     * @param count
     * @param supplierId
     */
    public static void calAvgFreight(
            DynamicObject bill,
            String addressId,
            int count,
            String supplierId) {
        //获取收货地址长编码
        String addressLongNum = getAddressLongNum(addressId);
        //将行对象封装成供应商集合
        ProductInfo supGroup = getSupGroup(bill.getDynamicObjectCollection("entryentity" + count), BigDecimal.ZERO, true, count, supplierId);
        
        //设置供应商运费
        setProdInfoSupFreight(addressLongNum, supGroup, supplierId);
        //处理平均运费
        handleAvgFreight4Entry(supGroup, bill, true, count);
    }

    /**
     * Returns the sum of goodamount over the lines kept by getSupGroup; lines that share a goods
     * id count once, using the last such line.
     */
    public static BigDecimal getOrderTotalAmount(
            DynamicObject bill,
            int count,
            String supplierId) {
        ProductInfo supGroup = getSupGroup(bill.getDynamicObjectCollection("entryentity" + count), BigDecimal.ZERO, true, count, supplierId);
        return supGroup.getTotalAmount();
    }

    /**
     * 计算平均运费（行数据不含扩展费用），分摊单据上的运费
     * @param bill
     * @param supplierIndex
     * @param supplierId
     */
    public static void calAvgFreight(
            DynamicObject bill,
            int supplierIndex,
            String supplierId) {
        //将行对象封装成供应商集合
        ProductInfo supGroup = getSupGroup(bill.getDynamicObjectCollection("entryentity" + supplierIndex), bill.getBigDecimal("freight" + supplierIndex), false, supplierIndex, supplierId);
        // Uses the freight already on the bill. Because getSupGroup gets false here, taxprice
        // starts from goodprice, and extension fees are not folded into the unit price.
        handleAvgFreight4Entry(supGroup, bill, true, supplierIndex);
    }

    /**
     * 计算行含税金额
     * @param dyoCol
     */
    private static void handleTaxAmount(DynamicObjectCollection dyoCol, boolean isContainsExt, int count) {
        // Must run after freight allocation, since it reads avgfreight. Example: goodamount 100,
        // extamount 20, avgfreight 5 gives 125 with extension fees, or 105 without.
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject dyo : dyoCol) {
            if (isContainsExt) {
                taxAmount = dyo.getBigDecimal("goodamount" + count).add(dyo.getBigDecimal("extamount" + count))
                        .add(dyo.getBigDecimal("avgfreight" + count)); //含扩展费用
            } else {
                taxAmount = dyo.getBigDecimal("goodamount" + count).add(dyo.getBigDecimal("avgfreight" + count)); //不含扩展费用
            }
            dyo.set("taxamount" + count, taxAmount);
        }
    }

    /**
     * 获取供应商分组集合
     * @param dyoCol
     * @param freight
     * @param isContainsExt
     * @param supplierIndex
     * @param supplierId
     * @return
     */
    public static ProductInfo getSupGroup(
            DynamicObjectCollection dyoCol,
            BigDecimal freight,
            boolean isContainsExt,
            int supplierIndex,
            String supplierId) {
        // Lines are keyed by goods id, so a later line with the same goods overwrites an earlier
        // one in the map.
        String goodsId = "";
        Map<String, EntryInfo> map = null;
        map = new HashMap<>();
        
        for (DynamicObject dyo : dyoCol) {
            goodsId = dyo.getString("goods" + supplierIndex);
            // Each EntryInfo takes goodamount as its taxAmount and starts with avgfreight zero;
            // taxprice and extamount come from the line only when isContainsExt is true.
            map.put(goodsId,
                    new EntryInfo(goodsId, dyo.getBigDecimal("qty" + supplierIndex), dyo.getBigDecimal("goodprice" + supplierIndex),
                            isContainsExt ? dyo.getBigDecimal("taxprice" + supplierIndex) : dyo.getBigDecimal("goodprice" + supplierIndex), 
                                    BigDecimal.ZERO, isContainsExt ? dyo.getBigDecimal("extamount" + supplierIndex) : BigDecimal.ZERO, 
                                            dyo.getBigDecimal("goodamount" + supplierIndex)));
        }
        // The constructor adds up the entries' taxAmount, so the group total is the sum of
        // goodamount, and it is what the free-shipping threshold and the allocation ratios compare
        // against.
        return new ProductInfo(supplierId, freight, BigDecimal.ZERO, map);
    }

    /**
     * @desc: 将行对象封装成供应商集合
     * @param dyoCol
     * @return Map<String,List<String>>
     */
    public static Map<String, List<String>> getSupGoodsGroupMap(
            DynamicObjectCollection dyoCol,
            int supplierIndex,
            String supplierId) {
        // The result always has exactly one key, supplierId, mapped to the goodsnum of every line
        // in row order, duplicates included.
        Map<String, List<String>> resultMap = new HashMap<String, List<String>>(2);
        List<String> goodsList = new ArrayList<String>();

        String goodsNum = "";
        for (DynamicObject dyo : dyoCol) {
            //使用物料编号作为分组标准
            goodsNum = dyo.getString("goodsnum" + supplierIndex);
            goodsList.add(goodsNum);
        }
        resultMap.put(supplierId, goodsList);
        return resultMap;
    }

    /**
     * 将供应商运费分摊到各行
     * @param supGroup
     * @param bill
     * @param isContainsExt 是否含扩展费用
     * @param count
     */
    public static void handleAvgFreight4Entry(
            ProductInfo supGroup,
            DynamicObject bill,
            boolean isContainsExt,
            int count) {
        int pricePrecision = ((DynamicObject)bill.get("curr")).getInt("priceprecision");
        int amtPrecision = ((DynamicObject)bill.get("curr")).getInt("amtprecision");
        BigDecimal totalSupFreight = BigDecimal.ZERO;
        BigDecimal rowTaxAmount = BigDecimal.ZERO;
        BigDecimal rowFreight = BigDecimal.ZERO;
        BigDecimal taxPrice = BigDecimal.ZERO;
        BigDecimal totalSupAmount = BigDecimal.ZERO;
        BigDecimal totalFreight = BigDecimal.ZERO;
        BigDecimal leftFreight = BigDecimal.ZERO;

        Map<String, EntryInfo> entryMap = null;
        Map<String, EntryInfo> allEntryMap = new HashMap<>();

        BigDecimal freight = BigDecimal.ZERO;
        //对供应商商品进行分摊
        totalSupFreight = supGroup.getTotalFreight(); //供应商运费
        totalSupAmount = supGroup.getTotalAmount(); //供应商商品含税总金额
        // The remainder starts at the full freight and shrinks by each share, so the last entry
        // takes whatever is left and the shares add up exactly to the total.
        leftFreight = totalSupFreight; //剩余运费

        entryMap = supGroup.getEntryList();
        // Which entry counts as last depends on the HashMap iteration order, not on the row order.
        int i = 0;
        //计算行运费
        for (Entry<String, EntryInfo> goodsIdMap : entryMap.entrySet()) {
            i++;
            //含税总金额
            rowTaxAmount = goodsIdMap.getValue().getTaxAmount();
            // Example: freight 10 and amounts 30, 30, 40 (total 100) at amount precision 2 give
            // 3.00 and 3.00, and the last entry gets 10 - 6 = 4.00. When the total amount is zero,
            // the earlier entries get zero and the last gets the whole freight.
            if (i < entryMap.size()) {
                //如果为非最后一个，计算公式是：行运费=总运费 * 商品含税金额/总的商品含税金额（总的行的含税金额）
                rowFreight = totalSupAmount.signum() == 0 ? BigDecimal.ZERO : totalSupFreight.multiply(rowTaxAmount).divide(totalSupAmount, RoundingMode.HALF_UP).setScale(amtPrecision,
                        RoundingMode.HALF_UP);
                leftFreight = leftFreight.subtract(rowFreight);
            } else {
                rowFreight = leftFreight;
            }
            //含税单价 = 含税单价 + 行运费/数量
            taxPrice = goodsIdMap.getValue().getTaxprice().add(rowFreight.divide(goodsIdMap.getValue().getQty(), RoundingMode.HALF_UP))
                    .setScale(pricePrecision, RoundingMode.HALF_UP);
            // These entries are the same objects as in supGroup's map, so updating them also
            // updates supGroup.
            goodsIdMap.getValue().setAvgfreight(rowFreight);
            goodsIdMap.getValue().setTaxprice(taxPrice);
        }
        allEntryMap.putAll(entryMap);
        totalFreight = totalFreight.add(totalSupFreight); //累加运费
        //把总运费分摊到行运费上
        String goodsId = "";
        // Every row's goods id is in the map when supGroup was built from this same collection;
        // rows that share a goods id get the same freight and price.
        DynamicObjectCollection dyoCol = bill.getDynamicObjectCollection("entryentity" + count);
        for (DynamicObject dyo : dyoCol) {
            goodsId = dyo.getString("goods" + count);
            dyo.set("avgfreight" + count, allEntryMap.get(goodsId).getAvgfreight());
            dyo.set("taxprice" + count, allEntryMap.get(goodsId).getTaxprice());
        }
        freight = totalFreight;
        // The bill freight becomes the group's total freight, which may have been replaced by
        // setTotalFreight before this call.
        bill.set("freight" + count, freight);
    }

    /**
     * 设置供应商运费
     * @param addressLongNum
     * @param supGroup
     * @param supplierId
     */
    public static void setProdInfoSupFreight(
            String addressLongNum,
            ProductInfo supGroup,
            String supplierId) {
        Map<String, String> freightInfoMap = null;
        // The cached value is the JSON map written by cacheFreight; with no entry the map stays
        // null and the freight becomes zero.
        String result = getCacheHolder().get(CACHEPREFIX + supplierId);
        if (StringUtils.isNotBlank(result)) {
            freightInfoMap = (Map<String, String>)SerializationUtils.fromJsonString(getCacheHolder().get(CACHEPREFIX + supplierId), Map.class);
        }
        //根据地址长编码设置供应商运费
        setTotalFreight(freightInfoMap, supGroup, addressLongNum);
    }

    /**
     * 获取地区的包邮门槛
     * @param addressId
     * @param supplierId
     * @return
     */
    public static BigDecimal getFreightFree(
            String addressId,
            String supplierId) {
        Map<String, String> freightInfoMap = null;
        String result = getCacheHolder().get(CACHEPREFIX + supplierId);
        // The address lookup runs even when no freight data is cached for the supplier.
        String addressLongNum = getAddressLongNum(addressId);
        if (StringUtils.isNotBlank(result)) {
            freightInfoMap = (Map<String, String>)SerializationUtils.fromJsonString(result, Map.class);
        }
        BigDecimal freightFree = null;
        if (null != freightInfoMap && !freightInfoMap.isEmpty()) {
            // getFinalFreight skips the nationwide entry, so this returns zero whenever only the
            // nationwide standard applies.
            String freightMsg = getFinalFreight(addressLongNum, freightInfoMap);
            if (StringUtils.isNotBlank(freightMsg)) {
                //表示有收货地址
                freightFree = CommonUtil.getBigDecimalPro(freightMsg.split("_")[0]); //收费标准
            } else {
                freightFree = BigDecimal.ZERO;
            }
        } else {
            freightFree = BigDecimal.ZERO;
        }

        return freightFree;
    }

    /**
     * @desc: 处理计算运费
     * @param freightInfoMap
     * @param info
     * @param addressLongNum
     */
    private static void setTotalFreight(
            Map<String, String> freightInfoMap,
            ProductInfo info,
            String addressLongNum) {
        if (null != freightInfoMap && !freightInfoMap.isEmpty()) {
            String freightMsg = getFinalFreight(addressLongNum, freightInfoMap);
            if (StringUtils.isNotBlank(freightMsg)) {
                // Freight is charged only when the region's threshold exceeds the order total.
                // Example: value "99_8" with a total of 80 charges 8; with a total of 120 the
                // freight is zero.
                if (CommonUtil.getBigDecimalPro(freightMsg.split("_")[0]).compareTo(info.getTotalAmount()) > 0) {
                    //如果订单金额小于收费标准，则需要扣运费
                    info.setTotalFreight(CommonUtil.getBigDecimalPro(freightMsg.split("_")[1])); //运费
                } else {
                    info.setTotalFreight(BigDecimal.ZERO); //免费 零运费
                }
            } else if (StringUtils.equals("true", freightInfoMap.get("isNational"))) { //全国标准是否存在如果存在，则设置进运费
                freightMsg = freightInfoMap.get("basefreight");
                // The nationwide value is stored as "0.00_basefreight", so its second part is the
                // freight, and it is charged whatever the order total is.
                info.setTotalFreight(CommonUtil.getBigDecimalPro(freightMsg.split("_")[1])); //全国标准没有收货条件，则订单金额不用处理
            } else {
                info.setTotalFreight(BigDecimal.ZERO);
            }
        } else {
            info.setTotalFreight(BigDecimal.ZERO);
        }
    }

    /**
     * 获取最终需要处理的运费或者包邮门槛
     * @param addressLongNum
     * @param freightInfoMap
     * @return
     */
    public static String getFinalFreight(
            String addressLongNum,
            Map<String, String> freightInfoMap) {
        String freightMsg = "";
        // Keys other than basefreight and isNational are region long numbers; each key is split on
        // commas and matched against the address by substring.
        for (Entry<String, String> longNumMap : freightInfoMap.entrySet()) {
            if (StringUtils.equals("basefreight", longNumMap.getKey()) || StringUtils.equals("isNational", longNumMap.getKey())) {
                //此处不处理全国标准的运费
                continue;
            }
            String[] longNumS = longNumMap.getKey().split(",");
            // Keys that contain a dot are matched on their own. A later matching dotted key
            // overwrites an earlier result, so when several keys match, the outcome depends on the
            // map's iteration order.
            if (StringUtils.contains(longNumMap.getKey(), ".")) {
                //实体带点，表示这里是按照城市来自定义
                for (String splitNum : longNumS) {
                    if (addressLongNum.contains(splitNum)) {
                        freightMsg = longNumMap.getValue();
                        break;
                    }
                }
            }
            // Keys without a dot are tried only while nothing has matched yet, so a match on a
            // dotted key takes precedence over one on a dotless key seen later. Example: an
            // address long number containing "44" matches the key "44".
            if (StringUtils.isBlank(freightMsg) && !StringUtils.contains(longNumMap.getKey(), ".")) {
                //实体不带点，表示这里是按照省来自定义
                //例如：广东，广西
                for (String splitNum : longNumS) {
                    if (addressLongNum.contains(splitNum)) {
                        freightMsg = longNumMap.getValue();
                    }
                }
            }
        }

        return freightMsg;
    }

    /**
     * 对供应商集合需要基础数据校验的场景处理
     * @param bill
     * @param isForceCahce
     * @param supplierIndex
     * @param supplierId
     */
    public static void preHandleData(
            DynamicObject bill,
            boolean isForceCahce,
            int supplierIndex,
            String supplierId
        ) {
        // isForceCahce true reloads supplier freight even when it is already cached; goods are
        // reloaded only when missing.
        DynamicObjectCollection dyoCol = bill.getDynamicObjectCollection("entryentity" + supplierIndex);
        List<String> goodsIdList = new ArrayList<>();
        Set<String> supplierIdSet = new HashSet<>();
        
        String goodsId = "";
        for (DynamicObject dyo : dyoCol) {
            goodsId = dyo.getString("goods" + supplierIndex);
            // A goods id is queued when its cache entry is blank; goods marked NOEXTFEE count as
            // cached and are not queued again. Duplicate goods ids stay in the list.
            if (StringUtils.isBlank(getCacheHolder().get(CACHEPREFIX + goodsId))) {
                goodsIdList.add(goodsId);
            }
            // The set can only ever hold this one supplierId, and nothing is added when the
            // collection has no rows.
            if (!StringUtils.isBlank(getCacheHolder().get(CACHEPREFIX + supplierId)) && !isForceCahce) {
                continue;
            }
            supplierIdSet.add(supplierId);
        }
        
        //放入扩展费用缓存
        if (goodsIdList.size() > 0) {
            cacheExtFee(goodsIdList);
        }
        //放入各供应商运费缓存
        if (supplierIdSet.size() > 0) {
            cacheFreight(supplierIdSet);
        }
    }

    /**
     * 缓存商品扩展费用
     * @param goodsIdList
     */
    public static void cacheExtFee(List<String> goodsIdList) {
        Map<String, Object> resultMap = getExtendFeeMap(goodsIdList);
        
        // Both entries exist only when the goods query returned rows; goods ids the query does not
        // return get no cache entry.
        Map<String, String> goodsFeeMap = (Map<String, String>)resultMap.get("goodsFeeMap");
        Set<String> feeIdSet = (Set<String>)resultMap.get("feeIdSet");
        updateCacheExtFee(feeIdSet);
        
        for (Entry<String, String> goodsIdMap : goodsFeeMap.entrySet()) {
            // A blank surcharge list is cached as the NOEXTFEE marker, which calExtendFee checks
            // before splitting.
            if (StringUtils.isBlank(goodsIdMap.getValue())) {
                // Otherwise the ids are prefixed one by one. Example: "11,12" becomes
                // "mal_fee_11,mal_fee_12", matching the keys written by updateCacheExtFee.
                getCacheHolder().put(CACHEPREFIX + goodsIdMap.getKey(), "NOEXTFEE");
            } else {
                //序列化扩展费用
                getCacheHolder().put(CACHEPREFIX + goodsIdMap.getKey(),
                        CACHEPREFIX + goodsIdMap.getValue().replaceAll(",", "," + CACHEPREFIX));
            }
        }
    }

    /**
     * 缓存扩展费用
     * @param feeIdSet
     */
    public static void updateCacheExtFee(Set<String> feeIdSet) {
        // Each id must parse as a long; ids that match no ent_surcharge row get no cache entry.
        Set<Long> feeIds = new HashSet<Long>(feeIdSet.size());
        for (String feeId : feeIdSet) {
            feeIds.add(Long.valueOf(feeId));
        }
        //获取扩展费用集合
        QFilter extFeeFilter = new QFilter("id", "in", feeIds);
        String extFeeFields = "id,cost,maxcost";
        DynamicObjectCollection feeDyoCol = QueryServiceHelper.query("ent_surcharge", extFeeFields, new QFilter[]  {extFeeFilter});
        if (null != feeDyoCol && feeDyoCol.size() > 0) {
            String cacheKey = "";
            String cacheValue = "";
            for (DynamicObject dyo : feeDyoCol) {
                cacheKey = CACHEPREFIX + dyo.getString("id");
                // Example: cost 2 and maxcost 50 are cached as "2_50", which calExtendFee splits
                // on the underscore.
                cacheValue = dyo.getString("cost") + "_" + dyo.getString("maxcost");
                getCacheHolder().put(cacheKey, cacheValue);
            }
        }
    }

    /**
     * 缓存各供应商运费
     * @param supplierIdSet
     */
    public static void cacheFreight(Set<String> supplierIdSet) {
        String cacheKey = "";
        String cacheValue = "";

        String supplierId = "";
        Map<String, String> freightMap = null;
        
        // Supplier ids must parse as longs; a supplier with no freight scheme gets no cache entry,
        // so preHandleData queues it again on the next call.
        Set<Long> suppliers = new HashSet<Long>(supplierIdSet.size());
        for(String supplier : supplierIdSet) {
            suppliers.add(Long.valueOf(supplier));
        }
        //获取运费和包邮信息
        QFilter freightFilter = new QFilter("supplier", "in", suppliers);
        String freightFields = "supplier.id,national,basefreight,entryentity.longnumber,entryentity.price,entryentity.freight";
        DynamicObject[] freightDyoCol = BusinessDataServiceHelper.load("ent_freightscheme", freightFields,
                new QFilter[] {freightFilter}, "entryentity.longnumber desc");
        if (null != freightDyoCol && freightDyoCol.length > 0) {
            for (DynamicObject dyo : freightDyoCol) {
                supplierId = dyo.getString("supplier.id");
                DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection("entryentity");

                // Each scheme gets a fresh map, and a later scheme for the same supplier replaces
                // the cache entry of an earlier one.
                freightMap = new HashMap<>();
                for (DynamicObject entryDyo : entryCol) {
                    String longNum = entryDyo.getString("longnumber");
                    if (StringUtils.isNotBlank(longNum)) {
                        // Region entries without a long number are left out; the value is
                        // "threshold_freight".
                        freightMap.put(longNum, entryDyo.getString("price") + "_" + entryDyo.getString("freight"));
                    }
                }
                //全国标准
                freightMap.put("basefreight", "0.00" + "_" + dyo.getString("basefreight"));
                //全国标准的如果存在则设置此值，反之为否
                freightMap.put("isNational", dyo.getString("national"));
                cacheKey = CACHEPREFIX + supplierId;
                cacheValue = SerializationUtils.toJsonString(freightMap);
                getCacheHolder().put(cacheKey, cacheValue);
            }
        }
    }

    /**
     * 封装扩展费用值
     * @param goodsIdList
     * @return
     */
    private static Map<String, Object> getExtendFeeMap(List<String> goodsIdList) {
        // The result holds "feeIdSet" and "goodsFeeMap" only when the goods query returns rows;
        // otherwise it is empty.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        Map<String, String> goodsFeeMap = new HashMap<String, String>(); //商品扩展费map
        Set<String> feeIdSet = new HashSet<String>(); //扩展费用id集合
        
        List<Long> goods = new ArrayList<Long>(goodsIdList.size());
        for (String good : goodsIdList) {
            goods.add(Long.valueOf(good));
        }
        
        //获取基础资料信息
        QFilter filter = new QFilter("id", "in", goods);
        String selectFields = "id,surchargeid";
        DynamicObjectCollection goodDyoCol = QueryServiceHelper.query("pbd_goods", selectFields, new QFilter[] {filter});
        
        String extenFeeIds = "";
        String goodsId = "";
        if (null != goodDyoCol && goodDyoCol.size() > 0) {
            for (DynamicObject dyo : goodDyoCol) {
                goodsId = dyo.getString("id");
                extenFeeIds = dyo.getString("surchargeid");
                // A goods record with a blank surchargeid is still recorded, with its blank value,
                // so cacheExtFee can mark it NOEXTFEE.
                goodsFeeMap.put(goodsId, extenFeeIds);
                if (StringUtils.isBlank(extenFeeIds)) {
                    continue;
                }
                for (String feeId : extenFeeIds.split(",")) {
                    // The set keeps each surcharge id once, even when several goods share it.
                    feeIdSet.add(feeId);
                }
            }
            resultMap.put("feeIdSet", feeIdSet);
            resultMap.put("goodsFeeMap", goodsFeeMap);
        }
        return resultMap;
    }

    /**
     * 供应商集合 计算扩展费用 计算平均运费时使用
     */
    static class ProductInfo {
        //参数说明：【供应商ID，   供应商运费 ， 供应商商品含税总金额，  商品明细集合】
        private String supplier; //供应商
        private BigDecimal totalFreight; //总运费
        /**
         * Starts from the value passed in and is increased by the entries' taxAmount at
         * construction only; setEntryList and setTotalAmount do not recompute it.
         */
        private BigDecimal totalAmount; 
        /**
         * Keyed by goods id; handleAvgFreight4Entry updates these entries in place.
         */
        private Map<String, EntryInfo> entryList;

        public ProductInfo(String supplier, BigDecimal totalFreight, BigDecimal totalAmount,
                Map<String, EntryInfo> entryList) {
            super();
            this.supplier = supplier;
            this.entryList = entryList;
            this.totalFreight = totalFreight;
            this.totalAmount = totalAmount;
            // Must run after entryList and totalAmount are assigned, since it adds onto
            // totalAmount.
            calSupTotalAmount();
        }

        private void calSupTotalAmount() {
            if (entryList != null) {
                for (Entry<String, EntryInfo> map : entryList.entrySet()) {
                    totalAmount = totalAmount.add(map.getValue().getTaxAmount());
                }
            }
        }

        public String getSupplier() {
            return supplier;
        }

        public void setSupplier(String supplier) {
            this.supplier = supplier;
        }

        public BigDecimal getTotalFreight() {
            return totalFreight;
        }

        public void setTotalFreight(BigDecimal totalFreight) {
            this.totalFreight = totalFreight;
        }

        public BigDecimal getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
        }

        public Map<String, EntryInfo> getEntryList() {
            return entryList;
        }

        public void setEntryList(Map<String, EntryInfo> entryList) {
            this.entryList = entryList;
        }
    }

    /**
     * 商品行集合使用
     */
    static class EntryInfo {
        private String goods; //商品
        private BigDecimal qty; //数量
        private BigDecimal goodprice; //单价
        /**
         * Starts as the line taxprice or goodprice and is raised by the freight share per unit
         * during allocation.
         */
        private BigDecimal taxprice; //含税单价
        private BigDecimal avgfreight; //平均运费
        private BigDecimal extamount; //扩展费用
        /**
         * Filled from the line goodamount by getSupGroup, and used as the weight when freight is
         * shared out.
         */
        private BigDecimal taxAmount;//含税金额

        public EntryInfo(String goods, BigDecimal qty, BigDecimal goodprice, BigDecimal taxprice, BigDecimal avgfreight,
                BigDecimal extamount, BigDecimal taxAmount) {
            super();
            this.goods = goods;
            this.qty = qty;
            this.goodprice = goodprice;
            this.taxprice = taxprice;
            this.avgfreight = avgfreight;
            this.extamount = extamount;
            this.taxAmount = taxAmount;
        }

        public String getGoods() {
            return goods;
        }

        public void setGoods(String goods) {
            this.goods = goods;
        }

        public BigDecimal getQty() {
            return qty;
        }

        public void setQty(BigDecimal qty) {
            this.qty = qty;
        }

        public BigDecimal getGoodprice() {
            return goodprice;
        }

        public void setGoodprice(BigDecimal goodprice) {
            this.goodprice = goodprice;
        }

        public BigDecimal getTaxprice() {
            return taxprice;
        }

        public void setTaxprice(BigDecimal taxprice) {
            this.taxprice = taxprice;
        }

        public BigDecimal getAvgfreight() {
            return avgfreight;
        }

        public void setAvgfreight(BigDecimal avgfreight) {
            this.avgfreight = avgfreight;
        }

        public BigDecimal getExtamount() {
            return extamount;
        }

        public void setExtamount(BigDecimal extamount) {
            this.extamount = extamount;
        }

        public BigDecimal getTaxAmount() {
            return taxAmount;
        }

        public void setTaxAmount(BigDecimal taxAmount) {
            this.taxAmount = taxAmount;
        }

        @Override
        public String toString() {
            return "EntryInfo [goods=" + goods + ", qty=" + qty + ", goodprice=" + goodprice + ", taxprice=" + taxprice
                    + ", avgfreight=" + avgfreight + ", extamount=" + extamount + ", taxAmount=" + taxAmount + "]";
        }

    }
}
