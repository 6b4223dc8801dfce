/*
 * Carries one purchase from the game to order creation. The game sets product, role, order and
 * amount through Builder, and the SDK later adds the pay channel and account through the only
 * public setters. CreateOrderData copies every field when it is constructed, so all setters must
 * run before it is built.
 */
package com.prinoren.task.bean;

/**
 * One purchase the game asks for (built with PaymentInfo.Builder). The SDK fills in the pay
 * channel and the account (platformUId, authToken, platformToken) before paying.
 */
public class PaymentInfo {
    private String productCode;
    private String serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    private String gameOrderId;
    private String gameExt;
    /**
     * Defaults to 0 when Builder.amount is never called; no range is checked.
     */
    private int amount;
    private String currency;
    private String productName;
    private String productDesc;
    /**
     * Stays 0 until setPayChannelId is called, and that 0 is what CreateOrderData copies if the
     * channel is set too late.
     */
    private int payChannelId;
    private String platformUId;
    private String authToken;
    private String platformToken;

    /**
     * Private so that instances come only from Builder, which as a nested class may write the
     * fields directly.
     */
    private PaymentInfo() {
    }

    public String getProductCode() {
        return productCode;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getGameOrderId() {
        return gameOrderId;
    }

    public String getGameExt() {
        return gameExt;
    }

    public int getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public int getPayChannelId() {
        return payChannelId;
    }

    public void setPayChannelId(int payChannelId) {
        this.payChannelId = payChannelId;
    }

    public String getPlatformUId() {
        return platformUId;
    }

    /**
     * None of the three account values is checked for null here; they are stored as given.
     */
    public void setPlatformUId(String platformUId) {
        this.platformUId = platformUId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getPlatformToken() {
        return platformToken;
    }

    public void setPlatformToken(String platformToken) {
        this.platformToken = platformToken;
    }

    /**
     * Each method writes straight into the one PaymentInfo made at the start and returns this for
     * chaining; fields never given stay null or 0.
     */
    public static class Builder {
        private final PaymentInfo info = new PaymentInfo();

        public Builder productCode(String productCode) {
            info.productCode = productCode;
            return this;
        }

        public Builder serverId(String serverId) {
            info.serverId = serverId;
            return this;
        }

        public Builder serverName(String serverName) {
            info.serverName = serverName;
            return this;
        }

        public Builder roleId(String roleId) {
            info.roleId = roleId;
            return this;
        }

        public Builder roleName(String roleName) {
            info.roleName = roleName;
            return this;
        }

        public Builder gameOrderId(String gameOrderId) {
            info.gameOrderId = gameOrderId;
            return this;
        }

        public Builder gameExt(String gameExt) {
            info.gameExt = gameExt;
            return this;
        }

        public Builder amount(int amount) {
            info.amount = amount;
            return this;
        }

        public Builder currency(String currency) {
            info.currency = currency;
            return this;
        }

        public Builder productName(String productName) {
            info.productName = productName;
            return this;
        }

        public Builder productDesc(String productDesc) {
            info.productDesc = productDesc;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so a later builder call changes the
         * PaymentInfo already handed out; use one Builder per purchase.
         */
        public PaymentInfo build() {
            return info;
        }
    }
}
