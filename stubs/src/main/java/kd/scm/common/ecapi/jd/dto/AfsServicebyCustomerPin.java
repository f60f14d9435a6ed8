package kd.scm.common.ecapi.jd.dto;

/** Stand-in for the SCM common library's JD service list row: the service id and whether it may be cancelled (1). */
public class AfsServicebyCustomerPin {
	private final Long afsServiceId;
	private final int cancel;

	public AfsServicebyCustomerPin(Long afsServiceId, int cancel) {
		this.afsServiceId = afsServiceId;
		this.cancel = cancel;
	}

	public Long getAfsServiceId() {
		return afsServiceId;
	}

	public int getCancel() {
		return cancel;
	}
}
