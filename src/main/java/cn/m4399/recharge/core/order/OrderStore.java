package cn.m4399.recharge.core.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.config.SdkContext;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.model.OrderState;
import cn.m4399.recharge.utils.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地充值订单记录。Each row holds HistoryOrder.toArray() and is read back through its
 * 12-argument constructor; the records shown are the current user's.
 */
public class OrderStore {
    private static final String TABLE = "pay_order";
    /**
     * Index i here is cursor column i in query. The insert statement lists the same names in the
     * same order as HistoryOrder.toArray().
     */
    private static final String[] COLUMNS = {"uid", "uname", "gname", "gunion", "server", "ctype",
            "mark", "money", "subject", "ptime", "porder", "state"};

    /**
     * Created lazily from the app context, not from an activity.
     */
    private static OrderStore instance;

    private final DbHelper dbHelper;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last loaded list. It is empty until the first loadRecords finishes and is replaced only on
     * the main thread.
     */
    private HistoryOrder[] records = new HistoryOrder[0];

    private OrderStore(Context context) {
        dbHelper = new DbHelper(context);
    }

    /**
     * Synchronized so two threads cannot create two helpers over one database file.
     */
    public static synchronized OrderStore getInstance() {
        if (instance == null) {
            instance = new OrderStore(SdkContext.getInstance().getAppContext());
        }
        return instance;
    }

    /**
     * Reads the current user's records, newest first, off the main thread; the listener hears a
     * tick when reading starts and the count when done, both on the main thread.
     */
    public void loadRecords(final OrderListener listener) {
        // The uid is read before the thread starts, so a user change during the read does not
        // change which rows are read.
        final String uid = SdkContext.getInstance().getUserInfo().getUid();
        // Runs on the calling thread, which is the main thread only when loadRecords is called
        // from there.
        listener.onProgressTick();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HistoryOrder[] loaded = query(uid);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned before the listener hears the count, so the listener can
                        // already read getRecords.
                        records = loaded;
                        listener.onRecordsLoaded(loaded.length);
                    }
                });
            }
        }).start();
    }

    public HistoryOrder[] getRecords() {
        return records;
    }

    public void addRecord(HistoryOrder order) {
        Logger.log("Add order record: %s", order);
        // The write runs on the calling thread. Values bind as parameters, in toArray order.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("INSERT INTO " + TABLE + " (uid, uname, gname, gunion, server, ctype, mark, money, subject,"
                + " ptime, porder, state) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", order.toArray());
    }

    /**
     * The record of this order number takes the state the SDK has learned.
     */
    public void updateState(String porder, OrderState state) {
        Logger.log("Update order record: %s, %s", porder, state);
        // Every row with this order number changes; an unknown number changes nothing.
        dbHelper.getWritableDatabase().execSQL("UPDATE " + TABLE + " SET state = ? WHERE porder = ?",
                new Object[]{state.getCode(), porder});
    }

    private HistoryOrder[] query(String uid) {
        List<HistoryOrder> list = new ArrayList<HistoryOrder>();
        Cursor cursor = null;
        try {
            cursor = dbHelper.getReadableDatabase().query(TABLE, COLUMNS, "uid = ?", new String[]{uid},
                    null, null, "_id DESC");
            while (cursor.moveToNext()) {
                list.add(new HistoryOrder(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                        cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
                        cursor.getInt(11)));
            }
        } finally {
            // The cursor is still null if the query itself threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list.toArray(new HistoryOrder[list.size()]);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1. onUpgrade is empty, so raising the version leaves the existing table as
            // it is.
            super(context, "m4399_rec_order.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, uname TEXT,"
                    + " gname TEXT, gunion TEXT, server TEXT, ctype TEXT, mark TEXT, money TEXT, subject TEXT,"
                    + " ptime TEXT, porder TEXT, state INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
