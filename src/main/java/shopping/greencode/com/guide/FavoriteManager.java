/*
 * Keeps favorite companies and goods in the SQLite tables "company", "tovar" and "images" through
 * DBHelper, and downloads their pictures into a "favorite" folder on external storage. Each method
 * opens its own database handle and closes it before returning. Adding a good inserts its row,
 * then for each image URL starts a DownloadFileT task and inserts an "images" row whose path is
 * the same name the task writes. Deleting a good reads those rows to find the files to remove.
 * Company pictures go through DownloadFileC. Parameter groups are stored as JSON text by
 * getJSONFromParam and read back by getParamFromJSON.
 */
package shopping.greencode.com.guide;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import shopping.greencode.com.guide.databases.DBHelper;
import shopping.greencode.com.guide.items.ICompany;
import shopping.greencode.com.guide.items.IImage;
import shopping.greencode.com.guide.items.IItems;
import shopping.greencode.com.guide.items.IParam;

public class FavoriteManager {
    Context context;
    DBHelper dbHelper;
    /**
     * Id of the good most recently passed to addItems.
     */
    long itemId;

    public FavoriteManager(Context _context){
        context = _context;
        dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();
    }

    /**
     * The stored path is built from position and id: position 2 of good 15 gives "item_2_15.jpg",
     * the same name DownloadFileT writes, so deleteItems can find the file.
     */
    public void addImage(Long itemId, String url, int position){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("position", position);
        cv.put("path", "item_"+position+"_"+itemId+".jpg");
        cv.put("id_tovar", itemId);
        db.insert("images",null,cv);
        db.close();
    }

