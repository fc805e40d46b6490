/*
 * A Robolectric shadow for LocalBroadcastManager. Each sendBroadcast call stores a copy of the
 * intent in the static list sent, then runs the real method, so receivers still get the broadcast.
 * The list is shared by every manager instance and thread.
 */
package did.chicapps.onedirection;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Records every broadcast that the app sends through LocalBroadcastManager, then sends it.
@Implements(LocalBroadcastManager.class)
public class BroadcastRecorder {

    /**
     * A synchronized list, so adds from service threads and reads from the test thread do not
     * interleave badly.
     */
    static final List<Intent> sent = Collections.synchronizedList(new ArrayList<Intent>());

    @RealObject
    private LocalBroadcastManager realManager;

    @Implementation
    protected boolean sendBroadcast(Intent intent) {
        // Storing a copy keeps the record unchanged if the app later edits the same Intent.
        sent.add(new Intent(intent));
        // The @Direct reflector calls the original implementation rather than this shadow, which
        // avoids endless recursion.
        return reflector(LocalBroadcastManagerReflector.class, realManager).sendBroadcast(intent);
    }

    @ForType(LocalBroadcastManager.class)
    interface LocalBroadcastManagerReflector {
        @Direct
        boolean sendBroadcast(Intent intent);
    }
}
