/*
 * Creates and opens the local SQLite database "myDB" at version 1, holding three tables. company
 * holds shops, tovar holds products with prices, discounts and dates, and images holds file paths
 * per product and position. The schema is built only in onCreate, which SQLiteOpenHelper runs when
 * the database file does not exist yet.
 */
package shopping.greencode.com.guide.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    String LOG_TAG = "tag";

    public DBHelper(Context context) {
        // Null selects the default cursor factory; the version number given here decides whether
        // onUpgrade is called.
        super(context, "myDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table has its own autoincrement id, separate from id_company or id_tovar. images
        // refers to a product only through a matching id_tovar value, with no foreign key. SQLite
        // gives the date-declared columns NUMERIC affinity, so they keep whatever text or number
        // is written.
        Log.d(LOG_TAG, "--- onCreate database ---");
        // создаем таблицу компаний
        db.execSQL("create table company ("
                + "id integer primary key autoincrement,"
                + "id_company text,"
                + "name text,"
                + "address text,"
                + "city text,"
                + "distanse double,"
                + "icon text" + ");");

        // создаем таблицу товаров
        db.execSQL("create table tovar ("
                + "id integer primary key autoincrement,"
                + "id_tovar integer,"
                + "name text,"
                + "dist double,"
                + "category_name text,"
                + "company_name text,"
                + "category_id integer,"
                + "company_id integer,"
                + "view integer,"
                + "price double,"
                + "discount double,"
                + "params text," // параметры
                + "data_end date,"
                + "time_start date,"
                + "time_end date,"
                + "data_mod date" + ");");

        // создаем таблицу путей
        db.execSQL("create table images ("
                + "id integer primary key autoincrement,"
                + "position integer,"
                + "id_tovar integer,"
                + "path text" + ");");

    }

    /**
     * Called only when the constructor's version is raised above the stored one, so with 1 fixed
     * there it does not run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
