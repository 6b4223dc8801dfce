// Stand-in for the SDK's backend server (see SdkServer): the /sdk/Pay/* paths.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers the pay paths on the server: server.route(path, request -> answer).
 *
 * <p>/sdk/Pay/order makes an order for the logged-in user (checked by its authToken) and hands out
 * the server's own web pay page and the store's notify address. No payment can be made here: the
 * web pay page only shows the order, and a store purchase (in-app, subscription or gift) stays
 * unverified. Only a test's own in-process call pays: markPaid (then /sdk/Pay/preOrderVerify
 * answers success once) or registerPaidPurchase (then the store verify checks that purchase
 * against its order and product). Orders live in memory.
 */
public final class PayRoutes {
    /** Answer codes besides success (the app shows the message and fails the payment). */
    static final int CODE_AUTH_FAIL = 30010;
    static final int CODE_BAD_ORDER = 30011;
    static final int CODE_ORDER_NOT_FOUND = 30012;
    static final int CODE_ORDER_NOT_PAID = 30013;
    static final int CODE_ORDER_DONE = 30014;
    static final int CODE_PURCHASE_UNVERIFIED = 30015;
    /** PayStatusCode.NEEDBIND on the app side: the app opens the bind page. */
    static final int CODE_NEED_BIND = 20001;

    private static final class Order {
        final String platformOrderId;
        final String platformUId;
        final String gameOrderId;
        final String productCode;
        final int amount;
        final String currency;
        final int payChannelId;
        /** created, paid (web page), done (verified and delivered) */
        volatile String status = "created";

        Order(String platformOrderId, String platformUId, String gameOrderId, String productCode, int amount,
              String currency, int payChannelId) {
            this.platformOrderId = platformOrderId;
            this.platformUId = platformUId;
            this.gameOrderId = gameOrderId;
            this.productCode = productCode;
            this.amount = amount;
            this.currency = currency;
            this.payChannelId = payChannelId;
        }
    }

    private final SdkServer server;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();
    /** Signatures of the store purchases a test registered as paid. */
    private final Set<String> paidPurchases = ConcurrentHashMap.newKeySet();

    private PayRoutes(SdkServer server) {
        this.server = server;
    }

    static PayRoutes register(SdkServer server) {
        PayRoutes pay = new PayRoutes(server);
        server.route("/sdk/Pay/order", pay::order);
        server.route("/sdk/Pay/webPay", pay::webPayPage);
        server.route("/sdk/Pay/notify", pay::notifyOrder);
        server.route("/sdk/Pay/preOrderVerify", pay::preOrderVerify);
        server.route("/sdk/Pay/inappOrderVerify", req -> pay.storeVerify(req, true));
        server.route("/sdk/Pay/subsOrderVerify", req -> pay.storeVerify(req, true));
        server.route("/sdk/Pay/giftOrderVerify", req -> pay.storeVerify(req, false));
        return pay;
    }

    /** A test's call (no page or route reaches it): the web order is paid, as a payment provider would say. */
    public void markPaid(String platformOrderId) {
        Order order = orders.get(platformOrderId);
        if (order != null && "created".equals(order.status)) {
            order.status = "paid";
            SdkServer.log("order " + platformOrderId + " paid (test)");
        }
    }

