// Stand-in for the StarCore ("QuickGame") channel's backend (see SdkServer): the QG "/v1/..." paths
// that com.fenrotec posts to under Constant.HOST. Bodies are forms; every answer is
// {"code":0,"msg":..,"data":..} (code 0 = success, otherwise an error code and message), computed
// from the request and the state below: devices that ran init, channel accounts (device login,
// tokens, coin balance and pay password), coin orders with their media-report flag, crash reports.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/** Registers the QG paths on the server: server.route(path, request -> answer). */
public final class QgRoutes {
    private QgRoutes() {
    }

    /** payType of a payment with channel coins (PDUtils). */
    static final int PAY_TYPE_COINS = 173;

    static final int CODE_BAD_PARAMS = 1001;
    static final int CODE_NOT_INITED = 1002;
    static final int CODE_UNKNOWN_USER = 1003;
    static final int CODE_NOT_LOGGED_IN = 1004;
    static final int CODE_PAY_TYPE = 1005;
    static final int CODE_NO_PASSWORD = 1006;
    static final int CODE_WRONG_PASSWORD = 1007;
    static final int CODE_NO_COINS = 1008;
    static final int CODE_ORDER_PAID = 1009;
    static final int CODE_UNKNOWN_ORDER = 1010;
    static final int CODE_REPORTED = 1011;

    /** One channel account (one per product and device). */
    public static final class Account {
        public final String uid;
        public final String productCode;
        public final String deviceId;
        /** The current login's token; null when logged out. */
        public String token;
        /** MD5 (lower-case hex) of the coin-pay password; null until one is set. */
        public String payPasswordMd5;
        public double coins;

        Account(String uid, String productCode, String deviceId) {
            this.uid = uid;
            this.productCode = productCode;
            this.deviceId = deviceId;
        }

        /** Sets the coin-pay password (kept as its MD5, which is what the app sends). */
        public void setPayPassword(String password) {
            payPasswordMd5 = md5(password);
        }
    }

    /** One order paid with coins. */
    public static final class Order {
        public final String orderNo;
        public final String uid;
        public final String productOrderNo;
        public final double amount;
        public final Map<String, String> fields;
        /** Set once the app has reported it to the media (updateMediaOrder). */
        public boolean mediaReported;

        Order(String orderNo, String uid, String productOrderNo, double amount, Map<String, String> fields) {
            this.orderNo = orderNo;
            this.uid = uid;
            this.productOrderNo = productOrderNo;
            this.amount = amount;
            this.fields = fields;
        }
    }

    /** The channel backend's state of one server. */
    public static final class State {
        /** productCode -> devices that ran init for it. */
        public final Map<String, Set<String>> inits = new LinkedHashMap<>();
        public final Map<String, Account> accounts = new LinkedHashMap<>();
        public final Map<String, Order> orders = new LinkedHashMap<>();
        public final List<Map<String, String>> crashReports = new ArrayList<>();
        private int nextUid = 100001;
        private int nextOrder = 1;

        public synchronized Account account(String uid) {
            return accounts.get(uid);
        }

        synchronized Account byDevice(String productCode, String deviceId) {
            for (Account a : accounts.values()) {
                if (a.productCode.equals(productCode) && a.deviceId.equals(deviceId)) {
                    return a;
                }
            }
            return null;
        }

        synchronized Order order(String uid, String productOrderNo) {
            for (Order o : orders.values()) {
                if (o.uid.equals(uid) && o.productOrderNo.equals(productOrderNo)) {
                    return o;
                }
            }
            return null;
        }
    }

