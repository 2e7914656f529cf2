/*
 * Unit tests for two helpers. SpannableText turns url tags into link spans. MyTileProvider maps
 * tile coordinates to JPEG files on external storage. The tile test creates exactly the files it
 * needs and checks which coordinates resolve to a URL.
 */
package com.garrafen.poiloaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.text.SpannableString;
import android.text.style.URLSpan;

import com.garrafen.poiloaderpro.helpers.MyTileProvider;
import com.garrafen.poiloaderpro.helpers.SpannableText;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    // A <url> tag becomes its text with a URLSpan over exactly that text; plain text stays as it is.
    @Test
    public void urlTagsBecomeLinkSpans() {
        SpannableString linked = new SpannableText("see <url text=\"the site\">http://a.example</url> now").getSpannableString();
        assertEquals("see the site now", linked.toString());
        URLSpan[] spans = linked.getSpans(0, linked.length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertEquals("http://a.example", spans[0].getURL());
        // The span must cover exactly "the site" in the rewritten text, not the offsets the tag
        // had in the input.
        assertEquals("the site", linked.subSequence(linked.getSpanStart(spans[0]), linked.getSpanEnd(spans[0])).toString());

        SpannableString plain = new SpannableText("no links here").getSpannableString();
        assertEquals("no links here", plain.toString());
        assertEquals(0, plain.getSpans(0, plain.length(), URLSpan.class).length);
    }

    private static File makeFile(String path) throws IOException {
        // Files sit under the external storage root; the parent folders are created first so
        // createNewFile can succeed.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    // MyTileProvider gives the area tile's file URL when the home tile exists; none without it or above zoom 17.
    @Test
    public void tileProviderGivesFileUrlsOnlyForExistingTilesUpToZoom17() throws Exception {
        MyTileProvider provider = new MyTileProvider(256, 256);
        // The home path stores y flipped: at zoom 4, y 5 becomes 2^4 - 1 - 5 = 10.
        makeFile("osm/home/home/4/3/10.jpg");
        File tile = makeFile("osm/area1/EPSG_900913_04/0_1/03_10.jpeg");
        URL url = provider.getTileUrl(3, 5, 4);
        assertEquals("file", url.getProtocol());
        assertEquals(tile.getPath(), url.getPath());
        makeFile("osm/area1/EPSG_900913_04/0_1/02_10.jpeg");
        // x 2 has an area tile but no home tile, so it resolves to nothing.
        assertNull(provider.getTileUrl(2, 5, 4));
        makeFile("osm/home/home/18/0/262143.jpg");
        makeFile("osm/area1/EPSG_900913_18/0000_0255/00000000_00262143.jpeg");
        // At zoom 18, y 0 flips to 262143 and both files exist, yet the zoom limit still yields
        // null.
        assertNull(provider.getTileUrl(0, 0, 18));
    }
}
