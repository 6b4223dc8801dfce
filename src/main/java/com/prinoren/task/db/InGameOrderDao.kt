/*
 * Reads and writes InGameOrder rows: insertAll adds them, getAll and the two lookups read them
 * back by goods ids or by order id, and delete removes one.
 */
package com.prinoren.task.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

/** Store purchases of the game's own orders, kept until the server has verified them. */
@Dao
interface InGameOrderDao {
    @Insert
    fun insertAll(vararg inGameOrders: InGameOrder)

    @Delete
    fun delete(inGameOrder: InGameOrder)

    @Query("SELECT * FROM inGameOrder")
    fun getAll(): List<InGameOrder>

    @Query("SELECT * FROM inGameOrder WHERE goodsId IN (:goodsIds)")
    fun loadAllByIds(goodsIds: List<String>): List<InGameOrder>

    /**
     * platformOrderId is the table's key, so at most one row matches.
     */
    @Query("SELECT * FROM inGameOrder WHERE platformOrderId = (:platformOrderId)")
    fun findByOrderId(platformOrderId: String?): InGameOrder?
}