    /** A test's call: the store says the purchase with this signature is paid. */
    public void registerPaidPurchase(String purchaseSign) {
        paidPurchases.add(purchaseSign);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    private Object order(Request req) {
        AccountStore.Account account = server.accounts.byAuthToken(req.str("authToken"));
        if (account == null || !account.platformUId.equals(req.str("platformUId"))) {
            return SdkServer.answer(CODE_AUTH_FAIL, "Please log in again");
        }
        if (server.config.needBindToPay && !account.isBound()) {
            return SdkServer.answer(CODE_NEED_BIND, "Please bind your account before paying");
        }
        String productCode = req.str("productCode");
        int amount = req.integer("amount", 0);
        if (productCode.isEmpty() || amount <= 0) {
            return SdkServer.answer(CODE_BAD_ORDER, "Invalid product or amount");
        }
        String id = "PO" + System.currentTimeMillis() + "-" + sequence.incrementAndGet();
        Order order = new Order(id, account.platformUId, req.str("gameOrderId"), productCode, amount,
                req.str("currency"), req.integer("payChannelId", 0));
        orders.put(id, order);
        SdkServer.log("order " + id + " for " + account.platformUId + ": " + productCode + " " + amount + " "
                + order.currency + " (channel " + order.payChannelId + ", game order " + order.gameOrderId + ")");
        JsonObject answer = SdkServer.ok();
        answer.addProperty("platformOrderId", id);
        answer.addProperty("webPlayAddress", base() + "/sdk/Pay/webPay?platformOrderId=" + id);
        answer.addProperty("notifyUrl", base() + "/sdk/Pay/notify?platformOrderId=" + id);
        return answer;
    }

    /** The web pay page of an order: what it is for; it can't be paid here. */
    private Object webPayPage(Request req) {
        Order order = orders.get(orderId(req));
        if (order == null) {
            return "<html><body><p>Unknown order</p></body></html>";
        }
        return "<html><body><h3>Order " + order.platformOrderId + "</h3>"
                + "<p>" + html(order.productCode) + ": " + order.amount + " " + html(order.currency) + "</p>"
                + "<p>Status: " + order.status + "</p>"
                + "<p>No payment can be made here.</p></body></html>";
    }

    /** The store's notify address: answers the order's state. */
    private Object notifyOrder(Request req) {
        Order order = orders.get(orderId(req));
        if (order == null) {
            return SdkServer.answer(CODE_ORDER_NOT_FOUND, "Order not found");
        }
        JsonObject answer = SdkServer.ok();
        answer.addProperty("platformOrderId", order.platformOrderId);
        answer.addProperty("status", order.status);
        return answer;
    }

    /** An order paid outside the store (web page): success once, when paid; the user gets the points. */
    private Object preOrderVerify(Request req) {
        Order order = orders.get(req.str("platformOrderId"));
        if (order == null) {
            return SdkServer.answer(CODE_ORDER_NOT_FOUND, "Order not found");
        }
        synchronized (order) {
            switch (order.status) {
                case "paid":
                    return deliver(order);
                case "done":
                    return SdkServer.answer(CODE_ORDER_DONE, "Order already delivered");
                default:
                    return SdkServer.answer(CODE_ORDER_NOT_PAID, "Order not paid");
            }
        }
    }

    /** The order is done: the user gets the points. Called under the order's lock. */
    private Object deliver(Order order) {
        order.status = "done";
        AccountStore.Account account = server.accounts.byUid(order.platformUId);
        if (account != null) {
            account.vipPoints += order.amount * server.config.pointsPerAmount;
        }
        SdkServer.log("order " + order.platformOrderId + " verified and delivered");
        JsonObject answer = SdkServer.ok();
        answer.addProperty("platformOrderId", order.platformOrderId);
        return answer;
    }

    /**
     * A store purchase. Verified only when a test registered its signature as paid and its data
     * names the product (and, for an order, the order's product and id); else the payment fails and
     * the app keeps the purchase.
     */
    private Object storeVerify(Request req, boolean needsOrder) {
        Order order = orders.get(req.str("platformOrderId"));
        if (needsOrder && order == null) {
            return SdkServer.answer(CODE_ORDER_NOT_FOUND, "Order not found");
        }
        if (req.str("purchaseData").isEmpty() || req.str("purchaseSign").isEmpty()) {
            return SdkServer.answer(CODE_BAD_ORDER, "Purchase data missing");
        }
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(req.str("purchaseData")).getAsJsonObject();
        } catch (RuntimeException e) {
            return SdkServer.answer(CODE_BAD_ORDER, "Purchase data unreadable");
        }
        String product = purchase.has("productId") ? purchase.get("productId").getAsString() : "";
        String profile = purchase.has("obfuscatedProfileId") ? purchase.get("obfuscatedProfileId").getAsString() : "";
        boolean verified = paidPurchases.contains(req.str("purchaseSign")) && product.equals(req.str("goodsId"))
                && (order == null || product.equals(order.productCode) && profile.equals(order.platformOrderId));
        if (!verified) {
            SdkServer.log("store purchase " + req.str("goodsId") + " for order " + req.str("platformOrderId")
                    + " could not be verified");
            return SdkServer.answer(CODE_PURCHASE_UNVERIFIED, "The purchase could not be verified");
        }
        if (order == null) {
            paidPurchases.remove(req.str("purchaseSign"));
            SdkServer.log("store purchase " + product + " verified (no order)");
            return SdkServer.ok();
        }
        synchronized (order) {
            if ("done".equals(order.status)) {
                return SdkServer.answer(CODE_ORDER_DONE, "Order already delivered");
            }
            return deliver(order);
        }
    }

    private static String orderId(Request req) {
        String id = req.query.get("platformOrderId");
        return id == null ? "" : id;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
