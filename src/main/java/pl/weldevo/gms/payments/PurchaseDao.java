/*
 * Stores Billing Library Purchase objects in purchase_table as rows of an integer id and a data
 * column holding the purchase as JSON. One PurchaseConverter serializes on the write path and in
 * findByPurchase, and parses on both read paths. insert binds an id of 0 through nullif, so it is
 * written as NULL, while any other id is written as given and a conflicting row is replaced.
 * getPurchases reads every row, findByPurchase looks up one row by its exact JSON text, deleteAll
 * clears the table, and replaceAll hands this DAO to PurchaseStore's default implementation.
 */
package pl.weldevo.gms.payments;

import android.database.Cursor;

import androidx.room.l;
import androidx.room.m;
import androidx.room.p;
import androidx.room.t;

import com.android.billingclient.api.Purchase;

import e.s;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PurchaseDao implements PurchaseStore {
    private final l database;
    private final androidx.room.e_2<PurchaseEntity> insertionAdapter;
    /**
     * Built once and reused by every deleteAll call to run the unconditional delete.
     */
    private final t clearStatement;
    /**
     * Sharing one converter means the JSON stored by insert and the JSON searched for by
     * findByPurchase come from the same conversion, so exact text matching can find stored rows.
     */
    private final PurchaseConverter converter = new PurchaseConverter();

    public PurchaseDao(l database) {

        this.database = database;
        this.insertionAdapter = new androidx.room.e_2<PurchaseEntity>(database) {
            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `purchase_table` (`id`,`data`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void g(c.o.a.f_2 statement, PurchaseEntity entity) {
                // Parameters are 1-based and follow the placeholder order: 1 is id, 2 is data.
                statement.C(1, entity.getId());

                String data = converter.toJson(entity.getPurchase());
                // A null JSON result takes a separate binding branch instead of passing a null
                // string as text.
                if (data == null) {
                    statement.r(2);
                } else {
                    statement.j(2, data);
                }
            }
        };
        new androidx.room.d_2<PurchaseEntity>(database) {
            @Override
            public String d() {
                return "DELETE FROM `purchase_table` WHERE `id` = ?";
            }
        };
        this.clearStatement = new t(database) {
            @Override
            public String d() {
                return "DELETE FROM purchase_table";
            }
        };
        new t(database) {
            @Override
            public String d() {
                return "DELETE FROM purchase_table WHERE data = ?";
            }
        };
    }

    @Override
    public kotlinx.coroutines.z2.d_2<List<PurchaseEntity>> getPurchases() {
        final p _statement = p.d("SELECT * FROM purchase_table", 0);
        return androidx.room.a.a(database, false, new String[]{"purchase_table"}, new Callable<List<PurchaseEntity>>() {
            @Override
            public List<PurchaseEntity> call() throws Exception {
                final Cursor _cursor = androidx.room.x.c_2.c(database, _statement, false, null);
                try {
                    // Columns are located by name, so the loop does not depend on the column order
                    // SELECT * returns.
                    final int idIndex = androidx.room.x.b_2.b(_cursor, "id");
                    final int dataIndex = androidx.room.x.b_2.b(_cursor, "data");
                    // Sized from the row count; an empty table yields an empty list, not null.
                    final List<PurchaseEntity> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String json = _cursor.getString(dataIndex);
                        Purchase data = converter.fromJson(json);
                        final PurchaseEntity _item = new PurchaseEntity(data);
                        // The constructor takes only the purchase, so the stored id is copied on
                        // afterwards.
                        _item.setId(_cursor.getInt(idIndex));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed even when fromJson throws partway through the rows.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.n();
            }
        });
    }

    @Override
    public Object deleteAll(e.v.d_2<? super s> $completion) {
        return androidx.room.a.b(database, true, new Callable<s>() {
            @Override
            public s call() throws Exception {
                final c.o.a.f_2 _stmt = clearStatement.a();
                // The try/finally makes both closing calls run even if the delete throws, and the
                // statement is obtained before the try.
                database.c();
                try {
                    _stmt.l();
                    database.v();
                    return s.a;
                } finally {
                    database.g();
                    clearStatement.f(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object insert(PurchaseEntity entity, e.v.d_2<? super s> $completion) {
        return androidx.room.a.b(database, true, new Callable<s>() {
            @Override
            public s call() throws Exception {
                // Same try/finally pattern as deleteAll, so the closing call runs even if the
                // adapter throws.
                database.c();
                try {
                    insertionAdapter.h(entity);
                    database.v();
                    return s.a;
                } finally {
                    database.g();
                }
            }
        }, $completion);
    }

    @Override
    public Object replaceAll(Purchase[] purchases, e.v.d_2<? super s> completion) {
        return m.c(database, new e.y.b.l<e.v.d_2<? super s>, Object>() {
            @Override
            public Object k(e.v.d_2<? super s> continuation) {
                // Passes this DAO as the store, so the default implementation works through this
                // class's own methods.
                return PurchaseStore.DefaultImpls.replaceAll(PurchaseDao.this, purchases, continuation);
            }
        }, completion);
    }

    @Override
    public Object findByPurchase(Purchase purchase, e.v.d_2<? super PurchaseEntity> $completion) {
        // Matching is exact text equality on the serialized JSON, so a purchase is found only if
        // it serializes to exactly the stored string.
        final String sql = "SELECT * FROM purchase_table WHERE data = ?";
        final p _statement = p.d(sql, 1);

        String json = converter.toJson(purchase);
        if (json == null) {
            _statement.r(1);
        } else {
            _statement.j(1, json);
        }
        return androidx.room.a.b(database, false, new Callable<PurchaseEntity>() {
            @Override
            public PurchaseEntity call() throws Exception {
                final Cursor _cursor = androidx.room.x.c_2.c(database, _statement, false, null);
                try {
                    final int idIndex = androidx.room.x.b_2.b(_cursor, "id");
                    final int dataIndex = androidx.room.x.b_2.b(_cursor, "data");
                    final PurchaseEntity _result;
                    // Only the first matching row is read; further duplicates are ignored, and no
                    // match returns null.
                    if (_cursor.moveToFirst()) {
                        String json = _cursor.getString(dataIndex);
                        Purchase data = converter.fromJson(json);
                        _result = new PurchaseEntity(data);
                        _result.setId(_cursor.getInt(idIndex));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    // Unlike getPurchases, the statement is finished with here in the same finally
                    // as the cursor, after the single run.
                    _statement.n();
                }
            }
        }, $completion);
    }
}
