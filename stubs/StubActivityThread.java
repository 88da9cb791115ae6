/*
 * Stand-in for the device's package manager service (IPackageManager, from
 * ActivityThread.getPackageManager), which Robolectric answers only in part. getPackageInfo
 * reports the packages installed on the host's PackageManager for the current user and none for
 * other users; installExistingPackageAsUser succeeds. Everything else goes to Robolectric's own.
 */
package stubs;

import android.app.ActivityThread;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class StubActivityThread extends ShadowActivityThread {

	@Implementation
	public static Object getPackageManager() {
		final Object robolectric = ShadowActivityThread.getPackageManager();
		return Proxy.newProxyInstance(StubActivityThread.class.getClassLoader(), robolectric.getClass().getInterfaces(),
				(proxy, method, args) -> {
					if (method.getName().equals("getPackageInfo")) {
						if ((Integer) args[2] != UserHandle.myUserId()) {
							return null;
						}
						try {
							return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo((String) args[0], 0);
						} catch (PackageManager.NameNotFoundException e) {
							return null;
						}
					} else if (method.getName().equals("installExistingPackageAsUser")) {
						return 1; // INSTALL_SUCCEEDED
					}
					try {
						return method.invoke(robolectric, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
