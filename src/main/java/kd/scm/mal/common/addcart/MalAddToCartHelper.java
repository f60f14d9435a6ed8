/*
 * Adds goods to the current user's shopping cart, stored as mal_shopcartbill rows, either through
 * a per-source service or by building the rows directly. Self-operated goods are read from
 * pbd_goods and JD goods through JdApiUtil; both become a GoodsInfo. The helper then either loads
 * the user's existing row and raises its quantity, or creates a new row through setCartObject, and
 * saves it. The batch variants match existing rows by an "org_goods" key and, when the
 * latestladderprice system parameter is true, re-price rows from pmm_prodpool price tiers. The
 * service registry is a static map shared by every caller.
 */
package kd.scm.mal.common.addcart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.common.addcart.impl.MalEcAddToCart;
import kd.scm.mal.common.addcart.impl.MalSelfAddToCart;
import kd.scm.malcore.domain.MalProdPool;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * @Description:添加购物车助手类
 */
@Deprecated
public class MalAddToCartHelper {

    //扩展点，允许其他插件实现，在调用时替换掉默认的实现方式
    private static Map<String, MalAddToCartService> map = new ConcurrentHashMap<>();

    /**
     * Quantity used when a GoodsInfo carries no quantity; upateCartProd also adds it as the fixed
     * increment of one.
     */
    private static final BigDecimal DEFUALTQTY = BigDecimal.ONE;

    /**
     * Creates a service on first use and caches it: MalSelfAddToCart for the self platform value,
     * MalEcAddToCart for any other source. A service put in earlier by registerService under the
     * same key is returned unchanged, because creation only happens when the key is absent. source
     * must be non-null, since source.equals is called on it.
     */
    public static MalAddToCartService getAddToCartService(String source) {
        if (source.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
            if (map.get(source) == null) {
                map.put(source, new MalSelfAddToCart());
            }
        } else {
            if (map.get(source) == null) {
                map.put(source, new MalEcAddToCart());
            }
        }
        return map.get(source);
    }

    /**
     * Stores a plugin under the source key, replacing any default or earlier plugin, so later
     * getAddToCartService calls for that key return it. A null source or a null service is
     * rejected with a localized KDBizException.
     */
    public static void registerService(String productSource, MalAddToCartService pluginService) {
        if (productSource == null) {
            throw new KDBizException(ResManager.loadKDString("来源名称不能为空。", "MalAddToCartHelper_0", "scm-mal-common", new Object[0]));
        }
        if (pluginService == null) {
            throw new KDBizException(ResManager.loadKDString("pluginService不能为空。", "MalAddToCartHelper_1", "scm-mal-common", new Object[0]));
        }
        map.put(productSource, pluginService);
    }

    /**
     * Drops every cached default and registered plugin. The next lookup recreates the defaults, so
     * plugins must be registered again after this call.
     */
    public static void clearMap() {
        map.clear();
    }

    /**
     * @param pk     商品id
     * @param source 商品来源
     * @return
     * @description 新加
     */
    public static boolean addCartNew(Long pk, String source) {
        boolean flag = false;
        // Dispatches only when pk is non-zero and source is non-empty. Otherwise it returns false
        // and no service is called.
        if (StringUtils.isNotBlank(pk) && pk != 0 && StringUtils.isNotEmpty(source)) {
            flag = getAddToCartService(source).addCart(pk);
        }
        return flag;
    }

    /**
     * @param pk     商品id
     * @param source 商品来源
     * @param addqty 购买数量
     * @return
     * @description 新加
     */
    public static boolean addCartNew(Long pk, String source, BigDecimal addqty) {
        boolean flag = false;
        // The quantity must be strictly positive: null, zero or negative throws before pk and
        // source are looked at. A valid quantity with a zero pk or an empty source returns false.
        if (addqty != null && addqty.compareTo(BigDecimal.ZERO) > 0) {
            if (StringUtils.isNotBlank(pk) && pk != 0 && StringUtils.isNotEmpty(source)) {
                flag = getAddToCartService(source).addCart(pk, addqty);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("加入购物车的商品数量应大于0。", "MalAddToCartHelper_3", "scm-mal-common", new Object[0]));
        }
        return flag;
    }

    /**
     * @param number 商品
     * @param source 商品来源
     * @return 结果
     * @description 新加
     */
    public static boolean addCartNew(String number, String source) {
        boolean flag = false;
        // The source is checked here and passed on again as the service's second argument.
        if (StringUtils.isNotBlank(number) && StringUtils.isNotEmpty(source)) {
            flag = getAddToCartService(source).addCart(number, source);
        }
        return flag;
    }

