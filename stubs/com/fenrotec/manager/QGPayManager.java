// Stand-in for the StarCore ("QuickGame") channel SDK, which can't be had here: its pay state, the
// current order, the voucher chosen for it (none) and the role last reported by the game.
package com.fenrotec.manager;

import com.fenrotec.entity.QGOrderInfo;
import com.fenrotec.entity.QGRoleInfo;

public class QGPayManager {
    private static QGPayManager instance;

    private final QGOrderInfo orderInfo = new QGOrderInfo();
    private QGRoleInfo roleInfo = new QGRoleInfo();
    private String voucherCode = "";

    private QGPayManager() {
    }

    public static synchronized QGPayManager getInstance() {
        if (instance == null) {
            instance = new QGPayManager();
        }
        return instance;
    }

    public QGOrderInfo getOrderInfo() {
        return orderInfo;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public QGRoleInfo getRoleInfo() {
        return roleInfo;
    }

    /** Called by QGManager.setGameRoleInfo. */
    public void setRoleInfo(QGRoleInfo roleInfo) {
        this.roleInfo = roleInfo;
    }
}
