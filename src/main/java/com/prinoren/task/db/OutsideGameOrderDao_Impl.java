/*
 * Stores and reads OutsideGameOrder rows in SQLite through Room, with three text fields per
 * entity: goodsId, purchaseData and purchaseSign. The constructor builds an insert adapter and a
 * delete adapter over the shared RoomDatabase. Every public method runs its work through
 * DBUtil.performBlocking, with writes in a transaction and reads read-only without one. Rows are
 * found and deleted by purchaseSign and listed by goodsId. Each query maps rows to entities by
 * column name and closes its statement in a finally block.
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
public final class OutsideGameOrderDao_Impl implements OutsideGameOrderDao {
  // Database that every method passes to DBUtil.performBlocking to get a connection for its work.
  private final RoomDatabase __db;

  // Built once in the constructor; its three bind indexes follow the column order of its insert
  // query.
  private final EntityInsertAdapter<OutsideGameOrder> __insertAdapterOfOutsideGameOrder;

  // Reused for every delete call and keyed on purchaseSign, not goodsId.
  private final EntityDeleteOrUpdateAdapter<OutsideGameOrder> __deleteAdapterOfOutsideGameOrder;

  public OutsideGameOrderDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfOutsideGameOrder = new EntityInsertAdapter<OutsideGameOrder>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT turns a constraint conflict into an exception rather than replacing the stored
        // row.
        return "INSERT OR ABORT INTO `OutsideGameOrder` (`goodsId`,`purchaseData`,`purchaseSign`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final OutsideGameOrder entity) {
        // Each string goes in as SQL NULL when absent, since bindText needs a non-null value.
        if (entity.getGoodsId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getGoodsId());
        }
        if (entity.getPurchaseData() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getPurchaseData());
        }
        if (entity.getPurchaseSign() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getPurchaseSign());
        }
      }
    };
    this.__deleteAdapterOfOutsideGameOrder = new EntityDeleteOrUpdateAdapter<OutsideGameOrder>() {
      @Override
      @NonNull
      protected String createQuery() {
        // Only purchaseSign picks the row, so the entity's goodsId and purchaseData do not affect
        // which row is removed.
        return "DELETE FROM `OutsideGameOrder` WHERE `purchaseSign` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final OutsideGameOrder entity) {
        // A null purchaseSign binds NULL, and "= NULL" is never true in SQL, so no row is deleted.
        if (entity.getPurchaseSign() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getPurchaseSign());
        }
      }
    };
  }

  @Override
  public void insertAll(final OutsideGameOrder... outsideGameOrders) {
    // Not read-only and inside a transaction, so all entities of one insertAll call are written
    // together; null is returned only because the block must yield a value.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfOutsideGameOrder.insert(_connection, outsideGameOrders);
      return null;
    });
  }

  @Override
  public void delete(final OutsideGameOrder outsideGameOrder) {
    // Deleting an entity whose purchaseSign matches no row changes nothing.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfOutsideGameOrder.handle(_connection, outsideGameOrder);
      return null;
    });
  }

  @Override
  public List<OutsideGameOrder> getAll() {
    // SQLite compares table names without regard to case, so this reads the table the adapters
    // call OutsideGameOrder.
    final String _sql = "SELECT * FROM outsideGameOrder";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Lookup by name keeps the mapping right whatever column order SELECT * returns, and
        // throws if a column is missing.
        final int _columnIndexOfGoodsId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "goodsId");
        final int _columnIndexOfPurchaseData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseData");
        final int _columnIndexOfPurchaseSign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseSign");
        // An empty table gives an empty list, not null.
        final List<OutsideGameOrder> _result = new ArrayList<OutsideGameOrder>();
        while (_stmt.step()) {
          final OutsideGameOrder _item;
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
          // Constructor arguments follow the entity's field order.
          _item = new OutsideGameOrder(_tmpGoodsId,_tmpPurchaseData,_tmpPurchaseSign);
          _result.add(_item);
        }
        return _result;
      } finally {
        // The finally block closes the statement even when a lookup or step throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<OutsideGameOrder> loadAllByIds(final List<String> goodsIds) {
    final StringBuilder _stringBuilder = new StringBuilder();
    // One placeholder per id is appended, e.g. two ids give "IN (?,?)", and the ids are bound
    // below rather than written into the SQL.
    _stringBuilder.append("SELECT * FROM outsideGameOrder WHERE goodsId IN (");
    final int _inputSize = goodsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Indexes start at 1 and follow list order, so each id fills the placeholder in the same
        // position; a null id matches no row.
        int _argIndex = 1;
        for (String _item : goodsIds) {
          if (_item == null) {
            _stmt.bindNull(_argIndex);
          } else {
            _stmt.bindText(_argIndex, _item);
          }
          _argIndex++;
        }
        final int _columnIndexOfGoodsId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "goodsId");
        final int _columnIndexOfPurchaseData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseData");
        final int _columnIndexOfPurchaseSign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseSign");
        // Repeated ids in goodsIds do not repeat rows, since IN only tests membership, and rows
        // come back in the order SQLite returns them.
        final List<OutsideGameOrder> _result = new ArrayList<OutsideGameOrder>();
        while (_stmt.step()) {
          final OutsideGameOrder _item_1;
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
          _item_1 = new OutsideGameOrder(_tmpGoodsId,_tmpPurchaseData,_tmpPurchaseSign);
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public OutsideGameOrder findByOrderId(final String purchaseSign) {
    // The lookup key is purchaseSign, the same column the delete adapter matches; the
    // parenthesised placeholder acts as a plain value.
    final String _sql = "SELECT * FROM outsideGameOrder WHERE purchaseSign = (?)";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null purchaseSign binds NULL, which never compares equal, so the method then returns
        // null.
        if (purchaseSign == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, purchaseSign);
        }
        final int _columnIndexOfGoodsId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "goodsId");
        final int _columnIndexOfPurchaseData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseData");
        final int _columnIndexOfPurchaseSign = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "purchaseSign");
        final OutsideGameOrder _result;
        // Only the first matching row becomes the result; later rows with the same purchaseSign
        // are ignored.
        if (_stmt.step()) {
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
          _result = new OutsideGameOrder(_tmpGoodsId,_tmpPurchaseData,_tmpPurchaseSign);
        } else {
          // No match yields null, so callers must check the result before use.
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
    // No type converters are needed, since all three columns map directly to text.
    return Collections.emptyList();
  }
}
