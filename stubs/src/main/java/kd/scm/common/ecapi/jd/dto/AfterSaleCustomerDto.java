package kd.scm.common.ecapi.jd.dto;

/** Stand-in for the SCM common library's JD after-sale customer: contact name, phones and e-mail. */
public class AfterSaleCustomerDto {
	private String customerContactName;
	private String customerTel;
	private String customerMobilePhone;
	private String customerEmail;

	public void setCustomerContactName(String customerContactName) {
		this.customerContactName = customerContactName;
	}

	public void setCustomerTel(String customerTel) {
		this.customerTel = customerTel;
	}

	public void setCustomerMobilePhone(String customerMobilePhone) {
		this.customerMobilePhone = customerMobilePhone;
	}

	public void setCustomerEmail(String customerEmail) {
		this.customerEmail = customerEmail;
	}
}
