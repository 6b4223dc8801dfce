// Stand-in for the SDK's backend server (see SdkServer): logins, registration, codes, passwords,
// binding, heartbeat and the phone area list. Codes it can't send by e-mail/SMS go to its log.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.regex.Pattern;

final class AccountRoutes {
    private AccountRoutes() {
    }

    // PlatformDef ids of the app.
    static final int PT = 1;
    static final int GUEST = 2;
    static final int QUICK = 99;
    static final int STARCORE = 13;
    /** Third-party platforms (FB 3 ... STARCORE 13). */
    static boolean isThirdParty(int platformId) {
        return platformId >= 3 && platformId <= STARCORE;
    }

    // EmailCodeType.type of the app.
    static final int CODE_REGISTER = 1;
    static final int CODE_FINDPWD = 2;
    static final int CODE_BINDPT = 3;

    static final int CODE_BAD_PARAMS = 40001;
    static final int CODE_ACCOUNT = 40002;
    static final int CODE_EMAIL_USED = 40003;
    static final int CODE_WRONG_CODE = 40004;
    static final int CODE_TOKEN = 40005;
    static final int CODE_WRONG_PWD = 40006;
    static final int CODE_BOUND = 40008;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    /** Phone areas: ISO country, dialling code. */
    private static final Object[][] AREAS = {
            {"US", 1}, {"CA", 1}, {"GB", 44}, {"DE", 49}, {"FR", 33}, {"IT", 39}, {"ES", 34},
            {"RU", 7}, {"CN", 86}, {"HK", 852}, {"TW", 886}, {"JP", 81}, {"KR", 82}, {"SG", 65},
            {"MY", 60}, {"TH", 66}, {"VN", 84}, {"ID", 62}, {"PH", 63}, {"IN", 91}, {"AU", 61},
            {"BR", 55}, {"MX", 52}, {"TR", 90}, {"SA", 966}, {"AE", 971},
    };

    static void register(SdkServer server) {
        server.route("/sdk/UserLogin/login", AccountRoutes::login);
        server.route("/sdk/UserLogin/register", AccountRoutes::register);
        server.route("/sdk/UserLogin/upgrade", AccountRoutes::upgrade);
        server.route("/sdk/EmailCode/send", AccountRoutes::sendEmailCode);
        server.route("/sdk/User/forgotPassword", AccountRoutes::forgotPassword);
        server.route("/sdk/User/updatePassword", AccountRoutes::updatePassword);
        server.route("/sdk/User/changePwd", AccountRoutes::changePwd);
        server.route("/sdk/User/sendSms", AccountRoutes::sendSms);
        server.route("/sdk/User/bindPhone", AccountRoutes::bindPhone);
        server.route("/sdk/User/onlinePop", AccountRoutes::onlinePop);
        server.route("/sdk/Area/getAreaJson", AccountRoutes::areas);
    }

    /** The account the request's authToken (and platformUId, when sent) belongs to, or null. */
    static AccountStore.Account auth(Request req) {
        AccountStore.Account a = req.server.accounts.byAuthToken(req.str("authToken"));
        String uid = req.str("platformUId");
        if (a == null || (!uid.isEmpty() && !uid.equals(a.platformUId))) {
            return null;
        }
        return a;
    }

    static JsonObject tokenError() {
        return SdkServer.answer(CODE_TOKEN, "Login expired, please log in again");
    }

    /** A login answer for account a, logged in with loginType (new tokens each time). */
    private static JsonObject loginAnswer(SdkServer server, AccountStore.Account a, int loginType, String thirdUId) {
        server.accounts.issueTokens(a);
        ServerConfig c = server.config;
        JsonObject r = SdkServer.ok();
        r.addProperty("platformId", loginType);
        r.addProperty("platformUId", a.platformUId);
        r.addProperty("platformToken", a.platformToken);
        r.addProperty("authToken", a.authToken);
        r.addProperty("secondToken", a.secondToken);
        r.addProperty("thirdUId", thirdUId);
        r.addProperty("email", a.email);
        r.addProperty("phone", a.phone);
        r.addProperty("cancelUser", a.cancelUser);
        // The first login of an account is the one that made it (a guest login or a register).
        r.addProperty("isFirstJoin", !a.joined);
        r.addProperty("isGuestReg", !a.joined && loginType == GUEST);
        r.addProperty("firstJoinDate", a.createdAt);
        r.addProperty("loginDate", System.currentTimeMillis());
        a.joined = true;
        // An account with an e-mail or a third-party id needs no bind prompt; a quick login of a
        // guest skips it, as the player saw it at the first login.
        boolean bound = a.isBound() || !a.thirdIds.isEmpty();
        r.addProperty("isNoNeedBind", bound);
        r.addProperty("isSkipBind", !bound && loginType == QUICK);
        r.addProperty("isNeedPlay", c.needPlay);
        r.addProperty("floatActivity", c.floatActivity);
        r.addProperty("webPlayAddress", c.addresses.get("webPlayAddress"));
        r.addProperty("platfromAddress", c.addresses.get("platfromAddress"));
        r.add("platformAn", SdkServer.toTree(c.platformAn));
        r.addProperty("ptExtra", c.ptExtra);
        r.addProperty("extra", c.extra);
        return r;
    }

