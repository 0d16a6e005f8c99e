/* Stand-in for the host app's ctrip.android.location.CTCtripCity (not part of this module): the city of a fix, as the host's city service names it. */
package ctrip.android.location;

import java.util.ArrayList;

public class CTCtripCity {

    public static class CityEntity {
        public String CityID;
        public String CityName;
    }

    public ArrayList<CityEntity> CityEntities = new ArrayList<>();
}
