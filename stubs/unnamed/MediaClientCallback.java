// Stand-in for the Play services Cast framework (not served here): the media client's callback.
package unnamed;

/**
 * Told when the Cast device's playback status, media metadata or queue changes.
 */
public interface MediaClientCallback {
	void onStatusUpdated();

	void onMetadataUpdated();

	void onQueueStatusUpdated();
}
