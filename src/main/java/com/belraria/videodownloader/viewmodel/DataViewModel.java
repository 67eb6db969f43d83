/*
 * Gathers device and app details for two request types, user feedback and reports of URLs that
 * could not be resolved, and adds them to the HttpHelper parameters under the client names
 * "feedback" and "resolveFailUrl". Before a failed URL is added, it is checked against the local
 * td_resolve_fail table and then saved there through DbViewModel, so each URL is handled at most
 * once. Both methods return true on every path.
 */
package com.belraria.videodownloader.viewmodel;

import android.os.Build;

import com.belraria.videodownloader.MyApplication;
import com.belraria.videodownloader.utils.Utility;
import com.belraria.videodownloader.vo.ResolveFailModel;

import java.util.Locale;

public class DataViewModel extends BaseViewModel {
    /**
     * Error type codes passed as errType to resolveFailUrl.
     */
    public static final int ERROR_CRASH_LOG = 3;
    public static final int ERROR_RESOLVE_FAILED = 1;
    public static final int ERROR_UNRECOGNIZED_URL = 2;
    public static DataViewModel _this;
    
    /**
     * Creates the shared instance on first use and returns the same object on later calls.
     */
    public static DataViewModel sharedInstance()
    {
        if (_this == null)
        {
            _this = new DataViewModel();
        }
        return _this;
    }
    
    
    /**
     * Adds the message together with the brand, model, OS version, language, package name and
     * device id to the "feedback" parameters, then returns true.
     */
    public boolean feedback(String message, String versionCode)
    {
        boolean bResult = false;
        initArrayParams("feedback");
        
        addParams("feedback", "content", message);
        addParams("feedback", "phoneBrand", Build.BRAND);
        addParams("feedback", "phoneModel", Build.MODEL);
        addParams("feedback", "deviceName", Build.DEVICE);
        addParams("feedback", "osPlatform", "android");
        addParams("feedback", "systemVersion", Build.VERSION.RELEASE);
        addParams("feedback", "appVersion", versionCode);
        addParams("feedback", "systemLanguageCode", Locale.getDefault().getLanguage());
        addParams("feedback", "packageName", MyApplication.getContext().getPackageName());
        addParams("feedback", "deviceUniqueId", Utility.getDeviceUniqueId());
        
        bResult = true;
        return bResult;
    }


    public boolean resolveFailUrl(String url,int errType,String appVersionCode)
    {
        boolean result = true;
        // A URL that is already stored locally returns at once, without any parameters being added
        // and without a new row being saved.
        if (DbViewModel.sharedInstance().isExistResolveFailUrl(url))
        {
            return true;
        }
        
        this.initArrayParams("resolveFailUrl");
        addParams("resolveFailUrl", "phoneBrand", Build.BRAND);
        addParams("resolveFailUrl", "phoneModel", Build.MODEL);
        addParams("resolveFailUrl", "deviceName", Build.DEVICE);
        addParams("resolveFailUrl", "osPlatform", "android");
        addParams("resolveFailUrl", "systemVersion", Build.VERSION.RELEASE);
        addParams("resolveFailUrl", "appVersion", appVersionCode);
        addParams("resolveFailUrl", "systemLanguageCode", Locale.getDefault().getLanguage());
        addParams("resolveFailUrl", "url", url);
        addParams("resolveFailUrl", "errType", errType);
        addParams("resolveFailUrl", "packageName", MyApplication.getContext().getPackageName());
        addParams("resolveFailUrl", "deviceUniqueId", Utility.getDeviceUniqueId());
        // Saves a record with a new GUID, so a later call for the same URL finds it and stops at
        // the check above.
        ResolveFailModel failModel = new ResolveFailModel();
        failModel.fail_id = Utility.getGUID();
        failModel.url = url;
        failModel.type = errType;
        DbViewModel.sharedInstance().saveOrUpdate(failModel);//保存到本地数据库
        
        return result;
    }

}
