// Backend replacement (stand-in for the app's server, which can't be had): the coin store, orders, addresses, the cash shop.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * api.md 3.G. Goods come from data/mall.json; an exchange order reserves the stock, paying debits the coins
 * (refused when there are too few), a paid order is dispatched dispatchSeconds later and then can be marked
 * received; cancelling gives the stock back. The cash shop (orders/*) prepares and creates orders, but its
 * payment is a billing service this stand-in does not have: it answers unpaid and never reports a payment.
 */
public final class Mall {
    private static final String PIC = "http://web.example/images/goods/";
    /** The state of every cash order: the billing stand-in never takes a payment. */
    private static final String UNPAID = "待付款";

    private static final class Goods {
        int id;
        String name;
        int mibi;
        String price;
        int inventory;
        int sales;
        boolean virtual;
        String desc;
        JsonArray props;
    }

    private static final class Order {
        int id;
        String miyaid;
        String status = "UNCONFIRM";
        long createTime = System.currentTimeMillis();
        long payTime;
        int total;
        Integer address;
        boolean virtual;
        final List<Map<String, Object>> items = new ArrayList<>();
    }

    private static final class Address {
        int id;
        String miyaid;
        String name;
        String phone;
        String address;
        int flag;
    }

    private static final class CashOrder {
        String id;
        String miyaid;
        JsonArray commodities;
        int address;
        String comment;
        String total;
        long createTime = System.currentTimeMillis();
    }

    private static JsonObject data;
    private static final Map<Integer, Goods> GOODS = new LinkedHashMap<>();
    private static final Map<Integer, Order> ORDERS = new ConcurrentHashMap<>();
    private static final Map<Integer, Address> ADDRESSES = new ConcurrentHashMap<>();
    private static final Map<String, CashOrder> CASH = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ORDER = new AtomicInteger(1001);
    private static final AtomicInteger NEXT_ADDRESS = new AtomicInteger(1);

    private Mall() {
    }

    static void register() {
        data = Reply.data("mall.json").getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("goods")) {
            Goods g = Reply.GSON.fromJson(e, Goods.class);
            if (g.props == null) g.props = new JsonArray();
            GOODS.put(g.id, g);
        }
        Server.route("/front/mall/comms.htm", Mall::comms);
        Server.route("/front/mall/comm.htm", Mall::comm);
        Server.route("/front/mall/order.htm", Mall::order);
        Server.route("/front/mall/order/pay.htm", Mall::pay);
        Server.route("/front/mall/order/cancel.htm", Mall::cancel);
        Server.route("/front/mall/order/received.htm", Mall::received);
        Server.route("/front/mall/delorder.htm", Mall::delete);
        Server.route("/front/mall/myorders.htm", Mall::myOrders);
        Server.route("/front/mall/address.htm", Mall::addresses);
        Server.route("/front/mall/saveaddress.htm", Mall::saveAddress);
        Server.route("/front/mall/deladdress.htm", Mall::deleteAddress);
        Server.route("/front/orders/prepare", Mall::cashPrepare);
        Server.route("/front/orders/create", Mall::cashCreate);
        Server.route("/front/orders/pay", Mall::cashPay);
        Server.route("/front/orders/bill/result", Mall::cashResult);
        Server.route("/front/orders/list", Mall::cashOrders);
        Server.route("/front/coupon/list", Mall::coupons);
    }

    // ---------------------------------------------------------------- goods

    /** 94: goods newest first, 10 a page below lastId. */
    private static synchronized Object comms(Req r) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Goods g : Reply.page(new ArrayList<>(GOODS.values()), g -> g.id, r)) rows.add(row(g));
        return rows;
    }

    /** The goods detail GoodsDetailActivity loads (bean GoodsDetail), by "id". */
    private static synchronized Object comm(Req r) {
        Goods g = GOODS.get(r.i("id", -1));
        return g == null ? Reply.fail("商品不存在") : row(g);
    }

    /** A goods row: the Store keys (number = stock) plus the GoodsDetail keys. */
    private static Map<String, Object> row(Goods g) {
        return Reply.map("id", g.id, "name", g.name, "pic", PIC + g.id + ".png", "photos", PIC + g.id + ".png,",
                "mibi", g.mibi, "number", g.inventory, "inventory", g.inventory, "sales", g.sales, "desc", g.desc,
                "virtual", g.virtual, "props", g.props);
    }

    // ---------------------------------------------------------------- exchange orders

    /** 95: a new UNCONFIRM order of items [{id, number, props:[{id, value}]}]; reserves the stock. */
    private static synchronized Object order(Req r) {
        Store.User u = Store.user(r.user());
        if (u == null) return Reply.fail("请先登录");
        JsonArray items;
        try {
            items = JsonParser.parseString(r.p("items", "[]")).getAsJsonArray();
        } catch (RuntimeException e) {
            return Reply.fail("订单内容有误");
        }
        if (items.size() == 0) return Reply.fail("请选择商品");
        Order o = new Order();
        o.miyaid = u.miyaid;
        o.virtual = true;
        Map<Goods, Integer> take = new LinkedHashMap<>();
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            Goods g = it.has("id") ? GOODS.get(it.get("id").getAsInt()) : null;
            if (g == null) return Reply.fail("商品不存在");
            int n = it.has("number") ? it.get("number").getAsInt() : 1;
            if (n < 1) return Reply.fail("数量有误");
            if (g.inventory - take.getOrDefault(g, 0) < n) return Reply.fail(g.name + "库存不足");
            take.merge(g, n, Integer::sum);
            Map<Integer, String> chosen = new LinkedHashMap<>();
            if (it.has("props") && it.get("props").isJsonArray()) {
                for (JsonElement p : it.getAsJsonArray("props")) {
                    JsonObject po = p.getAsJsonObject();
                    if (po.has("id") && po.has("value") && !po.get("value").isJsonNull()) {
                        chosen.put(po.get("id").getAsInt(), po.get("value").getAsString());
                    }
                }
            }
            // each property: OPTIONS are sent as the chosen value's index and may add coins; GROUP / PHONE as text
            int unit = g.mibi;
            List<Map<String, Object>> props = new ArrayList<>();
            for (JsonElement p : g.props) {
                JsonObject gp = p.getAsJsonObject();
                int pid = gp.get("id").getAsInt();
                String label = gp.has("name") ? gp.get("name").getAsString() : "";
                String v = chosen.get(pid);
                if ("OPTIONS".equals(gp.get("type").getAsString())) {
                    String[] values = gp.get("values").getAsString().split(",");
                    int k = number(v);
                    if (k < 0 || k >= values.length) return Reply.fail("请选择" + label);
                    String[] extra = gp.has("mibis") ? gp.get("mibis").getAsString().split(",") : new String[0];
                    if (k < extra.length && !extra[k].trim().isEmpty()) unit += Integer.parseInt(extra[k].trim());
                    v = values[k];
                } else if (v == null) {
                    return Reply.fail("请填写" + label);
                }
                props.add(Reply.map("id", pid, "value", v));
            }
            o.items.add(Reply.map("id", g.id, "name", g.name, "pic", PIC + g.id + ".png", "mibi", unit * n,
                    "number", n, "props", props));
            o.total += unit * n;
            o.virtual &= g.virtual;
        }
        if (!o.virtual) {
            Address a = ADDRESSES.get(r.i("address", -1));
            if (a == null || !a.miyaid.equals(u.miyaid)) return Reply.fail("您还未填写收货地址");
            o.address = a.id;
        }
        for (Map.Entry<Goods, Integer> e : take.entrySet()) e.getKey().inventory -= e.getValue();
        o.id = NEXT_ORDER.getAndIncrement();
        ORDERS.put(o.id, o);
        return form("1", "下单成功", o);
    }

    /** 96: pays an UNCONFIRM order with coins; refused when the balance is short. */
    private static synchronized Object pay(Req r) {
        Store.User u = Store.user(r.user());
        Order o = mine(r);
        if (u == null || o == null) return Reply.fail("订单不存在");
        if (!"UNCONFIRM".equals(o.status)) return Reply.fail("该订单不能支付");
        if (!Coins.spend(u, o.total, "兑换" + o.items.get(0).get("name"))) {
            return Reply.fail("米不够了，还差" + (o.total - u.gold) + "米");
        }
        o.payTime = System.currentTimeMillis();
        o.status = o.virtual ? "RECEIVED" : "PAYED";
        for (Map<String, Object> it : o.items) GOODS.get((Integer) it.get("id")).sales += (Integer) it.get("number");
        return form("1", "兑换成功，消耗" + o.total + "米", o);
    }

    /** 97: cancels an UNCONFIRM order and gives the stock back. */
    private static synchronized Object cancel(Req r) {
        Order o = mine(r);
        if (o == null) return Reply.fail("订单不存在");
        if (!"UNCONFIRM".equals(o.status)) return Reply.fail("该订单不能取消");
        release(o);
        return form("1", "订单已取消", o);
    }

    /** 98: DISPATCH -> RECEIVED. */
    private static synchronized Object received(Req r) {
        Order o = mine(r);
        if (o == null) return Reply.fail("订单不存在");
        if ("PAYED".equals(o.status)) return Reply.fail("商品还未发货");
        if (!"DISPATCH".equals(o.status)) return Reply.fail("该订单不能确认收货");
        o.status = "RECEIVED";
        return form("1", "已确认收货", o);
    }

    /** 99: deletes a CANCEL or RECEIVED order, cancels an UNCONFIRM one. */
    private static synchronized Object delete(Req r) {
        Order o = mine(r);
        if (o == null) return Reply.fail("订单不存在");
        if ("UNCONFIRM".equals(o.status)) {
            release(o);
            return Reply.ok("订单已取消");
        }
        if (!"CANCEL".equals(o.status) && !"RECEIVED".equals(o.status)) return Reply.fail("该订单不能删除");
        ORDERS.remove(o.id);
        return Reply.ok("订单已删除");
    }

    /** 100: my orders newest first, 10 a page below lastId. */
    private static synchronized Object myOrders(Req r) {
        String me = r.p("miyaid", r.user());
        List<Order> mine = new ArrayList<>();
        for (Order o : ORDERS.values()) {
            if (o.miyaid.equals(me)) mine.add(dispatch(o));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Order o : Reply.page(mine, o -> o.id, r)) {
            Map<String, Object> m = Reply.map("id", o.id, "items", o.items, "status", o.status,
                    "createTime", String.valueOf(o.createTime), "mibi", o.total);
            Address a = o.address == null ? null : ADDRESSES.get(o.address);
            if (a != null) m.put("address", address(a));
            rows.add(m);
        }
        return rows;
    }

    private static Order mine(Req r) {
        Order o = ORDERS.get(r.i("orderId", -1));
        return o != null && o.miyaid.equals(r.user()) ? dispatch(o) : null;
    }

    /** The shop sends a paid order off dispatchSeconds after payment. */
    private static Order dispatch(Order o) {
        if ("PAYED".equals(o.status)
                && System.currentTimeMillis() - o.payTime >= data.get("dispatchSeconds").getAsLong() * 1000) {
            o.status = "DISPATCH";
        }
        return o;
    }

    /** The shop sends every paid order off now, as it does by itself dispatchSeconds after payment. */
    public static synchronized void dispatchPaid() {
        for (Order o : ORDERS.values()) {
            if ("PAYED".equals(o.status)) o.status = "DISPATCH";
        }
    }

    private static void release(Order o) {
        o.status = "CANCEL";
        for (Map<String, Object> it : o.items) GOODS.get((Integer) it.get("id")).inventory += (Integer) it.get("number");
    }

    /** OrderForm: {status, reason, order:{id (text), mibi}}. */
    private static Map<String, Object> form(String status, String reason, Order o) {
        Map<String, Object> m = Reply.status(status, reason);
        m.put("order", Reply.map("id", String.valueOf(o.id), "mibi", o.total, "status", o.status));
        return m;
    }

    // ---------------------------------------------------------------- addresses

    /** 101: my addresses, the default first, then newest first. */
    private static synchronized Object addresses(Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Address a : addressesOf(r.p("miyaid", r.user()))) out.add(address(a));
        return out;
    }

    private static List<Address> addressesOf(String me) {
        List<Address> mine = new ArrayList<>();
        for (Address a : ADDRESSES.values()) {
            if (a.miyaid.equals(me)) mine.add(a);
        }
        mine.sort((a, b) -> a.flag != b.flag ? b.flag - a.flag : b.id - a.id);
        return mine;
    }

    private static Map<String, Object> address(Address a) {
        return Reply.map("id", a.id, "name", a.name, "phone", a.phone, "address", a.address, "flag", a.flag);
    }

    /** 102: adds an address, or updates mine with "id"; flag 1 makes it the default. */
    private static synchronized Object saveAddress(Req r) {
        String me = r.user();
        if (Store.user(me) == null) return Reply.fail("请先登录");
        String name = r.p("name");
        String phone = r.p("phone");
        String text = r.p("address");
        if (name == null || phone == null || text == null) return Reply.fail("请填写收货人、电话和地址");
        Address a;
        if (r.p("id") != null) {
            a = ADDRESSES.get(r.i("id", -1));
            if (a == null || !a.miyaid.equals(me)) return Reply.fail("地址不存在");
        } else {
            a = new Address();
            a.id = NEXT_ADDRESS.getAndIncrement();
            a.miyaid = me;
        }
        a.name = name;
        a.phone = phone;
        a.address = text;
        List<Address> mine = addressesOf(me);
        boolean hasDefault = false;
        for (Address o : mine) hasDefault |= o.flag == 1 && o != a;
        a.flag = r.i("flag", 0) == 1 || !hasDefault ? 1 : 0;
        if (a.flag == 1) {
            for (Address o : mine) {
                if (o != a) o.flag = 0;
            }
        }
        ADDRESSES.put(a.id, a);
        return Reply.ok("保存成功");
    }

    /** 103: deletes one of my addresses; the newest left becomes the default when it was. */
    private static synchronized Object deleteAddress(Req r) {
        Address a = ADDRESSES.get(r.i("id", -1));
        if (a == null || (r.user() != null && !a.miyaid.equals(r.user()))) return Reply.fail("地址不存在");
        ADDRESSES.remove(a.id);
        List<Address> rest = addressesOf(a.miyaid);
        if (a.flag == 1 && !rest.isEmpty()) rest.get(0).flag = 1;
        return Reply.ok("删除成功");
    }

    // ---------------------------------------------------------------- cash shop (payment: billing stand-in)

    /** The request's "param" JSON object, else its plain parameters. */
    private static JsonObject param(Req r) {
        try {
            if (r.p("param") != null) return JsonParser.parseString(r.p("param")).getAsJsonObject();
        } catch (RuntimeException e) {
            // fall back to the plain parameters
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : r.params.entrySet()) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int number(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JsonArray commodities(JsonObject p) {
        JsonElement c = p.get("commodities");
        if (c != null && c.isJsonPrimitive()) {
            try {
                c = JsonParser.parseString(c.getAsString());
            } catch (RuntimeException e) {
                c = null;
            }
        }
        if (c != null && c.isJsonObject()) c = c.getAsJsonObject().get("commodities");
        return c != null && c.isJsonArray() ? c.getAsJsonArray() : new JsonArray();
    }

    /** 104: the order preview: my default address, the goods sent (if any) priced from the catalogue, delivery. */
    private static synchronized Object cashPrepare(Req r) {
        JsonObject p = param(r);
        String me = str(p, "miyaid") != null ? str(p, "miyaid") : r.user();
        if (Store.user(me) == null) return cash(1, Reply.map("reason", "请先登录"));
        JsonArray in = commodities(p);
        List<Map<String, Object>> goods = new ArrayList<>();
        BigDecimal price = BigDecimal.ZERO;
        int coins = 0;
        String groupid = "";
        for (JsonElement e : in) {
            JsonObject c = e.getAsJsonObject();
            Goods g = GOODS.get(c.has("id") ? c.get("id").getAsInt() : -1);
            if (g == null || g.price == null) return cash(1, Reply.map("reason", "商品不存在或不能购买"));
            int n = c.has("count") ? c.get("count").getAsInt() : 1;
            price = price.add(new BigDecimal(g.price).multiply(BigDecimal.valueOf(n)));
            coins += g.mibi * n;
            if (c.has("groupid")) groupid = c.get("groupid").getAsString();
            goods.add(Reply.map("id", g.id, "name", g.name, "pic", PIC + g.id + ".png", "price", g.price,
                    "mibi", g.mibi, "count", n, "attrs", c.get("attrs")));
        }
        JsonObject deliver = data.getAsJsonObject("deliver");
        Map<String, Object> res = Reply.map("commodities", goods, "deliver", deliver,
                "comprice", price.setScale(2).toPlainString(),
                "totalprice", price.add(new BigDecimal(deliver.get("price").getAsString())).setScale(2).toPlainString(),
                "commicount", coins, "enter", 0, "groupid", groupid);
        List<Address> mine = addressesOf(me);
        if (!mine.isEmpty()) {
            Address a = mine.get(0);
            res.put("address", Reply.map("id", a.id, "receiver", a.name, "phone", a.phone, "address", a.address,
                    "identify", "", "flag", a.flag));
        }
        return cash(0, res);
    }

    /** 105: keeps an unpaid cash order of the goods sent, to my address. */
    private static synchronized Object cashCreate(Req r) {
        JsonObject p = param(r);
        String me = str(p, "miyaid") != null ? str(p, "miyaid") : r.user();
        if (Store.user(me) == null) return cash(1, Reply.map("reason", "请先登录"));
        JsonArray in = commodities(p);
        if (in.size() == 0) return cash(1, Reply.map("reason", "请选择商品"));
        Address a = ADDRESSES.get(number(str(p, "address")));
        if (a == null || !a.miyaid.equals(me)) return cash(1, Reply.map("reason", "请填写收货地址"));
        BigDecimal price = new BigDecimal(data.getAsJsonObject("deliver").get("price").getAsString());
        for (JsonElement e : in) {
            JsonObject c = e.getAsJsonObject();
            Goods g = GOODS.get(c.has("id") ? c.get("id").getAsInt() : -1);
            if (g == null || g.price == null) return cash(1, Reply.map("reason", "商品不存在或不能购买"));
            price = price.add(new BigDecimal(g.price).multiply(BigDecimal.valueOf(c.has("count") ? c.get("count").getAsInt() : 1)));
        }
        CashOrder o = new CashOrder();
        o.id = "C" + NEXT_ORDER.getAndIncrement();
        o.miyaid = me;
        o.commodities = in;
        o.address = a.id;
        o.comment = str(p, "comment");
        o.total = price.setScale(2).toPlainString();
        CASH.put(o.id, o);
        return cash(0, Reply.map("orderid", o.id));
    }

    /** 106: the billing service is not available here: the order stays unpaid. */
    private static Object cashPay(Req r) {
        CashOrder o = cashOrder(r);
        return cash(1, Reply.map("reason", o == null ? "订单不存在" : "暂不支持在线支付，订单未支付"));
    }

    /** 107: no payment is ever made here, so a known order is reported unpaid. */
    private static Object cashResult(Req r) {
        CashOrder o = cashOrder(r);
        return cash(1, Reply.map("reason", o == null ? "订单不存在" : "订单未支付"));
    }

    /** My cash orders, newest first; type (a state such as 待付款) narrows them. None is ever paid here. */
    private static synchronized Object cashOrders(Req r) {
        JsonObject p = param(r);
        String me = str(p, "miyaid") != null ? str(p, "miyaid") : r.user();
        if (Store.user(me) == null) return cash(1, Reply.map("reason", "请先登录"));
        String type = str(p, "type");
        List<CashOrder> mine = new ArrayList<>();
        for (CashOrder o : CASH.values()) {
            if (o.miyaid.equals(me) && (type == null || UNPAID.equals(type))) mine.add(o);
        }
        mine.sort((a, b) -> Integer.compare(number(b.id.substring(1)), number(a.id.substring(1))));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (CashOrder o : mine) {
            List<String> names = new ArrayList<>();
            for (JsonElement e : o.commodities) {
                JsonObject c = e.getAsJsonObject();
                Goods g = GOODS.get(c.has("id") ? c.get("id").getAsInt() : -1);
                if (g != null) names.add(g.name + (c.has("count") ? " ×" + c.get("count").getAsInt() : ""));
            }
            rows.add(Reply.map("orderid", o.id, "title", String.join("、", names), "totalprice", o.total,
                    "status", UNPAID, "createTime", String.valueOf(o.createTime)));
        }
        return cash(0, Reply.map("orders", rows));
    }

    /** The coupons usable on a cash order: those data/mall.json lists under "coupons" (none when it has none). */
    private static Object coupons(Req r) {
        JsonObject p = param(r);
        String me = str(p, "miyaid") != null ? str(p, "miyaid") : r.user();
        if (Store.user(me) == null) return cash(1, Reply.map("reason", "请先登录"));
        JsonElement c = data.get("coupons");
        return cash(0, Reply.map("coupons", c != null && c.isJsonArray() ? c : new JsonArray()));
    }

    private static CashOrder cashOrder(Req r) {
        JsonObject p = param(r);
        CashOrder o = str(p, "orderid") == null ? null : CASH.get(str(p, "orderid"));
        String me = str(p, "miyaid") != null ? str(p, "miyaid") : r.user();
        return o != null && o.miyaid.equals(me) ? o : null;
    }

    /** The cash shop's answer: {"status":int, "result":{...}}. */
    private static Map<String, Object> cash(int status, Map<String, Object> result) {
        return Reply.map("status", status, "result", result);
    }
}
