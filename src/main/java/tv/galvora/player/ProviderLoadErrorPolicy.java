/*
 * Retries failed media loads with a minimum retry count of three. It gives up at once when an HTTP
 * status anywhere in the cause chain is one that StreamFailure.retryable rejects; returning
 * C.TIME_UNSET makes that error final.
 */
package tv.galvora.player;

import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

final class ProviderLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    ProviderLoadErrorPolicy() {
        super(3);
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
        for (Throwable error = info.exception; error != null; error = error.getCause()) {
            if (error instanceof HttpDataSource.InvalidResponseCodeException
                    && !StreamFailure.retryable(((HttpDataSource.InvalidResponseCodeException) error).responseCode)) {
                return C.TIME_UNSET;
            }
        }
        return super.getRetryDelayMsFor(info);
    }
}
