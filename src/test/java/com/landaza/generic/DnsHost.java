package com.landaza.generic;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xbill.DNS.tools.jnamed;

/** The host's part, shared by FindUrlExample and the tests: the stand-in DNS as the active network's DNS server. */
public class DnsHost {

    private static boolean dnsStarted;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Starts jnamed with stubs/ once and gives the active network the DNS server at the given address. */
    public static void start(String dnsServer) throws Exception {
        if (!dnsStarted) {
            new jnamed("stubs/jnamed.conf");
            dnsStarted = true;
        }
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName(dnsServer));
        shadowOf(connectivity()).setLinkProperties(connectivity().getActiveNetwork(), linkProperties);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Asks DnsManager for the key as the app does; gives each answer, after the DNS refresh has ended. */
    public static List<String> find(String key) {
        final List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context(), key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add("error " + code + ": " + message);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }
}
