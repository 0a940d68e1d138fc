/*
 * Resolves named service URLs for the app. A static map is seeded with built-in defaults and can
 * answer at once, and a background DNS TXT lookup then refreshes it. findUrlFromDns returns a
 * cached value first if one exists, then starts an AsyncTask that queries TXT records over TCP and
 * retries while none come back. The task parses each record as a key and a URL, keeps only values
 * on the expected https host, and hands the map back on the main thread. The refresh merges into
 * the shared cache and calls the callback only if no cached answer was delivered.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    private static DnsManager instance;
    /**
     * Initial retry budget for lookupForTXT: with 10 the lookup can run up to 11 times, once for
     * each value from 10 down to 0.
     */
    private static final int retryCount = 10;

    /**
     * Shared by every caller through the singleton. A refresh can overwrite a default with an
     * empty string, which findUrlFromDns treats as absent.
     */
    private static Map<String, String> cache = new HashMap<>();

    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";

    private DnsManager() {
    }

    /**
     * The first call creates the instance and seeds the default URLs once; later calls reuse both.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // Records whether the caller already got a cached URL. It is copied into a final local so
        // the anonymous callback can read it.
        Boolean completionCalled = false;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        final Boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dns) {
                // A missing or empty key yields error -2 when online, or -1 when offline. Both are
                // suppressed if a cached answer was sent, so a default SERVER_URL hides a refresh
                // lacking serverUrl.
                if (!dns.containsKey(urlKey) || TextUtils.isEmpty(dns.get(urlKey))) {
                    if (!finalCompletionCalled) {
                        if (NetworkUtils.isConnected(context)) {
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "txt-config.portal.example"), -2);
                        } else {
                            callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                        }
                    }
                } else {
                    // The whole refreshed map is merged, other keys included, but only when the
                    // requested key has a non-empty value.
                    DnsManager.updateCache(dns);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dns.get(urlKey));
                    }
                }
            }
        };

        // The lookup starts even after a cache hit, so later calls see refreshed values.
        new DnsSpotifyAsyncTask(refreshCallback).execute(new Pair(context, "txt-config.portal.example"));

    }

    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultCache = new HashMap<>();

        defaultCache.put(ACCOUNT_CREATION_URL, "https://www.portal.example/login_site.php#creation?webViewMode=1");
        defaultCache.put(SERVER_API_URL, "https://www.portal.example/gestion/api/v1");
        defaultCache.put(SERVER_URL, "https://www.portal.example/");
        defaultCache.put(SERVER_API_URL_ANONYMOUS, "https://www.portal.example/gestion/api/v1.1");
        defaultCache.put(FORGET_PASSWORD_URL, "https://www.portal.example/oublie_login.php?webViewMode=1");
        defaultCache.put(MEY_CLUB_URL, "https://www.portal.example/meyclub_autoconnect.php");
        defaultCache.put(MY_ACCOUNT_URL, "https://www.portal.example/page.php?id=-200");

        updateCache(defaultCache);
    }

    /**
     * putAll overwrites existing keys and never removes any.
     */
    private static void updateCache(Map<String, String> cacheUpdated) {
        DnsManager.cache.putAll(cacheUpdated);
    }


    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {

            String intermediaryUrl = params[0].second;
            Context context = params[0].first;

            // A null host gives an empty map, which leads the callback into its error path.
            if (intermediaryUrl == null) {
                return new HashMap<>();
            } else {
                List<String> records = lookupForTXT(context, intermediaryUrl, retryCount);
                if (records == null) {
                    return new HashMap<>();
                }

                HashMap<String, String> result = new HashMap<>();
                for (String record : records) {
                    // Each TXT record is "key|value"
                    String[] values = record.replace("\"", "").split("\\|");

                    // split drops trailing empty strings, so a record such as "|" produces a
                    // zero-length array and is skipped.
                    if (values.length < 1) {
                        Log.e("DNS", "Incorrect record format : " + record);
                        continue;
                    }
                    // A bare "key" is stored with an empty value, which findUrlFromDns treats as
                    // missing.
                    if (values.length < 2) {
                        values = new String[]{values[0], ""};
                    }
                    if (!values[1].isEmpty() && !values[1].matches("https://([a-z0-9-]+\\.)*portal\\.example([/?#].*)?")) {
                        Log.e("DNS", "URL not on https://portal.example : " + record);
                        continue;
                    }

                    // For duplicate keys, the record that comes later wins.
                    result.put(values[0], values[1]);
                }
                return result;
            }
        }

        @Override
        protected void onPostExecute(Map<String, String> results) {
            super.onPostExecute(results);
            // Runs on the main thread, so the callback may touch the UI.
            mRefreshDnsCallback.onRefreshFinished(results);
        }


        private List<String> lookupForTXT(final Context context, final String url, final int nbRetry) {
            Log.i("DNS", "performLookup for " + url);

            List<String> results = new ArrayList<>();
            // A fresh resolver cache is used for each attempt and cleared afterwards, so a retry
            // never reuses a stored answer.
            Cache cache = new Cache();

            // Names of three characters or fewer return null with no retry, and doInBackground
            // turns that into an empty map.
            if (url.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            Lookup lookup;
            try {
                lookup = new Lookup(url, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                resolver.setTCP(true);
                lookup.setCache(cache);
                lookup.setResolver(resolver);

                LookupExtKt.prepare(lookup, context);

                Record[] records = lookup.run();

                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);
                    for (Record r : records) {
                        Log.i("DNS", r.rdataToString());
                        results.add(r.rdataToString());
                    }
                }

            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }

            cache.clearCache();
            // Retries recursively while nothing was found. After the attempt with nbRetry 0, an
            // empty list is returned.
            if (results.isEmpty() && nbRetry > 0) {
                return lookupForTXT(context, url, nbRetry - 1);
            }

            return results;
        }
    }
}
