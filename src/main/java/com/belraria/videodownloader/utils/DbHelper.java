package com.belraria.videodownloader.utils;

import android.text.TextUtils;

import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.vo.ResolveFailModel;
import com.belraria.videodownloader.vo.SystemParamModel;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import i.c.a_2;
import i.c.d.b_2;
import i.c.d.f.d_2;

import java.util.ArrayList;
import java.util.List;

public class DbHelper {
    /**
     * Returns null if the library throws. Otherwise the rows are sorted by szSortField, descending
     * when bDesc is true.
     */
    public static List<?> getList(Class<?> c, String szSortField, boolean bDesc) {
        List<?> result = null;
        try {
            d_2 table = ((i.c.d.a_2) db).l(c);
            b_2 selector = new b_2<>(table);
            if (selector.b_4 == null) selector.b_4 = new ArrayList<>(5);
            selector.b_4.add(new b_2.a_2(szSortField, bDesc));
            result = selector.a();
        } catch (i.c.e.b_2 e) {
            e.printStackTrace();
        }
        return result;
    }

    public static a_2 db;

    public static void initDb() {

        a_2.a_3 config = new a_2.a_3();
        String szDbName = "base";
        if (!TextUtils.isEmpty(szDbName)) {
            config.b_4 = szDbName;
        }
        db = i.c.d.a_2.V(config);

        // One-time migrations, each guarded by its own flag
        String szFlag = "202009041011";
        if (!isInited(szFlag)) {

            save(new SystemParamModel());
            VideoHistoryModel videoHistoryModel = new VideoHistoryModel();
            videoHistoryModel.history_id = "1111";
            save(videoHistoryModel);
            try {
                ((i.c.d.a_2) db).C((videoHistoryModel));
            } catch (i.c.e.b_2 e) {
                e.printStackTrace();
            }

            setInited(szFlag);
        }

        szFlag = "202010210101";
        if (!isInited(szFlag)) {
            ResolveFailModel resolveFailModel = new ResolveFailModel();
            resolveFailModel.fail_id = "111";
            save(resolveFailModel);
            try {
                ((i.c.d.a_2) db).C(resolveFailModel);
            } catch (i.c.e.b_2 e) {
                e.printStackTrace();
            }
            try {
                ((i.c.d.a_2) db).E("alter table td_video_history add column media_tags text");
            } catch (i.c.e.b_2 e) {
                e.printStackTrace();
            }
            setInited(szFlag);
        }

        szFlag = "20210511";
        if (!isInited(szFlag)) {
            try {
                ((i.c.d.a_2) db).E("alter table td_video_history add column has_download_size integer");
            } catch (i.c.e.b_2 e) {
                e.printStackTrace();
            }
            setInited(szFlag);
        }

        szFlag = "20220902";
        if (!isInited(szFlag)) {
            try {
                ((i.c.d.a_2) db).E("alter table td_video_history add column is_private integer default(0)");
            } catch (i.c.e.b_2 e) {
                e.printStackTrace();
            }
            setInited(szFlag);
        }

    }

    public static boolean isInited(String szFlag) {
        // Mode 0 is Context.MODE_PRIVATE.
        return MyApplication.getContext().getSharedPreferences("db_init", 0).getBoolean(szFlag, false);
    }

    /**
     * Failures are only printed. The caller gets no signal that the write did not happen.
     */
    public static void save(Object object){
        try {
            ((i.c.d.a_2) db).W(object);
        } catch (i.c.e.b_2 e) {
            e.printStackTrace();
        }
    }

    public static void setInited(String szFlag) {
        // commit() writes synchronously, so the flag is on disk before the next migration runs.
        MyApplication.getContext().getSharedPreferences("db_init", 0).edit()
                .putBoolean(szFlag, true)
                .commit();
    }
}
