/*
 * Part of the backend stand-in (see ErrandServer): a user's saved addresses (va_type "0" home,
 * "1" company, "2" starred) and the history of order addresses.
 */
package backend;

import backend.ErrandServer.Fail;
import backend.Store.Address;
import backend.Store.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the address routes on ErrandServer. Each handler first resolves the user from "token"
 * through Store.user, then reads or changes that user's addresses or history lists in place, and
 * returns JSON-ready maps.
 */
class Addresses {

    static void register(ErrandServer s) {
        final Store st = s.store;

        // va_type "all" gives every saved address; "0", "1" or "2" only that kind.
        s.on("/addressQuery", p -> {
            User u = st.user(p.get("token"));
            String type = Accounts.need(p, "va_type", "地址类型不正确");
            if (!type.equals("all") && !isType(type)) throw new Fail(1, "地址类型不正确");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Address a : u.addresses) if (type.equals("all") || a.type.equals(type)) list.add(a.toJson());
            return list;
        });

        // va_id "0" (or none) adds; another va_id edits that address. Home and company are one
        // each: adding one replaces the old. Starring an address already starred keeps the one.
        s.on("/addressEdit", p -> {
            User u = st.user(p.get("token"));
            String type = Accounts.need(p, "va_type", "地址类型不正确");
            if (!isType(type)) throw new Fail(1, "地址类型不正确");
            String adr = Accounts.need(p, "va_adr", "主要地址不能为空").trim();
            String details = text(p.get("va_adr_details"));
            String lat = coordinate(p.get("va_lat"), 90);
            String lng = coordinate(p.get("va_lng"), 180);
            String man = text(p.get("va_man"));
            String mobile = text(p.get("va_mobile"));
            if (!mobile.isEmpty() && !mobile.replace(" ", "").matches("[0-9+\\-]{5,20}")) throw new Fail(1, "联系电话不正确");

            Address a = null;
            String id = p.get("va_id");
            if (id != null && !id.isEmpty() && !id.equals("0") && !id.equals("null")) {
                a = find(u, id);
                if (a == null) throw new Fail(1, "地址不存在");
            } else if (!type.equals("2")) {
                // Without a va_id, this keeps the last home or company entry of that type. That
                // entry is overwritten below, so no second one is added.
                for (Address o : u.addresses) if (o.type.equals(type)) a = o;
            } else {
                for (Address o : u.addresses) {
                    if (o.type.equals("2") && o.adr.equals(adr) && o.details.equals(details)
                            && o.lat.equals(lat) && o.lng.equals(lng)) return o.toJson();
                }
            }
            if (a == null) {
                a = new Address();
                a.id = st.nextAddressId++;
                u.addresses.add(a);
            }
            a.type = type;
            a.adr = adr;
            a.details = details;
            a.lat = lat;
            a.lng = lng;
            a.man = man;
            a.mobile = mobile;
            return a.toJson();
        });

        s.on("/addressDelete", p -> {
            User u = st.user(p.get("token"));
            Address a = find(u, Accounts.need(p, "va_id", "请选择地址"));
            if (a == null) throw new Fail(1, "地址不存在");
            u.addresses.remove(a);
            return null;
        });

        // The order addresses (User.history, newest first) under the vha_* keys the app reads.
        s.on("/addressHistory", p -> {
            User u = st.user(p.get("token"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> h : u.history) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("vha_adr", str(h.get("va_adr")));
                m.put("vha_adr_details", str(h.get("va_adr_details")));
                m.put("vha_man", str(h.get("va_man")));
                m.put("vha_mobile", str(h.get("va_mobile")));
                m.put("vha_lat", str(h.get("va_lat")));
                m.put("vha_lng", str(h.get("va_lng")));
                list.add(m);
            }
            return list;
        });

        s.on("/addressClearHis", p -> {
            st.user(p.get("token")).history.clear();
            return null;
        });
    }

    static boolean isType(String t) {
        return t.equals("0") || t.equals("1") || t.equals("2");
    }

    static Address find(User u, String id) {
        for (Address a : u.addresses) if (String.valueOf(a.id).equals(id.trim())) return a;
        return null;
    }

    /** A coordinate as a numeric string within +-limit. */
    static String coordinate(String v, double limit) throws Fail {
        // A null v throws NullPointerException on trim, and unparsable text throws
        // NumberFormatException. The RuntimeException catch turns both into the same Fail as an
        // out-of-range value, so " 39.98 " comes back as "39.98" but null or "abc" fails.
        try {
            double d = Double.parseDouble(v.trim());
            if (Math.abs(d) <= limit) return v.trim();
        } catch (RuntimeException e) {
            // falls through
        }
        throw new Fail(1, "地址解析异常，请重新选择地址");
    }

    static String text(String v) {
        return v == null || v.equals("null") ? "" : v.trim();
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
