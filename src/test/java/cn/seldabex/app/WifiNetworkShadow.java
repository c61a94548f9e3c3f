package cn.seldabex.app;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** Robolectric's Network cannot open connections; this one opens the URL directly. */
@Implements(Network.class)
public class WifiNetworkShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // The chosen Network is ignored; every URL goes through the JVM's default handler.
        return url.openConnection();
    }
}
