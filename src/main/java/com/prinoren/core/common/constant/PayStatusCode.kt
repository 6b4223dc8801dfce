/*
 * Holds one positive pay code, 20001, with the message shown for it.
 */
package com.prinoren.core.common.constant

/** Pay result codes from the server; NEEDBIND asks the player to bind the account first. */
enum class PayStatusCode(val code: Int, val des: String) {
    NEEDBIND(20001, "Please bind your account before paying"),
}
