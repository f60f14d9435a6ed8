package kd.scm.mal.common.constant;

/**
 * 下单常量：电商地址编码数组（省、市、区县、街道）的下标
 */
public class MalPlaceOrderConstant {
	/** 省 */
	public static final int PROVINCE_INDEX = 0;
	/** 市 */
	public static final int CITY_INDEX = 1;
	/** 区县 */
	public static final int COUNTY_INDEX = 2;
	/** 街道（四级地址） */
	public static final int TOWN_INDEX = 3;
}
