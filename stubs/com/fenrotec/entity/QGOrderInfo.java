// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: the order being
// paid through the channel (QGPayManager.getOrderInfo). Empty strings until an order is filled in.
package com.fenrotec.entity;

public class QGOrderInfo {
    private String productOrderId = "";
    private String orderSubject = "";
    private String amount = "";
    private String extrasParams = "";

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }
}
