// Stand-in for the SDK's backend server (see SdkServer): the accounts, tokens and codes it keeps
// in memory.
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountStore {

    /** One player account. Tokens change at every login; platformToken lets a quick login back in. */
    public static final class Account {
        public final String platformUId;
        public String email;
        /** As the client sent it (the client hashes it). */
        public String password;
        public String areaCode;
        public String phone;
        /** Third-party ids bound to it: "platformId:thirdUId". */
        public final List<String> thirdIds = new ArrayList<>();
        /** The device a guest account belongs to. */
        public String deviceId;
        public String authToken;
        public String platformToken;
        public String secondToken;
        public float vipPoints;
        public String giftCode;
        /** When the account was made; joined once a login answer was given for it. */
        public final long createdAt = System.currentTimeMillis();
        public boolean joined;
        /** Set when the player asked to delete the account: logins then report cancelUser. */
        public boolean cancelUser;

        Account(String platformUId) {
            this.platformUId = platformUId;
        }

        /** Has an e-mail + password (a "PT" platform account) bound. */
        public boolean isBound() {
            return email != null;
        }
    }

    private final Map<String, Account> byUid = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    private final AtomicLong nextUid = new AtomicLong(10000001);
    private final SecureRandom random = new SecureRandom();

    private static final class Code {
        final String code;
        final long expires;

        Code(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    public synchronized Account create() {
        Account a = new Account(String.valueOf(nextUid.getAndIncrement()));
        byUid.put(a.platformUId, a);
        return a;
    }

    /** New authToken, platformToken and secondToken for a login. */
    public synchronized Account issueTokens(Account a) {
        a.authToken = UUID.randomUUID().toString().replace("-", "");
        a.platformToken = UUID.randomUUID().toString().replace("-", "");
        a.secondToken = UUID.randomUUID().toString().replace("-", "");
        return a;
    }

    public Account byUid(String platformUId) {
        return platformUId == null ? null : byUid.get(platformUId);
    }

    public synchronized Account byAuthToken(String authToken) {
        if (authToken == null || authToken.isEmpty()) return null;
        for (Account a : byUid.values()) {
            if (authToken.equals(a.authToken)) return a;
        }
        return null;
    }

    public synchronized Account byPlatformToken(String platformToken) {
        if (platformToken == null || platformToken.isEmpty()) return null;
        for (Account a : byUid.values()) {
            if (platformToken.equals(a.platformToken)) return a;
        }
        return null;
    }

    public synchronized Account byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (Account a : byUid.values()) {
            if (email.equalsIgnoreCase(a.email)) return a;
        }
        return null;
    }

    public synchronized Account byThirdId(int platformId, String thirdUId) {
        if (thirdUId == null || thirdUId.isEmpty()) return null;
        String key = platformId + ":" + thirdUId;
        for (Account a : byUid.values()) {
            if (a.thirdIds.contains(key)) return a;
        }
        return null;
    }

    public synchronized Account byDevice(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) return null;
        for (Account a : byUid.values()) {
            if (deviceId.equals(a.deviceId)) return a;
        }
        return null;
    }

    /** A new 6-digit code for (kind, to), valid 10 minutes; printed to the server log. */
    public String newCode(String kind, String to) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(kind + "|" + to.toLowerCase(), new Code(code, System.currentTimeMillis() + 10 * 60_000));
        SdkServer.log("code for " + kind + " to " + to + ": " + code);
        return code;
    }

    /** The live (unused, unexpired) code for (kind, to), or null: what the log shows, for tests. */
    public String lastCode(String kind, String to) {
        Code c = codes.get(kind + "|" + to.toLowerCase());
        return c == null || c.expires < System.currentTimeMillis() ? null : c.code;
    }

    /** True (and the code is used up) when code is the live code for (kind, to). */
    public boolean useCode(String kind, String to, String code) {
        String key = kind + "|" + to.toLowerCase();
        Code c = codes.get(key);
        if (c == null || c.expires < System.currentTimeMillis() || !c.code.equals(code)) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    /** A one-time token allowing a password reset of the given e-mail. */
    public String newResetToken(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        resetTokens.put(token, email.toLowerCase());
        return token;
    }

    /** True (and the token is used up) when token was issued for email. */
    public boolean useResetToken(String token, String email) {
        String e = resetTokens.get(token);
        if (e == null || !e.equals(email.toLowerCase())) return false;
        resetTokens.remove(token);
        return true;
    }
}
