package kd.scm.common.ecapi.jd.dto;

/** Stand-in for the SCM common library's JD after-sale application: customer, pick-up, return, line and order. */
public class AfterSaleDto {
	private AfterSaleCustomerDto asCustomerDto;
	private AfterSalePickwareDto asPickwareDto;
	private AfterSaleReturnwareDto asReturnwareDto;
	private AfterSaleDetailDto asDetailDto;
	private int customerExpect;
	private long jdOrderId;
	private String questionDesc;

	public void setAsCustomerDto(AfterSaleCustomerDto asCustomerDto) {
		this.asCustomerDto = asCustomerDto;
	}

	public void setAsPickwareDto(AfterSalePickwareDto asPickwareDto) {
		this.asPickwareDto = asPickwareDto;
	}

	public void setAsReturnwareDto(AfterSaleReturnwareDto asReturnwareDto) {
		this.asReturnwareDto = asReturnwareDto;
	}

	public AfterSaleDetailDto getAsDetailDto() {
		return asDetailDto;
	}

	public void setAsDetailDto(AfterSaleDetailDto asDetailDto) {
		this.asDetailDto = asDetailDto;
	}

	public int getCustomerExpect() {
		return customerExpect;
	}

	public void setCustomerExpect(int customerExpect) {
		this.customerExpect = customerExpect;
	}

	public long getJdOrderId() {
		return jdOrderId;
	}

	public void setJdOrderId(long jdOrderId) {
		this.jdOrderId = jdOrderId;
	}

	public void setQuestionDesc(String questionDesc) {
		this.questionDesc = questionDesc;
	}
}
