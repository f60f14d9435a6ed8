package kd.scm.common.ecapi.jd.dto;

/** Stand-in for the SCM common library's JD after-sale line: the SKU and its quantity. */
public class AfterSaleDetailDto {
	private Long skuId;
	private int skuNum;

	public Long getSkuId() {
		return skuId;
	}

	public void setSkuId(Long skuId) {
		this.skuId = skuId;
	}

	public int getSkuNum() {
		return skuNum;
	}

	public void setSkuNum(int skuNum) {
		this.skuNum = skuNum;
	}
}
