/*
 * Database view model shared across the app through a lazily created singleton. It keeps
 * name/value settings in td_system_param, video history rows in td_video_history and failed URLs
 * in td_resolve_fail. Queries that take an Object[] go through getQueryCursor and bind each value
 * as a string. The other queries build the SQL text directly and pass strings through
 * replaceSingleQuote where they are escaped. All reads and writes rely on the helpers inherited
 * from BaseDbViewModel.
 */
package com.belraria.videodownloader.viewmodel;

import android.database.Cursor;
import android.net.Uri;

import com.belraria.videodownloader.utils.DbHelper;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.vo.VideoHistoryModel;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

public class DbViewModel extends BaseDbViewModel 
{
    public static DbViewModel _this;
    
    public static String PN_ADS_LEVEL_FULLAD = "LEVEL_FULLAD";
    public static String PN_ADS_LEVEL_LEVEL_NATIVE_EXIT = "LEVEL_NATIVE_EXIT";
    public static String PN_ADS_LEVEL_NATIVE = "LEVEL_NATIVE";
    public static String PN_ADS_LEVEL_OPENAD = "LEVEL_OPENAD";
    public static String PN_AUTO_CHECKED_LAST_URL = "lastUrl";
    public static String PN_CLIPBOARD_URL = "clipboardUrl";
    public static String PN_HAS_SHOW_RATE_US = "hasShowRateUs";
    public static String PN_PRIVATE_PASSWORD = "privatePassward";
    public static String PN_SHOW_DOWNLOAD_SUCCESS_RATE_TIMES = "showRateSuccessTimes";
    public static String PN_SUCCESS_DOWNLOAD_TIMES = "SuccessDownloadTimes";
    public static String PN_VIDEO_SAVED_PATH = "videoPath";
    public static String PV_ADS_TYPE_USER_POOR = "USER_POOR";
    public static String PV_ADS_TYPE_USER_RICH = "USER_RICH";

    public static DbViewModel sharedInstance()
    {
        if (_this == null)
        {
            _this = new DbViewModel();
        }
        return _this;
    }


    public DbViewModel() {
    }
    
    /**
     * Boolean settings are stored as lowercase "yes" and "no"; getBooleanParamValue compares
     * case-sensitively, so a stored "Yes" reads as false.
     */
    public static String PV_YES = "yes";
    public static String PV_NO = "no";


    /**
     * Returns "" when the setting has no row, when the query fails, or when the stored text is
     * "null", so callers never receive null.
     */
    public String getParamValue(String paramName)
    {
        String value = getSingleStringValue("select param_value from td_system_param where param_name=?",new Object[]{paramName});
        if (value == null)
        {
            value = "";
        }
        if ("null".equals(value))
        {
            value = "";
        }
        return value;
    }
    
    public int getIntParamValue(String paramName)
    {
        String value = getParamValue(paramName);
        return Utility.getSafeInt32(value);
    }
    
    public boolean getBooleanParamValue(String paramName)
    {
        String value = getParamValue(paramName);
        return PV_YES.equals(value);
    }
    
    public void updateSystemParam(String paramName, boolean value)
    {
        String szValue = PV_NO;
        if (value)
        {
            szValue = PV_YES;
        }
        this.updateSystemParam(paramName, szValue);
    }
    
    public void updateSystemParam(String paramName, String value)
    {
        // getSingleIntValue returns -1 when the query fails, which fails count > 0 and leads to an
        // insert; when several rows share the name, the update changes all of them.
        int count = this.getSingleIntValue("select count(*) from td_system_param where param_name=?", new Object[]{paramName});
        if (count > 0) 
        {
            //update
            this.execNonQuery("update td_system_param set param_value=? where param_name=?", new Object[]{value,paramName});
        }
        else
        {
            //insert
            this.execNonQuery("insert into td_system_param(param_name,param_value) values(?,?)", new Object[]{paramName,value});
        }
    }
    