    private static Object login(Request req) {
        SdkServer server = req.server;
        AccountStore accounts = server.accounts;
        int loginType = req.integer("loginType", 0);
        if (loginType == QUICK) {
            AccountStore.Account a = accounts.byPlatformToken(req.str("platformToken"));
            if (a == null) {
                return tokenError();
            }
            return loginAnswer(server, a, loginType, a.thirdIds.isEmpty() ? null : a.thirdIds.get(0).split(":", 2)[1]);
        }
        if (loginType == GUEST) {
            String deviceId = req.str("deviceId");
            if (deviceId.isEmpty()) {
                return SdkServer.answer(CODE_BAD_PARAMS, "deviceId is required");
            }
            AccountStore.Account a;
            synchronized (accounts) {
                a = accounts.byDevice(deviceId);
                if (a == null) {
                    a = accounts.create();
                    a.deviceId = deviceId;
                }
            }
            return loginAnswer(server, a, loginType, null);
        }
        if (loginType == PT) {
            AccountStore.Account a = accounts.byEmail(req.str("email"));
            if (a == null || !a.password.equals(req.str("password"))) {
                return SdkServer.answer(CODE_ACCOUNT, "Wrong e-mail or password");
            }
            return loginAnswer(server, a, loginType, null);
        }
        if (isThirdParty(loginType)) {
            String thirdUId = req.str("thirdUId");
            if (thirdUId.isEmpty() || req.str("thirdToken").isEmpty()) {
                return SdkServer.answer(CODE_BAD_PARAMS, "thirdUId and thirdToken are required");
            }
            // A StarCore login counts only when the channel backend (QgRoutes) holds that login.
            if (loginType == STARCORE && !QgRoutes.isLoggedIn(server, thirdUId, req.str("thirdToken"))) {
                return SdkServer.answer(CODE_TOKEN, "StarCore login not confirmed by the channel");
            }
            AccountStore.Account a;
            synchronized (accounts) {
                a = accounts.byThirdId(loginType, thirdUId);
                if (a == null) {
                    a = accounts.create();
                    a.thirdIds.add(loginType + ":" + thirdUId);
                }
            }
            return loginAnswer(server, a, loginType, thirdUId);
        }
        return SdkServer.answer(CODE_BAD_PARAMS, "unknown loginType " + loginType);
    }

    private static Object register(Request req) {
        String email = req.str("email");
        String password = req.str("password");
        if (!EMAIL.matcher(email).matches() || password.isEmpty()) {
            return SdkServer.answer(CODE_BAD_PARAMS, "A valid e-mail and a password are required");
        }
        AccountStore accounts = req.server.accounts;
        synchronized (accounts) {
            if (accounts.byEmail(email) != null) {
                return SdkServer.answer(CODE_EMAIL_USED, "This e-mail is already registered");
            }
            if (!accounts.useCode("email:" + CODE_REGISTER, email, req.str("verifyCode"))) {
                return SdkServer.answer(CODE_WRONG_CODE, "Wrong or expired verification code");
            }
            AccountStore.Account a = accounts.create();
            a.email = email;
            a.password = password;
            return loginAnswer(req.server, a, PT, null);
        }
    }

    private static Object sendEmailCode(Request req) {
        String email = req.str("email");
        int type = req.integer("codeType", 0);
        if (!EMAIL.matcher(email).matches()) {
            return SdkServer.answer(CODE_BAD_PARAMS, "A valid e-mail is required");
        }
        boolean registered = req.server.accounts.byEmail(email) != null;
        if (type == CODE_FINDPWD) {
            if (!registered) {
                return SdkServer.answer(CODE_ACCOUNT, "This e-mail is not registered");
            }
        } else if (type == CODE_REGISTER || type == CODE_BINDPT) {
            if (registered) {
                return SdkServer.answer(CODE_EMAIL_USED, "This e-mail is already registered");
            }
        } else {
            return SdkServer.answer(CODE_BAD_PARAMS, "unknown codeType " + type);
        }
        req.server.accounts.newCode("email:" + type, email);
        return SdkServer.ok();
    }

