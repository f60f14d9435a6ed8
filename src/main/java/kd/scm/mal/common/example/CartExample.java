/*
 * Runs one add-to-cart flow end to end. It sets a user and an org on the request context, saves a
 * self-operated goods record with price and tax rate, and saves a product pool row marking that
 * goods sold and visible. It then adds the goods to the cart twice and prints the cart count
 * reported by the cart service.
 */
package kd.scm.mal.common.example;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.addcart.MalAddToCartHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 示例：宿主的一次加购。设置请求上下文，把一个自营商品上架到商品池，加入购物车两次，打印购物车数量。
 */
public class CartExample {

	public static void main(String[] args) {
		RequestContext.get().setCurrUserId(100L);
		RequestContext.get().setOrgId(200L);

		DynamicObject goods = BusinessDataServiceHelper.newDynamicObject("pbd_goods");
		goods.set("number", "P001");
		goods.set("name", "A4 复印纸");
		goods.set("source", EcPlatformEnum.ECPLATFORM_SELF.getVal());
		goods.set("taxprice", new BigDecimal("25.00"));
		goods.set("taxrate", new BigDecimal("13"));
		// The goods is saved before the pool row so its primary key exists for the pool's goods
		// field and for both add-to-cart calls.
		SaveServiceHelper.save(new DynamicObject[] { goods });

		DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("pmm_prodpool");
		pool.set("goods", goods.getPkValue());
		pool.set("mallstatus", MallStatusEnum.SOLD.getVal());
		pool.set("isgoodvisible", true);
		SaveServiceHelper.save(new DynamicObject[] { pool });

		String self = EcPlatformEnum.ECPLATFORM_SELF.getVal();
		MalAddToCartHelper.addCartNew((Long) goods.getPkValue(), self);
		MalAddToCartHelper.addCartNew((Long) goods.getPkValue(), self);
		System.out.println("购物车商品数量：" + MalAddToCartHelper.getAddToCartService(self).getShopCartNum());
	}
}
