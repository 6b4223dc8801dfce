/*
 * A one-shot ServiceConnection: once the service is bound, it makes a raw binder call for the id,
 * saves the id if none is saved yet, and unbinds itself. Any failure is logged, and the unbind
 * still runs.
 */
package com.prinoren.core.common.adid

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import android.text.TextUtils
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.SharedPreferencesUtils

/**
 * Reads the Huawei OAID from the bound OPENIDS service (HMS Core) and stores it as the device id
 * (pref "adDeviceId", encoded like BaseSdkApplication does) unless one is stored already.
 */
class AdidServiceConnection : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        try {
            val oaid = service?.let { readOaid(it) }
            MgLog.d("OPENIDS oaid: $oaid")
            // Only the first stored id counts: an existing adDeviceId is never replaced, and null,
            // empty or all-zero results are never written.
            if (!oaid.isNullOrEmpty() && oaid != "00000000-0000-0000-0000-000000000000"
                && TextUtils.isEmpty(SharedPreferencesUtils.getString("adDeviceId"))
            ) {
                // Encoded with compress set to true, matching BasicInfo.getDeviceId, which decodes
                // with the same flag.
                SharedPreferencesUtils.setString("adDeviceId", Base64Coder.compressAndEncode(oaid, true))
            }
        } catch (e: Throwable) {
            MgLog.e("OPENIDS: $e")
        } finally {
            try {
                // Unbinding in finally ends the connection after one read; errors from the unbind
                // itself are dropped.
                ContextUtil.applicationContext.unbindService(this)
            } catch (ignore: Throwable) {
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }

    /** Calls getOaid(), the first method of com.uodis.opendevice.aidl.OpenDeviceIdentifierService. */
    private fun readOaid(binder: IBinder): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService")
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
            // Rethrows an exception the service wrote into the reply; onServiceConnected catches
            // and logs it.
            reply.readException()
            reply.readString()
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact throws.
            data.recycle()
            reply.recycle()
        }
    }
}
