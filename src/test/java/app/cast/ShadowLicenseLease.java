/*
 * Lets a test reach the lease that a mirroring cast keeps only in a local of runCast, so that the
 * test can set the lease's own public state (tests begin behind the lease). It only records each
 * new LicenseLease; the constructor and every check run as written.
 */
package app.cast;

import local.quest.tvcast.CastService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(LicenseLease.class)
public class ShadowLicenseLease {
    public static volatile LicenseLease last;
    @RealObject private LicenseLease lease;

    @Implementation
    protected void __constructor__(CastService service, CastErrorHandler listener) {
        Shadow.invokeConstructor(LicenseLease.class, lease,
                ClassParameter.from(CastService.class, service),
                ClassParameter.from(CastErrorHandler.class, listener));
        last = lease;
    }
}
