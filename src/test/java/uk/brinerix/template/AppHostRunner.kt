package uk.brinerix.template

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

/**
 * Robolectric as the app's host: like Android at a process's start, it installs the content
 * providers that the merged manifest declares before the application's onCreate (Firebase's and
 * androidx.startup's initializers among them), and each activity has a context of its own, on its
 * display, as on Android.
 */
class AppHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        System.setProperty("robolectric.createActivityContexts", "true")
        // As in a new process: Firebase's apps, and the topic store of its messaging, are kept with
        // the classes and would still belong to the app of an earlier test.
        val loader = sandbox.robolectricClassLoader
        loader.loadClass("com.google.firebase.FirebaseApp").getMethod("clearInstancesForTest").invoke(null)
        loader.loadClass("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference")
            .apply { isAccessible = true }.set(null, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/**
 * As on Android, `BitmapFactory.decodeResource` gives null for a resource that is no image (the
 * popups' backgrounds decode a colour), where Robolectric's own throws: Android's code runs.
 */
@Implements(BitmapFactory::class)
class AndroidBitmapFactory : ShadowBitmapFactory() {
    companion object {
        @JvmStatic
        @Implementation(methodName = "decodeResource")
        fun decodeResourceAsAndroid(res: Resources, id: Int, options: BitmapFactory.Options?): Bitmap? =
            reflector(Android::class.java).decodeResource(res, id, options)
    }

    @ForType(BitmapFactory::class)
    private interface Android {
        @Static
        @Direct
        fun decodeResource(res: Resources, id: Int, options: BitmapFactory.Options?): Bitmap?
    }
}
