/*
 * Callback told when a DNS refresh finishes, with the resulting string map.
 */
package com.landaza.generic.interfaces;

import java.util.Map;

public interface RefreshDnsCallback {

    void onRefreshFinished(Map<String, String> dns);
}
