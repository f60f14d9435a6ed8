package kd.scm.common.ecapi.entity;

import java.math.BigDecimal;
import java.util.Map;

/** Stand-in for the SCM common library's goods bean (a product of the mall or of an e-commerce platform). */
public class GoodsInfo {
	private String productId;
	private String productNumber;
	private String productName;
	private String productDesc;
	private String productModel;
	private String productImgPath;
	private String productSource;
	private String productUnitID;
	private String productCurrID;
	private String productDetail;
	private String specification;
	private String guarantee;
	private String packinglist;
	private String picture1;
	private String picture2;
	private String picture3;
	private String picture4;
	private String remark;
	private String supplier;
	private String stockState;
	private String centralpurtype;
	private String categoryId;
	private String categoryNumber;
	private String categoryName;
	private String brandId;
	private String brandNumber;
	private String brandName;
	private BigDecimal taxRate;
	private BigDecimal price;
	private BigDecimal shopPrice;
	private BigDecimal taxPrice;
	private BigDecimal stockQty;
	private BigDecimal qty;
	private BigDecimal amount;
	private BigDecimal sales;
	private Long orgId;
	private boolean priceDown;
	private Map<Object, Map<Object, Object>> attributeMap;

	public String getProductId() { return productId; }
	public void setProductId(String v) { productId = v; }
	public String getProductNumber() { return productNumber; }
	public void setProductNumber(String v) { productNumber = v; }
	public String getProductName() { return productName; }
	public void setProductName(String v) { productName = v; }
	public String getProductDesc() { return productDesc; }
	public void setProductDesc(String v) { productDesc = v; }
	public String getProductModel() { return productModel; }
	public void setProductModel(String v) { productModel = v; }
	public String getProductImgPath() { return productImgPath; }
	public void setProductImgPath(String v) { productImgPath = v; }
	public String getProductSource() { return productSource; }
	public void setProductSource(String v) { productSource = v; }
	public String getProductUnitID() { return productUnitID; }
	public void setProductUnitID(String v) { productUnitID = v; }
	public String getProductCurrID() { return productCurrID; }
	public void setProductCurrID(String v) { productCurrID = v; }
	public String getProductDetail() { return productDetail; }
	public void setProductDetail(String v) { productDetail = v; }
	public String getSpecification() { return specification; }
	public void setSpecification(String v) { specification = v; }
	public String getGuarantee() { return guarantee; }
	public void setGuarantee(String v) { guarantee = v; }
	public String getPackinglist() { return packinglist; }
	public void setPackinglist(String v) { packinglist = v; }
	public String getPicture1() { return picture1; }
	public void setPicture1(String v) { picture1 = v; }
	public String getPicture2() { return picture2; }
	public void setPicture2(String v) { picture2 = v; }
	public String getPicture3() { return picture3; }
	public void setPicture3(String v) { picture3 = v; }
	public String getPicture4() { return picture4; }
	public void setPicture4(String v) { picture4 = v; }
	public String getRemark() { return remark; }
	public void setRemark(String v) { remark = v; }
	public String getSupplier() { return supplier; }
	public void setSupplier(String v) { supplier = v; }
	public String getStockState() { return stockState; }
	public void setStockState(String v) { stockState = v; }
	public String getCentralpurtype() { return centralpurtype; }
	public void setCentralpurtype(String v) { centralpurtype = v; }
	public String getCategoryId() { return categoryId; }
	public void setCategoryId(String v) { categoryId = v; }
	public String getCategoryNumber() { return categoryNumber; }
	public void setCategoryNumber(String v) { categoryNumber = v; }
	public String getCategoryName() { return categoryName; }
	public void setCategoryName(String v) { categoryName = v; }
	public String getBrandId() { return brandId; }
	public void setBrandId(String v) { brandId = v; }
	public String getBrandNumber() { return brandNumber; }
	public void setBrandNumber(String v) { brandNumber = v; }
	public String getBrandName() { return brandName; }
	public void setBrandName(String v) { brandName = v; }
	public BigDecimal getTaxRate() { return taxRate; }
	public void setTaxRate(BigDecimal v) { taxRate = v; }
	public BigDecimal getPrice() { return price; }
	public void setPrice(BigDecimal v) { price = v; }
	public BigDecimal getShopPrice() { return shopPrice; }
	public void setShopPrice(BigDecimal v) { shopPrice = v; }
	public BigDecimal getTaxPrice() { return taxPrice; }
	public void setTaxPrice(BigDecimal v) { taxPrice = v; }
	public BigDecimal getStockQty() { return stockQty; }
	public void setStockQty(BigDecimal v) { stockQty = v; }
	public BigDecimal getQty() { return qty; }
	public void setQty(BigDecimal v) { qty = v; }
	public BigDecimal getAmount() { return amount; }
	public void setAmount(BigDecimal v) { amount = v; }
	public BigDecimal getSales() { return sales; }
	public void setSales(BigDecimal v) { sales = v; }
	public Long getOrgId() { return orgId; }
	public void setOrgId(Long v) { orgId = v; }
	public boolean isPriceDown() { return priceDown; }
	public void setPriceDown(boolean v) { priceDown = v; }
	public Map<Object, Map<Object, Object>> getAttributeMap() { return attributeMap; }
	public void setAttributeMap(Map<Object, Map<Object, Object>> v) { attributeMap = v; }
}