    /**
     * Reads column 0 of the first row; returns -1 when there is no row or no cursor, and closes
     * the cursor in both cases.
     */
    public int getSingleIntValue(String sql)
    {
        int iResult = -1;
        Cursor cursor = getQueryCursor(sql, null);
        if (cursor != null && cursor.moveToNext())
        {
            iResult = cursor.getInt(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return iResult;
    }
    
    public int getSingleIntValue(String sql, Object[] parameters)
    {
        int iResult = -1;
        Cursor cursor = getQueryCursor(sql,parameters);
        if (cursor != null && cursor.moveToNext())
        {
            iResult = cursor.getInt(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return iResult;
    }
    
    public String getSingleStringValue(String sql, Object[] parameters)
    {
        String szResult = null;
        Cursor cursor = getQueryCursor(sql,parameters);
        if (cursor != null && cursor.moveToNext())
        {
            szResult = cursor.getString(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return szResult;
    }
    
    
    public String getSingleStringValue(String sql)
    {
        String szResult = null;
        Cursor cursor = getQueryCursor(sql,null);
        if (cursor != null && cursor.moveToNext())
        {
            szResult = cursor.getString(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return szResult;
    }
    
    /**
     * Returns null, not 0, when there is no row or the query fails.
     */
    public Double getSimgleDoubleValue(String sql)
    {
        Double dResult = null;
        Cursor cursor = getQueryCursor(sql,null);
        if (cursor != null && cursor.moveToNext())
        {
            dResult = cursor.getDouble(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return dResult;
    }
    
    public Double getSingleDoubleValue(String sql, Object[] parameters)
    {
        Double dResult = null;
        Cursor cursor = getQueryCursor(sql,parameters);
        if (cursor != null && cursor.moveToNext())
        {
            dResult = cursor.getDouble(0);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return dResult;
    }
    
    /**
     * Binds each parameter in order as its string form; only DbException is caught, and then the
     * method returns null.
     */
    public Cursor getQueryCursor(String sql, Object[] parameters)
    {
        Cursor cursor = null;
        try
        {
            if (parameters != null)
            {
                List<KeyValue> params = null;
                {
                    for (int i = 0; i < parameters.length; i++)
                    {
                        // A null element makes toString throw NullPointerException, and that
                        // exception reaches the caller.
                        KeyValue bindArg = new KeyValue(parameters[i].toString(), parameters[i].toString());
                        if (params == null)
                        {
                            params = new ArrayList<KeyValue>();
                        }
                        params.add(bindArg);
                    }
                }
                SqlInfo sqlInfoQuery = new SqlInfo(sql);
                sqlInfoQuery.addBindArgs(params);
                // bind the parameters as strings and run the raw query on the underlying database
                cursor = DbHelper.db.execQuery(sqlInfoQuery);
            }
            else
            {
                cursor = DbHelper.db.execQuery(sql);
            }
        }
        catch (DbException e)
        {
            e.printStackTrace();
        }
        return cursor;
    }
    
    public VideoHistoryModel queryLastestVideoHistory()
    {
        // limit 0,1 means offset 0 and one row, so this returns the newest row by create_time, or
        // null when the table is empty.
        VideoHistoryModel item = findFirst("select * from td_video_history order by create_time desc limit 0,1", VideoHistoryModel.class);
        return item;
    }
    
    /**
     * An isPrivate of 1 selects private rows only, and any other value selects rows with
     * is_private 0 or NULL; for example, page 2 adds " limit 50 offset 50 ".
     */
    public List<VideoHistoryModel> arrayVideoHistorys(int page,int isPrivate)
    {
        StringBuilder sbBuilder = new StringBuilder();
        sbBuilder.append("select * from td_video_history where video_url is not null ");
        sbBuilder.append(String.format("%s order by create_time desc ", isPrivate == 1?"and is_private = 1":"and (is_private = 0 or is_private is null)"));
        sbBuilder.append(limit(page));
        List<VideoHistoryModel> list = findAll(sbBuilder.toString(),VideoHistoryModel.class);
        return list;
    }
    
    public void updateVideoTitle(String historyId,String title)
    {
        // Only the title is escaped; historyId is placed between quotes as given, so it must not
        // contain a single quote.
        this.execNonQuery("update td_video_history set title='" + replaceSingleQuote(title)+"' where history_id='"+historyId + "'");
    }
    
    public void delVideoHistory(String historyId)
    {
        this.execNonQuery("delete from td_video_history where history_id = '" + historyId+"'");
    }

    /**
     * The path is escaped and every row with this historyId is updated.
     */
    public void updateLocalVideoFile(String localVideoPath, String historyId)
    {
        this.execNonQuery(String.format("update td_video_history set local_file_path='%s' where history_id='%s'", new Object[]{replaceSingleQuote(localVideoPath),historyId}));
    }
    
    public void updateLocalAudioFile(String localAudioPath, String historyId)
    {
        String sql = String.format("update td_video_history set audio_local_file='%s' where history_id='%s'", new Object[]{replaceSingleQuote(localAudioPath),historyId});
        this.execNonQuery(sql);
    }
    
    public void updateFinishDownload(String historyId)
    {
        this.execNonQuery("update td_video_history set is_download_finished=1 where history_id='"+historyId+"'");

    }
    
    public void updateAudioFinishDownload(String historyId)
    {
        this.execNonQuery("update td_video_history set is_audio_download_finished=1 where history_id='"+historyId+"'");
    }
    
    public String queryLocalVideoPath(String historyId)
    {
        return this.getSingleStringValue(String.format("select local_file_path from td_video_history where history_id='%s'", new Object[]{historyId}));
    }
    
    public void updateVideoHistory(VideoHistoryModel videoHistoryDataItem)
    {
        saveOrUpdate(videoHistoryDataItem);
    }

    /**
     * With needStrictConfirm set to false, the query part of the URL is removed before matching; a
     * match is a prefix match on origin_url, either against that URL or against Utility.embedUrl
     * of the original.
     */
    public boolean hasBeenDownloaded(String videoSnifferUrl, boolean needStrictConfirm) {
        String strictUrl = videoSnifferUrl;
        if (!needStrictConfirm) {
            // without strict confirmation the query string is ignored
            Uri strictLocation = Uri.parse(strictUrl);
            if (strictLocation != null) {
                strictUrl = strictUrl.replace(Utility.getSafeString(strictLocation.getQuery()), "");
            }
        }
        int count = queryIntValue(String.format("select count(*) from td_video_history where origin_url like '%s%%' or origin_url like '%s%%'", new Object[]{replaceSingleQuote(strictUrl), replaceSingleQuote(Utility.embedUrl(videoSnifferUrl))}));
        return count > 0;
    }
    public boolean hasBeenDownloaded(String videoSnifferUrl){
        return hasBeenDownloaded(videoSnifferUrl, true);
    }

    /**
     * Unlike hasBeenDownloaded, this needs an exact match on url.
     */
    public boolean isExistResolveFailUrl(String url)
    {
        int iCount = this.queryIntValue("select count(*) from td_resolve_fail where url='"+replaceSingleQuote(url)+"'");
        return iCount > 0;
    }

    public void updateVideoTime(String historyId, long videoTime) {
        this.execNonQuery("update td_video_history set time=" + videoTime +" where history_id='"+historyId + "'");
    }
    
    public void updateVideoHasDownloadSize(String historyId,long hasDownloadSize,long size) {
        // historyId is joined into the format pattern itself, so it must not contain %; both sizes
        // fill the %d slots.
        this.execNonQuery(String.format("update td_video_history set has_download_size=%d,size=%d where history_id='"+historyId + "'", hasDownloadSize,size));
    }
    
    public void updateVideoSize(String historyId, long videoSize) {
        this.execNonQuery("update td_video_history set size="+videoSize+" where history_id='"+historyId + "'");
    }
    
    /**
     * Writes isPrivate as a number; arrayVideoHistorys treats only 1 as private.
     */
    public void updatePrivate(int isPrivate,String historyId) {
        this.execNonQuery(String.format("update td_video_history set is_private=%d where history_id='%s'",isPrivate,historyId));
    }

    /**
     * Every row whose local_file_path matches gets the new thumbnail; both strings are escaped.
     */
    public void updateThumbUrlByLocalPath(String thumbUrl,String localFilePath)
    {
        this.execNonQuery(String.format("update td_video_history set thumb_url='%s' where local_file_path='%s'",new Object[]{replaceSingleQuote(thumbUrl),replaceSingleQuote(localFilePath)}));
    }
}
