package org.fenberex.dialmyapp.company;

import static org.fenberex.dialmyapp.AppUnderTest.await;
import static org.fenberex.dialmyapp.AppUnderTest.server;
import static org.fenberex.dialmyapp.AppUnderTest.serverFile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.fenberex.dialmyapp.AppUnderTest;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ZipCacheManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Call;
import server.StandInServer;

/**
 * The web assets that profile pages load: WellknownManager's manifest and files, served from the
 * device through getContent and ZipCacheManager.
 */
@RunWith(RobolectricTestRunner.class)
public class WellknownManagerTest {
    private static final byte[] PAGE = "<h1>Assets</h1>".getBytes(StandardCharsets.UTF_8);

    private static Call lastUpdateCall() {
        Call last = null;
        for (Call call : AppUnderTest.calls("/wellknown/update")) {
            if (call.method.equals("GET")) {
                last = call;
            }
        }
        return last;
    }

    @Test
    public void updatesTheAssetsAndServesThem() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(PAGE);
        }
        BaseApplication app = AppUnderTest.start();
        WellknownManager wellknown = app.get(WellknownManager.class);
        serverFile("wellknown/pages/index.html", PAGE);
        serverFile("wellknown/bundle.zip", zip.toByteArray());

        wellknown.sendUpdate(true);
        await(() -> Arrays.equals(PAGE, wellknown.getContent("https://127.0.0.1/assets/pages/index.html")));
        assertArrayEquals(PAGE, wellknown.getContent("zip://127.0.0.1/wellknown_1.zip/pages/index.html"));
        wellknown.reload();
        assertEquals(WellknownManager.md5Hex(PAGE), wellknown.wellknownJson.getString("pages/index.html"));
        assertEquals(wellknown.wellknownJson.toString(), new String(wellknown.getContent("http://any/assets/wellknown.json"), StandardCharsets.UTF_8));

        ZipCacheManager zips = app.get(ZipCacheManager.class);
        assertArrayEquals(PAGE, IOUtils.toByteArray(zips.openResource("zip://127.0.0.1:" + server().getPort() + "/assets/bundle.zip/index.html")));

        // Nothing changed since: the stored ETag gets a 304.
        Call first = lastUpdateCall();
        wellknown.sendUpdate(true);
        await(() -> lastUpdateCall() != first && lastUpdateCall().status() != 0);
        assertEquals(304, lastUpdateCall().status());
    }

    @Test
    public void fetchesChangedAssetsFromTheCdnThroughTheProxy() throws Exception {
        byte[] script = "var cdn = 1;".getBytes(StandardCharsets.UTF_8);
        BaseApplication app = AppUnderTest.start();
        WellknownManager wellknown = app.get(WellknownManager.class);
        serverFile("wellknown/cdn/app.js", script);
        app.getPreferences().putBoolean("dma_use_cdn_wellknown", true);
        // The code fixes the CDN host: it reaches the stand-in server as the JVM's https proxy.
        wellknown.sendUpdate(true);
        await(() -> Arrays.equals(script, wellknown.getContent("https://127.0.0.1/assets/cdn/app.js")));
        assertTrue(AppUnderTest.calls("/assets/cdn/app.js").stream().anyMatch(c -> c.secure
                && c.header("Host").startsWith(StandInServer.CDN_HOST) && c.status() == 200));
        await(() -> app.getPreferences().getString("WELLKNOWN_ETAG_KEY") != null);

        // The file changes, but the network is gone before it is fetched: the file in place stays.
        server().stop();
        JSONObject manifest = new JSONObject().put("cdn/app.js", WellknownManager.md5Hex("var cdn = 2;".getBytes(StandardCharsets.UTF_8)));
        assertFalse(wellknown.fetchFilesFromCdn(wellknown.findChangedItems(manifest), null, manifest));
        assertArrayEquals(script, wellknown.getContent("https://127.0.0.1/assets/cdn/app.js"));
        assertEquals(WellknownManager.md5Hex(script), wellknown.wellknownJson.getString("cdn/app.js"));
    }
}
