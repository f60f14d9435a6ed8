package kd.scm.common.ecapi.jd;

import kd.scm.common.ecapi.entity.GoodsInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.StockEnum;
import kd.scm.common.helper.apiconnector.api.mall.EcMall;

/** Stand-in for the SCM common library's JD API, answered by the JD platform's replacement ({@link EcMall}). */
public class JdApiUtil {
	/** A JD SKU's detail, or null where JD has no such SKU. */
	public static GoodsInfo getJdProdDetail(String sku, boolean withDetail) {
		EcMall.Sku s = EcMall.of(EcPlatformEnum.ECPLATFORM_JD.getVal()).skus.get(sku);
		if (s == null) {
			return null;
		}
		GoodsInfo info = new GoodsInfo();
		info.setProductId(sku);
		info.setProductNumber(sku);
		info.setRemark(sku);
		info.setProductName(s.name);
		info.setProductModel(s.model);
		info.setProductImgPath(s.image);
		info.setProductSource(EcPlatformEnum.ECPLATFORM_JD.getVal());
		info.setTaxRate(s.taxRate);
		info.setPrice(s.nakedPrice());
		info.setTaxPrice(s.taxPrice);
		info.setShopPrice(s.taxPrice);
		boolean inStock = "1".equals(s.state) && s.stock > 0;
		info.setStockState(inStock ? StockEnum.SALE.getVal() : StockEnum.SOLDOUT.getVal());
		info.setProductDesc(inStock ? StockEnum.SALE.getName() : "");
		return info;
	}
}
