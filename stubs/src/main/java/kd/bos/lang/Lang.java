package kd.bos.lang;

/** Stand-in for the Cosmic platform's languages. */
public enum Lang {
	zh_CN, zh_TW, en_US
}
