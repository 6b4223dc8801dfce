/*
 * Maps login platforms between numeric ids and names, with UNDEFINED as the fallback for anything
 * unknown.
 */
package com.prinoren.core.common.constant

/**
 * The login platforms. platformId is what the server and the saved login info carry;
 * platformName is the key of the "thirdAuthPresenters" entries and, lower-cased, the suffix of the
 * nickname_<name> strings.
 */
enum class PlatformDef(val platformId: Int, val platformName: String) {
    UNDEFINED(0, "UNDEFINED"),
    PT(1, "PT"),
    GUEST(2, "GUEST"),
    FB(3, "FB"),
    GP(4, "GP"),
    HUAWEI(5, "HUAWEI"),
    OPPO(6, "OPPO"),
    QOO(7, "QOO"),
    LD(8, "LD"),
    NOWGG(9, "NOWGG"),
    MUMU(10, "MUMU"),
    NAVER(11, "NAVER"),
    YL(12, "YL"),
    STARCORE(13, "STARCORE"),
    QUICK(99, "QUICK");

    companion object {
        /** The store platform this build is made for: the StarCore channel. */
        @JvmField
        val STOREPLATFORM = STARCORE

        /** UNDEFINED for an unknown id. */
        @JvmStatic
        fun getPlatformDefById(platformId: Int): PlatformDef {
            // A linear search over all entries: 99 gives QUICK, and 14 gives UNDEFINED.
            return values().firstOrNull { it.platformId == platformId } ?: UNDEFINED
        }

        /** Case-insensitive; UNDEFINED for an unknown name. */
        @JvmStatic
        fun getPlatformDefByName(platformName: String): PlatformDef {
            // The input is trimmed and compared ignoring case, so " gp " matches GP, and an empty
            // string gives UNDEFINED.
            return values().firstOrNull { it.platformName.equals(platformName.trim(), true) } ?: UNDEFINED
        }
    }
}
