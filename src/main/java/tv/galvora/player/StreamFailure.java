/*
 * Turns a provider HTTP status into user-facing advice and decides whether that status is worth
 * retrying.
 */
package tv.galvora.player;

/**
 * Maps provider HTTP failures to user instructions.
 */
final class StreamFailure {
    static String message(int status) {
        if (status == 456) {
            return "The provider did not deliver this stream (HTTP 456). "
                    + "Try another channel. Your Galvora administrator can review the connection details.";
        }
        // 401, 403 and 451 share one access message, with the status echoed back.
        if (status == 401 || status == 403 || status == 451) {
            return "The provider rejected this connection (HTTP " + status
                    + "). Ask your administrator to check the account and its access permissions.";
        }
        if (status == 404 || status == 410) {
            return "This channel is unavailable (HTTP " + status
                    + "). Choose another channel.";
        }
        if (status == 429) {
            return "The provider is limiting connections (HTTP 429). "
                    + "Close other streams and try again shortly.";
        }
        // Any status not matched above, including every 5xx, gets the generic advice.
        return "The provider could not serve this stream (HTTP " + status
                + "). Try another channel or ask your administrator to check the line.";
    }

    static boolean retryable(int status) {
        // True for 408, 429 and all of 500–599; for example, 503 is retryable and 404 is not.
        return status == 408 || status == 429 || (status >= 500 && status <= 599);
    }
}
