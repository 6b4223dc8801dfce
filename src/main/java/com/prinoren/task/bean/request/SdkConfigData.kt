/*
 * Adds only sdkConfigType to the shared request fields.
 */
package com.prinoren.task.bean.request

/** Body of /sdk/DataReport/sdkConfig; sdkConfigType "all" asks for the whole config. */
class SdkConfigData : BaseReqData() {
    var sdkConfigType: String = "all"
}
