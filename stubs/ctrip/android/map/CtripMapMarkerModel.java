/* Stand-in for the host app's map component's ctrip.android.map.CtripMapMarkerModel (not part of this module): what a marker shows and where. */
package ctrip.android.map;

public class CtripMapMarkerModel {

    public enum MarkerType { ICON, CARD }

    public enum MarkerIconType { CURRENT_POS }

    public enum MarkerIconStyle { DEFAULT }

    public enum MarkerCardType { DEFAULT }

    public enum MarkerColorType { NORMAL }

    public CtripMapLatLng mCoordinate;
    public MarkerType mType = MarkerType.ICON;
    public MarkerIconType mIconType;
    public MarkerIconStyle mIconStyle;
    public MarkerCardType mCardType;
    public MarkerColorType mMakerColorType;
    public String mTitle;
}
