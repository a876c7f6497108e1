/*
 * Lets a test start the app with its own app_config.json: set text before launching, or null for
 * a missing file. Every other asset, and the config when no test sets one, comes from the app.
 */
package com.valbedor.htmlshell.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AssetManager.class)
public class ConfigAsset extends ShadowArscAssetManager14 {
    static boolean replaced;
    static String text;

    @RealObject private AssetManager real;

    /** Starts the next app with this config text in place of the shipped one; null for none. */
    static void use(String json) {
        replaced = true;
        text = json;
    }

    /** Back to the shipped config after each test, along with the asset manager's own reset. */
    @Resetter
    public static void reset() {
        ShadowArscAssetManager10.reset();
        replaced = false;
    }

    @Implementation
    protected InputStream open(String fileName, int accessMode) throws IOException {
        if (!replaced || !fileName.equals("app_config.json")) {
            return reflector(Original.class, real).open(fileName, accessMode);
        }
        if (text == null) throw new FileNotFoundException(fileName);
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @ForType(AssetManager.class)
    interface Original {
        @Direct
        InputStream open(String fileName, int accessMode);
    }
}
