// Stand-in for the Play services Cast framework (not served here): its parcel helpers.
package unnamed;

import android.os.IBinder;
import android.os.Parcel;

/**
 * Writes binder call arguments; booleans travel as ints, {@link #marker} for true.
 */
public final class ParcelUtils {
	public static final int marker = 1;

	public static void writeBinder(Parcel parcel, IBinder binder) {
		parcel.writeStrongBinder(binder);
	}
}
