package ctrip.android.imbridge.helper;

import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.model.selfmenu.DataRequestModel;
import ctrip.android.imbridge.model.selfmenu.FAQDataModel;
import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imbridge.model.selfmenu.OrderDataModel;

/**
 *
 * Api for data of plus menu
 */
public abstract class CTIMPlusSelfHelpMenuHelper {

    /**
     * Get main menu model.
     * @param conversationType
     * @param callback
     */
    public abstract void getMenuModel(int conversationType, CTIMPlusSelfHelpCallback<MenuDescModel> callback);

    /**
     * Return FAQ data list for FAQ menu, which contains question list
     * @param dataRequestModel
     * @param callback
     */
    public abstract void getFAQMenuData(DataRequestModel dataRequestModel, CTIMPlusSelfHelpCallback<FAQDataModel> callback);

    /**
     * Return all order info for order menu
     * @param dataRequestModel
     * @param callback
     */
    public abstract void getOrderMenuData(DataRequestModel dataRequestModel, CTIMPlusSelfHelpCallback<OrderDataModel> callback);
}
