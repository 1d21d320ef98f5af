/*
 * Tests the wallpaper provider under Robolectric by calling it through the content resolver with
 * three method names and checking the Bundle each returns. call registers a fresh provider every
 * time and passes no argument or extras.
 */
package com.miui.superwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.miui.miwallpaper.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another app asks whether super wallpapers are supported. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperProviderTest {
    private static final Uri URI = Uri.parse("content://com.miui.superwallpaper.wallpaper");

    @BeforeClass
    public static void device() throws Exception {
        AppHost.device();
    }

    private static Bundle call(String method) {
        Robolectric.setupContentProvider(WallpaperProvider.class, URI.getAuthority());
        return AppHost.app().getContentResolver().call(URI, method, null, null);
    }

    @Test
    public void answersSupportWithTitleListActionAndCount() {
        Bundle support = call("GET_SUPPORT_SUPER_WALLPAPER");
        assertTrue(support.getBoolean("support_super_wallpaper"));
        assertEquals("Super wallpapers", support.getString("super_wallpaper_title"));
        assertEquals("miui.intent.action.SUPER_WALLPAPER_LIST_PAGE",
                support.getString("super_wallpaper_list_page_action"));
        // Six matches the number of super wallpapers the provider lists.
        assertEquals(6, support.getInt("super_wallpaper_num"));
    }

    @Test
    public void mamlQueryAnswersSupportAndUnknownMethodNothing() {
        Bundle maml = call("IS_SUPPORT_MAML_SUPER_WALLPAPER");
        // The MAML answer holds only the support flag.
        assertEquals(1, maml.size());
        assertTrue(maml.getBoolean("support_super_wallpaper"));
        // An unknown method gives an empty Bundle rather than null, since isEmpty on null would
        // throw.
        assertTrue(call("GET_SOMETHING_ELSE").isEmpty());
    }
}
