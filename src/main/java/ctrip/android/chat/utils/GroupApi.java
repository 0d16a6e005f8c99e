/*
 * Builds REST URLs for group administration from a mutable host, runs blocking HTTP GET and POST
 * calls with a new client per call, and reads per-group values from SharedPreferences and the
 * local group store. setHost switches the host and, for three recognized hosts, the upload and
 * toolkit URLs that go with it. getBaseUrl reads the current host on every call, so a URL built
 * before setHost keeps the old host.
 */
package ctrip.android.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.orm.GroupRecord;

import ctrip.business.commhttpclient.CtripHTTPCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupApi {
	private static String scheme = "https://";

	public static String host = "im.chatapp.example";

	private static String port = "5280";

	public static String uploadImageUrl = "http://m.chatapp.example/restapi/soa2/11258/ImUploadImage.json";

	public static String toolkitUrl = "http://m.chatapp.example/webapp/tours/vtm/toolkit?gid=";

	/**
	 * The first recognized host and any unrecognized host get ":5280" appended; the other two
	 * recognized hosts are used without a port.
	 */
	public static String getBaseUrl() {
		if (host.equals("im.chatapp.example")) {
			return scheme + host + ":" + port;
		}else if(host.equals("im.uat.chatapp-qa.example")){
			return scheme + host;
		}
		else if(host.equals("im.fat19.chatapp-qa.example")){
			return scheme + host;
		}else
			return scheme + host + ":" + port;
	}

	public static String getGroupUrl(String id) {
		return getBaseUrl() + "/api/group/id/" + id;
	}

	public static String getKickUrl(String gid) {
		return getBaseUrl() + "/api/group/kick/" + gid;
	}

	/**
	 * Both gid and user are lowercased here; the gadd/grm builders lowercase only the user, and
	 * the kick and send builders lowercase nothing.
	 */
	public static String getBlacklistAddUrl(String gid, String user) {
		return getBaseUrl() + "/api/group/blacklist/" + gid.toLowerCase() + "/add/" + user.toLowerCase();
	}

	public static String getBlacklistRemoveUrl(String gid, String user) {
		return getBaseUrl() + "/api/group/blacklist/" + gid.toLowerCase() + "/rm/" + user.toLowerCase();
	}

	public static String getGroupBlacklistAddUrl(String user, String gid) {
		return getBaseUrl() + "/api/group/blacklist/" + user.toLowerCase() + "/gadd/" + gid;
	}

	public static String getGroupBlacklistRemoveUrl(String user, String gid) {
		return getBaseUrl() + "/api/group/blacklist/" + user.toLowerCase() + "/grm/" + gid;
	}

	public static String getBlackListUrl(String gid) {
		return getBaseUrl() + "/api/group/getblacklist/black/" + gid.toLowerCase();
	}

	public static String getWhiteListUrl(String gid) {
		return getBaseUrl() + "/api/group/getblacklist/white/" + gid.toLowerCase();
	}

	/**
	 * The message becomes a path segment exactly as passed, without URL encoding.
	 */
	public static String getSendToUserUrl(String user, String msg) {
		return getBaseUrl() + "/api/group/send2user/" + user + "/" + msg;
	}

	public static String getSendToGroupUrl(String group, String msg) {
		return getBaseUrl() + "/api/group/send2group/" + group + "/" + msg;
	}

	/**
	 * Blocking POST of {"kicker": user, "members": [user]}, with both values lowercased, sent as
	 * UTF-8 JSON. Returns true only for status 200; the body is read to consume the entity and
	 * then discarded. An I/O failure returns false, and the connection manager is shut down in
	 * every case.
	 */
	public static boolean postKickMember(String url, String user) {
		boolean result = false;
		HttpClient httpClient = new DefaultHttpClient();

		HttpPost post = new HttpPost(url);
		JSONObject jsonparam = new JSONObject();
		JSONArray jsonarray = new JSONArray();
		try {
			jsonarray.put(0, user.toLowerCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			jsonparam.put("kicker", user.toLowerCase());
			jsonparam.put("members", jsonarray);
			StringEntity entity = new StringEntity(jsonparam.toString(), "utf-8");
			entity.setContentEncoding("UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			HttpResponse response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				EntityUtils.toString(response.getEntity());
				result = true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Blocking GET that returns the UTF-8 body for status 200, or null for any other status or an
	 * I/O failure; Android forbids this kind of network call on the main thread.
	 */
	public static String httpGet(String url) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				String str = EntityUtils.toString(response.getEntity(), "UTF-8");
				return str;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Looks the group up in the local store with an empty first argument; returns "" when no
	 * record exists, whereas getGroupDirector returns null in that case.
	 */
	public static String getGroupName(Context context, String id) {
		GroupInfo info = GroupRecord.getGroupInfo(context, "", id);
		if (info != null) {
			return info.getGName();
		}
		return "";
	}

	public static String getGroupDirector(Context context, String id) {
		GroupInfo info = GroupRecord.getGroupInfo(context, "", id);
		if (info != null) {
			return info.getDirector();
		}
		return null;
	}

	/**
	 * Returns the string stored under gid in the "GroupInfo" preferences file, or null if nothing
	 * was saved.
	 */
	public static String getGroupInfoFromPrefs(Context context, String gid) {
		String str = null;
		SharedPreferences sp = context.getSharedPreferences("GroupInfo", Context.MODE_PRIVATE);
		str = sp.getString(gid, null);
		return str;
	}

	/**
	 * commit() writes synchronously; getNoticeSetting defaults to true, so a group with no saved
	 * value counts as enabled.
	 */
	public static void saveNoticeSetting(Context context, String gid, boolean flag) {
		SharedPreferences.Editor pref = context.getSharedPreferences("NoticeTAG", Context.MODE_PRIVATE).edit();
		pref.putBoolean(gid, flag);
		pref.commit();
	}

	public static boolean getNoticeSetting(Context context, String gid) {
		boolean flag = context.getSharedPreferences("NoticeTAG", Context.MODE_PRIVATE).getBoolean(gid, true);
		return flag;
	}
	
	/**
	 * Serializes the fixed thumbnail and size fields plus the request head, then drops the closing
	 * brace and appends "FileBytes" with filebytes inserted verbatim, so the caller must pass an
	 * already valid JSON value: {"a":1} becomes {"a":1,"FileBytes":<filebytes>}. Posts
	 * asynchronously with a 60000 ms timeout and reports through callback.
	 */
	public static void uploadImage(String url, String filebytes, CtripHTTPCallback callback) {
		CtripHTTPClient client = CtripHTTPClient.getNewClient();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ThumbWidth", 100);
		map.put("ThumbHeight", 100);
		map.put("MaxBytes", 100);
		map.put("head", CtripHTTPClient.buildRequestHead(null));

		JSONObject jsonObj = ChatUtils.mapToJson(map);

		String json = jsonObj.toString();
		String json2 = json.substring(0, json.length() - 1) + ",\"FileBytes\":" + filebytes + "}";

		client.asyncPostWithTimeout(url, json2, callback, 60000);
	}
	
	/**
	 * Stores any host, but only the three recognized ones change uploadImageUrl and toolkitUrl;
	 * any other host keeps whichever URLs were set last.
	 */
	public static void setHost(String str){
		host = str;
		if(host.equals("im.chatapp.example")){
			uploadImageUrl = "http://m.chatapp.example/restapi/soa2/11258/ImUploadImage.json";
			toolkitUrl = "http://m.chatapp.example/webapp/tours/vtm/toolkit?gid=";
		}else if(host.equals("im.uat.chatapp-qa.example")){
			uploadImageUrl = "http://m.uat.chatapp-qa.example/restapi/soa2/11258/ImUploadImage.json";
			toolkitUrl = "http://m.uat.qa.chatapp-corp.example/webapp/tours/vtm/toolkit?gid=";
		}else if(host.equals("im.fat19.chatapp-qa.example")){
			uploadImageUrl = "http://m.fat.chatapp-qa.example/restapi/soa2/11258/ImUploadImage.json";
			toolkitUrl = "http://m.fat67.qa.chatapp-corp.example/webapp/tours/vtm/toolkit?gid=";
		}
	}
}
