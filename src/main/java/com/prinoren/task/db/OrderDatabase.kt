/*
 * Declares the order database over the InGameOrder and OutsideGameOrder tables and provides one
 * shared instance, built on first use, whose two DAOs read and write those tables.
 */
package com.prinoren.task.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.prinoren.core.common.util.ContextUtil

/**
 * The app's order store: store purchases stay here from the moment the store reports them until
 * the server has verified them, so a purchase whose verification failed is sent again later.
 */
@Database(entities = [InGameOrder::class, OutsideGameOrder::class], version = 1, exportSchema = false)
abstract class OrderDatabase : RoomDatabase() {

    abstract fun inGameOrderDao(): InGameOrderDao

    abstract fun outsideGameOrderDao(): OutsideGameOrderDao

    companion object {
        const val DB_NAME = "mg_order.db"

        @JvmStatic
        val instance: OrderDatabase by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Room.databaseBuilder(ContextUtil.applicationContext, OrderDatabase::class.java, DB_NAME).build()
        }
    }
}
