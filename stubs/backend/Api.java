/*
 * Stand-in for the app's backend, which can't be had here: the calls the app makes and their
 * in-memory state (users, verification codes, lots, spaces, share entries, reservations), seeded
 * from stubs/backend/seed.json. BackendServer.java serves it over HTTP on 127.0.0.1:18765.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Api {
    static class Seed {
        List<User> users = new ArrayList<User>();
        List<Lot> lots = new ArrayList<Lot>();
        List<Space> spaces = new ArrayList<Space>();
        Version version;
    }

    static class User {
        String id, sn, username, phone, firstName = "", lastName = "", email = "", roles = "1";
        int beans;
        boolean verified = true;
    }

    static class Lot {
        String id, lotName, address, phone = "", openTime = "", gateCode = "", discountPercent = "100";
        double lat, lon;
        int fee, reserveFee, spaces;
        boolean pending;
    }

    static class Space {
        String id, uid, pid, grid = "", floor = "", description = "", phone = "", type = "1", status = "1", isShare = "1";
        double gridHeight, gridLength, gridWidth;
        int fee;
        String mon = "", tue = "", wed = "", thu = "", fri = "", sat = "", sun = "";
        List<Share> shareInfos = new ArrayList<Share>();
    }

    static class Share {
        String id, sid, code, shareTime;
        int status;
    }

    static class Reservation {
        String id, uid, sid, pid, orderNo, code, reservedTime, enterTime, leaveTime, createTime;
        int planFee, reserveFee, usedBeans, finalFee, payStatus, status;
        boolean cancelled;
    }

    static class Version {
        int versionCode;
        String versionName, file;
    }

    static class Answer {
        final int status;
        final JsonObject body;

        Answer(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Seed seed;
    private final List<Reservation> reservations = new ArrayList<Reservation>();
    private final Map<String, String> lastCode = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1000;

    Api(Seed seed) {
        this.seed = seed;
    }

    String versionFile() {
        return seed.version.file;
    }

    synchronized Answer call(String name, Map<String, String> q) {
        if ("loginGetVCode".equals(name)) return ok(loginGetVCode(param(q, "phone")));
        if ("loginByVCode".equals(name)) return ok(loginByVCode(param(q, "phone"), param(q, "code")));
        if ("register".equals(name)) return ok(register(q));
        if ("registerVerifyByVCode".equals(name))
            return ok(registerVerify(param(q, "phone"), param(q, "code")));
        if ("getUserinfo".equals(name)) return ok(getUserinfo(param(q, "id")));
        if ("modifyUserInfo".equals(name)) return ok(modifyUserInfo(q));
        if ("getReserveInfoByUid".equals(name)) return ok(getReserveInfoByUid(param(q, "uid")));
        if ("getRecentOrderInfo".equals(name)) return ok(getRecentOrderInfo(param(q, "uid")));
        if ("previewFee".equals(name))
            return ok(previewFee(param(q, "pid"), param(q, "reservedTime"), param(q, "uid")));
        if ("reserve".equals(name))
            return ok(reserve(param(q, "uid"), param(q, "pid"), param(q, "startTime"), param(q, "endTime")));
        if ("pay".equals(name)) return ok(pay(param(q, "code"), param(q, "channel")));
        if ("notifySuccess".equals(name)) return ok(notifyPay(param(q, "code"), true));
        if ("notifyFailure".equals(name)) return ok(notifyPay(param(q, "code"), false));
        if ("verifyCode".equals(name)) return ok(verify(param(q, "lotCode"), param(q, "code"), true));
        if ("leaveVerifyCode".equals(name)) return ok(verify(param(q, "lotCode"), param(q, "code"), false));
        if ("listByUser".equals(name)) return ok(listByUser(param(q, "uid")));
        if ("addOrUpdateShareSpaceInfo".equals(name)) return share(param(q, "sid"), param(q, "shareTime"));
        if ("addSpace".equals(name)) return ok(addSpace(q));
        if ("getNewVersion".equals(name)) return ok(getNewVersion());
        if ("getNearbyLots".equals(name)) return ok(getNearbyLots(param(q, "lat"), param(q, "lon")));
        return new Answer(404, fail("未知接口：" + name));
    }

    // ---- users and codes

    private JsonObject loginGetVCode(String phone) {
        if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
        String code = String.valueOf(100000 + random.nextInt(900000));
        lastCode.put(phone, code);
        JsonObject o = success("验证码已发送");
        o.addProperty("code", code);
        return o;
    }

    private boolean codeOk(String phone, String code) {
        return !code.isEmpty() && code.equals(lastCode.get(phone));
    }

    private JsonObject loginByVCode(String phone, String code) {
        User u = userByPhone(phone);
        if (u == null) return fail("该手机号尚未注册，请先注册");
        if (!codeOk(phone, code)) return fail("验证码错误，请重新获取");
        if (!u.verified) return fail("该手机号尚未完成注册验证");
        JsonObject o = userJson(u);
        o.addProperty("success", true);
        o.addProperty("message", "登录成功");
        return o;
    }

    private JsonObject register(Map<String, String> q) {
        String phone = param(q, "phone");
        if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
        User u = userByPhone(phone);
        if (u != null && u.verified) return fail("该手机号已注册，请直接登录");
        if (!codeOk(phone, param(q, "code"))) return fail("验证码错误，请重新获取");
        if (u == null) {
            u = new User();
            u.id = nextId();
            u.sn = "U" + (10000 + Integer.parseInt(u.id));
            seed.users.add(u);
        }
        u.phone = phone;
        u.username = param(q, "username").isEmpty() ? phone : param(q, "username");
        u.firstName = param(q, "firstName");
        u.lastName = param(q, "lastName");
        u.email = param(q, "email");
        u.roles = param(q, "roles").isEmpty() ? "1" : param(q, "roles");
        u.verified = false;
        JsonObject o = success("注册成功，请完成验证");
        o.addProperty("id", u.id);
        return o;
    }

    private JsonObject registerVerify(String phone, String code) {
        User u = userByPhone(phone);
        if (u == null) return fail("该手机号尚未注册");
        if (!codeOk(phone, code)) return fail("验证码错误，请重新获取");
        u.verified = true;
        return success("验证成功");
    }

    private JsonObject getUserinfo(String id) {
        User u = userById(id);
        if (u == null) return fail("用户不存在");
        JsonObject o = success(null);
        o.add("userInfo", userJson(u));
        return o;
    }

    private JsonObject modifyUserInfo(Map<String, String> q) {
        User u = null;
        for (User x : seed.users) if (x.sn.equals(param(q, "sn"))) u = x;
        if (u == null) return fail("用户不存在");
        String phone = param(q, "phone");
        if (!phone.isEmpty()) {
            if (!phone.matches("1\\d{10}")) return fail("手机号格式不正确");
            User other = userByPhone(phone);
            if (other != null && other != u) return fail("该手机号已被其他用户使用");
            u.phone = phone;
        }
        if (q.containsKey("firstName")) u.firstName = param(q, "firstName");
        if (q.containsKey("lastName")) u.lastName = param(q, "lastName");
        if (q.containsKey("email")) u.email = param(q, "email");
        JsonObject o = success("修改成功");
        o.add("userInfo", userJson(u));
        return o;
    }

    // ---- reservations

    private JsonObject getReserveInfoByUid(String uid) {
        JsonObject o = userById(uid) == null ? fail("用户不存在") : success(null);
        JsonArray list = new JsonArray();
        for (Reservation r : reservationsOf(uid)) list.add(entry(r));
        o.add("list", list);
        return o;
    }

    private JsonObject getRecentOrderInfo(String uid) {
        List<Reservation> mine = reservationsOf(uid);
        if (mine.isEmpty()) return fail("没有订单");
        JsonObject o = success(null);
        o.add("list", entry(mine.get(0)));
        return o;
    }

    private JsonObject previewFee(String pid, String reservedTime, String uid) {
        Lot lot = lotById(pid);
        User u = userById(uid);
        int[] span = span(reservedTime);
        if (lot == null) return fail("停车场不存在");
        if (u == null) return fail("用户不存在");
        if (span == null) return fail("预约时间不正确");
        int[] fees = fees(lot, u, span);
        JsonObject o = success(null);
        o.addProperty("planFee", fees[0]);
        o.addProperty("reserveFee", fees[1]);
        o.addProperty("usedBeans", fees[2]);
        o.addProperty("finalFee", fees[3]);
        return o;
    }

    /** planFee (fee per hour x hours, counted in half hours), reserveFee, usedBeans, finalFee. */
    private int[] fees(Lot lot, User u, int[] span) {
        int halfHours = (span[1] - span[0] + 29) / 30;
        int plan = (lot.fee * halfHours + 1) / 2;
        int used = Math.max(0, Math.min(u.beans, plan));
        return new int[] {plan, lot.reserveFee, used, plan + lot.reserveFee - used};
    }

    private JsonObject reserve(String uid, String pid, String start, String end) {
        User u = userById(uid);
        Lot lot = lotById(pid);
        int[] span = span(start + "-" + end);
        if (u == null) return fail("用户不存在");
        if (lot == null || lot.pending) return fail("停车场不存在");
        if (span == null) return fail("预约时间不正确");
        for (Reservation r : reservations) {
            if (r.uid.equals(uid) && unfinished(r)) return fail("您还有未完成的预约");
        }
        if (freeSpaces(lot) <= 0) return fail("该停车场车位已满");
        Reservation r = new Reservation();
        r.id = nextId();
        r.uid = uid;
        r.pid = lot.id;
        Space s = spaceFor(lot, uid);
        r.sid = s == null ? "" : s.id;
        r.orderNo = "TT" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + r.id;
        do {
            r.code = String.valueOf(100000 + random.nextInt(900000));
        } while (reservationByCode(r.code) != null);
        r.reservedTime = hm(span[0]) + "-" + hm(span[1]);
        int[] fees = fees(lot, u, span);
        r.planFee = fees[0];
        r.reserveFee = fees[1];
        r.usedBeans = fees[2];
        r.finalFee = fees[3];
        r.status = 0;
        r.payStatus = 1;
        r.createTime = now();
        reservations.add(r);
        JsonObject o = success("预约成功");
        o.add("reservation", BackendServer.GSON.toJsonTree(r));
        return o;
    }

    private JsonObject pay(String code, String channel) {
        Reservation r = reservationByCode(code);
        if (r == null) return fail("预约不存在");
        if (!"alipay".equals(channel) && !"wx".equals(channel)) return fail("不支持的支付渠道");
        if (r.cancelled || r.payStatus != 1) return fail("该预约无需支付");
        long created = System.currentTimeMillis() / 1000;
        JsonObject charge = new JsonObject();
        charge.addProperty("id", "ch_" + Long.toHexString(random.nextLong()).replace('-', '0'));
        charge.addProperty("object", "charge");
        charge.addProperty("created", created);
        charge.addProperty("livemode", false);
        charge.addProperty("paid", false);
        charge.addProperty("channel", channel);
        charge.addProperty("order_no", r.orderNo);
        charge.addProperty("amount", r.finalFee * 100);
        charge.addProperty("currency", "cny");
        charge.addProperty("subject", lotById(r.pid).lotName);
        charge.addProperty("body", "停车预约 " + r.reservedTime);
        charge.addProperty("time_expire", created + 1800);
        JsonObject credential = new JsonObject();
        credential.addProperty("object", "credential");
        credential.add(channel, new JsonObject());
        charge.add("credential", credential);
        JsonObject meta = new JsonObject();
        meta.addProperty("code", r.code);
        charge.add("metadata", meta);
        JsonObject o = success(null);
        o.add("charge", charge);
        return o;
    }

    private JsonObject notifyPay(String code, boolean paid) {
        Reservation r = reservationByCode(code);
        if (r == null) return fail("预约不存在");
        if (r.payStatus == (paid ? 2 : -1)) return success(null);
        if (r.cancelled || r.payStatus != 1) return fail("预约状态不允许此操作");
        if (paid) {
            User u = userById(r.uid);
            if (u != null) u.beans -= Math.min(u.beans, r.usedBeans);
            r.payStatus = 2;
        } else {
            r.payStatus = -1;
        }
        return success(null);
    }

    private JsonObject verify(String lotCode, String code, boolean enter) {
        Reservation r = reservationByCode(code);
        if (r == null) {
            JsonObject o = fail("预约不存在");
            o.addProperty("verifiedSuccess", false);
            o.addProperty("verifiedMsg", "预约码不存在，请核对");
            return o;
        }
        Lot lot = lotById(r.pid);
        String why = null;
        if (r.cancelled) why = "该预约已取消";
        else if (!lot.gateCode.equals(lotCode)) why = "二维码与预约的停车场不符，请扫描" + lot.lotName + "入口处的二维码";
        else if (r.payStatus != 2) why = "该预约尚未支付";
        else if (enter && r.status == 2) why = "您已经入场";
        else if (r.status == 3) why = "该预约已经离场结束";
        else if (enter && r.status != 0) why = "该预约不能入场";
        else if (!enter && r.status != 2) why = "您还没有入场";
        if (why == null) {
            r.status = enter ? 2 : 3;
            if (enter) r.enterTime = now();
            else r.leaveTime = now();
        }
        JsonObject o = entry(r);
        o.addProperty("success", true);
        o.addProperty("verifiedSuccess", why == null);
        o.addProperty("verifiedMsg", why == null ? (enter ? "验证成功，欢迎入场" : "验证成功，欢迎再次光临") : why);
        return o;
    }

    // ---- spaces

    private JsonObject listByUser(String uid) {
        JsonObject o = success(null);
        JsonArray list = new JsonArray();
        for (Space s : seed.spaces) {
            if (!uid.equals(s.uid)) continue;
            JsonObject e = new JsonObject();
            e.add("spaceInfo", spaceJson(s));
            e.add("parkingLot", lotJson(lotById(s.pid)));
            e.add("shareInfos", BackendServer.GSON.toJsonTree(s.shareInfos));
            list.add(e);
        }
        o.add("list", list);
        return o;
    }

    private Answer share(String sid, String shareTime) {
        Space s = null;
        for (Space x : seed.spaces) if (x.id.equals(sid)) s = x;
        if (s == null) return new Answer(404, fail("车位不存在"));
        int[] span = span(shareTime);
        if (span == null) return new Answer(400, fail("分享时间不正确"));
        if (!"1".equals(s.isShare)) return new Answer(400, fail("车位尚未审核通过"));
        Share sh = new Share();
        sh.id = nextId();
        sh.sid = s.id;
        sh.code = String.valueOf(100000 + random.nextInt(900000));
        sh.shareTime = hm(span[0]) + "-" + hm(span[1]);
        sh.status = 0;
        s.shareInfos.add(sh);
        JsonObject o = success("分享成功");
        o.add("shareInfo", BackendServer.GSON.toJsonTree(sh));
        return ok(o);
    }

    private JsonObject addSpace(Map<String, String> q) {
        String lotName = param(q, "lotName"), address = param(q, "address"), phone = param(q, "phone");
        if (lotName.isEmpty() || address.isEmpty()) return fail("小区名称地址不能为空");
        if (!phone.isEmpty() && !phone.matches("1\\d{10}")) return fail("手机号格式不正确");
        Lot lot = null;
        for (Lot l : seed.lots) if (l.lotName.equals(lotName)) lot = l;
        if (lot == null) {
            lot = new Lot();
            lot.id = nextId();
            lot.lotName = lotName;
            lot.address = address;
            lot.lat = number(param(q, "lat"));
            lot.lon = number(param(q, "lon"));
            lot.pending = true;
            seed.lots.add(lot);
        }
        User u = userById(param(q, "uid"));
        Space s = new Space();
        s.id = nextId();
        s.uid = param(q, "uid");
        s.pid = lot.id;
        s.phone = phone.isEmpty() && u != null ? u.phone : phone;
        s.description = param(q, "description");
        s.grid = param(q, "grid");
        s.status = "0";
        s.isShare = "2";
        String usual = param(q, "usualTime").isEmpty() ? "0:00-24:00" : param(q, "usualTime");
        String week = param(q, "weekTime").isEmpty() ? "0:00-24:00" : param(q, "weekTime");
        s.mon = s.tue = s.wed = s.thu = s.fri = usual;
        s.sat = s.sun = week;
        seed.spaces.add(s);
        JsonObject o = success("提交成功，审核后我们会尽快和您联系");
        o.addProperty("id", s.id);
        return o;
    }

    // ---- version and lots

    private JsonObject getNewVersion() {
        JsonObject product = new JsonObject();
        product.addProperty("versionCode", seed.version.versionCode);
        product.addProperty("versionName", seed.version.versionName);
        product.addProperty("downloadUrl", BackendServer.BASE + "/download/" + seed.version.file);
        JsonObject o = success(null);
        o.add("product", product);
        return o;
    }

    private JsonObject getNearbyLots(String lat, String lon) {
        // Empty lat and lon (the app knows no location): every lot in seed order, without distances.
        final boolean located = !(lat.isEmpty() && lon.isEmpty());
        final double la, lo;
        try {
            la = located ? Double.parseDouble(lat) : 0;
            lo = located ? Double.parseDouble(lon) : 0;
        } catch (NumberFormatException e) {
            return fail("位置无效");
        }
        List<Lot> lots = new ArrayList<Lot>();
        for (Lot l : seed.lots) if (!l.pending) lots.add(l);
        if (located) Collections.sort(lots, new Comparator<Lot>() {
            @Override
            public int compare(Lot a, Lot b) {
                return Double.compare(meters(la, lo, a.lat, a.lon), meters(la, lo, b.lat, b.lon));
            }
        });
        JsonArray list = new JsonArray();
        for (Lot l : lots) {
            if (!located) {
                list.add(lotJson(l));
                continue;
            }
            long m = Math.round(meters(la, lo, l.lat, l.lon));
            JsonObject j = lotJson(l);
            j.addProperty("distance", String.valueOf(m));
            j.addProperty("location_distance", m < 1000 ? m + "m" : String.format(Locale.US, "%.1fkm", m / 1000.0));
            list.add(j);
        }
        JsonObject o = success(null);
        o.add("list", list);
        return o;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- JSON shapes

    /** One reservation as the callers read it: reservation, spaceInfo, parkingLot, ownerInfo. */
    private JsonObject entry(Reservation r) {
        Space s = null;
        for (Space x : seed.spaces) if (x.id.equals(r.sid)) s = x;
        JsonObject e = new JsonObject();
        e.add("reservation", BackendServer.GSON.toJsonTree(r));
        e.add("spaceInfo", s == null ? new JsonObject() : spaceJson(s));
        e.add("parkingLot", lotJson(lotById(r.pid)));
        User owner = s == null ? null : userById(s.uid);
        JsonObject oi = new JsonObject();
        oi.addProperty("id", owner == null ? "" : owner.id);
        oi.addProperty("firstName", owner == null ? "" : owner.firstName);
        oi.addProperty("lastName", owner == null ? "" : owner.lastName);
        oi.addProperty("username", owner == null ? "" : owner.username);
        oi.addProperty("phone", owner == null ? "" : owner.phone);
        e.add("ownerInfo", oi);
        return e;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("sn", u.sn);
        o.addProperty("username", u.username);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("phone", u.phone);
        o.addProperty("email", u.email);
        o.addProperty("roles", u.roles);
        o.addProperty("beans", u.beans);
        return o;
    }

    private JsonObject spaceJson(Space s) {
        JsonObject o = BackendServer.GSON.toJsonTree(s).getAsJsonObject();
        o.remove("shareInfos");
        return o;
    }

    /** A lot with the fields of ParkingInfo (all strings), plus reserveFee and discountPercent. */
    private JsonObject lotJson(Lot l) {
        int free = freeSpaces(l);
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("lotName", l.lotName);
        o.addProperty("phone", l.phone);
        o.addProperty("spaceCount", String.valueOf(free));
        o.addProperty("fee", String.valueOf(l.fee));
        o.addProperty("reserveFee", String.valueOf(l.reserveFee));
        o.addProperty("lat", String.valueOf(l.lat));
        o.addProperty("lon", String.valueOf(l.lon));
        o.addProperty("address", l.address);
        o.addProperty("status", free > 0 ? "1" : "0");
        o.addProperty("ispa", free > 0);
        o.addProperty("openTime", l.openTime);
        o.addProperty("discountPercent", l.discountPercent);
        return o;
    }

    // ---- helpers

    private static Answer ok(JsonObject o) {
        return new Answer(200, o);
    }

    static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject success(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static String param(Map<String, String> q, String key) {
        String v = q.get(key);
        return v == null ? "" : v;
    }

    private String nextId() {
        return String.valueOf(++seq);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "H:mm-H:mm" to minutes {start, end}, end after start, within 0:00..24:00; else null. */
    static int[] span(String s) {
        String[] parts = s.split("-");
        if (parts.length != 2) return null;
        int a = minutes(parts[0]), b = minutes(parts[1]);
        return a < 0 || b < 0 || b <= a ? null : new int[] {a, b};
    }

    private static int minutes(String t) {
        if (!t.trim().matches("\\d{1,2}:\\d{2}")) return -1;
        String[] hm = t.trim().split(":");
        int h = Integer.parseInt(hm[0]), m = Integer.parseInt(hm[1]);
        if (m > 59 || h > 24 || (h == 24 && m > 0)) return -1;
        return h * 60 + m;
    }

    private static String hm(int minutes) {
        return minutes / 60 + ":" + String.format(Locale.US, "%02d", minutes % 60);
    }

    private static boolean unfinished(Reservation r) {
        return !r.cancelled && r.payStatus != -1 && r.status < 3;
    }

    private int freeSpaces(Lot l) {
        int used = 0;
        for (Reservation r : reservations) if (r.pid.equals(l.id) && unfinished(r)) used++;
        return l.spaces - used;
    }

    /** The lot's checked space to hand out, preferring one not owned by the driver. */
    private Space spaceFor(Lot lot, String uid) {
        Space any = null;
        for (Space s : seed.spaces) {
            if (!s.pid.equals(lot.id) || !"1".equals(s.isShare)) continue;
            if (!uid.equals(s.uid)) return s;
            any = s;
        }
        return any;
    }

    /** The user's reservations, newest first. */
    private List<Reservation> reservationsOf(String uid) {
        List<Reservation> mine = new ArrayList<Reservation>();
        for (int i = reservations.size() - 1; i >= 0; i--) {
            if (reservations.get(i).uid.equals(uid)) mine.add(reservations.get(i));
        }
        return mine;
    }

    private Reservation reservationByCode(String code) {
        for (Reservation r : reservations) if (r.code.equals(code)) return r;
        return null;
    }

    private User userById(String id) {
        for (User u : seed.users) if (u.id.equals(id)) return u;
        return null;
    }

    private User userByPhone(String phone) {
        for (User u : seed.users) if (u.phone.equals(phone)) return u;
        return null;
    }

    private Lot lotById(String id) {
        for (Lot l : seed.lots) if (l.id.equals(id)) return l;
        return null;
    }
}
