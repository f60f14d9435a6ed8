package kd.scm.common.helper.apiconnector.api.mall;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.sf.json.JSONArray;

/**
 * Stand-in for the e-commerce platforms (JD, JD Pro, Suning, XY, Deli, Chenguang, XFS, ZKH), which are servers that
 * can't be had here: one small in-memory mall per platform, keyed by the platform's source value. It holds SKUs
 * (price, tax rate, state, stock, category) and the orders placed on it; every answer is computed from that state.
 */
public class EcMall {
	private static final Map<String, EcMall> MALLS = new LinkedHashMap<>();
	private static final AtomicLong ORDER_IDS = new AtomicLong(80_000_000L);

	public final String source;
	public final Map<String, Sku> skus = new LinkedHashMap<>();
	public final Map<String, Order> orders = new LinkedHashMap<>();
	/** The platform's address book: a division number to the platform's own number of that place. */
	public final Map<String, String> addresses = new LinkedHashMap<>();
	/** Freight charged on an order below {@link #freeFreightOver}. */
	public BigDecimal freight = BigDecimal.ZERO;
	public BigDecimal freeFreightOver = BigDecimal.ZERO;
	/** The after-sale services applied for against this mall's orders. */
	public final AfterSales afterSales = new AfterSales(this);

	private EcMall(String source) {
		this.source = source;
	}

	public static synchronized EcMall of(String source) {
		return MALLS.computeIfAbsent(source, EcMall::new);
	}

	public static synchronized void clear() {
		MALLS.clear();
	}

	/** Puts a SKU on sale: its tax-inclusive price, tax rate in percent and stock. */
	public Sku addSku(String id, String name, BigDecimal taxPrice, BigDecimal taxRate, int stock) {
		Sku s = new Sku();
		s.id = id;
		s.name = name;
		s.taxPrice = taxPrice;
		s.taxRate = taxRate;
		s.stock = stock;
		skus.put(id, s);
		return s;
	}

	public Sku sku(String id) {
		Sku s = skus.get(id);
		if (s == null) {
			throw new EcMallException("商品不存在：" + id);
		}
		return s;
	}

	/** The freight of an order of these SKUs and quantities. */
	public BigDecimal freightOf(Map<String, Integer> skuNums) {
		BigDecimal total = BigDecimal.ZERO;
		for (Map.Entry<String, Integer> e : skuNums.entrySet()) {
			total = total.add(sku(e.getKey()).taxPrice.multiply(BigDecimal.valueOf(e.getValue())));
		}
		return freeFreightOver.signum() > 0 && total.compareTo(freeFreightOver) >= 0 ? BigDecimal.ZERO : freight;
	}

	/** Places an order: each SKU must be on sale and in stock; the stock is taken and the totals computed. */
	public synchronized Order submit(String thirdOrder, Map<String, Integer> skuNums) {
		for (Map.Entry<String, Integer> e : skuNums.entrySet()) {
			Sku s = sku(e.getKey());
			if (!"1".equals(s.state)) {
				throw new EcMallException("商品已下架：" + s.id);
			}
			if (s.stock < e.getValue()) {
				throw new EcMallException("商品库存不足：" + s.id);
			}
		}
		Order o = new Order();
		o.id = String.valueOf(ORDER_IDS.incrementAndGet());
		o.thirdOrder = thirdOrder;
		for (Map.Entry<String, Integer> e : skuNums.entrySet()) {
			Sku s = sku(e.getKey());
			s.stock -= e.getValue();
			Line l = new Line();
			l.sku = s;
			l.num = e.getValue();
			l.itemId = String.valueOf(ORDER_IDS.incrementAndGet());
			o.lines.add(l);
		}
		o.freight = freightOf(skuNums);
		orders.put(o.id, o);
		return o;
	}

	public Order order(String id) {
		Order o = orders.get(id);
		if (o == null) {
			throw new EcMallException("订单不存在：" + id);
		}
		return o;
	}

