package com.landaza.generic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mvn -q test -Dtest=FindUrlExample -Dkeys=KEY1,KEY2: prints the URL found for each key, or the error. */
@RunWith(RobolectricTestRunner.class)
public class FindUrlExample {

    @Test
    public void findUrls() throws Exception {
        DnsHost.start("127.0.0.1");
        for (String key : System.getProperty("keys", "serverUrl").split(",")) {
            for (String answer : DnsHost.find(key)) {
                System.out.println(key + " -> " + answer);
            }
        }
    }
}
