package kd.scm.common.ecapi.jd;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for the SCM common library's JD access tokens (a sign-in service): a plain token naming the org and platform. */
public class JDAccessTokenUtil {
	public static String getValidToken(String orgId) {
		return getValidToken(orgId, EcPlatformEnum.ECPLATFORM_JD.getVal());
	}

	public static String getValidToken(String orgId, String source) {
		// Composed from the arguments without asking JD, whose real tokens are issued by its
		// sign-in service.
		return "token-" + source + "-" + orgId;
	}
}
