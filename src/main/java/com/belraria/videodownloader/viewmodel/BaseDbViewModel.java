/*
 * Gives view models one shared access point to the xUtils database held in DbHelper.db, with raw
 * SQL execution, queries that map rows onto objects, paging, single integer reads, quote escaping
 * for SQL literals and entity saving. The query helpers get a cursor from execQuery, read it and
 * close it themselves. findAll and findFirst copy each row into a new instance through reflection,
 * matching public fields to columns by name. Most methods catch and log exceptions and return
 * null, an empty list or 0 rather than throwing, so callers cannot tell an empty result from a
 * failed one.
 */
package com.belraria.videodownloader.viewmodel;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.belraria.videodownloader.utils.DbHelper;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.ex.DbException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BaseDbViewModel
{
    /**
     * Rows per page used by limit, so page n starts at row (n - 1) * 50.
     */
    public static final int PAGE_SIZE = 50;
    public static final String TAG = "BaseDbViewModel";
    
    /**
     * Static pass-through to DbHelper.getList; the element type of the returned list is not
     * checked here.
     */
    public static List<?> getList(Class<?> tableClass, String strWhere, boolean distinct)
    {
        return DbHelper.getList(tableClass,strWhere,distinct);
    }
    
    /**
     * Runs the statement without bind arguments; any exception is logged together with the SQL
     * text and swallowed, so the caller never learns that the statement failed.
     */
    public void execNonQuery(String sql)
    {
        try
        {
            DbHelper.db.execNonQuery(sql);
        }
        catch (Exception e)
        {
            Log.e(TAG,"执行SQL出错:"+sql);
            e.printStackTrace();
        }
    }
    
    /**
     * With params null the SQL runs as written. Otherwise each element is bound through
     * toString(), so a null element throws NullPointerException. Only DbException is caught here, so that
     * exception reaches the caller.
     */
    public void execNonQuery(String sql, Object[] params)
    {
        try
        {
            if (params != null)
            {
                // every parameter is bound as a string key/value pair
                SqlInfo sqlInfo = new SqlInfo();
                sqlInfo.setSql(sql);
                for (int i = 0; i < params.length; i++)
                {
                    // Key and value are both the element's string form, added in array order, so
                    // params {5, "a"} bind '5' to the first ? and 'a' to the second.
                    sqlInfo.addBindArg(new KeyValue(params[i].toString(), params[i].toString()));
                }
                DbHelper.db.execNonQuery(sqlInfo);
            }
            else
            {
                DbHelper.db.execNonQuery(sql);
            }
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns an open cursor that the caller must close, or null when the query throws.
     */
    public Cursor execQuery(String sql)
    {
        try
        {
            return DbHelper.db.execQuery(sql);
        }
        catch (Exception e)
        {
            Log.e(TAG,"执行SQL出错:"+sql);
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns one object per row that could be built, or an empty list when the query fails or
     * matches nothing; the type parameter is unchecked, so cls must really be T.
     */
    public <T> ArrayList<T> findAll(String sql, Class cls)
    {
        ArrayList<T> alResult = new ArrayList<T>();
        Cursor cursor = execQuery(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                try
                {
                    // Needs a public no-argument constructor; if this line or anything not caught
                    // further down throws, that row is dropped and the loop goes on with the next
                    // row.
                    T dataItem = (T)cls.newInstance();
                    // Only public fields are filled, each from the column with the same name; a
                    // field with no matching column keeps its default value.
                    Field[] fields = cls.getFields();
                    for (Field field : fields)
                    {
                        int index = cursor.getColumnIndex(field.getName());
                        if (index != -1)
                        {
                            Object value = null;
                            int type = cursor.getType(index);
                            // INTEGER columns are read with getInt, so a long field receives an
                            // int-sized value; field.set widens the Integer to long or the Float
                            // to double where the field needs it.
                            if (type == Cursor.FIELD_TYPE_INTEGER)
                            {
                                value = cursor.getInt(index);
                            }
                            else if (type == Cursor.FIELD_TYPE_FLOAT)
                            {
                                value = cursor.getFloat(index);
                            }
                            else if (type == Cursor.FIELD_TYPE_BLOB)
                            {
                            }
                            else
                            {
                                if (type == Cursor.FIELD_TYPE_STRING)
                                {
                                    value = cursor.getString(index);
                                }
                            }
                            // BLOB and NULL columns leave value null; setting null into a
                            // primitive field or a mismatched type, such as an Integer into a
                            // String field, throws and is only logged, so the field keeps its
                            // default and the row is still added.
                            try
                            {
                                field.set(dataItem, value);
                            }
                            catch (Exception e)
                            {
                                Log.i("Error", field.getName()+"value:"+value);
                                e.printStackTrace();
                            }
                            
                        }
                        
                    }
                    alResult.add(dataItem);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Closed only after every row has been read; the objects built from it do not depend
            // on the cursor.
            cursor.close();
        }
        return alResult;
    }
    
    /**
     * Maps rows the same way as findAll but returns the first row that can be built, or null when
     * the query fails or no row can be built.
     */
    public <T> T findFirst(String sql, Class cls)
    {
        Cursor cursor = execQuery(sql);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                try
                {
                    T dataItem = (T)cls.newInstance();
                    Field[] fields = cls.getFields();
                    for (Field field : fields)
                    {
                        int index = cursor.getColumnIndex(field.getName());
                        if (index != -1)
                        {
                            Object value = null;
                            int type = cursor.getType(index);
                            if (type == Cursor.FIELD_TYPE_INTEGER)
                            {
                                value = cursor.getInt(index);
                            }
                            else if (type == Cursor.FIELD_TYPE_FLOAT)
                            {
                                value = cursor.getFloat(index);
                            }
                            else if (type == Cursor.FIELD_TYPE_BLOB)
                            {
                            }
                            else if (type == Cursor.FIELD_TYPE_STRING)
                            {
                                value = cursor.getString(index);
                            }
                            try
                            {
                                field.set(dataItem, value);
                            }
                            catch (Exception e)
                            {
                                Log.i("Error", field.getName()+"value:"+value);
                                e.printStackTrace();
                            }
                            
                        }
                        
                    }
                    // Closed here because returning skips the close after the loop.
                    cursor.close();
                    return dataItem;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return null;
    }
    
    /**
     * Builds a paging clause for appending to SQL: page 1 gives " limit 50 offset 0 " and page 3
     * gives " limit 50 offset 100 ".
     */
    public String limit(int pageNumber)
    {
        return String.format(" limit %d offset %d ", PAGE_SIZE, (pageNumber - 1) * PAGE_SIZE);
    }
    
    /**
     * Reads column 0 of the first row; returns 0 when the query fails or returns no rows, while
     * DbViewModel.getSingleIntValue returns -1 in those cases.
     */
    public int queryIntValue(String sql)
    {
        int iResult = 0;
        Cursor cursor = execQuery(sql);
        if (cursor != null)
        {
            
            if (cursor.moveToNext())
            {
                iResult = cursor.getInt(0);
            }
            cursor.close();
        }
        return iResult;
    }
    
    /**
     * Doubles single quotes so that text can sit inside a quoted SQL literal, for example it's
     * becomes it''s; null or empty input gives "".
     */
    public String replaceSingleQuote(String szData)
    {
        if (TextUtils.isEmpty(szData))
        {
            return "";
        }
        return szData.replace("'", "''");
    }
    
    /**
     * Errors from the library are logged and swallowed, so a failed save is not reported.
     */
    public void saveOrUpdate(Object entity)
    {
        try
        {
            DbHelper.db.saveOrUpdate(entity);
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
    }

}
