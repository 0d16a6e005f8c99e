/*
 * Builds a group toolbox screen with two icon grids and opens each entry's link. The tool grid
 * (weather, translation, currency) is built from the current group's cached JSON. The destination
 * grid (strategy, recommendation) uses URLs from the stored group record. Every link goes through
 * normalizeUrl, then a host check on a lowercased copy picks in-app opening through ChatNavigator
 * or a system ACTION_VIEW intent. loadToolItems must run before the tool grid's click handler is
 * used, since it sets the URLs and the isWeatherArray flag that decides what each grid position
 * means.
 */
package ctrip.android.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.orm.GroupRecord;

import ctrip.android.chat.R;
import ctrip.android.chat.utils.ChatNavigator;
import ctrip.android.chat.utils.ChatTrackUtil;
import ctrip.android.chat.utils.GroupCacheUtil;
import ctrip.android.chat.utils.UserUtil;
import ctrip.business.bus.Bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊工具activity
 */
public class GroupToolActivity extends Activity {
	private GridView                toolGrid;
	private GridView                desGrid;
	private List<Map<String, Object>> toolItems;
	private List<Map<String, Object>> desItems;
	/**
	 * Stays null when the cache is empty or its JSON fails to parse; loadToolItems then falls back
	 * to defaultToolIcons. When set, it has the same length as toolTitles.
	 */
	private int[]                     toolIcons;
	private String[]                  toolTitles;
	private String[]                  desTitles;
	/**
	 * Fallback icons shown with blank titles. Their order matches the non-array click mapping:
	 * weather, translator, currency.
	 */
	private int[]                     defaultToolIcons = {R.drawable.chat_im_groupchat_weather, R.drawable.chat_im_groupchat_trans, R.drawable.chat_im_groupchat_exchange};
	private int[]                     desIcons         = {R.drawable.chat_im_groupchat_traveltips, R.drawable.chat_im_groupchat_location};
	private String                    gid;
	/**
	 * Filled only by loadToolItems: the whole "weather" string, or the first array entry's url.
	 */
	private String                    weatherUrl       = null;
	private String                    transUrl         = null;
	private String                    strategyUrl      = null;
	private String                    recommUrl        = null;
	private String                    currencyUrl      = null;
	/**
	 * True when the cached "weather" value is a JSON array, which makes the tool grid four items
	 * instead of three and shifts every click position after the first.
	 */
	private boolean                   isWeatherArray   = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_group_tool);
		// The group record is looked up by this intent extra, while the tool items and the
		// mainland weather link read the cache keyed by GroupChatActivity.getCurrentGroupId().
		gid = getIntent().getStringExtra("gidtoolactivity");
		GroupInfo info = GroupRecord.getGroupInfo(this, "", gid);
		// Oversea groups hide the mainland weather entry. Other groups, or a missing record, hide
		// the tool section and grid instead, though the grid is still filled below.
		if (info != null && info.getOversea() == 1) {
			findViewById(R.id.chat_group_local_weather_mainland_jump).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.chat_group_tool_rl).setVisibility(View.GONE);
			findViewById(R.id.chat_group_tool_grid).setVisibility(View.GONE);
		}
		// With no record, the three URLs stay null, and tapping their items only shows
		// normalizeUrl's toast.
		if (info != null) {
			strategyUrl = info.getStrategy();
			recommUrl = info.getRecomm();
			currencyUrl = info.getCurrency();
		}
		// Both lists must exist before the adapters below are built over them.
		loadToolItems();
		loadDesItems();
		toolGrid = (GridView) findViewById(R.id.chat_group_tool_grid);
		// The "image" and "text" keys of each map are bound to the item's image and text views.
		SimpleAdapter saImageItem = new SimpleAdapter(this, toolItems, R.layout.chat_group_tool_griditem, new String[]{"image", "text"}, new int[]{R.id.chat_group_itemImage, R.id.chat_group_itemtext});
		// 添加item
		toolGrid.setAdapter(saImageItem);
		// A fully transparent selector, so taps show no highlight.
		toolGrid.setSelector(new ColorDrawable(0));
		desGrid = (GridView) findViewById(R.id.chat_group_des_grid);
		SimpleAdapter desImageItem = new SimpleAdapter(this, desItems, R.layout.chat_group_tool_griditem, new String[]{"image", "text"}, new int[]{R.id.chat_group_itemImage, R.id.chat_group_itemtext});
		desGrid.setAdapter(desImageItem);
		desGrid.setSelector(new ColorDrawable(0));
		desGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Positions follow desIcons: 0 is the destination strategy, 1 the recommendation.
				if (arg2 == 0) {
					String normalUrl = normalizeUrl(strategyUrl);
					if (TextUtils.isEmpty(normalUrl)) {
						return;
					}
					String lowerUrl = normalUrl.toLowerCase();
					Uri uri = Uri.parse(lowerUrl);
					String host = uri.getHost();
					if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
						ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
					}
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
						GroupToolActivity.this.startActivity(intent);
					}
				}
				else if (arg2 == 1) {
					String normalUrl = normalizeUrl(recommUrl);
					if (TextUtils.isEmpty(normalUrl)) {
						return;
					}
					String lowerUrl = normalUrl.toLowerCase();
					Uri uri = Uri.parse(lowerUrl);
					String host = uri.getHost();
					if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
						ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
					}
					else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
						GroupToolActivity.this.startActivity(intent);
					}
				}
			}
		});
		toolGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Array case: 0 opens the first weather entry, 1 the second entry (its url is held
				// in transUrl), 2 the translator, 3 currency. Otherwise: 0 weather, 1 translator,
				// 2 currency.
				if (isWeatherArray) {
					if (arg2 == 0) {
						String normalUrl = normalizeUrl(weatherUrl);
						String lowerUrl = normalUrl.toLowerCase();
						Uri uri = Uri.parse(lowerUrl);
						String host = uri.getHost();
						if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
							ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
							GroupToolActivity.this.startActivity(intent);
						}
					}
					else if (arg2 == 1) {
						String normalUrl = normalizeUrl(transUrl);
						String lowerUrl = normalUrl.toLowerCase();
						Uri uri = Uri.parse(lowerUrl);
						String host = uri.getHost();
						if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
							ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
							GroupToolActivity.this.startActivity(intent);
						}
					}
					else if (arg2 == 2) {
						// Hands off to the bus under the translator path with no extra data.
						Bus.asyncCallData(GroupToolActivity.this, "translator/TranslateAssistantActivity", null);
					}
					else if (arg2 == 3) {
						String normalUrl = normalizeUrl(currencyUrl);
						if (TextUtils.isEmpty(normalUrl)) {
							return;
						}
						String lowerUrl = normalUrl.toLowerCase();
						Uri uri = Uri.parse(lowerUrl);
						String host = uri.getHost();
						if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
							ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
							GroupToolActivity.this.startActivity(intent);
						}
					}
				}
				else {
					if (arg2 == 0) {
						String normalUrl = normalizeUrl(weatherUrl);
						String lowerUrl = normalUrl.toLowerCase();
						Uri uri = Uri.parse(lowerUrl);
						String host = uri.getHost();
						if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
							ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
							GroupToolActivity.this.startActivity(intent);
						}
					}
					else if (arg2 == 1) {
						Bus.asyncCallData(GroupToolActivity.this, "translator/TranslateAssistantActivity", null);
					}
					else if (arg2 == 2) {
						String normalUrl = normalizeUrl(currencyUrl);
						if (TextUtils.isEmpty(normalUrl)) {
							return;
						}
						String lowerUrl = normalUrl.toLowerCase();
						Uri uri = Uri.parse(lowerUrl);
						String host = uri.getHost();
						if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
							ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
							GroupToolActivity.this.startActivity(intent);
						}
					}
				}
			}
		});
		findViewById(R.id.chat_group_tool_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.chat_group_order_jump).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatNavigator.openOrderList(GroupToolActivity.this);
			}
		});
		findViewById(R.id.chat_group_local_weather_mainland_jump).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the group cache again on each tap rather than using weatherUrl. If the
				// "weather" key is missing, getString throws and the catch below leaves the tap
				// with no effect.
				String json = GroupCacheUtil.getCachedGroupData(GroupToolActivity.this, GroupChatActivity.getCurrentGroupId());
				try {
					if (!TextUtils.isEmpty(json)) {
						JSONObject jsonObject = new JSONObject(json);
						String maineland_weather = jsonObject.getString("weather").toString();
						String normalUrl = normalizeUrl(maineland_weather);
						String lowerUrl = normalUrl.toLowerCase();
						Uri uri = Uri.parse(lowerUrl);
						String host = uri.getHost();
						if (host != null && (TextUtils.isEmpty(host) || host.equals("m.ctrip.com"))) {
							ChatNavigator.openUrl(GroupToolActivity.this, normalUrl, "", true, true);
						}
						else {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(normalUrl));
							GroupToolActivity.this.startActivity(intent);
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Records that the toolbox was opened, tagged with the user id.
		ChatTrackUtil.logCode("o_chat_groupchat_Toolbox", "to:" + UserUtil.getUserId());
	}

	private void loadToolItems() {
		// An empty cache skips parsing, leaving toolIcons null.
		String json = GroupCacheUtil.getCachedGroupData(this, GroupChatActivity.getCurrentGroupId());
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jsonObject = new JSONObject(json);
				String weather = jsonObject.getString("weather").toString();
				// A value whose first character is "[" is treated as a JSON array of at least two
				// objects, each with "name" and "url". For example, two city entries give four
				// tiles: city one, city two, translate, rate.
				if (!TextUtils.isEmpty(weather) && weather.substring(0, 1).equals("[")) {
					JSONArray jsonArray = new JSONArray(weather);
					// Fewer than two elements, or a missing key, throws here before any field is
					// assigned, so the defaults are used.
					this.toolTitles = new String[]{jsonArray.getJSONObject(0).getString("name").toString(), jsonArray.getJSONObject(1).getString("name")
							.toString(), getResources().getString(R.string.chat_trans).toString(), getResources().getString(R.string.chat_rate).toString()};
					this.weatherUrl = jsonArray.getJSONObject(0).getString("url").toString();
					this.transUrl = jsonArray.getJSONObject(1).getString("url").toString();
					isWeatherArray = true;
					this.toolIcons = new int[]{R.drawable.chat_im_groupchat_weather, R.drawable.chat_im_groupchat_weather, R.drawable.chat_im_groupchat_trans, R.drawable.chat_im_groupchat_exchange};
				}
				else {
					// A plain string is kept as the single weather URL under the local weather
					// title.
					this.toolTitles = new String[]{getResources().getString(R.string.chat_local_weather).toString(), getResources().getString(R.string.chat_trans).toString(), getResources().getString(R.string.chat_rate).toString()};
					this.weatherUrl = weather;
					isWeatherArray = false;
					this.toolIcons = new int[]{R.drawable.chat_im_groupchat_weather, R.drawable.chat_im_groupchat_trans, R.drawable.chat_im_groupchat_exchange};
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		toolItems = new ArrayList<Map<String, Object>>();
		// toolIcons and toolTitles are assigned together in the same branch, so indexing both by i
		// stays in bounds.
		if (toolIcons != null) {
			for (int i = 0; i < toolIcons.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", toolIcons[i]);
				map.put("text", toolTitles[i]);
				toolItems.add(map);
			}
		}
		else {
			// Default tiles have no titles, and isWeatherArray stays false, so clicks use the
			// three-item mapping.
			for (int i = 0; i < defaultToolIcons.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("image", defaultToolIcons[i]);
				map.put("text", "");
				toolItems.add(map);
			}
		}
	}

	private void loadDesItems() {
		desItems = new ArrayList<Map<String, Object>>();
		// Two titles matching the two desIcons entries by index.
		this.desTitles = new String[]{getResources().getString(R.string.chat_destination_strategy).toString(), getResources().getString(R.string.chat_destination_ploy).toString()};
		for (int i = 0; i < desIcons.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", desIcons[i]);
			map.put("text", desTitles[i]);
			desItems.add(map);
		}
	}

	private String normalizeUrl(String url) {
		String normalizeUrl = "";
		if (TextUtils.isEmpty(url)) {
			Toast.makeText(GroupToolActivity.this, "URL不合法", Toast.LENGTH_LONG).show();
			normalizeUrl = "";
		}
		else {
			if (!TextUtils.isEmpty(url) && url.length() >= 3 && url.substring(0, 3).equals("www")) {
				normalizeUrl = "http://" + url;
			}
			else {
				normalizeUrl = url;
			}
		}
		return normalizeUrl;
	}
}
