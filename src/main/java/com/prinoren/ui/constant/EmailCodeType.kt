/*
 * Fixed numbers per purpose: REGISTER 1, FINDPWD 2, BINDPT 3; renumbering changes the request.
 */
package com.prinoren.ui.constant

/**
 * What an e-mail verification code is requested for; type is sent to the server as codeType.
 */
enum class EmailCodeType(val type: Int) {
    REGISTER(1),
    FINDPWD(2),
    BINDPT(3)
}
