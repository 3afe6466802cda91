// Stand-in for the Play services Cast framework (not served here): the session manager's listener.
package unnamed;

/**
 * Hears a Cast session's life: starting, started, ending, ended, and the failure, suspend and resume
 * steps.
 */
public interface SessionListener {
	void onSessionStarting(SessionBase session);

	void onSessionStarted(SessionBase session, String sessionId);

	void onSessionStartFailed(SessionBase session, int error);

	void onSessionEnding(SessionBase session);

	void onSessionEnded(SessionBase session, int error);

	void onSessionResuming(SessionBase session, String sessionId);

	void onSessionResumed(SessionBase session, boolean wasSuspended);

	void onSessionResumeFailed(SessionBase session, int error);

	void onSessionSuspended(SessionBase session, int reason);
}
