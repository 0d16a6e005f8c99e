/* Stand-in for the host app's ctrip.business.map.GoogleJSMapHelper (not part of this module; no Google map is loaded or rendered): the page a WebView shows as the map outside China. It reads the markers from the page's "mapDAO" object, lists them with their positions, shows the centre and zoom, opens a marker's name on performClickMarker, and tells mapDAO when it has loaded and when a marker is tapped. */
package ctrip.business.map;

public class GoogleJSMapHelper {

    private static final GoogleJSMapHelper INSTANCE = new GoogleJSMapHelper();

    private static final String MAP_HTML = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
            + "<style>body{margin:0;font-family:sans-serif;background:#e8f0e0;color:#333}"
            + "#centre{padding:8px;font-size:13px}.marker{padding:8px;border-top:1px solid #ccc}"
            + ".open{background:#fff}.title{display:block;font-weight:bold}.desc{display:block;color:#999}</style>"
            + "</head><body><div id=\"centre\">Map</div><div id=\"markers\"></div><script>"
            + "var centre=null,zoom=13,opened=-1;"
            + "function dao(){return window.mapDAO;}"
            + "function render(){"
            + "document.getElementById('centre').textContent='Map'+(centre?' centre '+centre[0].toFixed(6)+','+centre[1].toFixed(6):' (no centre)')+' zoom '+zoom;"
            + "var box=document.getElementById('markers');box.innerHTML='';if(!dao())return;"
            + "var n=dao().getDataSize();for(var i=0;i<n;i++){var d=document.createElement('div');"
            + "d.className='marker'+(i==opened?' open':'');"
            + "d.innerHTML='marker '+dao().getItemLat(i).toFixed(6)+','+dao().getItemLon(i).toFixed(6)+(i==opened?dao().getItemName(i):'');"
            + "if(dao().markerClickable()){d.onclick=(function(k){return function(){dao().onMarkerClicked(k);};})(i);}"
            + "box.appendChild(d);}}"
            + "function addIMMarker(){render();}"
            + "function performClickMarker(i){opened=i;render();}"
            + "function setMapCenterAndZoom(lat,lon,z){centre=[lat,lon];zoom=z;render();}"
            + "function zoomToSpan(latMin,lonMin,latMax,lonMax){centre=[(latMin+latMax)/2,(lonMin+lonMax)/2];render();}"
            + "window.onload=function(){render();if(dao()){dao().onMapLoaded();}};"
            + "</script></body></html>";

    public static GoogleJSMapHelper getInstance() {
        return INSTANCE;
    }

    public String getMapHTML() {
        return MAP_HTML;
    }
}
