/*
 * Base for view models that call a remote service through HttpHelper. A caller first sets up the
 * parameters for a client name with initArrayParams and addParams, then calls getDataFromService,
 * and then reads the reply through the get...ByResultObject and get...ByResult methods.
 * getDataFromService posts the request, decodes the reply with decrypt and parses it as JSON into
 * jresult. It records the outcome in ERROR_MSG. These two fields hold the state that the reader
 * methods depend on, and each new call replaces them.
 */
package com.belraria.videodownloader.viewmodel;

import android.text.TextUtils;
import android.util.Base64;

import com.belraria.videodownloader.utils.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseViewModel {
	public String CL_SETTING = "Setting";
	/**
	 * Holds the last reply that was parsed; the reader methods below take its data member. A later
	 * reply that fails to parse leaves this value in place.
	 */
	public JSONObject jresult;
	/**
	 * Holds the reason for the last failure; it may also be the empty string when the server sends
	 * no msg.
	 */
	public String ERROR_MSG = null;

	public static final String PV_YES = "Yes";
	public static String PV_NO = "No";

	public static String encrypt(String data) {
		return HttpHelper.encrypt(data);
	}

	public static String decrypt(String data) {
		try {
			// each byte is XORed with 13, then the result is Base64-decoded (URL-safe, no wrap)
			byte[] bytes = data.getBytes("utf-8");
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= 13;
			}
			bytes = Base64.decode(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
			return new String(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public BaseViewModel() {
	}

	public void addParams(String paramClientName, String paramName,
			Object paramValue) {
		HttpHelper.addParams(paramClientName, paramName, paramValue);
	}

	public <T> void addParamsEntity(String paramClientName, T entity) {
		HttpHelper.addParamsEntity(paramClientName, entity);
	}

	public void initArrayParams(String paramClientName) {
		HttpHelper.initArrayParams(paramClientName);
	}

	public void initArrayParams(String paramClientName, String szUrlSuffix) {
		HttpHelper.initArrayParams(paramClientName, szUrlSuffix);
	}

	/**
	 * Returns true only when the decoded reply is valid JSON and its code is neither 0 nor -1; in
	 * every other case it returns false, and ERROR_MSG is set unless data is empty.
	 */
	private boolean isOK(String data) {
		boolean bResult = false;
		if (TextUtils.isEmpty(data)) {
			return bResult;
		}
		boolean bWillParse = true;
		data = decrypt(data);
		if (data != null && data.length() > 0) {
			try {
				jresult = new JSONObject(data);
				// optInt returns 0 when code is missing, so a reply without a code also counts as
				// a failure; any other value, for example 1, leads to true.
				if (jresult.optInt("code") == 0) {
					ERROR_MSG = jresult.optString("msg");
					bWillParse = false;
				} else if (jresult.optInt("code") == -1) {
					ERROR_MSG = jresult.optString("msg");
					bWillParse = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ERROR_MSG = e.getMessage();
				bWillParse = false;
			}
		} else {
			ERROR_MSG = "请求失败";
			bWillParse = false;
		}
		if (bWillParse) {
			bResult = true;
		}
		return bResult;
	}

	/**
	 * Sets a default error message first, so a failure that leaves ERROR_MSG unchanged, such as an
	 * empty reply, still shows that default message.
	 */
	public boolean getDataFromService(String clientName, String params) {
		boolean bResult = false;
		ERROR_MSG = "网络似乎有问题";
		try {
			String data = HttpHelper.sendPostRequest(clientName, params);
			if (isOK(data)) {
				bResult = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ERROR_MSG = e.getMessage();
		}
		return bResult;
	}

	public JSONArray getJsonArrayByResultObject() {
		JSONArray jaResult = null;
		if (jresult != null) {
			jaResult = jresult.optJSONArray("data");
		}
		return jaResult;
	}

	public JSONObject getJsonByResultObject() {
		JSONObject jsonResult = null;
		if (jresult != null) {
			jsonResult = jresult.optJSONObject("data");
		}
		return jsonResult;
	}

	public String getStringByResultObject() {
		String szResult = "";
		if (jresult != null) {
			szResult = jresult.optString("data");
		}
		return szResult;
	}

	public Object getSingleValueByResult() {
		Object objResult = null;
		if (jresult != null) {
			objResult = jresult.opt("data");
		}
		return objResult;
	}

	/**
	 * Returns a boxed Double: 0 when no reply has been parsed, or NaN from optDouble when data is
	 * missing or not numeric.
	 */
	public Object getDoubleValueByResult() {
		double dResult = 0;
		if (jresult != null) {
			dResult = jresult.optDouble("data");
		}
		return dResult;
	}

	public static class SimpleReturn {
		public boolean isSuccess;
		public String szDesc;
	}

	/**
	 * Turns one request into a flag and a text: on success the text is the data string, and on
	 * failure it is ERROR_MSG.
	 */
	public SimpleReturn getSimpleReturn(String clientName, String szRequest) {
		SimpleReturn response = new SimpleReturn();
		if (getDataFromService(clientName, szRequest)) {
			response.isSuccess = true;
			response.szDesc = getStringByResultObject();
		} else if (TextUtils.isEmpty(ERROR_MSG)) {
			response.szDesc = getStringByResultObject();
		} else {
			response.szDesc = ERROR_MSG;
		}
		return response;
	}

}
