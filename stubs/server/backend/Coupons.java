/*
 * Part of the backend stand-in (see ErrandServer): coupon plans the user can claim, the user's own
 * coupons (usable, used, expired) and the coupon granted for sharing to WeChat Moments.
 * Dates are "yyyy-MM-dd" strings; a coupon is usable from its start date to its end date inclusive.
 */
package backend;

import backend.ErrandServer.Fail;
import backend.Store.User;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps one coupon store per server, seeded on first use with five plans that start today and end
 * 30 days ahead. The routes list the user's coupons newest first, filtered by state and by order
 * type, where type "0" coupons show under every type; they list the plans still running, each with
 * whether this user already took it; they let a user claim each plan once; and they give one share
 * coupon per day. Orders calls usable when it prices and places an order, and release when one is
 * cancelled. state compares "yyyy-MM-dd" strings, which sort in date order.
 */
public class Coupons {

    /** A coupon plan offered on the claim page; ct_type "0" fits every order type, "1".."4" one. */
    public static class Plan {
        public String id;
        public String type;
        public int money;
        public String name;
        public String remark;
        public String start;
        public String end;
    }

    /** A coupon a user holds. */
    public static class Coupon {
        public String id;
        public int userId;
        public String planId; // null for a share coupon
        public String type;
        public int money;
        public String name;
        public String start;
        public String end;
        public boolean used;
    }

    private static final Map<ErrandServer, Coupons> ALL = new WeakHashMap<>();

    public final List<Plan> plans = new ArrayList<>();
    public final List<Coupon> coupons = new ArrayList<>();
    /** The day each user last got the share coupon. */
    private final Map<Integer, String> sharedOn = new HashMap<>();
    private int seq;

    /** This server's coupon data. */
    public static synchronized Coupons of(ErrandServer s) {
        Coupons c = ALL.get(s);
        if (c == null) {
            c = new Coupons();
            String end = LocalDate.now().plusDays(30).toString();
            c.addPlan("1", "0", 5, "新人通用券", "所有订单可用", end);
            c.addPlan("2", "1", 3, "帮我买优惠券", "仅限帮我买订单", end);
            c.addPlan("3", "2", 3, "帮我送优惠券", "仅限帮我送订单", end);
            c.addPlan("4", "3", 3, "帮我取优惠券", "仅限帮我取订单", end);
            c.addPlan("5", "4", 4, "帮我排优惠券", "仅限帮我排订单", end);
            ALL.put(s, c);
        }
        return c;
    }

    static void register(ErrandServer s) {
        final Coupons c = of(s);
        final Store store = s.store;

        s.on("/couponMine", p -> {
            User u = store.user(p.get("token"));
            String status = p.get("vc_status");
            String type = p.get("vc_type");
            if (!"0".equals(status) && !"1".equals(status) && !"2".equals(status)) {
                throw new Fail(2, "优惠券状态不正确");
            }
            List<Object> list = new ArrayList<>();
            for (int i = c.coupons.size() - 1; i >= 0; i--) {
                Coupon k = c.coupons.get(i);
                if (k.userId != u.id || !status.equals(state(k))) continue;
                if (type != null && !"-1".equals(type) && !"0".equals(k.type) && !k.type.equals(type)) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("vc_id", k.id);
                m.put("ct_type", k.type);
                m.put("ct_money", String.valueOf(k.money));
                m.put("ct_start_date", k.start);
                m.put("ct_end_date", k.end);
                m.put("ct_name", k.name);
                m.put("ct_code", "C" + k.id);
                list.add(m);
            }
            return list;
        });

        s.on("/couponPlan", p -> {
            User u = store.user(p.get("token"));
            List<Object> list = new ArrayList<>();
            for (Plan plan : c.plans) {
                if (plan.end.compareTo(today()) < 0) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("ct_id", plan.id);
                m.put("ct_type", plan.type);
                m.put("ct_money", String.valueOf(plan.money));
                m.put("ct_start_date", plan.start);
                m.put("ct_end_date", plan.end);
                m.put("ct_name", plan.name);
                m.put("ct_code", "P" + plan.id);
                m.put("ct_remark", plan.remark);
                m.put("is_take", c.taken(u, plan.id) ? 1 : 0);
                list.add(m);
            }
            return list;
        });

        s.on("/couponPick", p -> {
            User u = store.user(p.get("token"));
            Plan plan = null;
            for (Plan x : c.plans) {
                if (x.id.equals(p.get("ct_id"))) plan = x;
            }
            if (plan == null) throw new Fail(3, "优惠券不存在");
            if (plan.end.compareTo(today()) < 0) throw new Fail(4, "优惠券活动已结束");
            if (c.taken(u, plan.id)) throw new Fail(5, "您已领取过该优惠券");
            Coupon k = c.grant(u, plan.type, plan.money, plan.name, plan.start, plan.end);
            k.planId = plan.id;
            return null;
        });

        s.on("/couponSahre", p -> {
            User u = store.user(p.get("token"));
            if (today().equals(c.sharedOn.get(u.id))) throw new Fail(5, "今天已领取过分享优惠券");
            c.sharedOn.put(u.id, today());
            c.grant(u, "0", 2, "分享优惠券", today(), LocalDate.now().plusDays(7).toString());
            return null;
        });
    }

    public Plan addPlan(String id, String type, int money, String name, String remark, String end) {
        Plan plan = new Plan();
        plan.id = id;
        plan.type = type;
        plan.money = money;
        plan.name = name;
        plan.remark = remark;
        plan.start = today();
        plan.end = end;
        plans.add(plan);
        return plan;
    }

    /** Gives a user a coupon; type "0" fits every order type. */
    public Coupon grant(User u, String type, int money, String name, String start, String end) {
        Coupon k = new Coupon();
        k.id = String.valueOf(++seq);
        k.userId = u.id;
        k.type = type;
        k.money = money;
        k.name = name;
        k.start = start;
        k.end = end;
        coupons.add(k);
        return k;
    }

    /** The user's coupon vcId if it can pay towards an order of this type now; refused otherwise. */
    Coupon usable(User u, String vcId, int orderType) throws Fail {
        for (Coupon k : coupons) {
            if (k.id.equals(vcId) && k.userId == u.id) {
                if (!"0".equals(state(k))) throw new Fail(5, "优惠券已使用或已过期");
                if (!"0".equals(k.type) && !k.type.equals(String.valueOf(orderType))) {
                    throw new Fail(5, "该优惠券不能用于此类订单");
                }
                return k;
            }
        }
        throw new Fail(5, "优惠券不存在");
    }

    /** Gives back a coupon whose order was cancelled. */
    void release(String vcId) {
        for (Coupon k : coupons) {
            if (k.id.equals(vcId)) k.used = false;
        }
    }

    private boolean taken(User u, String planId) {
        for (Coupon k : coupons) {
            if (k.userId == u.id && planId.equals(k.planId)) return true;
        }
        return false;
    }

    /** "0" usable, "1" used, "2" expired (or not yet valid). */
    static String state(Coupon k) {
        if (k.used) return "1";
        String today = today();
        return k.start.compareTo(today) <= 0 && k.end.compareTo(today) >= 0 ? "0" : "2";
    }

    static String today() {
        return LocalDate.now().toString();
    }
}
