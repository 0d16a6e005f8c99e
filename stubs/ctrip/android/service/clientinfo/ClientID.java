/* Stand-in for the host app's ctrip.android.service.clientinfo.ClientID (not part of this module): the install's client id, made once and kept in preferences. */
package ctrip.android.service.clientinfo;

import android.content.Context;
import android.content.SharedPreferences;

import ctrip.base.component.CtripBaseApplication;

import java.util.UUID;

public class ClientID {

    public static synchronized String getClientID() {
        Context context = CtripBaseApplication.getInstance();
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences("ctrip_client_info", Context.MODE_PRIVATE);
        String clientId = preferences.getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("client_id", clientId).apply();
        }
        return clientId;
    }
}
