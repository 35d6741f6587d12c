/*
 * Tests begin behind the integrity check: this shadow, declared for tests only, lets the unsigned
 * test build through CastUtil.verifyIntegrity. Everything else of CastUtil runs as written.
 */
package app.cast;

import android.content.ContextWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CastUtil.class)
public class ShadowCastUtil {
    @Implementation
    public static void verifyIntegrity(ContextWrapper context) {
    }
}
