package kd.scm.common.ecapi.jd;

/** Stand-in for the SCM common library's JD open-platform tokens (JD's area is not joined yet). */
public class JDAccessTokenUtil {
	public static String getValidToken(String orgId, String source) {
		throw new UnsupportedOperationException("JDAccessTokenUtil.getValidToken");
	}
}
