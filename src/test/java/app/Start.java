/*
 * Builds a Host on the shipped products list without resetting BillingClient. It waits for two
 * details answers, finishes the page, prints every script in order and stops the server.
 */
package app;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in its host, Robolectric (the README's start command): the page finishes loading once the store's
 * details of the listed products are in, and each script that the page received is printed. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host(new File("stubs/products.json"));
        host.awaitDetails(2);
        host.finishLoading();
        for (String script : host.scripts()) {
            System.out.println(script);
        }
        host.server.stop();
    }
}
