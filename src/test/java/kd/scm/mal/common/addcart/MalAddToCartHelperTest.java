package kd.scm.mal.common.addcart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.TestData;

public class MalAddToCartHelperTest {
	private static final String SELF = EcPlatformEnum.ECPLATFORM_SELF.getVal();

	@Before
	public void setUp() {
		TestData.reset();
	}

	@Test
	public void addingTheSameSelfProductTwiceRaisesTheQuantity() {
		long goods = TestData.selfProduct("P001", "113", "13");
		assertTrue(MalAddToCartHelper.addCartNew(goods, SELF));
		assertTrue(MalAddToCartHelper.addCartNew(goods, SELF));
		assertEquals(new BigDecimal("2"), MalAddToCartHelper.getAddToCartService(SELF).getShopCartNum());
		assertEquals(2, EventServiceHelper.FIRED.size());
		assertEquals("pmm_ecgoods.pricemonitor", EventServiceHelper.FIRED.get(0)[0]);
	}
}
