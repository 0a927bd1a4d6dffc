/*
 * Part of the backend stand-in (see ErrandServer): goods, prices, orders, payments and recharges.
 *
 * An order is priced in /preOrderStep1 (kept under a temp_key), created unpaid in /preOrderStep2
 * with its addresses, and paid there or later in /payAgain. Balance payments happen at once;
 * WeChat and Alipay payments only get their client parameters here and stay pending: the
 * payment providers' servers are not rebuilt, so nothing marks them paid. Past "waiting" an order moves
 * only through setOrderStatus, which refuses an unpaid one. Money is in whole yuan.
 */
package backend;

import backend.ErrandServer.Fail;
import backend.Store.User;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Keeps one order store per server. A quote from price waits in quotes under its temp_key. place
 * then gives it a number made of a timestamp and a counter, marks its coupon used and puts its
 * addresses at the top of the user's history. pay either takes the amount from the balance and
 * moves an unpaid order to waiting, or records a pending Payment and returns signed client
 * parameters. Route handlers run under the store lock that ErrandServer takes around each request,
 * and the public methods used from tests take that same lock.
 */
public class Orders {

    public static final int UNPAID = 0, WAITING = 1, UNDERWAY = 2, TO_RECEIVE = 3, DONE = 4, CANCELLED = 5;
    public static final int PAY_WECHAT = 1, PAY_ALIPAY = 2, PAY_BALANCE = 3;
    /** pay_status answered for a balance payment. */
    public static final String PAID = "000", BALANCE_TOO_LOW = "037";
    static final int PAGE_SIZE = 10;
    static final String WX_APP_ID = "wx0000000000000000"; // the app's Constants.APP_ID
    static final String WX_PARTNER = "1900000109";
    static final String WX_KEY = "errand-stand-in-key";

    /** Goods offered per order type (gi_type): 1 buy, 2 send, 3 pick up, 4 queue. */
    static final String[][] GOODS = {
            // gi_id, gi_type, gi_name, gi_addPrice, gi_remark
            {"1", "1", "食品", "0", "饭菜、零食、饮料"},
            {"2", "1", "药品", "0", "非处方药"},
            {"3", "1", "日用品", "0", "超市百货"},
            {"4", "1", "大件", "5", "需搬运的大件物品"},
            {"5", "2", "文件", "0", "合同、证件等"},
            {"6", "2", "鲜花", "2", "需小心轻放"},
            {"7", "2", "蛋糕", "3", "需保持平稳"},
            {"8", "2", "大件", "5", "需搬运的大件物品"},
            {"9", "3", "快递", "0", "快递柜、驿站取件"},
            {"10", "3", "钥匙", "0", "钥匙、小物件"},
            {"11", "3", "外卖", "0", "外卖代取"},
            {"12", "3", "大件", "5", "需搬运的大件物品"},
            {"13", "4", "医院挂号", "0", "医院排队挂号"},
            {"14", "4", "餐厅排队", "0", "热门餐厅取号"},
            {"15", "4", "票务排队", "2", "车票、演出票"},
    };

    /** Runners handed out when an order is taken: name, mobile, code, image. */
    static final String[][] RUNNERS = {
            {"王师傅", "13900000001", "RM001", "/img/runner/1.png"},
            {"李师傅", "13900000002", "RM002", "/img/runner/2.png"},
            {"赵师傅", "13900000003", "RM003", "/img/runner/3.png"},
    };

    /** Recharge plans: vrs_id, vrs_money, vrs_gift_money. */
    static final int[][] PLANS = {{1, 50, 5}, {2, 100, 15}, {3, 200, 40}, {4, 500, 120}};

    public static class Order {
        public String number; // null while it is only a price (before step 2)
        public String tempKey;
        public int userId;
        public int type;
        public int status = UNPAID;
        public String created;
        public String goodsId;
        public String startLat, startLng, endLat, endLng; // start ones null when not given
        public double distance; // km
        public String takeDate;
        public int queueHours, queueMinutes;
        public int startMoney, increaseMoney, goodsMoney, addPrice, expressMoney, vipMoney, couponMoney;
        public String couponId;
        public String startAdr = "", startMan = "", startMobile = "", endAdr = "", endMan = "", endMobile = "", remark = "";
        public String runnerName = "", runnerMobile = "", runnerCode = "", runnerImg = "";
        public int balancePaid; // what was taken from the balance, refunded on cancel
        public int score;
        public String comment = "";
        public boolean rated, deleted;

