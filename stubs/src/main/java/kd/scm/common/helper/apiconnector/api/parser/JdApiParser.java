package kd.scm.common.helper.apiconnector.api.parser;

import kd.scm.common.ecapi.enums.EcPlatformEnum;

/** Stand-in for the SCM common library's JD API naming: JD Pro's APIs are JD's under the JDPRO platform code. */
public class JdApiParser {
	public static String getJdApiNumber(String source, String api) {
		return EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(source) ? api.replaceFirst("^SRM_JD_", "SRM_JDPRO_") : api;
	}
}
