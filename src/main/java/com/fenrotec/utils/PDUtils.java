/*
 * Drives an in-game coin payment. coinsPay reads the string stored for the current user id under
 * "pay". If check finds that string less than a day old, it calls orderSDKCoins directly;
 * otherwise it records the pay type and opens the coin-pay screen. The stored string has two parts
 * joined by "&&": a password value, sent only as its MD5 hash, and a timestamp in milliseconds.
 * orderSDKCoins builds a create-order request from the order and role currently held by the pay
 * manager, and on success it finishes the calling activity and opens the success screen.
 */
package com.fenrotec.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenrotec.QGManager;
import com.fenrotec.activity.QGPaySuccessActivity;
import com.fenrotec.activity.QGSdkCoinsPayActivity;
import com.fenrotec.constant.Constant;
import com.fenrotec.manager.DataManager;
import com.fenrotec.manager.QGPayManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;
import com.safedk.android.utils.Logger;

public class PDUtils {

    /**
     * True only when the string is non-empty and its second "&&" part, read as epoch milliseconds,
     * is under 86,400,000 ms (24 hours) old; for example, a value saved at T and checked at T+23h
     * gives true, but at T+25h gives false.
     */
    public static boolean check(String pay) {
        if (!TextUtils.isEmpty(pay) && System.currentTimeMillis() - Long.valueOf(pay.split("&&")[1]) < 24 * 60 * 60 * 1000) {
            return true;
        }
        return false;
    }

    public static void orderSDKCoins(Activity activity,String pay) {
        // strings[0] is the stored password value, and only its MD5 hash goes into the request.
        String[] strings = pay.split("&&");
        final String param = new QGParameter(activity)
                .addParameter("uid", QGManager.getUID())
                .addParameter("orderSubject", QGPayManager.getInstance().getOrderInfo().getOrderSubject())
                .addParameter("productOrderNo", QGPayManager.getInstance().getOrderInfo().getProductOrderId())
                .addParameter("amount", QGPayManager.getInstance().getOrderInfo().getAmount())
                .addParameter("payType", 173)
                .addParameter("tradeType","")
                .addParameter("password",QGSdkUtils.getMD5Str(strings[0]))
                .addParameter("voucherCode",QGPayManager.getInstance().getVoucherCode())
                .addParameter("extrasParams", QGPayManager.getInstance().getOrderInfo().getExtrasParams())
                .addParameter("serverId", QGPayManager.getInstance().getRoleInfo().getServerId())
                .addParameter("serverName", QGPayManager.getInstance().getRoleInfo().getServerName())
                .addParameter("roleId", QGPayManager.getInstance().getRoleInfo().getRoleId())
                .addParameter("roleName", QGPayManager.getInstance().getRoleInfo().getRoleName())
                .addParameter("roleLevel", QGPayManager.getInstance().getRoleInfo().getRoleLevel()+"").create();

        HttpRequest<String> httpRequest = new HttpRequest<String>() {

            @Override
            public void onSuccess(String data) {
                Intent result = new Intent();
                result.putExtra("result", "success");
                result.setClass(activity, QGPaySuccessActivity.class);
                activity.finish();
                safedkStartActivityForResult(activity, result, 10009);
            }

            @Override
            public void onFailed(int errorCode, String msg) {
                // On failure only the server message is shown, and the stored pay string is left
                // in place, so the next coinsPay call tries the direct order again while the
                // string is under a day old.
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        }.addParameter(param).post().setUrl(Constant.HOST + "/v1/auth/createOrder");
        DataManager.getInstance().requestHttp(httpRequest);
    }
    public static void coinsPay(Activity activity,int payType) {
        String pay = SharedPreferencesUtils.getStringValueFormXML(activity, "pay", QGManager.getUID());

        if (check(pay)){
            orderSDKCoins(activity,pay);
        } else {
            // The pay type is persisted only on this path; the direct-order path always sends the
            // fixed payType 173 instead.
            QGSdkUtils.saveString(activity, "payType", String.valueOf(payType));
            safedkStartActivityForResult(activity,
                    new Intent(activity, QGSdkCoinsPayActivity.class), 10001);
        }
    }

    // Logs the call, then starts the activity unless the intent is null
    public static void safedkStartActivityForResult(Activity activity,
            Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
