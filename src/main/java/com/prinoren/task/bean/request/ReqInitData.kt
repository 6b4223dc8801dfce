package com.prinoren.task.bean.request

/** Body of /sdk/Operate/init: the common fields only. */
class ReqInitData : BaseReqData()