    /**
     * 加入购物车，商城商品或京东商品根据pk和source加购
     * @param pk 内码或sku
     * @param source 来源
     * @return boolean
     */
    public static boolean addCart(String pk, String source) {
        // The source is accepted by either the enum name or the enum value. Self goods are
        // forwarded with the value form, so later comparisons against getVal match. JD goes to the
        // JD path, and any other source returns false.
        if (StringUtils.isNotEmpty(pk) && StringUtils.isNotEmpty(source)) {
            if (source.equals(EcPlatformEnum.ECPLATFORM_SELF.getName()) || source.equals(EcPlatformEnum.ECPLATFORM_SELF.getVal())) {
                return addMalProdToCart(pk, EcPlatformEnum.ECPLATFORM_SELF.getVal());
            } else if (source.equals(EcPlatformEnum.ECPLATFORM_JD.getName()) || source.equals(EcPlatformEnum.ECPLATFORM_JD.getVal())) {
                return addJDProdToCart(pk);
            }
        }
        return false;
    }

    /**
     * 自营商城商品加入购物车
     * @param pk 号码
     * @return boolean
     */
    public static boolean addMalProdToCart(String pk, String productSource) {
        // pk must be a numeric string; Long.valueOf throws NumberFormatException otherwise.
        Long pkId = Long.valueOf(pk);
        String selectFields = "id,number,thumbnail,name,description,model,remark,source,supplier,unit,taxrate,curr,price,taxprice,shopprice";
        QFilter filter = new QFilter("id", QCP.equals, pkId);
        // For the self source, only goods whose mallstatus is SOLD (listed) are found, so an
        // unlisted product makes this method return false.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(productSource)) {
            filter.and("mallstatus", QCP.equals, MallStatusEnum.SOLD.getVal());// 上架
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pbd_goods", selectFields, new QFilter[]{filter});
        if (dynamicObject != null) {
            GoodsInfo goodsInfo = getGoodsInfo(dynamicObject);
            DynamicObject cartDyObject = null;
            // An existing row always gets exactly one more unit through upateCartProd. A new row
            // takes quantity 1, because getGoodsInfo(DynamicObject) leaves qty unset and
            // addnewCartProd falls back to DEFUALTQTY.
            if (isExist(goodsInfo, productSource)) { //更新购物车存在商品的数量
                cartDyObject = upateCartProd(goodsInfo, productSource);
            } else {
                cartDyObject = addnewCartProd(goodsInfo);
            }
            // Both branches produce a single object that is saved directly with its own entity
            // type.
            SaveServiceHelper.save(cartDyObject.getDataEntityType(), new DynamicObject[]{cartDyObject});
            return true;
        }
        return false;
    }

    /**
     * 批量加购
     *
     * @param pkList
     * @param qtyMap<pk,数量>
     * @return
     */
    public static boolean batchAddMalProdToCart(List<Long> pkList, Map<Long, BigDecimal> qtyMap) {
        // An empty result, for example when no pk matches a pbd_goods row, returns false without
        // saving. Rows are always new; existing cart rows for the same goods are not looked up
        // here.
        DynamicObject[] dyos = batchGetMalProd(pkList, qtyMap);
        if (dyos.length < 1) {
            return false;
        }
        // Goes through the "save" operation of mal_shopcartbill and returns its success flag. A
        // null result counts as failure.
        OperationResult operationResult = SaveServiceHelper.saveOperate("save", "mal_shopcartbill", dyos, null);
        if (operationResult != null && operationResult.isSuccess()) {
            return true;
        }
        return false;
    }

    public static DynamicObject[] batchGetMalProd(List<Long> pkList, Map<Long, BigDecimal> qtyMap) {
        // Unlike addMalProdToCart, no mallstatus condition is applied. Each product's quantity
        // comes from qtyMap by id; a missing key sets qty to null, which later becomes 1. Example:
        // pkList [101,102] with qtyMap {101:3} gives rows with qty 3 and 1.
        QFilter filter = new QFilter("id", QCP.in, pkList);
        String selectFields = "id,number,thumbnail,name,description,model,remark,source,supplier,unit,taxrate,curr,price,taxprice,shopprice";
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("pbd_goods", selectFields, new QFilter[]{filter});
        if (dyoCol != null && dyoCol.size() > 0) {
            DynamicObject[] dyos = new DynamicObject[dyoCol.size()];
            if (dyoCol.size() > 0) {
                for (int i = 0; i < dyoCol.size(); i++) {
                    GoodsInfo goodsInfo = getGoodsInfo(dyoCol.get(i));
                    if (null != qtyMap && null != goodsInfo) {
                        goodsInfo.setQty(qtyMap.get(Long.valueOf(goodsInfo.getProductId())));
                    }
                    dyos[i] = addnewCartProd(goodsInfo);
                }
            }
            return dyos;
        } else {
            return new DynamicObject[]{};
        }
    }