        public int total() {
            return startMoney + increaseMoney + goodsMoney + addPrice + expressMoney;
        }

        public int real() {
            return Math.max(0, total() - vipMoney - couponMoney);
        }
    }

    /** A WeChat/Alipay payment handed to the client; it stays pending. */
    public static class Payment {
        public String tradeNo;
        public String kind; // "order", "tip" or "recharge"
        public int userId;
        public String orderNumber;
        public int amount, gift;
    }

    private static final Map<ErrandServer, Orders> ALL = new WeakHashMap<>();

    private final ErrandServer server;
    /** Orders by number, in the order they were placed. */
    public final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Order> quotes = new HashMap<>();
    public final List<Payment> payments = new ArrayList<>();
    private int seq;

    private Orders(ErrandServer s) {
        server = s;
    }

    /** This server's order data. */
    public static synchronized Orders of(ErrandServer s) {
        Orders o = ALL.get(s);
        if (o == null) {
            o = new Orders(s);
            ALL.put(s, o);
        }
        return o;
    }

    static void register(ErrandServer s) {
        final Orders d = of(s);
        final Store store = s.store;

        s.on("/getGoods", p -> {
            store.user(p.get("token"));
            String type = p.get("gi_type");
            List<Object> list = new ArrayList<>();
            for (String[] g : GOODS) {
                if (!g[1].equals(type)) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("gi_id", g[0]);
                m.put("gi_type", g[1]);
                m.put("gi_name", g[2]);
                m.put("gi_addPrice", g[3]);
                m.put("gi_remark", g[4]);
                m.put("gi_img", "/img/goods/" + g[0] + ".png");
                m.put("gi_imgFocus", "/img/goods/" + g[0] + "_focus.png");
                m.put("cur_img", "");
                list.add(m);
            }
            if (list.isEmpty()) throw new Fail(2, "物品类型不正确");
            return list;
        });

        s.on("/preOrderStep1", p -> d.price(store.user(p.get("token")), p));

        s.on("/preOrderStep2", p -> {
            User u = store.user(p.get("token"));
            Order o = d.quotes.get(text(p, "temp_key"));
            if (o == null || o.userId != u.id) throw new Fail(3, "订单信息已失效，请重新下单");
            if (!text(p, "pay_type").matches("[123]")) throw new Fail(2, "请选择支付方式");
            if (o.number == null) d.place(u, o, p);
            else if (o.status != UNPAID) throw new Fail(4, o.status == CANCELLED ? "订单已取消" : "订单已支付，请勿重复提交");
            return d.pay(u, o, "order", o.real(), p.get("pay_type"));
        });

        s.on("/payAgain", p -> {
            User u = store.user(p.get("token"));
            Order o = d.mine(u, p);
            if (o.status != UNPAID) throw new Fail(4, o.status == CANCELLED ? "订单已取消" : "订单已支付");
            return d.pay(u, o, "order", o.real(), p.get("pay_type"));
        });

        s.on("/expressPay", p -> {
            User u = store.user(p.get("token"));
            Order o = d.mine(u, p);
            if (o.status != WAITING && o.status != UNDERWAY) throw new Fail(4, "当前订单状态不能加小费");
            int money = number(text(p, "pay_money"), "小费金额不正确");
            if (money <= 0) throw new Fail(2, "小费金额不正确");
            return d.pay(u, o, "tip", money, p.get("pay_type"));
        });

        s.on("/rechargePlan", p -> {
            store.user(p.get("token"));
            List<Object> list = new ArrayList<>();
            for (int[] plan : PLANS) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("vrs_id", String.valueOf(plan[0]));
                m.put("vrs_money", String.valueOf(plan[1]));
                m.put("vrs_gift_money", String.valueOf(plan[2]));
                list.add(m);
            }
            return list;
        });

        s.on("/payRecharge", p -> {
            User u = store.user(p.get("token"));
            String id = text(p, "vrs_id");
            int money = 0, gift = 0;
            if (id.isEmpty() || id.equals("0")) {
                money = number(text(p, "money"), "请输入正确的充值金额");
                if (money <= 0 || money > 50000) throw new Fail(2, "请输入正确的充值金额");
            } else {
                for (int[] plan : PLANS) {
                    if (String.valueOf(plan[0]).equals(id)) {
                        money = plan[1];
                        gift = plan[2];
                    }
                }
                if (money == 0) throw new Fail(3, "充值方案不存在");
            }
            String type = text(p, "type");
            int payType = type.equals("wx") ? PAY_WECHAT : type.equals("zfb") ? PAY_ALIPAY : 0;
            if (payType == 0) throw new Fail(2, "请选择支付方式");
            Payment pay = d.pending("recharge", u, null, money);
            pay.gift = gift;
            Map<String, Object> data = new LinkedHashMap<>();
            d.external(data, pay, payType, "余额充值");
            return data;
        });

