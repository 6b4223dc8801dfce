/*
 * Stores and reads InGameOrder rows in SQLite through Room, mapping each entity's six fields to
 * table columns: four order strings, an integer amount and a currency string. Inserts bind by
 * position and reads look columns up by name. The constructor builds one insert adapter and one
 * delete adapter over the shared RoomDatabase. Each public method hands its work to
 * DBUtil.performBlocking, which runs it on a connection and waits for the result; writes run
 * inside a transaction and the three queries run read-only without one. Each query prepares a
 * statement, binds arguments, steps through rows to build entities, and closes the statement in a
 * finally block.
 */
package com.prinoren.task.db;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InGameOrderDao_Impl implements InGameOrderDao {
  // Database shared by every method; each call gets its connection from it through
  // DBUtil.performBlocking.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insertAll call; its query lists the columns
  // in the same order as the bind indexes 1 to 6 below.
  private final EntityInsertAdapter<InGameOrder> __insertAdapterOfInGameOrder;

  // Reused for every delete call; matches rows on platformOrderId only.
  private final EntityDeleteOrUpdateAdapter<InGameOrder> __deleteAdapterOfInGameOrder;

  public InGameOrderDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfInGameOrder = new EntityInsertAdapter<InGameOrder>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint conflict, such as a repeated key, fail the statement with an
        // exception instead of replacing or skipping the stored row.
        return "INSERT OR ABORT INTO `InGameOrder` (`platformOrderId`,`goodsId`,`purchaseData`,`purchaseSign`,`purchaseAmount`,`purchaseCurrency`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final InGameOrder entity) {
        // Each nullable string is bound as SQL NULL when absent, since bindText takes a non-null
        // value; each index must stay in step with the column's position in the insert query.
        if (entity.getPlatformOrderId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPlatformOrderId());
        }
        if (entity.getGoodsId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getGoodsId());
        }
        if (entity.getPurchaseData() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPurchaseData());
        }
        if (entity.getPurchaseSign() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getPurchaseSign());
        }
        // The amount is a primitive int, so it needs no null check and is widened to long for
        // binding.
        statement.bindLong(5, entity.getPurchaseAmount());
        if (entity.getPurchaseCurrency() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getPurchaseCurrency());
        }
      }
    };
    this.__deleteAdapterOfInGameOrder = new EntityDeleteOrUpdateAdapter<InGameOrder>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Only platformOrderId decides which row goes, so the other fields of the passed entity
        // have no effect on the delete.
        return "DELETE FROM `InGameOrder` WHERE `platformOrderId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final InGameOrder entity) {
        // A null id binds NULL, and because "= NULL" is never true in SQL, such a delete removes
        // no row.
        if (entity.getPlatformOrderId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPlatformOrderId());
        }
      }
    };
  }

  @Override
  public void insertAll(final InGameOrder... inGameOrders) {
    // The arguments mark the work as a write run inside a transaction, so all rows passed to one
    // insertAll call go in together; the lambda returns null only because the block must produce a
    // value.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // An empty array inserts nothing; a conflict on any row raises the abort from the insert
      // query, and the exception leaves this method.
      __insertAdapterOfInGameOrder.insert(_connection, inGameOrders);
      return null;
    });
  }

  @Override
  public void delete(final InGameOrder inGameOrder) {
    // Uses the same write-in-transaction setup as insertAll; deleting an entity whose id matches
    // no row changes nothing.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfInGameOrder.handle(_connection, inGameOrder);
      return null;
    });
  }

  @Override
  public List<InGameOrder> getAll() {
    // SQLite compares table names without regard to case, so inGameOrder reaches the same table
    // the adapters call InGameOrder.
    final String _sql = "SELECT * FROM inGameOrder";
    // Runs read-only with no transaction; the lambda prepares, reads and closes its statement on
    // one connection, and the list it returns becomes this method's result.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are found by name because SELECT * takes its column order from the table; a
        // missing column throws here before any row is read.
        final int _columnIndexOfPlatformOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "platformOrderId");
        final int _columnIndexOfGoodsId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "goodsId");
        final int _columnIndexOfPurchaseData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseData");
        final int _columnIndexOfPurchaseSign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseSign");
        final int _columnIndexOfPurchaseAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseAmount");
        final int _columnIndexOfPurchaseCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseCurrency");
        // An empty table yields an empty list, never null.
        final List<InGameOrder> _result = new ArrayList<InGameOrder>();
        // step advances to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          final InGameOrder _item;
          final String _tmpPlatformOrderId;
          if (_stmt.isNull(_columnIndexOfPlatformOrderId)) {
            _tmpPlatformOrderId = null;
          } else {
            _tmpPlatformOrderId = _stmt.getText(_columnIndexOfPlatformOrderId);
          }
          final String _tmpGoodsId;
          if (_stmt.isNull(_columnIndexOfGoodsId)) {
            _tmpGoodsId = null;
          } else {
            _tmpGoodsId = _stmt.getText(_columnIndexOfGoodsId);
          }
          final String _tmpPurchaseData;
          if (_stmt.isNull(_columnIndexOfPurchaseData)) {
            _tmpPurchaseData = null;
          } else {
            _tmpPurchaseData = _stmt.getText(_columnIndexOfPurchaseData);
          }
          final String _tmpPurchaseSign;
          if (_stmt.isNull(_columnIndexOfPurchaseSign)) {
            _tmpPurchaseSign = null;
          } else {
            _tmpPurchaseSign = _stmt.getText(_columnIndexOfPurchaseSign);
          }
          final int _tmpPurchaseAmount;
          // The integer column is read as a long and narrowed to int to fit the entity's int
          // field.
          _tmpPurchaseAmount = (int) (_stmt.getLong(_columnIndexOfPurchaseAmount));
          final String _tmpPurchaseCurrency;
          if (_stmt.isNull(_columnIndexOfPurchaseCurrency)) {
            _tmpPurchaseCurrency = null;
          } else {
            _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency);
          }
          // Constructor arguments follow the entity's field order, not the column indexes found
          // above.
          _item = new InGameOrder(_tmpPlatformOrderId,_tmpGoodsId,_tmpPurchaseData,_tmpPurchaseSign,_tmpPurchaseAmount,_tmpPurchaseCurrency);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally frees the prepared statement even when a lookup or step throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<InGameOrder> loadAllByIds(final List<String> goodsIds) {
    // The IN list is built per call with one placeholder per id, e.g. three ids give "IN (?,?,?)",
    // so the SQL text changes with the list size while the ids are still bound rather than
    // inlined.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM inGameOrder WHERE goodsId IN (");
    // The size is taken here, outside the lambda, and the loop below binds the same list, so the
    // list must not change size in between.
    final int _inputSize = goodsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Bind indexes start at 1 and rise by one per element in list order, matching the
        // placeholders left to right.
        int _argIndex = 1;
        for (String _item : goodsIds) {
          // A null element binds NULL, which matches no goodsId because IN never matches NULL.
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        final int _columnIndexOfPlatformOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "platformOrderId");
        final int _columnIndexOfGoodsId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "goodsId");
        final int _columnIndexOfPurchaseData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseData");
        final int _columnIndexOfPurchaseSign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseSign");
        final int _columnIndexOfPurchaseAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseAmount");
        final int _columnIndexOfPurchaseCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseCurrency");
        // Rows come back in whatever order SQLite returns them; duplicates in goodsIds do not
        // repeat rows, because IN only tests membership.
        final List<InGameOrder> _result = new ArrayList<InGameOrder>();
        while (_stmt.step()) {
          final InGameOrder _item_1;
          final String _tmpPlatformOrderId;
          if (_stmt.isNull(_columnIndexOfPlatformOrderId)) {
            _tmpPlatformOrderId = null;
          } else {
            _tmpPlatformOrderId = _stmt.getText(_columnIndexOfPlatformOrderId);
          }
          final String _tmpGoodsId;
          if (_stmt.isNull(_columnIndexOfGoodsId)) {
            _tmpGoodsId = null;
          } else {
            _tmpGoodsId = _stmt.getText(_columnIndexOfGoodsId);
          }
          final String _tmpPurchaseData;
          if (_stmt.isNull(_columnIndexOfPurchaseData)) {
            _tmpPurchaseData = null;
          } else {
            _tmpPurchaseData = _stmt.getText(_columnIndexOfPurchaseData);
          }
          final String _tmpPurchaseSign;
          if (_stmt.isNull(_columnIndexOfPurchaseSign)) {
            _tmpPurchaseSign = null;
          } else {
            _tmpPurchaseSign = _stmt.getText(_columnIndexOfPurchaseSign);
          }
          final int _tmpPurchaseAmount;
          // Uses the same long-to-int narrowing as getAll.
          _tmpPurchaseAmount = (int) (_stmt.getLong(_columnIndexOfPurchaseAmount));
          final String _tmpPurchaseCurrency;
          if (_stmt.isNull(_columnIndexOfPurchaseCurrency)) {
            _tmpPurchaseCurrency = null;
          } else {
            _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency);
          }
          _item_1 = new InGameOrder(_tmpPlatformOrderId,_tmpGoodsId,_tmpPurchaseData,_tmpPurchaseSign,_tmpPurchaseAmount,_tmpPurchaseCurrency);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public InGameOrder findByOrderId(final String platformOrderId) {
    // SQLite treats the parenthesised placeholder as a plain value, so this is an equality test.
    final String _sql = "SELECT * FROM inGameOrder WHERE platformOrderId = (?)";
    // Uses the same read-only, non-transactional setup as getAll.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null id binds NULL, which makes the equality never true, so the method returns null.
        if (platformOrderId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, platformOrderId);
        }
        final int _columnIndexOfPlatformOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "platformOrderId");
        final int _columnIndexOfGoodsId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "goodsId");
        final int _columnIndexOfPurchaseData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseData");
        final int _columnIndexOfPurchaseSign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseSign");
        final int _columnIndexOfPurchaseAmount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseAmount");
        final int _columnIndexOfPurchaseCurrency = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseCurrency");
        final InGameOrder _result;
        // Only the first row is read; if more rows shared the id, the rest would be ignored.
        if (_stmt.step()) {
          final String _tmpPlatformOrderId;
          if (_stmt.isNull(_columnIndexOfPlatformOrderId)) {
            _tmpPlatformOrderId = null;
          } else {
            _tmpPlatformOrderId = _stmt.getText(_columnIndexOfPlatformOrderId);
          }
          final String _tmpGoodsId;
          if (_stmt.isNull(_columnIndexOfGoodsId)) {
            _tmpGoodsId = null;
          } else {
            _tmpGoodsId = _stmt.getText(_columnIndexOfGoodsId);
          }
          final String _tmpPurchaseData;
          if (_stmt.isNull(_columnIndexOfPurchaseData)) {
            _tmpPurchaseData = null;
          } else {
            _tmpPurchaseData = _stmt.getText(_columnIndexOfPurchaseData);
          }
          final String _tmpPurchaseSign;
          if (_stmt.isNull(_columnIndexOfPurchaseSign)) {
            _tmpPurchaseSign = null;
          } else {
            _tmpPurchaseSign = _stmt.getText(_columnIndexOfPurchaseSign);
          }
          final int _tmpPurchaseAmount;
          _tmpPurchaseAmount = (int) (_stmt.getLong(_columnIndexOfPurchaseAmount));
          final String _tmpPurchaseCurrency;
          if (_stmt.isNull(_columnIndexOfPurchaseCurrency)) {
            _tmpPurchaseCurrency = null;
          } else {
            _tmpPurchaseCurrency = _stmt.getText(_columnIndexOfPurchaseCurrency);
          }
          _result = new InGameOrder(_tmpPlatformOrderId,_tmpGoodsId,_tmpPurchaseData,_tmpPurchaseSign,_tmpPurchaseAmount,_tmpPurchaseCurrency);
        } else {
          // No matching row gives null rather than an exception, so callers must check the result.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps straight to text or an integer.
    return Collections.emptyList();
  }
}
