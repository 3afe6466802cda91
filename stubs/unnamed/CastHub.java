// Stand-in for the Play services Cast framework (not served here): the shared Cast context, with
// the one Cast device it finds.
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.cast.CastDevice;

/**
 * One per application. Built as the framework builds it: the manifest's meta-data names the options
 * provider, which is created and asked for the Cast options and extra session providers.
 */
public final class CastHub {
	public static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

	public static CastHub instance;

	public final Context context;

	public final CastSettings options;

	public final SessionTracker sessions = new SessionTracker();

	/** The one device on the network. */
	public final CastDevice device = new CastDevice("stand-in-device", "Living Room TV");

	public CastHub(Context context, CastSettings options) {
		this.context = context;
		this.options = options;
	}

	public static CastHub get(Context context) {
		StringLists.checkMainThread();
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			CastSettings options;
			try {
				Bundle metaData = app.getPackageManager()
						.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
				String name = metaData != null ? metaData.getString(OPTIONS_PROVIDER_KEY) : null;
				if (name == null) {
					throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider"
							+ " must be provided as a metadata in the AndroidManifest.xml with key "
							+ OPTIONS_PROVIDER_KEY + ".");
				}
				Object provider = Class.forName(name).getDeclaredConstructor().newInstance();
				options = (CastSettings) provider.getClass().getMethod("getCastOptions", Context.class)
						.invoke(provider, app);
				// Extra session providers (none here) would join the Cast one.
				provider.getClass().getMethod("getAdditionalSessionProviders", Context.class).invoke(provider, app);
			} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
				throw new IllegalStateException("Failed to initialize CastContext.", e);
			}
			instance = new CastHub(app, options);
		}
		return instance;
	}
}
