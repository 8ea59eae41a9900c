/*
 * Checks under Robolectric that the Glide instance built for the application decodes images as
 * PREFER_ARGB_8888.
 */
package com.evretec.slapping.sounds;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The manifest registers GlideConfiguration, so Glide decodes to ARGB_8888 instead of its RGB_565. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideAppliesTheModuleFromTheManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is called by reflection, so if Glide renames that method this line fails
        // at run time, not at compile time.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
