/*
 * An OkHttp interceptor that sends the request down the chain again after each IOException,
 * sleeping retryInterval ms between tries, until executionCount tries have failed. The Builder
 * fixes both values and defaults to one try with no wait.
 */
package com.selbemex.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Repeats a request that failed with an IOException, up to executionCount tries in all,
 * retryInterval ms apart.
 */
public class OkHttpRetryInterceptor implements Interceptor {
    private final int executionCount;
    private final long retryInterval;

    private OkHttpRetryInterceptor(Builder builder) {
        executionCount = builder.executionCount;
        retryInterval = builder.retryInterval;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        for (int i = 1; ; i++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                // With executionCount 3, tries 1 and 2 fail and sleep, and the third failure, at i
                // = 3, is rethrown. A count of 0 or less acts like 1.
                if (i >= executionCount) {
                    throw e;
                }
            }
            try {
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
                // Interruption ends the retries as an IOException, the only checked type intercept
                // may throw.
                throw new IOException(e);
            }
        }
    }

    public static class Builder {
        private int executionCount = 1;
        private long retryInterval;

        public Builder executionCount(int executionCount) {
            this.executionCount = executionCount;
            return this;
        }

        public Builder retryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public OkHttpRetryInterceptor build() {
            return new OkHttpRetryInterceptor(this);
        }
    }
}
