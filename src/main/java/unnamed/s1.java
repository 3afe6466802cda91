package unnamed;

import android.content.Intent;

/**
 * An activity result: d is the result code (-1 is RESULT_OK) and e the returned data, if any.
 */
public final class s1 {
    public final int d;
    public final Intent e;

    public s1(int resultCode, Intent data) {
        this.d = resultCode;
        this.e = data;
    }
}
