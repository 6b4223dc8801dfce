// Stand-in for the SDK's backend server (see SdkServer): the settings its init and sdkConfig
// answers carry. Public and mutable so a test can set them per case.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServerConfig {
    /** Version handed out by /sdk/Operate/init; the app fetches sdkConfig when its cache is older. */
    public int sdkConfigVersion = 1;
    /** Answer of init; when null the continent is worked out from the request's regions. */
    public String continent;
    /** init's currentVersion: blank lets the app show its float button. */
    public String currentVersion = "";

    /** sdkConfig.ui.model: which pages/buttons the SDK offers (floatShow, userCenter, vipCenter,
     *  discord, fans, share, cancelUser, community, rateUs). */
    public final Map<String, Boolean> uiModel = new LinkedHashMap<>();
    /** sdkConfig.ui.login: which login buttons the login page shows (platform, guest, google,
     *  facebook, huawei, oppo, qoo, naver, nowgg, ld). */
    public final Map<String, Boolean> uiLogin = new LinkedHashMap<>();
    /** sdkConfig.ui.loginBox: a platform name (e.g. "STARCORE") that logs in without the login page. */
    public String loginBox;
    /** sdkConfig.invite: the invite picture per language (the plain one served at /img/invite.png),
     *  the share text per language, the code's colour and size, and the line it is drawn along
     *  (startX, startY, endX, endY). */
    public final Map<String, String> inviteImg = new LinkedHashMap<>();
    public final Map<String, String> inviteText = new LinkedHashMap<>();
    public String inviteTextColor = "#FFFFFF";
    public float inviteTextSize = 24f;
    public float[] inviteLine = {40f, 100f, 280f, 100f};
    /** sdkConfig.adjust: event name -> Adjust token. */
    public final Map<String, String> adjust = new LinkedHashMap<>();

    /** init's addresses and texts, keyed by their ReqInitResult field names (serviceAddress,
     *  privacyAddress, csEmail, communityAddress, ...). */
    public final Map<String, String> addresses = new LinkedHashMap<>();
    /** init's vipPoints: the VIP tiers, ascending (vipLevel name, points needed). */
    public final List<Tier> vipTiers = new ArrayList<>();
    /** Points an account earns per unit of a verified payment's amount (read by PayRoutes). */
    public float pointsPerAmount = 1f;
    /** init's store product ids (the app queries their details). */
    public final List<String> inAppSkuList = new ArrayList<>();
    public final List<String> subSkuList = new ArrayList<>();

    /** Login answers: isNeedPlay (show the pay-channel chooser), the chooser's channels
     *  platformAn (qd, sf, pt), its ptExtra/extra percentages, and floatActivity. */
    public boolean needPlay = false;
    public final Map<String, Boolean> platformAn = new LinkedHashMap<>();
    public int ptExtra = 0;
    public int extra = 0;
    public Boolean floatActivity = true;
    /** When true, an account that isn't bound (no e-mail) must bind before it can pay. */
    public boolean needBindToPay = false;

    public static final class Tier {
        public final String vipLevel;
        public final int vipExp;

        public Tier(String vipLevel, int vipExp) {
            this.vipLevel = vipLevel;
            this.vipExp = vipExp;
        }
    }

    public ServerConfig() {
        for (String k : new String[]{"floatShow", "userCenter", "vipCenter", "discord", "fans", "share", "cancelUser", "community", "rateUs"}) {
            uiModel.put(k, false);
        }
        uiModel.put("userCenter", true);
        uiModel.put("vipCenter", true);
        for (String k : new String[]{"platform", "guest", "google", "facebook", "huawei", "oppo", "qoo", "naver", "nowgg", "ld"}) {
            uiLogin.put(k, false);
        }
        uiLogin.put("platform", true);
        uiLogin.put("guest", true);
        String base = "http://127.0.0.1:" + SdkServer.DEFAULT_PORT;
        addresses.put("serviceAddress", base + "/page/service");
        addresses.put("privacyAddress", base + "/page/privacy");
        addresses.put("csEmail", "support@example.com");
        addresses.put("communityAddress", base + "/page/community");
        addresses.put("communityDiscordAddress", base + "/page/discord");
        addresses.put("manualCsAddress", base + "/page/cs");
        addresses.put("qaAddress", base + "/page/qa");
        addresses.put("cancelUserAddress", base + "/page/cancel");
        addresses.put("shareAddress", base + "/page/share");
        addresses.put("gamePopAddress", base + "/page/notice");
        addresses.put("webPlayAddress", base + "/page/webpay");
        addresses.put("platfromAddress", base + "/page/ptpay");
        inviteImg.put("en", base + "/img/invite.png");
        inviteText.put("en", "Play with me! My invite code is on the picture.");
        inviteText.put("zh", "和我一起玩！邀请码在图片上。");
        addresses.put("whatsAppId", "");
        addresses.put("giftDetails", "");
        platformAn.put("qd", true);
        platformAn.put("sf", false);
        platformAn.put("pt", false);
        vipTiers.add(new Tier("V1", 0));
        vipTiers.add(new Tier("V2", 100));
        vipTiers.add(new Tier("V3", 500));
        vipTiers.add(new Tier("V4", 2000));
    }
}
