package android.support.v7.appcompat;

/**
 * Stand-in for the old support library's appcompat R, which the payment SDK (Stripe 8) reads and
 * the build leaves out (its resources clash with AndroidX's): as each library's R here, it
 * extends the app's R, where AndroidX's appcompat has the same resources.
 */
public final class R {

    private R() {
    }

    public static final class attr extends uk.brinerix.template.R.attr {
    }
}
