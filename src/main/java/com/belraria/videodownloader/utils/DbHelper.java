/*
 * Opens the app's xUtils database "base" and brings its schema up to date. initDb() must run
 * before any other method, because every other call uses the static db. It runs four one-time
 * steps in fixed order, and each step is marked done in the "db_init" SharedPreferences. Those
 * steps create the tables by saving and then deleting placeholder rows, and they add columns to
 * td_video_history with ALTER TABLE.
 */
package com.belraria.videodownloader.utils;

import android.content.Context;
import android.text.TextUtils;

import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.vo.ResolveFailModel;
import com.belraria.videodownloader.vo.SystemParamModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.util.List;

public class DbHelper {
    /**
     * Returns null when the query throws, so callers must handle both null and an empty list.
     */
    public static List<?> getList(Class<?> c, String szSortField, boolean bDesc) {
        List<?> result = null;
        try {
            result = db.selector(c).orderBy(szSortField, bDesc).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Stays null until initDb() runs, and stays null if getDb() throws.
     */
    public static DbManager db;

    public static void initDb() {

        DbManager.DaoConfig config = new DbManager.DaoConfig();
        String szDbName = "base";
        if (!TextUtils.isEmpty(szDbName)) {
            config.setDbName(szDbName);
        }
        try {
            db = x.getDb(config);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // One-time migrations, each guarded by its own flag
        String szFlag = "202009041011";
        // Saving and then deleting a placeholder row makes the library create the model's table,
        // which is left empty. This step has to come before the ALTER steps below, which need
        // td_video_history to exist.
        if (!isInited(szFlag)) {

            save(new SystemParamModel());
            VideoHistoryModel videoHistoryModel = new VideoHistoryModel();
            videoHistoryModel.history_id = "1111";
            save(videoHistoryModel);
            try {
                db.delete((videoHistoryModel));
            } catch (DbException e) {
                e.printStackTrace();
            }

            // Every exception is caught, so the flag is set even when a step failed. A failed
            // step, such as an ALTER on a column that already exists, is not tried again.
            setInited(szFlag);
        }

        szFlag = "202010210101";
        if (!isInited(szFlag)) {
            ResolveFailModel resolveFailModel = new ResolveFailModel();
            resolveFailModel.fail_id = "111";
            save(resolveFailModel);
            try {
                db.delete(resolveFailModel);
            } catch (DbException e) {
                e.printStackTrace();
            }
            try {
                db.execNonQuery("alter table td_video_history add column media_tags text");
            } catch (DbException e) {
                e.printStackTrace();
            }
            setInited(szFlag);
        }

        szFlag = "20210511";
        if (!isInited(szFlag)) {
            try {
                db.execNonQuery("alter table td_video_history add column has_download_size integer");
            } catch (DbException e) {
                e.printStackTrace();
            }
            setInited(szFlag);
        }

        szFlag = "20220902";
        if (!isInited(szFlag)) {
            try {
                db.execNonQuery("alter table td_video_history add column is_private integer default(0)");
            } catch (DbException e) {
                e.printStackTrace();
            }
            setInited(szFlag);
        }

    }

    /**
     * Defaults to false, so on a fresh install every step in initDb() runs once.
     */
    public static boolean isInited(String szFlag) {
        return MyApplication.getContext().getSharedPreferences("db_init", Context.MODE_PRIVATE).getBoolean(szFlag, false);
    }

    public static void save(Object object){
        try {
            db.saveOrUpdate(object);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static void setInited(String szFlag) {
        // commit() writes synchronously, so the flag is stored before initDb() moves on to the
        // next step.
        MyApplication.getContext().getSharedPreferences("db_init", Context.MODE_PRIVATE).edit()
                .putBoolean(szFlag, true)
                .commit();
    }
}
