package kd.scm.common.helper.apiconnector.api.mall;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.scm.common.helper.apiconnector.api.mall.EcMall.EcMallException;

/**
 * Stand-in for a platform's after-sale services: those applied for against the orders that its mall ({@link EcMall})
 * holds. States: "1" applied, "3" waiting for the customer's parcel, "4" approved, "5" done, "6" cancelled.
 */
public class AfterSales {
	private static final AtomicLong IDS = new AtomicLong(70_000_000L);
	private final EcMall mall;
	public final Map<String, Service> services = new LinkedHashMap<>();

	AfterSales(EcMall mall) {
		this.mall = mall;
	}

	/** How many of a SKU of an order may still be returned: what was bought less what live services hold. */
	public synchronized int available(String orderId, String sku) {
		EcMall.Order o = mall.orders.get(orderId);
		int n = 0;
		for (EcMall.Line l : o == null ? new ArrayList<EcMall.Line>() : o.lines) {
			n += l.sku.id.equals(sku) ? l.num : 0;
		}
		for (Service s : services.values()) {
			n -= s.orderId.equals(orderId) && !"6".equals(s.state) ? s.skus.getOrDefault(sku, 0) : 0;
		}
		return n;
	}

	/** Opens a service (with the id given, or a new one); a return for more than can be returned is refused. */
	public synchronized Service apply(String id, String orderId, Map<String, Integer> skus, String type) {
		mall.order(orderId);
		for (Map.Entry<String, Integer> e : skus.entrySet()) {
			if (e.getValue() <= 0 || e.getValue() > available(orderId, e.getKey())) {
				throw new EcMallException("售后数量超过可申请数量：" + e.getKey());
			}
		}
		Service s = new Service();
		s.id = id != null ? id : String.valueOf(IDS.incrementAndGet());
		s.orderId = orderId;
		s.type = type;
		s.skus.putAll(skus);
		s.step("1", "提交售后申请");
		services.put(s.id, s);
		return s;
	}

	public Service service(String id) {
		Service s = services.get(id);
		if (s == null) {
			throw new EcMallException("服务单不存在：" + id);
		}
		return s;
	}

	public synchronized void cancel(String id) {
		Service s = service(id);
		if (!s.cancellable()) {
			throw new EcMallException("服务单" + id + "当前状态不可取消");
		}
		s.step("6", "取消售后申请");
	}

	/** A service: its order, SKUs and quantities, type, state and track (time and text of each step). */
	public static class Service {
		public String id;
		public String orderId;
		public String type;
		public String state;
		public final Map<String, Integer> skus = new LinkedHashMap<>();
		public final List<Object[]> track = new ArrayList<>();

		public boolean cancellable() {
			return "1".equals(state);
		}

		/** Moves the service to a state and notes the step on its track. */
		public void step(String state, String text) {
			this.state = state;
			track.add(new Object[] { new Date(), text });
		}
	}
}