    private static Object forgotPassword(Request req) {
        String email = req.str("email");
        AccountStore accounts = req.server.accounts;
        if (accounts.byEmail(email) == null) {
            return SdkServer.answer(CODE_ACCOUNT, "This e-mail is not registered");
        }
        if (!accounts.useCode("email:" + CODE_FINDPWD, email, req.str("verifyCode"))) {
            return SdkServer.answer(CODE_WRONG_CODE, "Wrong or expired verification code");
        }
        JsonObject answer = SdkServer.ok();
        answer.addProperty("updatePassToken", accounts.newResetToken(email));
        return answer;
    }

    private static Object updatePassword(Request req) {
        String email = req.str("email");
        String newPassword = req.str("newPassword");
        AccountStore accounts = req.server.accounts;
        AccountStore.Account a = accounts.byEmail(email);
        if (a == null || newPassword.isEmpty()) {
            return SdkServer.answer(CODE_BAD_PARAMS, "e-mail and new password are required");
        }
        if (!accounts.useResetToken(req.str("updatePassToken"), email)) {
            return SdkServer.answer(CODE_TOKEN, "The reset link has expired, please ask for a new code");
        }
        a.password = newPassword;
        return SdkServer.ok();
    }

    private static Object changePwd(Request req) {
        AccountStore.Account a = auth(req);
        if (a == null) {
            return tokenError();
        }
        if (!a.isBound()) {
            return SdkServer.answer(CODE_ACCOUNT, "This account has no password");
        }
        if (!a.password.equals(req.str("password"))) {
            return SdkServer.answer(CODE_WRONG_PWD, "Wrong old password");
        }
        String newPassword = req.str("newPassword");
        if (newPassword.isEmpty()) {
            return SdkServer.answer(CODE_BAD_PARAMS, "A new password is required");
        }
        a.password = newPassword;
        return SdkServer.ok();
    }

    /** Binds e-mail + password to the logged-in account. */
    private static Object upgrade(Request req) {
        AccountStore.Account a = auth(req);
        if (a == null) {
            return tokenError();
        }
        String email = req.str("email");
        String password = req.str("password");
        if (!EMAIL.matcher(email).matches() || password.isEmpty()) {
            return SdkServer.answer(CODE_BAD_PARAMS, "A valid e-mail and a password are required");
        }
        AccountStore accounts = req.server.accounts;
        synchronized (accounts) {
            if (a.isBound()) {
                return SdkServer.answer(CODE_BOUND, "This account already has an e-mail");
            }
            if (accounts.byEmail(email) != null) {
                return SdkServer.answer(CODE_EMAIL_USED, "This e-mail is already registered");
            }
            if (!accounts.useCode("email:" + CODE_BINDPT, email, req.str("verifyCode"))) {
                return SdkServer.answer(CODE_WRONG_CODE, "Wrong or expired verification code");
            }
            a.email = email;
            a.password = password;
        }
        JsonObject r = SdkServer.ok();
        r.addProperty("email", a.email);
        r.addProperty("phone", a.phone);
        return r;
    }

    private static String phoneKey(Request req) {
        return "+" + req.str("areaCode") + " " + req.str("phone");
    }

    private static Object sendSms(Request req) {
        AccountStore.Account a = auth(req);
        if (a == null) {
            return tokenError();
        }
        if (req.str("areaCode").isEmpty() || !req.str("phone").matches("\\d{4,15}")) {
            return SdkServer.answer(CODE_BAD_PARAMS, "A valid phone number is required");
        }
        req.server.accounts.newCode("sms", phoneKey(req));
        return SdkServer.ok();
    }

    private static Object bindPhone(Request req) {
        AccountStore.Account a = auth(req);
        if (a == null) {
            return tokenError();
        }
        if (!req.server.accounts.useCode("sms", phoneKey(req), req.str("verifyCode"))) {
            return SdkServer.answer(CODE_WRONG_CODE, "Wrong or expired verification code");
        }
        a.areaCode = req.str("areaCode");
        a.phone = "(+" + a.areaCode + ") " + req.str("phone");
        return SdkServer.ok();
    }

    private static Object onlinePop(Request req) {
        AccountStore.Account a = auth(req);
        if (a == null) {
            return tokenError();
        }
        return SdkServer.ok();
    }

    /** The areas, named in the request's language. */
    private static Object areas(Request req) {
        String language = req.str("language");
        if (language.isEmpty()) {
            language = req.query.getOrDefault("language", "en");
        }
        Locale locale = Locale.forLanguageTag(language);
        JsonArray list = new JsonArray();
        for (Object[] area : AREAS) {
            String iso = (String) area[0];
            JsonObject o = new JsonObject();
            // The app picks the entry whose areaFlag is the device's region, ignoring case ("US" for "us").
            o.addProperty("areaFlag", iso);
            o.addProperty("areaCode", (Integer) area[1]);
            o.addProperty("areaName", new Locale("", iso).getDisplayCountry(locale));
            list.add(o);
        }
        JsonObject answer = SdkServer.ok();
        answer.add("areaJson", list);
        return answer;
    }
}
