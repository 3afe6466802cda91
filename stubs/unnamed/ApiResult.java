// Stand-in for the Play services Cast framework (not served here): a call's status.
package unnamed;

/**
 * The status a call is answered with: 0 success, 17 not connected, 2100 the device refused it.
 */
public final class ApiResult {
	public final int statusCode;

	public ApiResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public ApiResult getStatus() {
		return this;
	}
}
