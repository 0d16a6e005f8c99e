/*
 * Defines three request and response pairs for favorite agents: listing them, adding or changing
 * one by agent id, and checking one by agent uid. Every request attaches the fast-JSON head in its
 * constructor and picks its endpoint from the SDK environment on each url() call. The list
 * response returns Favorite objects, and the check response returns an int flag.
 */
package ctrip.android.imlib.sdk.implus.ai;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.constant.EnvType;

import java.util.List;

public class FavoriteAPI {

    public static class GetFavoritesRequest extends IMHttpRequest {
        /**
         * Has no fields of its own, so the head is the only value set.
         */
        public GetFavoritesRequest(){
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/getFavorites.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/getFavorites";
            // FAT and UAT use the gateway hosts over http; every other environment uses the https
            // default.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/getFavorites";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/getFavorites";
            }
            return url;
        }
    }

    public static class GetFavoriteResponse extends IMHttpResponse {
        public Status status;
        public List<Favorite> favorites;
    }


    public static class AddFavoriteRequest extends IMHttpRequest {
        public String agentId;
        public int favorite;
        /**
         * The favorite flag is stored as the int it is given, with no mapping.
         */
        public AddFavoriteRequest(String agentId, int favorite){
            this.agentId = agentId;
            this.favorite = favorite;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }
        @Override
        public String path() {
            return "13500/addFavorite.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/addFavorite";
            // Same environment rule as getFavorites.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/addFavorite";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/addFavorite";
            }
            return url;
        }
    }

    public static class AddFavoriteResponse extends IMHttpResponse {
        public Status status;
        public String msg;
    }


    public static class CheckFavoriteRequest extends IMHttpRequest {
        /**
         * This request uses agentUid, while AddFavoriteRequest uses agentId.
         */
        public String agentUid;
        public CheckFavoriteRequest(String agentUid){
            this.agentUid = agentUid;
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String path() {
            return "13500/isFavorite.json";
        }

        @Override
        public String url() {
            String url = "https://mobile.example/restapi/soa2/13500/json/isFavorite";
            // Same environment rule as getFavorites.
            if(IMSDK.getSDKOptions().envType == EnvType.FAT){
                url = "http://gateway.fat.example/restapi/soa2/13500/json/isFavorite";
            }else if(IMSDK.getSDKOptions().envType == EnvType.UAT){
                url = "http://gateway.uat.example/restapi/soa2/13500/json/isFavorite";
            }
            return url;
        }
    }

    public static class CheckFavoriteResponse extends IMHttpResponse {
        public Status status;
        /**
         * Returned as an int, not a boolean.
         */
        public int isFavorite;
    }

}
