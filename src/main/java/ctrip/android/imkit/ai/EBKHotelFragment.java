/*
 * Extends the AI chat fragment for hotel and tour supplier chats with a product-detail button, a
 * settings button for hotels only, and a hidden complaint entry. asyncUpdateActionMenu picks
 * prodDetailRootPath from the per-bizType action config, or else from a hotel or tour default.
 * generateDetailUrl appends customAI_SupplierId to that path, and both click handlers read the
 * path when clicked.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.fragment.EBKSettingFragment;
import ctrip.android.imkit.mbconfig.ShowActionMenuConfig;
import ctrip.android.imlib.sdk.utils.Base64Util;

public class EBKHotelFragment extends EBKAIFragment {

    /**
     * Options travel through setArguments, so they are restored with the fragment.
     */
    public static EBKHotelFragment newInstance(ChatActivity.Options options) {
        EBKHotelFragment fragment = new EBKHotelFragment();
        fragment.setArguments(options);
        return fragment;
    }


    /**
     * Defaults used only when the config has no prodRootPath; the supplier id is appended
     * directly.
     */
    protected String hotelDetailRootPath = "ctrip://wireless/hotel_inland_detail?hotelId=";
    protected String tourDetailRootPath = "/activity/index.html#/vendorshop?vendorid=";
    /**
     * Stays null until asyncUpdateActionMenu runs for a hotel or tour chat.
     */
    protected String prodDetailRootPath;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isHotelEBK() || isTourEBK()) {
            prodDetail.setColorFilter(0xff31abf0);
            prodDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatH5Util.openUrl(getContext(), generateDetailUrl(), null);
                }
            });
        }
        if (isHotelEBK()) {
            ebkSetting.setVisibility(View.VISIBLE);
            ebkSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String detailUrl = "";
                    // With no root path or supplier id, settings receives an empty URL instead of
                    // a string built from null parts.
                    if (!TextUtils.isEmpty(prodDetailRootPath) && !TextUtils.isEmpty(customAI_SupplierId)) {
                        detailUrl = generateDetailUrl();
                    }
                    EBKSettingFragment fragment = EBKSettingFragment.newInstance(chatId, detailUrl, tvTitle.getText().toString(),
                            conversationInfo != null ? conversationInfo.getAvatarUrl() : "", bizType, customAI_SupplierId);
                    fragment.setPresenter(mPresenter);
                    addFragment(fragment);
                }
            });
        }
        userComplaint.setVisibility(View.GONE);
    }

    @Override
    protected void asyncUpdateActionMenu() {
        // The config model is fetched for every bizType, but only hotel chats get the action menu;
        // tour chats use it just for prodRootPath.
        actionModel = ShowActionMenuConfig.getActionModel(bizType);
        if (isHotelEBK()) {
            if (actionModel != null) {
                chatMessageInputBar.updateActionMenus(actionModel, checkAutoShowOrderAction, customAI_BU, mPresenter);
            } else {
                chatMessageInputBar.hideActionMenu();
            }
        }
        if (isHotelEBK() || isTourEBK()) {
            // A non-empty configured path takes precedence over the built-in defaults.
            if (actionModel != null && !TextUtils.isEmpty(actionModel.prodRootPath)) {
                prodDetailRootPath = actionModel.prodRootPath;
            } else if (isHotelEBK()) {
                prodDetailRootPath = hotelDetailRootPath;
            } else if (isTourEBK()) {
                prodDetailRootPath = tourDetailRootPath;
            }
            if (!TextUtils.isEmpty(prodDetailRootPath) && !TextUtils.isEmpty(customAI_SupplierId)) {
                prodDetail.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For a hotel, a root of "...hotelId=" and supplier "123" give "...hotelId=123". For a tour,
     * the joined path is Base64-encoded and wrapped in the h5 deep link.
     */
    protected String generateDetailUrl () {
        if(isHotelEBK()) {
            return prodDetailRootPath + customAI_SupplierId;
        } else if(isTourEBK()) {
            return String.format("ctrip://wireless/h5?url=%s&type=1", Base64Util.encodeStr(prodDetailRootPath + customAI_SupplierId));
        }
        // Other chat types get null; the click handlers are only attached for hotel or tour chats.
        return null;
    }
}
