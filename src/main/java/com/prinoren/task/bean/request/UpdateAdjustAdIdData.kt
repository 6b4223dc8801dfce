package com.prinoren.task.bean.request

/** Body of /sdk/User/updateAdId: the common fields, which hold deviceId and adjustAdId. */
class UpdateAdjustAdIdData : BaseReqData()
