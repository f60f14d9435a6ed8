package kd.scm.common.ecapi.jd.dto;

/** Stand-in for the SCM common library's JD pick-up of returned goods: how, and the address with JD's place ids. */
public class AfterSalePickwareDto {
	private int pickwareType;
	private String pickwareAddress;
	private int pickwareProvince;
	private int pickwareCity;
	private int pickwareCounty;
	private int pickwareVillage;

	public void setPickwareType(int pickwareType) {
		this.pickwareType = pickwareType;
	}

	public void setPickwareAddress(String pickwareAddress) {
		this.pickwareAddress = pickwareAddress;
	}

	public void setPickwareProvince(int pickwareProvince) {
		this.pickwareProvince = pickwareProvince;
	}

	public void setPickwareCity(int pickwareCity) {
		this.pickwareCity = pickwareCity;
	}

	public void setPickwareCounty(int pickwareCounty) {
		this.pickwareCounty = pickwareCounty;
	}

	public void setPickwareVillage(int pickwareVillage) {
		this.pickwareVillage = pickwareVillage;
	}
}