    // 判断自营产品是否存在购物车
    public static boolean isExistNew(GoodsInfo goodsInfo) {
        // Checks with the self source value, so the match is made on the goods id.
        return isExist(goodsInfo, EcPlatformEnum.ECPLATFORM_SELF.getVal());
    }

    // 判断产品是否存在购物车
    private static boolean isExist(GoodsInfo goodsInfo, String source) {
        // Only rows of the current user count.
        QFilter personFilter = new QFilter("person", "=", RequestContext.get().getCurrUserId());
        QFilter goodsFilter = null;
        //字段映射关系
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            goodsFilter = new QFilter("goods", "=", Long.parseLong(goodsInfo.getProductId()));
        } else {
            goodsFilter = new QFilter("remark", "=", goodsInfo.getProductId());
        }
        return QueryServiceHelper.exists("mal_shopcartbill", new QFilter[]{personFilter, goodsFilter});
    }

    /**
     * @param number 商品编码
     * @param source 商品来源
     * @return
     * @description 根据商品编码和来源判断购物车中是否存在
     */
    public static boolean isNumberExist(String number, String source) {
        // The match uses the source and the number reached through the goods reference. There is
        // no person condition, so rows of any user count.
        QFilter sourceFilter = new QFilter("goodsource", "=", source);
        QFilter goodsFilter = new QFilter("goods.number", "=", number);
        return QueryServiceHelper.exists("mal_shopcartbill", new QFilter[]{sourceFilter, goodsFilter});
    }


    /**
     * 京东产品加入购物车
     * @param pk 京东sku编号
     * @return
     */
    public static boolean addJDProdToCart(String pk) {
        // The JD detail is fetched with the second flag false. A null result means nothing is
        // added and false is returned.
        GoodsInfo jdGoodsInfo = JdApiUtil.getJdProdDetail(pk, false);
        if (jdGoodsInfo != null) {
            DynamicObject cartDyObject = null;
            if (isExist(jdGoodsInfo, EcPlatformEnum.ECPLATFORM_JD.getVal())) {
                cartDyObject = upateCartProd(jdGoodsInfo, EcPlatformEnum.ECPLATFORM_JD.getVal());
            } else {
                cartDyObject = addnewCartProd(jdGoodsInfo);
            }
            SaveServiceHelper.save(cartDyObject.getDataEntityType(), new DynamicObject[]{cartDyObject});
            return true;
        }
        return false;
    }

    // 商品不存在购物车，新增购物车明细记录
    public static DynamicObject addnewCartProd(GoodsInfo goodsInfo) {
        // qty is set before setCartObject because that method reads qty back to compute taxamount.
        // Example: qty 2 with shop price 50 gives taxamount 100.
        DynamicObject cartDyObject = BusinessDataServiceHelper.newDynamicObject("mal_shopcartbill");
        cartDyObject.set("qty", goodsInfo.getQty() != null ? goodsInfo.getQty() : DEFUALTQTY);
        setCartObject(cartDyObject, goodsInfo);
        return cartDyObject;
    }

    private static void setCartObject(DynamicObject cartDyObject, GoodsInfo goodsInfo) {
        // The product id string is written into the goods reference field.
        cartDyObject.set("goods", goodsInfo.getProductId());
        cartDyObject.set("goodsimg", goodsInfo.getProductImgPath());
        cartDyObject.set("goodsname", goodsInfo.getProductName());
        cartDyObject.set("goodsdesc", goodsInfo.getProductModel());
        cartDyObject.set("goodsource", goodsInfo.getProductSource());
        cartDyObject.set("taxprice", goodsInfo.getShopPrice());
        cartDyObject.set("unit_id", goodsInfo.getProductUnitID());
        // Shop price must be non-null, since it is multiplied by the stored quantity.
        cartDyObject.set("taxamount", goodsInfo.getShopPrice().multiply(cartDyObject.getBigDecimal("qty")));
        cartDyObject.set("curr_id", goodsInfo.getProductCurrID());
        cartDyObject.set("remark", goodsInfo.getRemark());
        cartDyObject.set("stockstatus", goodsInfo.getStockState());
        // 自营商品数量，京东商品描述（京东有货，无货）
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equalsIgnoreCase(goodsInfo.getProductSource())) {
            cartDyObject.set("stockqty", goodsInfo.getStockQty());
        } else if (EcPlatformEnum.ECPLATFORM_JD.getVal().equalsIgnoreCase(goodsInfo.getProductSource())) {
            if (null != goodsInfo.getProductDesc() && !StringUtils.isEmpty(goodsInfo.getProductDesc())) {
                cartDyObject.set("goodsdesc", goodsInfo.getProductDesc());
            } else {
                String soldOut = ResManager.loadKDString("无货", "MalAddToCartHelper_2", "scm-mal-common", new Object[0]);
                cartDyObject.set("goodsdesc", soldOut);
            }
        }
        cartDyObject.set("supplier", goodsInfo.getSupplier());
        cartDyObject.set("price", goodsInfo.getPrice());
        cartDyObject.set("taxrate", goodsInfo.getTaxRate());
        // Each row belongs to the current user, is dated now, and takes its org from the
        // GoodsInfo.
        cartDyObject.set("person", RequestContext.get().getCurrUserId());
        cartDyObject.set("billdate", new Date());
        cartDyObject.set("org", goodsInfo.getOrgId());
    }

    /**
     * @param goodsInfos
     * @return
     * @description 批量插入购物车, 加入购物车原有数量+1
     */
    public static List<DynamicObject> addnewCartProd(List<GoodsInfo> goodsInfos) {
        // Collects the distinct product ids so that one query loads all of the current user's
        // existing rows for those goods.
        Set<Long> goodsIds = new HashSet<>(1024);
        for (GoodsInfo info : goodsInfos) {
            goodsIds.add(Long.parseLong(info.getProductId()));
        }
        QFilter qFilter = new QFilter("goods.id", QCP.in, goodsIds)
                .and("person", QCP.equals, Long.valueOf(RequestContext.get().getCurrUserId()));
        DynamicObjectCollection shopcarts = QueryServiceHelper.query("mal_shopcartbill",
                "qty,org,id,goods", qFilter.toArray());
        Map<String, BigDecimal> qtyMap = new HashMap<>(1024);
        StringBuilder stringBuilder = new StringBuilder();
        // The request's org is used below for GoodsInfo entries whose org id is 0.
        Long contextOrgId = RequestContext.get().getOrgId();
        StringBuilder orgStr = new StringBuilder();
        // Builds the key "org_goods" mapped to the existing quantity. Example: org 10, goods 500,
        // qty 2 gives "10_500" → 2. If two rows share a key, the later one wins.
        for (DynamicObject shopcart : shopcarts) {
            Long orgId = shopcart.getLong("org");
            Long goodsId = shopcart.getLong("goods");
            stringBuilder.setLength(0);
            stringBuilder.append(orgId).append('_').append(goodsId);
            qtyMap.put(stringBuilder.toString(), shopcart.getBigDecimal("qty"));
        }
        List<DynamicObject> cartList = new ArrayList<>(1024);
        // Every entry yields a freshly created row, even when a matching row exists; only its
        // quantity comes from the existing row.
        for (GoodsInfo goodsInfo : goodsInfos) {
            orgStr.append('_').append(goodsInfo.getProductId());
            DynamicObject cartDyObject = BusinessDataServiceHelper.newDynamicObject("mal_shopcartbill");
            stringBuilder.setLength(0);
            stringBuilder.append(goodsInfo.getOrgId()).append('_').append(goodsInfo.getProductId());
            // First case: a row with the same org and goods exists, so its quantity plus one is
            // used. The requested qty is ignored. With "10_500" → 2 the new quantity is 3.
            if (qtyMap.get(stringBuilder.toString()) != null) { //该购物车中存在相同商品，1+
                BigDecimal qty = qtyMap.get(stringBuilder.toString());
                cartDyObject.set("qty", qty.add(BigDecimal.ONE));
            } else {
                stringBuilder.setLength(0);
                stringBuilder.append(contextOrgId).append('_').append(goodsInfo.getProductId());
                // Second case: a GoodsInfo without org (id 0) matches a row stored under the
                // request's org. That quantity plus one is used.
                if (goodsInfo.getOrgId().equals(0L) && qtyMap.get(stringBuilder.toString()) != null) { //该购物车中本组织存在相同商品，1+
                    BigDecimal qty = qtyMap.get(stringBuilder.toString());
                    cartDyObject.set("qty", qty.add(BigDecimal.ONE));
                } else {
                    stringBuilder.setLength(0);
                    // Third case: a row stored with org 0 exists. Only a GoodsInfo whose org
                    // equals the request's org adds one; any other org keeps the stored quantity.
                    stringBuilder.append(0L).append('_').append(goodsInfo.getProductId());
                    if (qtyMap.get(stringBuilder.toString()) != null) { //该购物车中无组织存在相同商品，仅本组织商品加数量
                        BigDecimal qty = qtyMap.get(stringBuilder.toString());
                        if (goodsInfo.getOrgId().equals(contextOrgId)) {
                            cartDyObject.set("qty", qty.add(BigDecimal.ONE));
                        } else {
                            cartDyObject.set("qty", qty);
                        }
                    } else {
                        // No existing row matches, so the requested quantity or 1 is used.
                        cartDyObject.set("qty", goodsInfo.getQty() != null ? goodsInfo.getQty() : DEFUALTQTY);
                    }
                }
            }
            // Runs after qty is decided so that taxamount reflects the final quantity.
            setCartObject(cartDyObject, goodsInfo);
            cartList.add(cartDyObject);
        }
        // Ladder prices run last and may overwrite taxprice, price and taxamount set by
        // setCartObject.
        setLaddprice(cartList);
        return cartList;
    }

    /**
     * @description 设置阶梯价格
     */
    private static void setLaddprice(List<DynamicObject> cartList) {
        // Reads the system control parameter latestladderprice. Only a value that
        // Boolean.parseBoolean reads as true enables re-pricing; anything else leaves the rows
        // untouched.
        String param = ParamUtil.getSysCtrlParam(
                "UUPIH+47DAK",
                "latestladderprice");
        if (Boolean.parseBoolean(param)) {
            Set<Long> goodIds = new HashSet<>(1024);
            for (DynamicObject info : cartList) {
                MalProdPool pool = new MalProdPool();
                pool.setQty(info.getBigDecimal("qty"));
                // goods may be a loaded reference (rows from BusinessDataServiceHelper.load) or a
                // raw id (rows built by setCartObject), so both shapes are handled here and again
                // below.
                if (info.get("goods") instanceof DynamicObject) {
                    pool.setGoodsId(info.getDynamicObject("goods").getLong("id"));
                    goodIds.add(info.getDynamicObject("goods").getLong("id"));
                } else {
                    pool.setGoodsId(info.getLong("goods"));
                    goodIds.add(info.getLong("goods"));
                }
            }

            Set<Long> poolIds = new HashSet<>(1024);
            Map<Long, List<String>> pool_ladPriceMap = new HashMap<>(1024);
            QFilter qFilter = new QFilter("goods.id", QCP.in, goodIds);
            StringBuilder ladderStr = new StringBuilder();
            String sectors = "id,priceentry.qtyfrom,priceentry.qtyto,priceentry.ladprice";
            // Returns one row per price entry of each pool that contains any of the goods.
            DynamicObjectCollection pmm_prodpool = QueryServiceHelper.query("pmm_prodpool", sectors, qFilter.toArray());
            for (DynamicObject row : pmm_prodpool) {
                ladderStr.setLength(0);
                long poolId = row.getLong("id");
                // Only tiers with a positive qtyfrom are kept, and the pool id is recorded for the
                // second query. Each tier is encoded as "from_to_price", for example "10_50_8.5".
                if (row.getBigDecimal("priceentry.qtyfrom").compareTo(BigDecimal.ZERO) > 0) {
                    poolIds.add(row.getLong("id"));

                    List<String> ladderPrice = new ArrayList<>(1024);
                    // Tiers are appended to the pool's existing list, so a pool keeps all its
                    // qualifying entries in query order.
                    if (null != pool_ladPriceMap.get(poolId)) {
                        ladderPrice = pool_ladPriceMap.get(poolId);
                    }
                    ladderStr.append(row.getBigDecimal("priceentry.qtyfrom")).append('_')
                            .append(row.getBigDecimal("priceentry.qtyto")).append('_')
                            .append(row.getBigDecimal("priceentry.ladprice"));
                    ladderPrice.add(ladderStr.toString());
                    pool_ladPriceMap.put(poolId, ladderPrice);
                }
            }

            // The second query reads goods and org entries for the kept pools only, one row per
            // org entry. Each "goods_org" key points to its pool's tier list; if two pools cover
            // the same pair, the later row wins.
            qFilter = new QFilter("id", QCP.in, poolIds);
            sectors = "id,goods.id,entryentity.orgname";
            pmm_prodpool = QueryServiceHelper.query("pmm_prodpool", sectors, qFilter.toArray());
            Map<String, List<String>> prodsOrg_LadpriceMap = new HashMap<>(1024);
            for (DynamicObject row : pmm_prodpool) {
                long poolId = row.getLong("id");
                Long goodsId = row.getLong("goods.id");
                Long orgId = row.getLong("entryentity.orgname");
                prodsOrg_LadpriceMap.put(goodsId + "_" + orgId, pool_ladPriceMap.get(poolId));
            }

            BigDecimal one = new BigDecimal("1");
            for (DynamicObject info : cartList) {
                BigDecimal qty = info.getBigDecimal("qty");
                BigDecimal taxrate = info.getBigDecimal("taxrate");
                Long goodsId = null;
                if (info.get("goods") instanceof DynamicObject) {
                    goodsId = info.getDynamicObject("goods").getLong("id");
                } else {
                    goodsId = info.getLong("goods");
                }
                // A null org reference leaves orgId at 0, so the key matches pools listed under
                // org 0.
                long orgId = 0;
                if (info.get("org") instanceof DynamicObject) {
                    if (null != info.getDynamicObject("org")) {
                        orgId = info.getDynamicObject("org").getLong("id");
                    }
                } else {
                    orgId = info.getLong("org");
                }
                // Rows whose goods and org pair has no pool tiers keep the prices they already
                // had.
                String key = goodsId + "_" + orgId;
                if (null != prodsOrg_LadpriceMap.get(key)) {
                    List<String> LadpriceStr = prodsOrg_LadpriceMap.get(key);
                    for (String priceStr : LadpriceStr) {
                        String[] priceStrArr = priceStr.split("_");
                        BigDecimal qtyfrom = new BigDecimal(priceStrArr[0]);
                        BigDecimal qtyto = new BigDecimal(priceStrArr[1]);
                        BigDecimal ladprice = new BigDecimal(priceStrArr[2]);

                        // A tier matches when qty ≥ from and either qty < to or to is 0, where 0
                        // means no upper bound. Example: tiers 1_10_9 and 10_0_8 with qty 10 match
                        // only the second, since 10 < 10 is false. If several tiers match, the
                        // last one in the list stays.
                        if (qty.compareTo(qtyfrom) >= 0 && (qty.compareTo(qtyto) < 0 || qtyto.compareTo(BigDecimal.ZERO) == 0)) {
                            info.set("taxprice", ladprice);
                            if (taxrate.compareTo(BigDecimal.ZERO) == 0) {
                                info.set("price", ladprice);
                            } else {
                                // Untaxed price = tax price / (1 + rate/100), at scale 10 with
                                // HALF_UP rounding. Example: ladprice 113 at rate 13 gives
                                // 100.0000000000. A zero rate copies the tax price directly.
                                BigDecimal price = ladprice.divide(one.add(taxrate.movePointLeft(2)), 10, java.math.RoundingMode.HALF_UP);
                                info.set("price", price);
                            }
                            // Uses the tier price for the amount. Example: 12 units at 8 gives 96.
                            info.set("taxamount", ladprice.multiply(info.getBigDecimal("qty")));
                        }
                    }
                }
            }
        }
    }

    // 商品存在购物车，更新数量
    public static DynamicObject upateCartProdNew(GoodsInfo goodsInfo) {
        // Loads only these fields of the current user's row for the goods id. A row must exist,
        // because the result is dereferenced.
        String qtyFields = "qty,taxprice,taxamount,supplier,taxrate";
        QFilter prodNumberFilter = new QFilter("goods", "=", Long.parseLong(goodsInfo.getProductId()));
        QFilter pesronFilter = new QFilter("person", "=", RequestContext.get().getCurrUserId());
        DynamicObject cartDyObject = BusinessDataServiceHelper.loadSingle("mal_shopcartbill", qtyFields, new QFilter[]{prodNumberFilter, pesronFilter});
        // 购物车原先商品数量
        BigDecimal cartQty = (BigDecimal) cartDyObject.get("qty");
        // 更新后商品数量
        BigDecimal newCartQty = null;
        // Adds the requested quantity, or 1 when none is given. Example: stored 2, adding 3 at
        // taxprice 20 gives qty 5 and taxamount 100, using the stored price rather than the
        // product's current price.
        if (Objects.nonNull(goodsInfo.getQty())) {
            newCartQty = cartQty.add(goodsInfo.getQty());
        } else {
            newCartQty = cartQty.add(DEFUALTQTY);
        }
        // 购物车原先商品含税单价
        BigDecimal cartTaxPrice = (BigDecimal) cartDyObject.get("taxprice");
        cartDyObject.set("qty", newCartQty);
        cartDyObject.set("taxamount", newCartQty.multiply(cartTaxPrice));
        cartDyObject.set("supplier", goodsInfo.getSupplier());
        return cartDyObject;
    }

    /**
     * @param goodsInfos
     * @return
     * @description 批量更新购物车信息
     */
    public static List<DynamicObject> upateCartProdNew(List<GoodsInfo> goodsInfos) {
        Set<Long> prods = new HashSet<>(1024);
        // Keys each GoodsInfo by "org_goods". Duplicate keys keep the last entry, and a GoodsInfo
        // with org 0 matches rows that have no org.
        Map<String, GoodsInfo> org_infoMap = new HashMap<>(1024);
        for (GoodsInfo info : goodsInfos) {
            prods.add(Long.parseLong(info.getProductId()));
            org_infoMap.put(info.getOrgId() + "_" + info.getProductId(), info);
        }
        String qtyFields = "qty,taxprice,taxamount,supplier,org,goods,price,taxrate";
        QFilter prodNumberFilter = new QFilter("goods", "in", prods);
        QFilter pesronFilter = new QFilter("person", "=", RequestContext.get().getCurrUserId());
        DynamicObject[] cartDyObject = BusinessDataServiceHelper.load("mal_shopcartbill",
                qtyFields, new QFilter[]{prodNumberFilter, pesronFilter});
        List<DynamicObject> carts = new ArrayList<>(1024);
        for (DynamicObject info : cartDyObject) {
            // Loaded rows expose org and goods as references; a missing org is treated as 0 so
            // that the key matches.
            DynamicObject org = info.getDynamicObject("org");
            Long orgId = 0L;
            if (null != org) {
                orgId = org.getLong("id");
            }
            String orgGoods = orgId + "_" + info.getDynamicObject("goods").getPkValue();
            // Rows whose org does not match any GoodsInfo are left out of the returned list and
            // are not changed.
            if (null != org_infoMap.get(orgGoods)) {
                GoodsInfo goodsInfo = org_infoMap.get(orgGoods);
                // 购物车原先商品数量
                BigDecimal cartQty = info.getBigDecimal("qty");
                // 更新后商品数量
                BigDecimal newCartQty = null;
                if (Objects.nonNull(goodsInfo.getQty())) {
                    newCartQty = cartQty.add(goodsInfo.getQty());
                } else {
                    newCartQty = cartQty.add(DEFUALTQTY);
                }
                // 购物车原先商品含税单价
                BigDecimal cartTaxPrice = info.getBigDecimal("taxprice");
                info.set("qty", newCartQty);
                info.set("taxamount", newCartQty.multiply(cartTaxPrice));
                info.set("supplier", goodsInfo.getSupplier());
                carts.add(info);
            }
        }
        setLaddprice(carts);
        return carts;
    }

    // 商品存在购物车，更新数量
    public static DynamicObject upateCartProd(GoodsInfo goodsInfo, String source) {
        // Always adds exactly one unit, whatever quantity the GoodsInfo holds. Self goods are
        // matched by goods id and other sources by remark, as in isExist.
        String qtyFields = "qty,taxprice,taxamount";
        QFilter prodNumberFilter = null;
        //字段映射关系
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            prodNumberFilter = new QFilter("goods", "=", Long.parseLong(goodsInfo.getProductId()));
        } else {
            prodNumberFilter = new QFilter("remark", "=", goodsInfo.getProductId());
        }
        QFilter pesronFilter = new QFilter("person", "=", RequestContext.get().getCurrUserId());
        // A matching row of the current user must exist; callers check isExist first.
        DynamicObject cartDyObject = BusinessDataServiceHelper.loadSingle("mal_shopcartbill", qtyFields, new QFilter[]{prodNumberFilter, pesronFilter});
        // 购物车原先商品数量
        BigDecimal cartQty = (BigDecimal) cartDyObject.get("qty");
        // 更新后商品数量
        BigDecimal newCartQty = cartQty.add(DEFUALTQTY);
        // 购物车原先商品含税单价
        BigDecimal cartTaxPrice = (BigDecimal) cartDyObject.get("taxprice");
        cartDyObject.set("qty", newCartQty);
        cartDyObject.set("taxamount", newCartQty.multiply(cartTaxPrice));
        return cartDyObject;
    }

    /**
     * addqty must be non-null, since amount = addqty × shop price is computed right away. Example:
     * 4 × 25 gives 40.
     */
    public static GoodsInfo getGoodsInfo(DynamicObject dyo, BigDecimal addqty) {
        GoodsInfo goodsInfo = getGoodsInfo(dyo);
        goodsInfo.setQty(addqty);
        goodsInfo.setAmount(goodsInfo.getQty().multiply(goodsInfo.getShopPrice()));
        return goodsInfo;
    }

    //从商品信息中回去商品&价格，用于加入购物车用
    public static GoodsInfo getGoodsInfo(DynamicObject dyo) {
        GoodsInfo goodsInfo = new GoodsInfo();
        String prodId = dyo.getString("id");
        goodsInfo.setProductId(prodId);
        goodsInfo.setProductNumber(dyo.getString("number"));
        goodsInfo.setProductImgPath(dyo.getString("thumbnail"));
        goodsInfo.setProductName(dyo.getString("name"));
        goodsInfo.setProductDesc(dyo.getString("description"));
        goodsInfo.setProductModel(dyo.getString("model"));
        goodsInfo.setRemark(dyo.getString("remark"));
        goodsInfo.setProductSource(dyo.getString("source"));
        goodsInfo.setSupplier(dyo.getString("supplier"));
        goodsInfo.setProductUnitID(dyo.getString("unit"));
        goodsInfo.setTaxRate(CommonUtil.getBigDecimalPro(dyo.getString("taxrate")));
        goodsInfo.setProductCurrID(dyo.getString("curr"));
        goodsInfo.setPrice(dyo.getBigDecimal("price"));
        goodsInfo.setTaxPrice(dyo.getBigDecimal("taxprice"));
        // Self goods use the taxprice column as shop price; other sources use the shopprice
        // column.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsInfo.getProductSource())) {
            goodsInfo.setShopPrice(dyo.getBigDecimal("taxprice"));
        } else {
            goodsInfo.setShopPrice(dyo.getBigDecimal("shopprice"));
        }
        // Runs one inventory query per product, so batchGetMalProd issues one query per row.
        BigDecimal stockQty = getAvailableqty(prodId);
        goodsInfo.setStockQty(stockQty);
        // The stock state is fixed at "1" whatever the quantity.
        goodsInfo.setStockState("1");
        return goodsInfo;
    }

    public static GoodsInfo getEcGoodsInfo(DynamicObject dyo, BigDecimal addqty) {
        GoodsInfo goodsInfo = getEcGoodsInfo(dyo);
        goodsInfo.setQty(addqty);
        return goodsInfo;
    }

    //从商品信息中回去商品&价格，用于加入购物车用
    public static GoodsInfo getEcGoodsInfo(DynamicObject dyo) {
        GoodsInfo goodsInfo = new GoodsInfo();
        Long prodId = dyo.getLong("id");
        // Price data comes from pbd_mallgoods_price rather than from the goods row; a missing
        // price throws with the product number in the message.
        QFilter qFilters = new QFilter("mallgoods", QCP.equals, prodId);
        DynamicObject price = QueryServiceHelper.queryOne("pbd_mallgoods_price",
                "mallgoods,price,nakedprice,taxrate", new QFilter[]{qFilters});
        if (price == null) {
            throw new KDBizException(ResManager.loadKDString("商品{0}没有价格，不能加入购物车。", "MalAddToCartHelper_4", "scm-mal-common", new Object[] { dyo.getString("number") }));
        }

        goodsInfo.setProductId(String.valueOf(prodId));
        goodsInfo.setProductNumber(dyo.getString("number"));
        goodsInfo.setProductImgPath(dyo.getString("thumbnail"));
        goodsInfo.setProductName(dyo.getString("name"));
        goodsInfo.setProductModel(dyo.getString("model"));
        goodsInfo.setProductSource(dyo.getString("source"));
        goodsInfo.setSupplier(dyo.getString("supplier"));
        goodsInfo.setProductUnitID(dyo.getString("unit"));
        // setScale(2) without a rounding mode throws ArithmeticException when the rate has more
        // than two non-zero decimal places.
        goodsInfo.setTaxRate(CommonUtil.getBigDecimalPro(price.getString("taxrate")).setScale(2));
        goodsInfo.setProductCurrID(dyo.getString("curr"));
        // The untaxed price comes from nakedprice, and both the tax price and the shop price come
        // from the price column.
        goodsInfo.setPrice(price.getBigDecimal("nakedprice"));
        goodsInfo.setTaxPrice(price.getBigDecimal("price"));
        goodsInfo.setShopPrice(price.getBigDecimal("price"));
        // The product number is stored as remark, and from there it is copied into the cart row's
        // remark.
        goodsInfo.setRemark(dyo.getString("number"));
        // Stock quantity is fixed at zero for these goods.
        goodsInfo.setStockQty(BigDecimal.ZERO);
        goodsInfo.setStockState("1");
        return goodsInfo;
    }


    public static BigDecimal getAvailableqty(String goodsid) {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        // goodsid must be numeric. Only one pmm_inventory row is read; with none, the result stays
        // zero.
        QFilter goodsidFilter = new QFilter("goods", QCP.in, Long.parseLong(goodsid));
        String selectFields = "availableqty";
        DynamicObject dyn = QueryServiceHelper.queryOne("pmm_inventory", selectFields, new QFilter[]{goodsidFilter});
        if (dyn != null) {
            bigDecimal = CommonUtil.getBigDecimalPro(dyn.getString("availableqty"));
        }
        return bigDecimal;
    }
}
