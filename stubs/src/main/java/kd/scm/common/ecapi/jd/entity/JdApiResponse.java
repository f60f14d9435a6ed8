package kd.scm.common.ecapi.jd.entity;

/** Stand-in for the SCM common library's JD API answer: its result code ("0" is success). */
public class JdApiResponse {
	private final String resultCode;

	public JdApiResponse(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultCode() {
		return resultCode;
	}
}