    private static final Map<SdkServer, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The QG state of server (for tests: accounts' coins and pay password, orders, reports). */
    public static State state(SdkServer server) {
        return STATES.get(server);
    }

    /** Whether uid is logged in to the channel with token (for the SDK's STARCORE login check). */
    public static boolean isLoggedIn(SdkServer server, String uid, String token) {
        State s = state(server);
        if (s == null || uid == null || token == null) {
            return false;
        }
        synchronized (s) {
            Account a = s.accounts.get(uid);
            return a != null && token.equals(a.token);
        }
    }

    static void register(SdkServer server) {
        State s = new State();
        STATES.put(server, s);
        server.route("/v1/system/init", req -> init(s, req.form()));
        server.route("/v1/user/login", req -> login(s, req.form()));
        server.route("/v1/user/logout", req -> logout(s, req.form()));
        server.route("/v1/auth/createOrder", req -> createOrder(s, req.form()));
        server.route("/v1/auth/checkMediaOrder", req -> checkMediaOrder(s, req.form()));
        server.route("/v1/auth/updateMediaOrder", req -> updateMediaOrder(s, req.form()));
        server.route("/v1/system/crashReport", req -> crashReport(s, req.form()));
    }

    static JsonObject ok(JsonElement data) {
        JsonObject a = new JsonObject();
        a.addProperty("code", 0);
        a.addProperty("msg", "success");
        a.add("data", data);
        return a;
    }

    static JsonObject fail(int code, String msg) {
        JsonObject a = new JsonObject();
        a.addProperty("code", code);
        a.addProperty("msg", msg);
        return a;
    }

    private static String get(Map<String, String> form, String key) {
        String v = form.get(key);
        return v == null ? "" : v.trim();
    }

    private static Object init(State s, Map<String, String> form) {
        String productCode = get(form, "productCode");
        String deviceId = get(form, "deviceId");
        if (productCode.isEmpty() || deviceId.isEmpty()) {
            return fail(CODE_BAD_PARAMS, "productCode and deviceId are required");
        }
        int devices;
        synchronized (s) {
            Set<String> set = s.inits.computeIfAbsent(productCode, k -> new HashSet<>());
            set.add(deviceId);
            devices = set.size();
        }
        JsonObject data = new JsonObject();
        data.addProperty("productCode", productCode);
        data.addProperty("deviceId", deviceId);
        data.addProperty("devices", devices);
        return ok(data);
    }

    /** Device login: the device's account for the product (made at its first login), new token. */
    private static Object login(State s, Map<String, String> form) {
        String productCode = get(form, "productCode");
        String deviceId = get(form, "deviceId");
        if (productCode.isEmpty() || deviceId.isEmpty()) {
            return fail(CODE_BAD_PARAMS, "productCode and deviceId are required");
        }
        JsonObject data = new JsonObject();
        synchronized (s) {
            Set<String> inited = s.inits.get(productCode);
            if (inited == null || !inited.contains(deviceId)) {
                return fail(CODE_NOT_INITED, "init has not run on this device for product " + productCode);
            }
            Account a = s.byDevice(productCode, deviceId);
            data.addProperty("isNew", a == null);
            if (a == null) {
                a = new Account(String.valueOf(s.nextUid++), productCode, deviceId);
                s.accounts.put(a.uid, a);
            }
            a.token = UUID.randomUUID().toString().replace("-", "");
            data.addProperty("uid", a.uid);
            data.addProperty("token", a.token);
        }
        return ok(data);
    }

    private static Object logout(State s, Map<String, String> form) {
        String uid = get(form, "uid");
        synchronized (s) {
            Account a = s.accounts.get(uid);
            if (a == null) {
                return fail(CODE_UNKNOWN_USER, "unknown uid " + uid);
            }
            if (a.token == null || !a.token.equals(get(form, "token"))) {
                return fail(CODE_NOT_LOGGED_IN, "uid " + uid + " is not logged in with this token");
            }
            a.token = null;
        }
        JsonObject data = new JsonObject();
        data.addProperty("uid", uid);
        return ok(data);
    }

    /** Pays an order with the account's coins, after checking the pay password (sent as MD5). */
    private static Object createOrder(State s, Map<String, String> form) {
        String uid = get(form, "uid");
        String productOrderNo = get(form, "productOrderNo");
        int payType;
        double amount;
        try {
            payType = Integer.parseInt(get(form, "payType"));
            amount = Double.parseDouble(get(form, "amount"));
        } catch (NumberFormatException e) {
            return fail(CODE_BAD_PARAMS, "payType and amount must be numbers");
        }
        if (productOrderNo.isEmpty() || !(amount > 0)) {
            return fail(CODE_BAD_PARAMS, "productOrderNo and an amount above 0 are required");
        }
        if (payType != PAY_TYPE_COINS) {
            return fail(CODE_PAY_TYPE, "payType " + payType + " is not paid here");
        }
        JsonObject data = new JsonObject();
        synchronized (s) {
            Account a = s.accounts.get(uid);
            if (a == null) {
                return fail(CODE_UNKNOWN_USER, "unknown uid " + uid);
            }
            if (a.token == null) {
                return fail(CODE_NOT_LOGGED_IN, "uid " + uid + " is not logged in");
            }
            if (a.payPasswordMd5 == null) {
                return fail(CODE_NO_PASSWORD, "no pay password is set for this account");
            }
            if (!a.payPasswordMd5.equalsIgnoreCase(get(form, "password"))) {
                return fail(CODE_WRONG_PASSWORD, "wrong pay password");
            }
            if (s.order(uid, productOrderNo) != null) {
                return fail(CODE_ORDER_PAID, "order " + productOrderNo + " is already paid");
            }
            if (a.coins < amount) {
                return fail(CODE_NO_COINS, "not enough coins: balance " + a.coins + ", price " + amount);
            }
            a.coins -= amount;
            Order o = new Order("QG" + String.format("%08d", s.nextOrder++), uid, productOrderNo, amount,
                    new LinkedHashMap<>(form));
            s.orders.put(o.orderNo, o);
            data.addProperty("orderNo", o.orderNo);
            data.addProperty("productOrderNo", productOrderNo);
            data.addProperty("amount", amount);
            data.addProperty("balance", a.coins);
        }
        return ok(data);
    }

    /** The uid's paid orders not yet reported to the media: [{orderNo (the game's), dealAmount}]. */
    private static Object checkMediaOrder(State s, Map<String, String> form) {
        String uid = get(form, "uid");
        JsonArray list = new JsonArray();
        synchronized (s) {
            if (!s.accounts.containsKey(uid)) {
                return fail(CODE_UNKNOWN_USER, "unknown uid " + uid);
            }
            for (Order o : s.orders.values()) {
                if (o.uid.equals(uid) && !o.mediaReported) {
                    JsonObject item = new JsonObject();
                    item.addProperty("orderNo", o.productOrderNo);
                    item.addProperty("dealAmount", o.amount);
                    list.add(item);
                }
            }
        }
        return ok(list);
    }

    private static Object updateMediaOrder(State s, Map<String, String> form) {
        String uid = get(form, "uid");
        String orderNo = get(form, "orderNo");
        JsonObject data = new JsonObject();
        synchronized (s) {
            Order o = s.order(uid, orderNo);
            if (o == null) {
                return fail(CODE_UNKNOWN_ORDER, "uid " + uid + " has no order " + orderNo);
            }
            if (o.mediaReported) {
                return fail(CODE_REPORTED, "order " + orderNo + " is already reported");
            }
            o.mediaReported = true;
            data.addProperty("orderNo", orderNo);
            data.addProperty("dealAmount", o.amount);
        }
        return ok(data);
    }

    private static Object crashReport(State s, Map<String, String> form) {
        if (get(form, "crashTarce").isEmpty()) {
            return fail(CODE_BAD_PARAMS, "crashTarce is required");
        }
        int id;
        synchronized (s) {
            s.crashReports.add(new LinkedHashMap<>(form));
            id = s.crashReports.size();
        }
        SdkServer.log("crash report " + id + ": " + get(form, "crashName"));
        JsonObject data = new JsonObject();
        data.addProperty("reportId", id);
        return ok(data);
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
