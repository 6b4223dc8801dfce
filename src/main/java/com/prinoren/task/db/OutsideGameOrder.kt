package com.prinoren.task.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A store purchase that came without a platform order id (made outside the game's own pay call,
 * e.g. redeemed in the store); kept by its signature until the server has verified it.
 */
@Entity
data class OutsideGameOrder(
    val goodsId: String?,
    val purchaseData: String?,
    @PrimaryKey val purchaseSign: String,
)
