// Stand-in for the SDK's backend server (see SdkServer): the /sdk/Pay/* paths (filled by helper C).
package server;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers the pay paths on the server: server.route(path, request -> answer).
 *
 * <p>/sdk/Pay/order makes an order for the logged-in user (checked by its authToken) and hands out
 * the server's own web pay page and the store's notify address. The web pay page (a GET of
 * /sdk/Pay/webPay) has a button that marks the order paid; /sdk/Pay/preOrderVerify then answers
 * success once. A store purchase (in-app, subscription or gift) can't be checked here (there is no
 * store key), so its verification fails. Orders live in memory.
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

    /** When true, an account that isn't bound (no e-mail) must bind before it can pay. */
    public static volatile boolean needBindToPay = false;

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

    private PayRoutes(SdkServer server) {
        this.server = server;
    }

    static void register(SdkServer server) {
        PayRoutes pay = new PayRoutes(server);
        server.route("/sdk/Pay/order", pay::order);
        server.route("/sdk/Pay/webPay", pay::webPayPage);
        server.route("/sdk/Pay/webPay/pay", pay::webPayPaid);
        server.route("/sdk/Pay/notify", pay::notifyOrder);
        server.route("/sdk/Pay/preOrderVerify", pay::preOrderVerify);
        server.route("/sdk/Pay/inappOrderVerify", req -> pay.storeVerify(req, true));
        server.route("/sdk/Pay/subsOrderVerify", req -> pay.storeVerify(req, true));
        server.route("/sdk/Pay/giftOrderVerify", req -> pay.storeVerify(req, false));
    }

    private String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    private Object order(Request req) {
        AccountStore.Account account = server.accounts.byAuthToken(req.str("authToken"));
        if (account == null || !account.platformUId.equals(req.str("platformUId"))) {
            return SdkServer.answer(CODE_AUTH_FAIL, "Please log in again");
        }
        if (needBindToPay && !account.isBound()) {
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

    /** The web pay page of an order: what it is for and a button that pays it. */
    private Object webPayPage(Request req) {
        Order order = orders.get(orderId(req));
        if (order == null) {
            return "<html><body><p>Unknown order</p></body></html>";
        }
        return "<html><body><h3>Order " + order.platformOrderId + "</h3>"
                + "<p>" + html(order.productCode) + ": " + order.amount + " " + html(order.currency) + "</p>"
                + "<p>Status: " + order.status + "</p>"
                + "<form method=\"post\" action=\"" + base() + "/sdk/Pay/webPay/pay?platformOrderId="
                + order.platformOrderId + "\"><button type=\"submit\">Pay</button></form>"
                + "</body></html>";
    }

    private Object webPayPaid(Request req) {
        Order order = orders.get(orderId(req));
        if (order == null) {
            return "<html><body><p>Unknown order</p></body></html>";
        }
        if ("created".equals(order.status)) {
            order.status = "paid";
            SdkServer.log("order " + order.platformOrderId + " paid on the web page");
        }
        return "<html><body><p>Order " + order.platformOrderId + ": " + order.status + "</p></body></html>";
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
                    order.status = "done";
                    AccountStore.Account account = server.accounts.byUid(order.platformUId);
                    if (account != null) {
                        account.vipPoints += order.amount * server.config.pointsPerAmount;
                    }
                    SdkServer.log("order " + order.platformOrderId + " verified and delivered");
                    JsonObject answer = SdkServer.ok();
                    answer.addProperty("platformOrderId", order.platformOrderId);
                    return answer;
                case "done":
                    return SdkServer.answer(CODE_ORDER_DONE, "Order already delivered");
                default:
                    return SdkServer.answer(CODE_ORDER_NOT_PAID, "Order not paid");
            }
        }
    }

    /**
     * A store purchase. The server has no store key to check its signature with, so a well-formed
     * purchase is still not verified: the payment fails and the app keeps the purchase.
     */
    private Object storeVerify(Request req, boolean needsOrder) {
        if (needsOrder && !orders.containsKey(req.str("platformOrderId"))) {
            return SdkServer.answer(CODE_ORDER_NOT_FOUND, "Order not found");
        }
        if (req.str("purchaseData").isEmpty() || req.str("purchaseSign").isEmpty()) {
            return SdkServer.answer(CODE_BAD_ORDER, "Purchase data missing");
        }
        SdkServer.log("store purchase " + req.str("goodsId") + " for order " + req.str("platformOrderId")
                + " could not be verified");
        return SdkServer.answer(CODE_PURCHASE_UNVERIFIED, "The purchase could not be verified");
    }

    private static String orderId(Request req) {
        String id = req.query.get("platformOrderId");
        return id == null ? "" : id;
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
