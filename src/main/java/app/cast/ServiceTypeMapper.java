/*
 * Maps an Intent to a small int by its extras: 0 when it has "host", 1 when it has only
 * "castHost", otherwise 2. "host" wins when both are present.
 */
package app.cast;

import android.content.Intent;

import java.util.function.ToIntFunction;

public final class ServiceTypeMapper implements ToIntFunction {
    @Override
    public final int applyAsInt(Object value) {
        Intent intent = (Intent) value;
        return intent.hasExtra("host") ? 0 : (intent.hasExtra("castHost") ? 1 : 2);
    }
}
