// Stand-in for the SDK's backend server (see SdkServer): init, SDK config, ad id and data report.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

final class CoreRoutes {
    private CoreRoutes() {
    }

    static final int CODE_BAD_PARAMS = 40001;

    private static final Set<String> AMERICA = new HashSet<>(Arrays.asList(
            "us", "ca", "mx", "br", "ar", "cl", "co", "pe", "ve"));
    private static final Set<String> ASIA = new HashSet<>(Arrays.asList(
            "cn", "hk", "mo", "tw", "jp", "kr", "sg", "my", "th", "vn", "id", "ph", "in", "ae", "sa", "tr"));
    private static final Set<String> EUROPE = new HashSet<>(Arrays.asList(
            "gb", "uk", "de", "fr", "it", "es", "pt", "nl", "be", "ch", "at", "se", "no", "dk", "fi", "pl", "ru", "ie", "gr", "cz"));
    private static final Set<String> OCEANIA = new HashSet<>(Arrays.asList("au", "nz"));

    static void register(SdkServer server) {
        server.route("/sdk/Operate/init", CoreRoutes::init);
        server.route("/sdk/DataReport/sdkConfig", CoreRoutes::sdkConfig);
        server.route("/sdk/User/updateAdId", CoreRoutes::updateAdId);
        server.route("/sdk/DataReport/report", CoreRoutes::report);
        server.route("/img/invite.png", CoreRoutes::inviteImage);
    }

    /** The request's region: the body's "regions", else the query's. */
    static String regions(Request req) {
        String r = req.str("regions");
        if (r.isEmpty()) {
            r = req.query.getOrDefault("regions", "");
        }
        return r.toLowerCase(Locale.ENGLISH);
    }

    static String continentOf(String regions) {
        if (AMERICA.contains(regions)) return "America";
        if (ASIA.contains(regions)) return "Asia";
        if (EUROPE.contains(regions)) return "Europe";
        if (OCEANIA.contains(regions)) return "Oceania";
        return "Other";
    }

    private static Object init(Request req) {
        SdkServer server = req.server;
        ServerConfig c = server.config;
        String deviceId = req.str("deviceId");
        if (!deviceId.isEmpty()) {
            server.devices.put(deviceId, req.json());
        }
        JsonObject a = SdkServer.ok();
        a.addProperty("sdkConfigVersion", c.sdkConfigVersion);
        a.addProperty("continent", c.continent != null ? c.continent : continentOf(regions(req)));
        a.addProperty("currentVersion", c.currentVersion);
        for (Map.Entry<String, String> e : c.addresses.entrySet()) {
            if (!e.getKey().equals("platfromAddress")) {
                a.addProperty(e.getKey(), e.getValue());
            }
        }
        JsonArray tiers = new JsonArray();
        for (ServerConfig.Tier t : c.vipTiers) {
            JsonObject o = new JsonObject();
            o.addProperty("vipLevel", t.vipLevel);
            o.addProperty("vipExp", t.vipExp);
            tiers.add(o);
        }
        a.add("vipPoints", tiers);
        a.add("inAppSkuList", SdkServer.toTree(c.inAppSkuList));
        a.add("subSkuList", SdkServer.toTree(c.subSkuList));
        return a;
    }

    /** The whole config, for sdkConfigType "all" (the only type the app asks for). */
    private static Object sdkConfig(Request req) {
        ServerConfig c = req.server.config;
        String type = req.str("sdkConfigType");
        if (!type.equals("all")) {
            return SdkServer.answer(CODE_BAD_PARAMS, "unknown sdkConfigType: " + type);
        }
        JsonObject config = new JsonObject();
        config.add("adjust", SdkServer.toTree(c.adjust));
        JsonObject ui = new JsonObject();
        ui.add("model", SdkServer.toTree(c.uiModel));
        ui.add("login", SdkServer.toTree(c.uiLogin));
        ui.addProperty("loginBox", c.loginBox);
        config.add("ui", ui);
        JsonObject invite = new JsonObject();
        invite.add("inviteImg", SdkServer.toTree(c.inviteImg));
        invite.add("inviteText", SdkServer.toTree(c.inviteText));
        invite.addProperty("textColor", c.inviteTextColor);
        invite.addProperty("textSize", c.inviteTextSize);
        String[] line = {"startX", "startY", "endX", "endY"};
        for (int i = 0; i < line.length; i++) {
            invite.addProperty(line[i], c.inviteLine[i]);
        }
        config.add("invite", invite);
        JsonObject a = SdkServer.ok();
        a.add("sdkConfig", config);
        return a;
    }

    /** The invite picture: a plain 320x180 PNG in one colour. */
    private static Object inviteImage(Request req) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, 0x3A5BA0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Object updateAdId(Request req) {
        String deviceId = req.str("deviceId");
        String adjustAdId = req.str("adjustAdId");
        if (deviceId.isEmpty() || adjustAdId.isEmpty()) {
            return SdkServer.answer(CODE_BAD_PARAMS, "deviceId and adjustAdId are required");
        }
        JsonObject device = req.server.devices.computeIfAbsent(deviceId, k -> new JsonObject());
        device.addProperty("adjustAdId", adjustAdId);
        return SdkServer.ok();
    }

    private static Object report(Request req) {
        if (req.str("eventId").isEmpty()) {
            return SdkServer.answer(CODE_BAD_PARAMS, "eventId is required");
        }
        req.server.reports.add(req.json());
        return SdkServer.ok();
    }
}
