// Stand-in for the Play services Cast framework (not served here): a pending result's callback.
package unnamed;

/**
 * Gets the answer of a pending result, on the main looper.
 */
public interface ResultListener {
	void onResult(ApiResult outcome);
}
