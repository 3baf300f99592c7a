// Stand-in for the Baidu Map SDK's GeoCodeResult: an address search answer; the stand-in GeoCoder gives none.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
