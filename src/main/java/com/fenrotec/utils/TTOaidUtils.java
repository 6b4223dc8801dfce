/*
 * Asks the server for media orders tied to the current user and reports each one onward.
 * checkMediaOrder skips the request when the tt_appid, gdt_userActionSetId and ks_appId metadata
 * all equal "0". Otherwise it posts the uid to checkMediaOrder and, for each object in the
 * returned JSON array, calls updateMediaOrder with its orderNo and dealAmount. updateMediaOrder
 * posts the uid and order number and, on success, fires the BEFOER_CHANNEL_PAY plugin node. Both
 * requests are handed to DataManager.
 */
package com.fenrotec.utils;

import android.app.Activity;
import android.util.Log;

import com.fenrotec.QGConfig;
import com.fenrotec.QGManager;
import com.fenrotec.constant.Constant;
import com.fenrotec.manager.DataManager;
import com.fenrotec.manager.QGPayManager;
import com.fenrotec.net.HttpRequest;
import com.fenrotec.net.QGParameter;
import com.fenrotec.plugin.PluginManager;
import com.fenrotec.plugin.PluginNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTOaidUtils {
  public static   void   checkMediaOrder(final Activity activity){
         // A metadata value of "0" counts as not configured, so the check runs when at least one
         // of the three is set to anything else.
         if(QGConfig.getMetaData(activity,"tt_appid").equals("0")&&QGConfig.getMetaData(activity,"gdt_userActionSetId").equals("0")&&QGConfig.getMetaData(activity,"ks_appId").equals("0")){
             return;
         }

          String params = new QGParameter(activity).addParameter("uid", QGManager.getUID())
                  .create();
          HttpRequest<String> request = new HttpRequest<String>() {
              @Override
              public void onSuccess(String result) {
                  try {
                      // The body must be a JSON array. A non-array body, or an entry lacking
                      // orderNo or dealAmount, throws JSONException and stops the loop at that
                      // entry. Entries before it have already been sent, and the raw result is
                      // still logged below.
                      JSONArray jsonArray = new JSONArray(result);
                      for (int i = 0; i < jsonArray.length(); i++) {
                          JSONObject data = (JSONObject)jsonArray.get(i);
                          Log.d("quickgame", "checkMediaOrder : "+data.getString("orderNo")+"-------:"+data.getDouble("dealAmount"));
                          // Each order starts its own update request, so an array of three orders
                          // yields three posts.
                          updateMediaOrder( activity, data.getString("orderNo"),data.getDouble("dealAmount"));
                      }
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                  Log.d("quickgame", "checkMediaOrder : "+result);
              }

              @Override
              public void onFailed(int code,String message) {
                  Log.e("quickgame", "checkMediaOrder result is message: " + message);
              }
          }.addParameter(params)
                  .post().setUrl(Constant.HOST + "/v1/auth/checkMediaOrder");
          DataManager.getInstance().requestHttp(request);

    }

    public static  void updateMediaOrder(final Activity activity, final String orderNo, final double money) {
        String params = new QGParameter(activity).addParameter("uid", QGManager.getUID())
                .addParameter("orderNo", orderNo)
                .create();
        HttpRequest<String> request = new HttpRequest<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("quickgame", "checkMediaOrder updateMediaOrder: "+result);
                // When the order matches the in-progress order held by QGPayManager, the plugin
                // gets that order's full info and extras. Any other order passes null info and
                // puts the order number in the extras slot.
                if(QGPayManager.getInstance().getOrderInfo().getProductOrderId().equals(orderNo)){
                    // intValue() truncates toward zero, so a dealAmount of 6.99 reaches the plugin
                    // as 6.
                    PluginManager.getInstance().callPlugin(PluginNode.BEFOER_CHANNEL_PAY,activity,QGManager.getUID(),QGPayManager.getInstance().getOrderInfo(),QGPayManager.getInstance().getOrderInfo().getExtrasParams(),Double.valueOf(money).intValue());
                }else {
                    PluginManager.getInstance().callPlugin(PluginNode.BEFOER_CHANNEL_PAY,activity,QGManager.getUID(),null,orderNo,Double.valueOf(money).intValue());
                }
            }

            @Override
            public void onFailed(int code,String message) {
                Log.e("quickgame", "checkMediaOrder updateMediaOrder is message: " + message);
            }
        }.addParameter(params)
                .post().setUrl(Constant.HOST + "/v1/auth/updateMediaOrder");
        DataManager.getInstance().requestHttp(request);
    }
}
