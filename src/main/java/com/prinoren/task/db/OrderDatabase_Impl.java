/*
 * Backs OrderDatabase: the open delegate creates both order tables and the master row holding
 * IDENTITY_HASH, and the invalidation tracker watches those two tables. Each DAO getter creates
 * its DAO once and then returns the same object, from any thread.
 */
package com.prinoren.task.db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the Room compiler would generate for OrderDatabase, written by hand (running the compiler
 * would also regenerate the two committed DAO classes). Room.databaseBuilder finds it by the
 * "_Impl" name. Schema version 1: the two order tables.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderDatabase_Impl extends OrderDatabase {
  // Written into room_master_table at creation and passed as both the current and the legacy
  // identity, so later opens compare the stored row with it.
  private static final String IDENTITY_HASH = "mg_order_v1";

  // volatile so a reader outside the lock that sees a non-null value also sees a fully built DAO.
  private volatile InGameOrderDao _inGameOrderDao;

  private volatile OutsideGameOrderDao _outsideGameOrderDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Every column is NOT NULL and the table is keyed by platformOrderId, so each order id can
        // be kept only once.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `InGameOrder` (`platformOrderId` TEXT NOT NULL, `goodsId` TEXT NOT NULL, `purchaseData` TEXT NOT NULL, `purchaseSign` TEXT NOT NULL, `purchaseAmount` INTEGER NOT NULL, `purchaseCurrency` TEXT NOT NULL, PRIMARY KEY(`platformOrderId`))");
        // goodsId and purchaseData may be null; purchaseSign is the key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `OutsideGameOrder` (`goodsId` TEXT, `purchaseData` TEXT, `purchaseSign` TEXT NOT NULL, PRIMARY KEY(`purchaseSign`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity; INSERT OR REPLACE keeps it a single row if this runs again.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops both order tables, along with every purchase still kept in them.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `InGameOrder`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `OutsideGameOrder`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Sets up the invalidation tracker on each opened connection.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // Reports the schema as matching without reading the tables.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Table names must match those created above; the empty maps mean no shadow tables and no
    // views.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "InGameOrder", "OutsideGameOrder");
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, "InGameOrder", "OutsideGameOrder");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(InGameOrderDao.class, InGameOrderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OutsideGameOrderDao.class, OutsideGameOrderDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public InGameOrderDao inGameOrderDao() {
    if (_inGameOrderDao != null) {
      return _inGameOrderDao;
    } else {
      synchronized (this) {
        // Checked again under the lock so threads that raced past the first check still create
        // only one DAO.
        if (_inGameOrderDao == null) {
          _inGameOrderDao = new InGameOrderDao_Impl(this);
        }
        return _inGameOrderDao;
      }
    }
  }

  @Override
  public OutsideGameOrderDao outsideGameOrderDao() {
    if (_outsideGameOrderDao != null) {
      return _outsideGameOrderDao;
    } else {
      synchronized (this) {
        // Same double-checked creation as inGameOrderDao.
        if (_outsideGameOrderDao == null) {
          _outsideGameOrderDao = new OutsideGameOrderDao_Impl(this);
        }
        return _outsideGameOrderDao;
      }
    }
  }
}
