/*
 * Prepares device identifiers, sends the SDK init request, and keeps reporting the Adjust ad id to
 * the server until it is accepted. sdkInit waits briefly for both ids, creates a device id if none
 * arrived, and flags the ad id for upload when it is missing or an earlier upload is still
 * pending. The upload runs on one shared Timer that polls until the ad id is present, then posts
 * it through a coroutine and reschedules itself on failure. Both network calls turn a null
 * response into a FAIL_NORESPONE result instead of returning null.
 */
package com.prinoren.task

import android.graphics.Bitmap
import android.net.Uri
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.prinoren.core.common.bean.BasicInfo
import com.prinoren.core.common.constant.CommonStatusCode
import com.prinoren.core.common.util.Base64Coder
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.CountDown
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler
import com.prinoren.core.common.util.ScreenUtil
import com.prinoren.core.common.util.SharedPreferencesUtils
import com.prinoren.core.common.util.http.OkHttpUtil
import com.prinoren.task.bean.request.ReqInitData
import com.prinoren.task.bean.request.UpdateAdjustAdIdData
import com.prinoren.task.bean.response.BaseResult
import com.prinoren.task.bean.response.ReqInitResult
import com.prinoren.task.bean.response.UpdateAdjustAdIdResult
import com.prinoren.task.constant.TaskConfig
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.UUID
import kotlinx.coroutines.yield

object InitTaskPresenter
{
    // Only one polling schedule exists at a time: updateAdid cancels the current one before
    // installing a new one, and a tick clears it once the ad id is found.
    private var timer: Timer? = null

    suspend fun sdkInit(reqInitData: ReqInitData): ReqInitResult
    {
        if (BasicInfo.instance.adjustAdId.isNullOrBlank()
                || BasicInfo.instance.deviceId.isNullOrBlank()
        )
        {
            // Wait up to 5 s for the Adjust ad id and the device id
            val timeStart = System.currentTimeMillis()
            var timeCur = 0L
            // The wait ends as soon as both ids are set or about 5000 ms have passed, checking
            // every 50 ms; Thread.sleep blocks the calling thread itself, not just the coroutine.
            while ((BasicInfo.instance.adjustAdId.isNullOrBlank()
                    || BasicInfo.instance.deviceId.isNullOrBlank())
                    && timeCur < 5000
            )
            {
                timeCur = System.currentTimeMillis() - timeStart
                try
                {
                    Thread.sleep(50)
                }
                catch (e: Throwable)
                {
                    // If the sleep throws, the loop still continues after yielding to other
                    // coroutines.
                    yield()
                }
            }
            MgLog.d("sdkInit 等待时间是" + timeCur + " ms")
        }
        if (BasicInfo.instance.deviceId.isNullOrBlank())
        {
            // A random UUID with its dashes removed gives a 32-character hex id; it is stored
            // encoded in preferences and kept raw in memory.
            val deviceId = UUID.randomUUID().toString().replace("-", "")
            SharedPreferencesUtils.setString("adDeviceId", Base64Coder.compressAndEncode(deviceId, true))
            BasicInfo.instance.deviceId = deviceId
        }
        if (BasicInfo.instance.adjustAdId.isNullOrBlank()
                || SharedPreferencesUtils.getBoolean("KEY_NEED_UPDATE_ADID", false) == true
        )
        {
            // The flag is written before the upload starts and removed only on success, so if the
            // server has not accepted the id before the app stops, the next sdkInit retries.
            SharedPreferencesUtils.setBoolean("KEY_NEED_UPDATE_ADID", true)
            updateAdid()
        }
        return OkHttpUtil.instance.postJsonData(
            TaskConfig.buildBaseApiUrl(TaskConfig.URL_INIT),
            reqInitData,
            ReqInitResult::class.java
        ) ?: ReqInitResult(
            res = BaseResult(
                CommonStatusCode.FAIL_NORESPONE.code,
                CommonStatusCode.FAIL_NORESPONE.des
            )
        )
    }

    private fun updateAdid(delay: Long = 1000, period: Long = 3000)
    {
        CountDown.cancel(timer)
        timer = Timer()
        // Each tick checks whether the ad id has arrived; with the defaults the first check comes
        // after 1000 ms and later ones every 3000 ms.
        CountDown.startCount(timer!!, delay, period) {
            if (!BasicInfo.instance.adjustAdId.isNullOrBlank())
            {
                // Stopping the timer before sending keeps later ticks from posting duplicate
                // uploads.
                timer?.cancel()
                timer = null
                // Overload resolution picks the suspend updateAdid below, because its argument is
                // UpdateAdjustAdIdData rather than a delay.
                RunnableHandler.runWithCoroutine(
                    preBlock = {},
                    postBlock = {
                        if (!it.res.isSuccess())
                        {
                            // A failed upload restarts polling with a 15000 ms first delay and the
                            // default 3000 ms period.
                            updateAdid(15_000)
                        }
                        else
                        {
                            SharedPreferencesUtils.remove("KEY_NEED_UPDATE_ADID")
                        }
                    },
                    suspendBlock = { updateAdid(UpdateAdjustAdIdData()) }
                )
            }
        }
    }

    // Downloads the image at the URI into the cache file share.tmp, replacing any earlier copy,
    // and decodes it with a limit of the smaller of 1080 and the screen height, e.g. 1080 on a
    // 2400-pixel-tall screen; any exception is printed and null returned.
    private fun bitmapFromUri(imageUri: Uri): Bitmap?
    {
        try
        {
            val url = URL(imageUri.toString())
            val conn =
                FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            conn.setDoInput(true)
            conn.connect()
            val inputStream = conn.getInputStream()
            val path: String =
                ContextUtil.getApplicationContext().getCacheDir().getPath()
            val file = File("$path/share.tmp")
            if (file.exists())
            {
                file.delete()
            }
            val fos = FileOutputStream(file)
            val buf = ByteArray(1024 * 4)
            // Copies in 4 KB chunks until read returns -1 at end of stream.
            var len = inputStream.read(buf)
            while (len != -1)
            {
                fos.write(buf, 0, len)
                len = inputStream.read(buf)
            }
            fos.close()
            inputStream.close()
            val imagePath = file.path
            val height: Int =
                ScreenUtil.getInstance(ContextUtil.getApplicationContext())
                    .screenHeight
            return ResourceUtil.decodeBitmap(
                imagePath, Math.min(
                    1080, height
                )
            )
        }
        catch (e: Throwable)
        {
            e.printStackTrace()
        }
        return null
    }

    // Posts the ad id payload to the advanced API base, not the base API used by sdkInit.
    private suspend fun updateAdid(updateAdjustAdid: UpdateAdjustAdIdData): UpdateAdjustAdIdResult
    {
        return OkHttpUtil.instance.postJsonData(
            TaskConfig.buildAdvancedApiUrl(TaskConfig.URL_UPDATEADJUSTADID),
            updateAdjustAdid,
            UpdateAdjustAdIdResult::class.java
        ) ?: UpdateAdjustAdIdResult(
            res = BaseResult(
                CommonStatusCode.FAIL_NORESPONE.code,
                CommonStatusCode.FAIL_NORESPONE.des
            )
        )
    }
}
