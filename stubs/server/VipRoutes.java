// Stand-in for the SDK's backend server (see SdkServer): VIP points and the VIP gift code.
package server;

import com.google.gson.JsonObject;

import java.util.UUID;

final class VipRoutes {
    private VipRoutes() {
    }

    static final int CODE_VIP_LEVEL = 40007;

    static void register(SdkServer server) {
        server.route("/sdk/User/vipPoints", VipRoutes::vipPoints);
        server.route("/sdk/User/getGift", VipRoutes::getGift);
    }

    private static Object vipPoints(Request req) {
        AccountStore.Account a = AccountRoutes.auth(req);
        if (a == null) {
            return AccountRoutes.tokenError();
        }
        JsonObject r = SdkServer.ok();
        r.addProperty("vipPoints", a.vipPoints);
        return r;
    }

    /** The gift code, for accounts that reached the first tier needing points; made once per account. */
    private static Object getGift(Request req) {
        AccountStore.Account a = AccountRoutes.auth(req);
        if (a == null) {
            return AccountRoutes.tokenError();
        }
        ServerConfig.Tier giftTier = null;
        for (ServerConfig.Tier t : req.server.config.vipTiers) {
            if (t.vipExp > 0) {
                giftTier = t;
                break;
            }
        }
        if (giftTier == null || a.vipPoints < giftTier.vipExp) {
            String need = giftTier == null ? "" : " " + giftTier.vipLevel;
            return SdkServer.answer(CODE_VIP_LEVEL, "The gift needs VIP level" + need);
        }
        synchronized (a) {
            if (a.giftCode == null) {
                a.giftCode = "VIP" + a.platformUId + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
            }
        }
        JsonObject r = SdkServer.ok();
        r.addProperty("giftCode", a.giftCode);
        return r;
    }
}
