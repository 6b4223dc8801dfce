package com.dravirel.android.mrzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource table that aapt builds keeps the ids the checked-in R classes give. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private int id(String name, String type) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.dravirel.android.mrzj");
    }

    @Test
    public void pinnedIdsResolveByName() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(2131689514, id("app_name", "string"));
        assertEquals(R.string.app_name, id("app_name", "string"));
        assertEquals(com.dravirel.android.sdk.R.string.game_view_content_description, id("game_view_content_description", "string"));
        assertEquals(R.style.UnityThemeSelector, id("UnityThemeSelector", "style"));
        assertEquals(R.style.Permission_Theme_Activity, id("Permission.Theme.Activity", "style"));
        assertEquals(R.xml.network_security_config, id("network_security_config", "xml"));
        assertEquals(com.dravirel.android.sdk.R.xml.seltezo_file_paths, id("seltezo_file_paths", "xml"));
        assertEquals(R.integer.screen_orientation_main, id("screen_orientation_main", "integer"));

        assertEquals("mrzj", res.getString(R.string.app_name));
        assertTrue(res.getString(R.string.sdk_url_base).startsWith("http://127.0.0.1:"));
        assertEquals(6, res.getInteger(R.integer.screen_orientation_main));
        XmlResourceParser xml = res.getXml(R.xml.network_security_config);
        while (xml.getEventType() != XmlResourceParser.START_TAG) xml.next();
        assertEquals("network-security-config", xml.getName());
    }
}