    public IImage[] getImage(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("images",null,null,null,null,null,null);
        // The array is sized from the row count, so an empty table yields an empty array, not
        // null.
        IImage[] items = new IImage[c.getCount()];
        int k = 0;
        if(c.moveToFirst()){
            int idColIndex = c.getColumnIndex("id");
            int id_tovarColIndex = c.getColumnIndex("id_tovar");
            int pathColIndex = c.getColumnIndex("path");
            int positionColIndex = c.getColumnIndex("position");
            do{
                // Appending "" turns a null path into the text "null" rather than a null
                // reference.
                items[k] = new IImage(c.getInt(idColIndex),c.getInt(id_tovarColIndex), c.getString(pathColIndex)+"", c.getInt(positionColIndex));
                k++;
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return items;
    }

    public void addCompany(ICompany item){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id_company", item.id);
        cv.put("name", item.name);
        cv.put("icon", item.image_url);
        cv.put("address", item.address);
        cv.put("city", item.city);
        db.insert("company",null,cv);
        // The download runs asynchronously, so the picture file may not exist yet when this method
        // returns; it is named from item.id.
        new DownloadFileC(item.id).execute(item.image_url);
        db.close();
    }
    public void addItems(IItems item){
        itemId = item.id;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id_tovar", item.id);
        cv.put("name", item.name);
        cv.put("category_name", item.category);
        cv.put("company_name", item.company);
        cv.put("category_id", item.categoryId);
        cv.put("company_id", item.companyId);

        cv.put("view", item.views);
        cv.put("dist", item.dist);
        cv.put("price", item.price);
        cv.put("discount", item.discount);
        cv.put("params", getJSONFromParam(item.params));
        cv.put("time_start", item.time_start);
        cv.put("data_end", item.dateEnd);
        cv.put("time_end", item.time_end);
        cv.put("data_mod", item.data_mod);
        db.insert("tovar",null,cv);
        // Each URL's index becomes its position: with two URLs for good 7 the files are
        // item_0_7.jpg and item_1_7.jpg, each with a matching "images" row. item.image_url must
        // not be null.
        for (int i=0; i<=item.image_url.length-1; i++) {
            new DownloadFileT(itemId, i).execute(item.image_url[i]);
            addImage(itemId, item.image_url[i], i);
        }
        db.close();
    }

    /**
     *  Получить параметры
     * @param json  JSON с параметрами
     * @return null или массив IParam[], где getParam(q)[0] - имя и [1] - его значение
     */
    public static IParam[] getParamFromJSON(String json){
        IParam[] params;
        try {
            // Any failure, such as a missing "type_name" or "params" key, makes the whole result
            // null instead of a partly filled array.
            JSONArray ja = new JSONArray(json);
            int length = ja.length();
            params = new IParam[length];
            for (int i = 0; length > i; i++) {
                JSONObject j = ja.getJSONObject(i);
                params[i] = new IParam(j.getString("type_name"));
                JSONArray arr = j.getJSONArray("params");
                int len = arr.length();
                for (int q = 0; len > q; q++) {
                    JSONObject jp = arr.getJSONObject(q);
                    params[i].addParam(jp.getString("name"), jp.getString("value"));
                }
            }
        } catch (Exception e) {
            params = null;
        }
        return params;
    }
    /**
     * Inverse of getParamFromJSON. A group "Size" holding the pair ("Color", "Red") becomes
     * [{"type_name":"Size","params":[{"name":"Color","value":"Red"}]}]. A null or empty array
     * gives "[]", and a JSON error gives null.
     */
    public static String getJSONFromParam(IParam[] param){
        String s;
        if(param == null){
            s = "[]";
        }else{
            if(param.length == 0){
                s = "[]";
            }else{
                s = null;
                try{
                    JSONArray ja = new JSONArray();
                    for(int i=0; param.length > i; i++){
                        JSONObject j = new JSONObject();
                        j.put("type_name", param[i].getName());
                        JSONArray jps = new JSONArray();
                        for(int q=0; param[i].getCountParam()>q; q++){
                            JSONObject jp = new JSONObject();
                            jp.put("name", param[i].getParam(q)[0]);
                            jp.put("value", param[i].getParam(q)[1]);
                            jps.put(jp);
                        }
                        j.put("params", jps);
                        ja.put(j);
                    }
                    s = ja.toString();
                }catch (Exception ignored){}
            }
        }
        return s;
    }

    public void deleteCompany(Context context, Long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every company row with this id, then the picture DownloadFileC saved under the
        // same id; a missing file is simply skipped.
        db.execSQL("delete from company where id_company = " + id);
        File file = new File(Environment.getExternalStorageDirectory() + "/favorite/company" + id + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        db.close();
    }

    public void deleteItems(Long id){
        // The pictures' names are the paths addImage stored for this good.
        IImage[] images = getImage();
        // getImage runs first because it opens and closes its own handle; the paths it returned
        // are still needed after the good's row is gone.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from tovar where id_tovar = "+id);

        for (IImage image : images) {
            File file = new File(Environment.getExternalStorageDirectory()+"/favorite/"+image.path);
            // Only files of this good are deleted; the int id_tovar is compared with the unboxed
            // Long id.
            if(image.id_tovar == id && file.exists()){
                file.delete();
            }
        }
        // The image rows are removed last, after their paths have been used to delete the files.
        db.delete("images", "id_tovar = ?", new String[]{"" + id});
        db.close();
    }

    public ICompany[] getDBC(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("company",null,null,null,null,null,null);
        ICompany[] items = new ICompany[c.getCount()];
        int k = 0;
        if(c.moveToFirst()){
            int idColIndex = c.getColumnIndex("id_company");
            int nameColIndex = c.getColumnIndex("name");
            int iconColIndex = c.getColumnIndex("icon");
            int addressColIndex = c.getColumnIndex("address");
            int cityColIndex = c.getColumnIndex("city");
            int distanseColIndex = c.getColumnIndex("distanse");
            do{
                // Null text columns become the string "null" through the appended "".
                items[k] = new ICompany(c.getLong(idColIndex), c.getString(nameColIndex)+"", c.getString(iconColIndex)+"", c.getString(addressColIndex)+""
                , c.getString(cityColIndex)+"", c.getDouble(distanseColIndex));
                k++;
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return items;
    }

    public IItems[] getDBT(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("tovar",null,null,null,null,null,null);
        IItems[] items = new IItems[c.getCount()];
        int k = 0;
        if(c.moveToFirst()){
            int idColIndex = c.getColumnIndex("id");
            int id_tovarColIndex = c.getColumnIndex("id_tovar");
            int nameColIndex = c.getColumnIndex("name");
            int distColIndex = c.getColumnIndex("dist");
            int category_nameColIndex = c.getColumnIndex("category_name");
            int company_nameColIndex = c.getColumnIndex("company_name");
            int category_idColIndex = c.getColumnIndex("category_id");
            int company_idColIndex = c.getColumnIndex("company_id");
            int viewColIndex = c.getColumnIndex("view");
            int priceColIndex = c.getColumnIndex("price");
            int discountColIndex = c.getColumnIndex("discount");
            int paramsColIndex = c.getColumnIndex("params");
            int data_endColIndex = c.getColumnIndex("data_end");
            int time_startColIndex = c.getColumnIndex("time_start");
            int time_endColIndex = c.getColumnIndex("time_end");
            int data_modColIndex = c.getColumnIndex("data_mod");
            do {
                // Params are passed on as the raw JSON text stored by addItems.
                items[k] = new IItems(c.getInt(id_tovarColIndex), c.getInt(company_idColIndex), c.getInt(category_idColIndex), c.getString(nameColIndex)
                , c.getDouble(priceColIndex), c.getDouble(discountColIndex), c.getString(category_nameColIndex), c.getString(company_nameColIndex), c.getDouble(distColIndex)
                        , c.getInt(viewColIndex), c.getString(paramsColIndex), c.getString(data_endColIndex), c.getString(time_startColIndex), c.getString(time_endColIndex), c.getString(data_modColIndex));
                k++;
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return items;
    }

    /**
     * If no row matches, the empty IItems from the no-argument constructor is returned; if several
     * match, the last one read wins.
     */
    public IItems getDBTbyId(long itemId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select * from tovar where id_tovar = "+itemId,null);
        IItems items = new IItems();
        if(c.moveToFirst()){
            int idColIndex = c.getColumnIndex("id");
            int id_tovarColIndex = c.getColumnIndex("id_tovar");
            int nameColIndex = c.getColumnIndex("name");
            int distColIndex = c.getColumnIndex("dist");
            int category_nameColIndex = c.getColumnIndex("category_name");
            int company_nameColIndex = c.getColumnIndex("company_name");
            int category_idColIndex = c.getColumnIndex("category_id");
            int company_idColIndex = c.getColumnIndex("company_id");
            int viewColIndex = c.getColumnIndex("view");
            int priceColIndex = c.getColumnIndex("price");
            int discountColIndex = c.getColumnIndex("discount");
            int paramsColIndex = c.getColumnIndex("params");
            int data_endColIndex = c.getColumnIndex("data_end");
            int time_startColIndex = c.getColumnIndex("time_start");
            int time_endColIndex = c.getColumnIndex("time_end");
            int data_modColIndex = c.getColumnIndex("data_mod");
            do {
                items = new IItems(c.getInt(id_tovarColIndex), c.getInt(company_idColIndex), c.getInt(category_idColIndex), c.getString(nameColIndex)
                        , c.getDouble(priceColIndex), c.getDouble(discountColIndex), c.getString(category_nameColIndex), c.getString(company_nameColIndex), c.getDouble(distColIndex)
                        , c.getInt(viewColIndex), c.getString(paramsColIndex), c.getString(data_endColIndex), c.getString(time_startColIndex), c.getString(time_endColIndex), c.getString(data_modColIndex));
            }while(c.moveToNext());
        }
        c.close();
        db.close();
        return items;
    }

    /**
     * The row is found by the itemId argument, while id_tovar is rewritten from item.id, so the
     * stored id can change. Null fields are written as "0" through setValue.
     */
    public void updateDBTbyId(IItems item, long itemId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id_tovar", setValue(item.id));
        cv.put("name", setValue(item.name));
        cv.put("category_name", setValue(item.category));
        cv.put("company_name", setValue(item.company));
        cv.put("category_id", setValue(item.categoryId));
        cv.put("company_id", setValue(item.companyId));
        cv.put("view", setValue(item.views));
        cv.put("dist", setValue(item.dist));
        cv.put("price", setValue(item.price));
        cv.put("discount", setValue(item.discount));
        cv.put("params", getJSONFromParam(item.params));
        cv.put("time_start", setValue(item.dateDiscount));
        cv.put("data_end", setValue(item.dateEnd));
        cv.put("time_end", setValue(item.dateDiscount));
        cv.put("data_mod", setValue(item.data_mod));
        db.update("tovar",cv, "id_tovar = "+itemId, null);
        db.close();
    }
    /**
     * A null value becomes "0"; anything else becomes its string form, for example 12.5 becomes
     * "12.5".
     */
    String setValue(Object value){
        return value==null?"0":value+"";
    }

    /**
     * Downloads the first URL given to execute into favorite/company<id>.jpg, showing a horizontal
     * progress dialog created in the constructor.
     */
    class DownloadFileC extends AsyncTask<String, Integer, Long> {
        ProgressDialog mProgressDialog;
        String strFolderName;
        String downloadFolder="favorite";
        long itemId;

        DownloadFileC(long _itemId){
            mProgressDialog = new ProgressDialog(context);
            itemId = _itemId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setMessage("Downloading");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }

        @Override
        protected Long doInBackground(String... aurl) {
            int count;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                // The connection is only used to read the content length; the bytes come from a
                // second stream opened by url.openStream.
                conexion.connect();

                // itemId is the company's id, captured when the task was created.
                String targetFileName="company"+itemId+".jpg";
                int lenghtOfFile = conexion.getContentLength();
                String PATH = Environment.getExternalStorageDirectory() + "/" + downloadFolder + "/";
                File folder = new File(PATH);
                // mkdir creates only this last folder level, inside the external storage
                // directory.
                if (!folder.exists()) {
                    folder.mkdir();//If there is no folder it will be created.
                }
                // try-with-resources closes both streams even if the copy stops midway. Any
                // exception is swallowed, and a partly written file stays on disk.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(PATH + targetFileName)) {

                    byte data[] = new byte[1024];
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Percent of the reported length: 512 of 2048 bytes gives 25. total is a long,
                        // so total * 100 does not overflow int for large files. An unknown length (-1)
                        // or 0 shows no progress.
                        if (lenghtOfFile > 0) publishProgress((int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            } catch (Exception e) {}



            // The result is always null; onPostExecute does not use it.
            return null;
        }
        protected void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);

            // The toast is shown when progress reaches exactly the maximum of 100; the dialog is
            // dismissed then, or at the latest when the task ends.
            if (mProgressDialog.getProgress() == mProgressDialog.getMax()) {
                mProgressDialog.dismiss();
                Toast.makeText(context, "File Downloaded", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPostExecute(Long result) {
            // Dismissing here covers downloads that failed or never reached 100 percent.
            mProgressDialog.dismiss();
        }
    }
    /**
     * Same download as DownloadFileC, but the file is named item_<position>_<itemId>.jpg to match
     * the path addImage stores, and no toast is shown.
     */
    class DownloadFileT extends AsyncTask<String, Integer, Long> {
        ProgressDialog mProgressDialog;
        String strFolderName;
        String downloadFolder="favorite";
        Long itemId;
        int position;
        public DownloadFileT(long _itemId, int _position){
            this.mProgressDialog = new ProgressDialog(context);
            position = _position;
            itemId = _itemId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.setMessage("Загрузка");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.show();
        }

        @Override
        protected Long doInBackground(String... aurl) {
            int count;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                //this will be useful to display download percentage
                //might be -1: server did not report the length
                String targetFileName="item_"+position+"_"+itemId+".jpg";
                int lenghtOfFile = conexion.getContentLength();
                String PATH = Environment.getExternalStorageDirectory() + "/" + downloadFolder + "/";
                File folder = new File(PATH);
                if (!folder.exists()) {
                    folder.mkdir();//If there is no folder it will be created.
                }
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(PATH + targetFileName)) {

                    byte data[] = new byte[1024];
                    long total = 0;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // Same percentage as in DownloadFileC: 256 of 1024 bytes gives 25, and an
                        // unknown or zero length publishes nothing.
                        if (lenghtOfFile > 0) publishProgress((int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            } catch (Exception e) {}



            return null;
        }
        protected void onProgressUpdate(Integer... progress) {
            mProgressDialog.setProgress(progress[0]);

            // At exactly 100 the dialog is dismissed early; otherwise onPostExecute dismisses it.
            if (mProgressDialog.getProgress() == mProgressDialog.getMax()) {
                mProgressDialog.dismiss();

            }
        }
        @Override
        protected void onPostExecute(Long result) {
            mProgressDialog.dismiss();
        }
    }
}
