/*
 * Checks two wirings declared in the manifest, under Robolectric. The first test checks that Glide
 * picks up the manifest's configuration module. The second checks that the media-button receiver
 * takes the broadcast and starts nothing.
 */
package com.mivorio.dev230101.app308857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3 defaults to RGB_565; only the module named in the manifest asks for ARGB_8888.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // decodeFormat is private to Glide, so it is read by reflection; if the library renames
        // the field, getDeclaredField throws NoSuchFieldException.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void manifestReceiverGetsMediaButtonAndChangesNothing() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Receivers are resolved from the manifest's intent filters, and exactly one must match
        // this action.
        List<BroadcastReceiver> receivers = shadowOf(application).getReceiversForIntent(intent);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = receivers.get(0);
        assertTrue(receiver instanceof SoundboardIntentReceiver);

        application.sendBroadcast(intent);
        // sendBroadcast only queues the delivery, and idling the main looper runs onReceive.
        shadowOf(Looper.getMainLooper()).idle();

        // A non-null original pending result shows the intent was dispatched to the receiver. The
        // two null checks then show that it started no service and no activity.
        assertNotNull(shadowOf(receiver).getOriginalPendingResult());
        assertNull(shadowOf(application).getNextStartedService());
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