        s.on("/orderList", p -> {
            User u = store.user(p.get("token"));
            int page = number(text(p, "page"), "页码不正确");
            if (page < 1) throw new Fail(2, "页码不正确");
            Integer status = null;
            if (!text(p, "order_status").isEmpty()) {
                status = number(text(p, "order_status"), "订单状态不正确");
                if (status < UNPAID || status > CANCELLED) throw new Fail(2, "订单状态不正确");
            }
            List<Order> mine = new ArrayList<>();
            for (Order o : d.orders.values()) {
                if (o.userId == u.id && !o.deleted && (status == null || o.status == status)) mine.add(0, o);
            }
            List<Object> list = new ArrayList<>();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
                Order o = mine.get(i);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ot_number", o.number);
                m.put("ot_type", o.type);
                m.put("ot_status", o.status);
                m.put("ot_sysdate", o.created);
                m.put("ot_start_adr", o.startAdr);
                m.put("ot_end_adr", o.endAdr);
                m.put("ot_end_mobile", o.endMobile);
                m.put("ot_rm_name", o.runnerName);
                m.put("ot_rm_mobile", o.runnerMobile);
                m.put("rm_img", o.runnerImg);
                m.put("ot_is_assess", o.rated ? 1 : 0);
                list.add(m);
            }
            return list;
        });

        s.on("/orderDetail", p -> {
            Order o = d.mine(store.user(p.get("token")), p);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ot_number", o.number);
            m.put("ot_type", o.type);
            m.put("ot_status", o.status);
            m.put("ot_sysdate", o.created);
            m.put("ot_take_date", o.takeDate);
            // a queue order shows its queue hours and minutes in the start rows
            m.put("ot_start_adr", o.type == 4 ? String.valueOf(o.queueHours) : o.startAdr);
            m.put("ot_start_man", o.startMan);
            m.put("ot_start_mobile", o.type == 4 ? String.valueOf(o.queueMinutes) : o.startMobile);
            m.put("ot_end_adr", o.endAdr);
            m.put("ot_end_man", o.endMan);
            m.put("ot_end_mobile", o.endMobile);
            m.put("ot_remark", o.remark);
            m.put("ot_total_mileage", km(o.distance));
            m.put("ot_hours", String.valueOf(o.queueHours));
            m.put("ot_minutes", String.valueOf(o.queueMinutes));
            m.put("ot_total_money", String.valueOf(o.total()));
            m.put("ot_goods_money", String.valueOf(o.goodsMoney));
            m.put("ot_add_price", String.valueOf(o.addPrice));
            m.put("ot_express_money", String.valueOf(o.expressMoney));
            m.put("ot_prefer_money", String.valueOf(o.couponMoney));
            m.put("ot_real_money", String.valueOf(o.real()));
            m.put("ot_rm_name", o.runnerName);
            m.put("ot_rm_mobile", o.runnerMobile);
            m.put("ot_rm_code", o.runnerCode);
            m.put("va_desc", o.comment);
            return m;
        });

        // The detail screen cancels a waiting or underway order (refunding what the balance paid;
        // for an underway one the app then dials the runner). The list's delete, offered for
        // unpaid, to-receive and cancelled orders, takes the order off the list; an unpaid one is
        // cancelled as well.
        s.on("/orderCancel", p -> {
            User u = store.user(p.get("token"));
            Order o = d.mine(u, p);
            if (o.status == DONE) throw new Fail(4, "订单已完成，不能取消");
            if (o.status == UNPAID || o.status == TO_RECEIVE || o.status == CANCELLED) o.deleted = true;
            if (o.status == UNPAID || o.status == WAITING || o.status == UNDERWAY) {
                o.status = CANCELLED;
                u.balance += o.balancePaid;
                o.balancePaid = 0;
                if (o.couponId != null) Coupons.of(d.server).release(o.couponId);
            }
            return null;
        });

        s.on("/commentOrder", p -> {
            Order o = d.mine(store.user(p.get("token")), p);
            if (o.status != DONE) throw new Fail(4, "订单未完成，不能评价");
            if (o.rated) throw new Fail(4, "订单已评价");
            int score = number(text(p, "score"), "请选择评分");
            if (score < 1 || score > 5) throw new Fail(2, "请选择评分");
            o.score = score;
            o.comment = text(p, "content");
            o.rated = true;
            return null;
        });
    }

    /** Step 1: prices an order from goods, distance (or queue time), tip and coupon. */
    private Object price(User u, Map<String, String> p) throws Fail {
        String[] goods = null;
        for (String[] g : GOODS) {
            if (g[0].equals(p.get("gi_id"))) goods = g;
        }
        if (goods == null) throw new Fail(2, "请选择物品");
        Order o = new Order();
        o.userId = u.id;
        o.goodsId = goods[0];
        o.type = Integer.parseInt(goods[1]);
        o.endLat = coordinate(p.get("end_lat"), 90, o.type == 4 ? "请选择排队地点" : "请选择收货地址");
        o.endLng = coordinate(p.get("end_lng"), 180, o.type == 4 ? "请选择排队地点" : "请选择收货地址");
        if (o.type != 4 && (!text(p, "start_lat").isEmpty() || o.type != 1)) {
            String msg = o.type == 1 ? "购买地址不正确" : "请选择发货地址";
            o.startLat = coordinate(p.get("start_lat"), 90, msg);
            o.startLng = coordinate(p.get("start_lng"), 180, msg);
            o.distance = Store.distanceKm(Double.parseDouble(o.startLat), Double.parseDouble(o.startLng),
                    Double.parseDouble(o.endLat), Double.parseDouble(o.endLng));
            if (o.distance > 100) throw new Fail(2, "距离过远，暂不支持");
        }
        o.takeDate = takeDate(text(p, "date_type"), text(p, "service_time"));

        o.startMoney = o.type == 4 ? 10 : 8; // covers the first 3 km
        if (o.type == 4) {
            o.queueHours = number(text(p, "queue_hour"), "请选择排队时长");
            o.queueMinutes = number(text(p, "queue_minute"), "请选择排队时长");
            int minutes = o.queueHours * 60 + o.queueMinutes;
            if (o.queueHours < 0 || o.queueMinutes < 0 || minutes == 0 || minutes > 24 * 60) {
                throw new Fail(2, "排队时长不正确");
            }
            o.increaseMoney = (minutes + 29) / 30 * 5; // 5 yuan per half hour started
        } else {
            o.increaseMoney = o.distance > 3 ? (int) Math.ceil(o.distance - 3) * 2 : 0; // 2 yuan per km after 3
        }
        o.goodsMoney = 0; // what the goods cost is settled with the runner on delivery
        o.addPrice = Integer.parseInt(goods[3]);
        String tip = text(p, "express_money");
        o.expressMoney = tip.isEmpty() ? 0 : number(tip, "小费金额不正确");
        if (o.expressMoney < 0 || o.expressMoney > 1000) throw new Fail(2, "小费金额不正确");
        o.vipMoney = 0; // no member discounts in the stand-in
        if (!text(p, "vc_id").isEmpty()) {
            Coupons.Coupon k = Coupons.of(server).usable(u, text(p, "vc_id"), o.type);
            o.couponId = k.id;
            o.couponMoney = k.money;
        }
        o.tempKey = UUID.randomUUID().toString().replace("-", "");
        quotes.put(o.tempKey, o);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("temp_key", o.tempKey);
        m.put("distance", km(o.distance));
        m.put("start_money", String.valueOf(o.startMoney));
        m.put("increase_money", String.valueOf(o.increaseMoney));
        m.put("goods_price", String.valueOf(o.goodsMoney));
        m.put("gi_addprice", String.valueOf(o.addPrice));
        m.put("express_money", String.valueOf(o.expressMoney));
        m.put("vip_money", String.valueOf(o.vipMoney));
        m.put("ct_money", String.valueOf(o.couponMoney));
        m.put("real_money", String.valueOf(o.real()));
        return m;
    }

    /** Step 2: makes the priced order a real, unpaid one with its addresses and contacts. */
    private void place(User u, Order o, Map<String, String> p) throws Fail {
        o.endMobile = text(p, "end_mobile");
        o.endAdr = text(p, "end_adr");
        o.endMan = text(p, "end_man");
        o.startMobile = text(p, "start_mobile");
        o.startAdr = text(p, "start_adr");
        o.startMan = text(p, "start_man");
        o.remark = text(p, "order_remark");
        if (!o.endMobile.matches("\\d{11}")) throw new Fail(2, o.type == 4 ? "请检查联系电话" : "请检查收货电话");
        if (o.endAdr.isEmpty()) throw new Fail(2, o.type == 4 ? "排队地址不能为空" : "收货地址不能为空");
        if (o.type == 2 || o.type == 3) {
            if (!o.startMobile.matches("\\d{11}")) throw new Fail(2, "请检查发货电话");
            if (o.startAdr.isEmpty()) throw new Fail(2, "发货地址不能为空");
        }
        if (o.couponId != null) Coupons.of(server).usable(u, o.couponId, o.type).used = true;
        Date now = new Date();
        o.number = new SimpleDateFormat("yyyyMMddHHmmss").format(now) + String.format(Locale.US, "%04d", ++seq);
        o.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
        orders.put(o.number, o);
        if (o.startLat != null && !o.startAdr.isEmpty()) remember(u, o.startAdr, o.startMan, o.startMobile, o.startLat, o.startLng);
        remember(u, o.endAdr, o.endMan, o.endMobile, o.endLat, o.endLng);
    }

    /** Pays an order or a tip: from the balance at once, or hands out WeChat/Alipay parameters. */
    private Map<String, Object> pay(User u, Order o, String kind, int amount, String payType) throws Fail {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("ot_number", o.number);
        if (String.valueOf(PAY_BALANCE).equals(payType)) {
            if (u.balance < amount) {
                data.put("pay_status", BALANCE_TOO_LOW);
            } else {
                u.balance -= amount;
                o.balancePaid += amount;
                apply(kind, o, amount);
                data.put("pay_status", PAID);
            }
            data.put("vi_last_money", String.valueOf(u.balance));
        } else if (String.valueOf(PAY_WECHAT).equals(payType) || String.valueOf(PAY_ALIPAY).equals(payType)) {
            Payment pay = pending(kind, u, o.number, amount);
            external(data, pay, Integer.parseInt(payType), kind.equals("tip") ? "跑腿小费" : "跑腿订单");
        } else {
            throw new Fail(2, "请选择支付方式");
        }
        return data;
    }

    private void apply(String kind, Order o, int amount) {
        if (kind.equals("tip")) {
            o.expressMoney += amount;
        } else if (o.status == UNPAID) {
            o.status = WAITING;
        }
    }

    private Payment pending(String kind, User u, String orderNumber, int amount) {
        Payment pay = new Payment();
        pay.tradeNo = "T" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format(Locale.US, "%04d", payments.size() + 1);
        pay.kind = kind;
        pay.userId = u.id;
        pay.orderNumber = orderNumber;
        pay.amount = amount;
        payments.add(pay);
        return pay;
    }

    /** Puts the WeChat PayReq fields or the Alipay order string for a pending payment. */
    private void external(Map<String, Object> data, Payment pay, int payType, String subject) {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        if (payType == PAY_WECHAT) {
            Map<String, String> req = new LinkedHashMap<>(); // keys in ASCII order, as signed
            req.put("appid", WX_APP_ID);
            req.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
            req.put("package", "Sign=WXPay");
            req.put("partnerid", WX_PARTNER);
            // The prepayid is built here from the trade number. WeChat Pay hands out a real prepay
            // id only from its unified order call.
            req.put("prepayid", "wx" + pay.tradeNo);
            req.put("timestamp", time);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : req.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            sb.append("key=").append(WX_KEY);
            data.putAll(req);
            data.put("sign", hex(digest("MD5", sb.toString())).toUpperCase(Locale.US));
        } else {
            String biz = "{\"out_trade_no\":\"" + pay.tradeNo + "\",\"total_amount\":\"" + pay.amount
                    + ".00\",\"subject\":\"" + subject + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
            String unsigned = "app_id=2016000000000000&biz_content=" + biz + "&charset=utf-8&method=alipay.trade.app.pay"
                    + "&sign_type=RSA2&timestamp=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "&version=1.0";
            StringBuilder sb = new StringBuilder();
            for (String pair : unsigned.split("&")) {
                int eq = pair.indexOf('=');
                sb.append(pair, 0, eq + 1).append(encode(pair.substring(eq + 1))).append('&');
            }
            // This sign is a bare SHA-256 digest in Base64, although sign_type says RSA2. Alipay
            // expects an SHA256withRSA signature made with the merchant's private key.
            sb.append("sign=").append(encode(Base64.getEncoder().encodeToString(digest("SHA-256", unsigned))));
            data.put("zfbPay", sb.toString());
        }
    }

    /** The latest WeChat/Alipay payment handed out, or null. */
    public Payment lastPayment() {
        synchronized (server.store) {
            return payments.isEmpty() ? null : payments.get(payments.size() - 1);
        }
    }

    /** Moves a paid order to a status (0..5); from "underway" on it gets a runner if it has none. */
    public void setOrderStatus(String number, int status) {
        synchronized (server.store) {
            Order o = orders.get(number);
            if (o == null) throw new IllegalArgumentException("no order " + number);
            if (o.status == UNPAID || o.status == CANCELLED) throw new IllegalStateException("order " + number + " is not paid");
            if (status < UNPAID || status > CANCELLED) throw new IllegalArgumentException("status " + status);
            o.status = status;
            if (status >= UNDERWAY && status <= DONE && o.runnerName.isEmpty()) {
                String[] r = RUNNERS[Math.floorMod(number.hashCode(), RUNNERS.length)];
                o.runnerName = r[0];
                o.runnerMobile = r[1];
                o.runnerCode = r[2];
                o.runnerImg = r[3];
            }
        }
    }

    /** An order by number, or null. */
    public Order order(String number) {
        synchronized (server.store) {
            return orders.get(number);
        }
    }

    /** The newest order a user placed, or null. */
    public Order latest(User u) {
        synchronized (server.store) {
            Order last = null;
            for (Order o : orders.values()) {
                if (o.userId == u.id) last = o;
            }
            return last;
        }
    }

    private Order mine(User u, Map<String, String> p) throws Fail {
        Order o = orders.get(text(p, "ot_number"));
        if (o == null || o.userId != u.id || o.deleted) throw new Fail(3, "订单不存在");
        return o;
    }

    /** Puts an order address first in the user's history, dropping an earlier copy of it. */
    private static void remember(User u, String adr, String man, String mobile, String lat, String lng) {
        for (int i = u.history.size() - 1; i >= 0; i--) {
            Map<String, Object> h = u.history.get(i);
            if (adr.equals(h.get("va_adr")) && "".equals(h.get("va_adr_details"))) u.history.remove(i);
        }
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("va_adr", adr);
        h.put("va_adr_details", "");
        h.put("va_man", man);
        h.put("va_mobile", mobile);
        h.put("va_lat", lat);
        h.put("va_lng", lng);
        u.history.add(0, h);
    }

    /** "yyyy-MM-dd HH:mm" for today (0) or tomorrow (1) at the picked "H:M:S" time, now if none. */
    private static String takeDate(String dateType, String time) throws Fail {
        Calendar c = Calendar.getInstance();
        if (!dateType.isEmpty() && !dateType.equals("0") && !dateType.equals("1")) throw new Fail(2, "服务日期不正确");
        if (!time.isEmpty()) {
            String[] hms = time.split(":");
            int h = hms.length >= 2 ? number(hms[0], "服务时间不正确") : -1;
            int min = hms.length >= 2 ? number(hms[1], "服务时间不正确") : -1;
            if (h < 0 || h > 24 || min < 0 || min > 59) throw new Fail(2, "服务时间不正确");
            c.add(Calendar.DAY_OF_MONTH, dateType.equals("1") ? 1 : 0);
            c.set(Calendar.HOUR_OF_DAY, h); // 24 rolls over to the next day
            c.set(Calendar.MINUTE, min);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
    }

    static String km(double d) {
        return String.format(Locale.US, "%.1f", d);
    }

    /** A field's text; absent, empty or the literal "null" (an unset model field) give "". */
    static String text(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.equals("null") ? "" : v.trim();
    }

    static int number(String v, String msg) throws Fail {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new Fail(2, msg);
        }
    }

    /** A latitude (limit 90) or longitude (limit 180) as a plain numeric string. */
    static String coordinate(String v, double limit, String msg) throws Fail {
        try {
            double d = Double.parseDouble(v);
            if (Double.isNaN(d) || Math.abs(d) > limit) throw new Fail(2, msg);
            return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException | NullPointerException e) {
            throw new Fail(2, msg);
        }
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
