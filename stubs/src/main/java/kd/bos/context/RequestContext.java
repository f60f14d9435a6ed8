package kd.bos.context;

import kd.bos.lang.Lang;

/** Stand-in for the Cosmic platform's request context: the current user, org and language, set by the caller. */
public class RequestContext {
	/**
	 * This single context is shared by every thread, whereas the platform keeps a separate context
	 * for each request thread.
	 */
	private static RequestContext current = new RequestContext();

	private long currUserId;
	private long orgId;
	private Lang lang = Lang.zh_CN;
	private String traceId = "trace";
	private String clientFullContextPath = "http://localhost/ierp/";

	public static RequestContext get() {
		return current;
	}

	public static void set(RequestContext ctx) {
		current = ctx;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public String getUserId() {
		return String.valueOf(currUserId);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Lang getLang() {
		return lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getClientFullContextPath() {
		return clientFullContextPath;
	}
}
