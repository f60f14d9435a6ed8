package kd.scm.common.ecapi.jd.dto;

/** Stand-in for the SCM common library's JD reverse delivery (where returned goods go): how, and the address with JD's place ids. */
public class AfterSaleReturnwareDto {
	private int returnwareType;
	private String returnwareAddress;
	private int returnwareProvince;
	private int returnwareCity;
	private int returnwareCounty;
	private int returnwareVillage;

	public void setReturnwareType(int returnwareType) {
		this.returnwareType = returnwareType;
	}

	public void setReturnwareAddress(String returnwareAddress) {
		this.returnwareAddress = returnwareAddress;
	}

	public void setReturnwareProvince(int returnwareProvince) {
		this.returnwareProvince = returnwareProvince;
	}

	public void setReturnwareCity(int returnwareCity) {
		this.returnwareCity = returnwareCity;
	}

	public void setReturnwareCounty(int returnwareCounty) {
		this.returnwareCounty = returnwareCounty;
	}

	public void setReturnwareVillage(int returnwareVillage) {
		this.returnwareVillage = returnwareVillage;
	}
}