	/**
	 * Confirms receipt of an order's lines of the SKUs given (all lines when none are given); a cancelled order is
	 * refused. The order is received ("2") once all its lines are.
	 */
	public synchronized void receive(String orderId, Collection<String> skus) {
		Order o = order(orderId);
		if ("0".equals(o.state)) {
			throw new EcMallException("订单已取消：" + orderId);
		}
		boolean all = true;
		for (Line l : o.lines) {
			l.received |= skus.isEmpty() || skus.contains(l.sku.id);
			all &= l.received;
		}
		o.state = all ? "2" : o.state;
	}

	/** A request's SKU rows (a list of maps, or its JSON text) as SKU to quantity, in the rows' order. */
	static Map<String, Integer> skuNums(Object rows, String skuKey, String numKey) {
		Map<String, Integer> nums = new LinkedHashMap<>();
		for (Object o : rows instanceof String ? JSONArray.fromObject(rows) : (List<?>) rows) {
			Map<?, ?> row = (Map<?, ?>) o;
			nums.put(row.get(skuKey).toString(), Integer.valueOf(row.get(numKey).toString()));
		}
		return nums;
	}

	/** An answer's row for each line: the keys and values {@code row} gives for it (key, value, key, value ...). */
	static List<Map<String, Object>> rows(List<Line> lines, Function<Line, Object[]> row) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Line l : lines) {
			Object[] kv = row.apply(l);
			Map<String, Object> m = new HashMap<>();
			for (int i = 0; i < kv.length; i += 2) {
				m.put((String) kv[i], kv[i + 1]);
			}
			rows.add(m);
		}
		return rows;
	}

	/** A SKU: prices are kept tax-inclusive, the tax rate in percent. */
	public static class Sku {
		public String id;
		public String name;
		public String image = "";
		public String model = "";
		public String category = "";
		public BigDecimal taxPrice;
		public BigDecimal taxRate;
		/** "1" on sale, "0" off sale. */
		public String state = "1";
		public int stock;
		/** Shipped by the factory (Suning). */
		public boolean factorySend;

		public BigDecimal nakedPrice() {
			return taxPrice.divide(BigDecimal.ONE.add(taxRate.movePointLeft(2)), 2, RoundingMode.HALF_UP);
		}

		public BigDecimal tax() {
			return taxPrice.subtract(nakedPrice());
		}
	}

	/** An order line: the SKU, its quantity and its item id. */
	public static class Line {
		public Sku sku;
		public int num;
		public String itemId;
		/** "1" shipped by the factory (Suning), else "0". */
		public String factorySend = "0";
		/** Received by the customer. */
		public boolean received;
		/** The parcel the line was shipped in and its delivery number (XY), once shipped. */
		public String packageId;
		public String deliveryCode;

		public BigDecimal amount() {
			return sku.taxPrice.multiply(BigDecimal.valueOf(num));
		}

		public BigDecimal nakedAmount() {
			return sku.nakedPrice().multiply(BigDecimal.valueOf(num));
		}
	}

	/** An order: its lines, freight and state. */
	public static class Order {
		public String id;
		public String thirdOrder;
		/** "1" placed, "0" cancelled, "2" received. */
		public String state = "1";
		public BigDecimal freight = BigDecimal.ZERO;
		public final List<Line> lines = new ArrayList<>();

		public BigDecimal nakedAmount() {
			BigDecimal t = BigDecimal.ZERO;
			for (Line l : lines) {
				t = t.add(l.nakedAmount());
			}
			return t;
		}

		public BigDecimal goodsAmount() {
			BigDecimal t = BigDecimal.ZERO;
			for (Line l : lines) {
				t = t.add(l.amount());
			}
			return t;
		}

		public BigDecimal tax() {
			return goodsAmount().subtract(nakedAmount());
		}

		public BigDecimal total() {
			return goodsAmount().add(freight);
		}
	}

	/** A platform's refusal, with its message. */
	public static class EcMallException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public EcMallException(String msg) {
			super(msg);
		}
	}
}
