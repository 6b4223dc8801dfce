/*
 * Holds the role data the game reports and turns it into a string map for reporting. Builder
 * writes into a single RoleInfo and build returns that same object, so all builder calls should be
 * finished before the object is passed on.
 */
package com.prinoren.task.bean;

import java.util.HashMap;
import java.util.Map;

/** The game role the player is on, as the game reports it (built with RoleInfo.Builder). */
public class RoleInfo {
    private String serverId;
    private String serverName;
    private String platformUId;
    private String roleId;
    private String roleName;
    private int roleLevel;
    private int vipLevel;
    private long battleStrength;
    private long roleCTime;
    private long roleBalance;
    private String guildName;

    /**
     * Private so that Builder is the only way to create one.
     */
    private RoleInfo() {
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getPlatformUId() {
        return platformUId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public long getBattleStrength() {
        return battleStrength;
    }

    public long getRoleCTime() {
        return roleCTime;
    }

    /** The role's in-game balance; the game does not report one, so 0. */
    public long getRoleBalance() {
        return roleBalance;
    }

    /** The role's guild; the game does not report one, so null. */
    public String getGuildName() {
        return guildName;
    }

    /** The fields as text, for the data report. */
    public Map<String, String> toDataMap() {
        // A new HashMap on every call, so changing it does not affect this RoleInfo.
        Map<String, String> map = new HashMap<>();
        // String fields are left out when null rather than stored as null, while the four numbers
        // are always present, as 0 when never set. For roleName null and roleLevel 12, the map has
        // no roleName key and roleLevel maps to "12". roleBalance and guildName are never
        // included.
        if (platformUId != null) map.put("platformUId", platformUId);
        if (serverId != null) map.put("serverId", serverId);
        if (serverName != null) map.put("serverName", serverName);
        if (roleId != null) map.put("roleId", roleId);
        if (roleName != null) map.put("roleName", roleName);
        map.put("roleLevel", String.valueOf(roleLevel));
        map.put("vipLevel", String.valueOf(vipLevel));
        map.put("battleStrength", String.valueOf(battleStrength));
        map.put("roleCTime", String.valueOf(roleCTime));
        return map;
    }

    public static class Builder {
        /**
         * Created together with the builder and filled in place; fields never given stay null or
         * 0.
         */
        private final RoleInfo roleInfo = new RoleInfo();

        public Builder serverId(String serverId) {
            roleInfo.serverId = serverId;
            return this;
        }

        public Builder serverName(String serverName) {
            roleInfo.serverName = serverName;
            return this;
        }

        public Builder platformUId(String platformUId) {
            roleInfo.platformUId = platformUId;
            return this;
        }

        public Builder roleId(String roleId) {
            roleInfo.roleId = roleId;
            return this;
        }

        public Builder roleName(String roleName) {
            roleInfo.roleName = roleName;
            return this;
        }

        public Builder roleLevel(int roleLevel) {
            roleInfo.roleLevel = roleLevel;
            return this;
        }

        public Builder vipLevel(int vipLevel) {
            roleInfo.vipLevel = vipLevel;
            return this;
        }

        public Builder battleStrength(long battleStrength) {
            roleInfo.battleStrength = battleStrength;
            return this;
        }

        public Builder roleCTime(long roleCTime) {
            roleInfo.roleCTime = roleCTime;
            return this;
        }

        /**
         * Hands out the builder's own instance, so a setter called afterwards changes the RoleInfo
         * already returned.
         */
        public RoleInfo build() {
            return roleInfo;
        }
    }
}
