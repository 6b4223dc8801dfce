/*
 * Room table row for one in-game purchase, with platformOrderId as its unique primary key.
 */
package com.prinoren.task.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class InGameOrder(
    @PrimaryKey val platformOrderId: String,
    val goodsId: String,
    val purchaseData: String,
    val purchaseSign: String,
    val purchaseAmount: Int,
    val purchaseCurrency: String,
)
