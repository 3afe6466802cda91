// Stand-in for the Play services Cast framework (not served here): the Cast options.
package unnamed;

import java.util.List;

/**
 * The options an options provider gives the framework. Only the receiver application id is kept;
 * the stand-in device plays any media, and the other options change nothing it does.
 */
public final class CastSettings {
	public static final CastMediaSettings defaultMediaSettings = new CastMediaSettings();

	public static final CastSubOptions defaultSubOptions = new CastSubOptions();

	public static final CastExtraOptions defaultExtraOptions = new CastExtraOptions();

	public final String receiverApplicationId;

	public CastSettings(String receiverApplicationId, List<String> supportedNamespaces,
			boolean stopReceiverApplicationWhenEndingSession, CastLaunchSettings launchOptions, boolean resumeSavedSession,
			CastMediaSettings mediaOptions, boolean enableReconnectionService, double volumeDelta, boolean flag9,
			boolean flag10, boolean flag11, List<String> list12, boolean flag13, boolean flag14, CastSubOptions subOptions,
			CastExtraOptions extraOptions, boolean flag17, boolean flag18) {
		this.receiverApplicationId = receiverApplicationId;
	}
}
