/*
 * Reads and writes OutsideGameOrder rows: insertAll adds them, getAll and loadAllByIds read them
 * back, findByOrderId finds the one row with a given purchaseSign, and delete removes one.
 */
package com.prinoren.task.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

/** Store purchases without a platform order id, kept by signature until the server has verified them. */
@Dao
interface OutsideGameOrderDao {
    @Insert
    fun insertAll(vararg outsideGameOrders: OutsideGameOrder)

    @Delete
    fun delete(outsideGameOrder: OutsideGameOrder)

    @Query("SELECT * FROM outsideGameOrder")
    fun getAll(): List<OutsideGameOrder>

    @Query("SELECT * FROM outsideGameOrder WHERE goodsId IN (:goodsIds)")
    fun loadAllByIds(goodsIds: List<String>): List<OutsideGameOrder>

    /**
     * A null argument matches no row, since SQL never finds equality with NULL.
     */
    @Query("SELECT * FROM outsideGameOrder WHERE purchaseSign = (:purchaseSign)")
    fun findByOrderId(purchaseSign: String?): OutsideGameOrder?
}
