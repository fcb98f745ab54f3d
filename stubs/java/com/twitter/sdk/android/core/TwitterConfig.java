package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for the Twitter sign-in SDK's configuration (twitter-core, which no registry here
 * serves), built once at the app's start.
 */
public class TwitterConfig {

    private final Context context;
    private final DefaultLogger logger;
    private final TwitterAuthConfig twitterAuthConfig;
    private final boolean debug;

    private TwitterConfig(Builder builder) {
        context = builder.context;
        logger = builder.logger;
        twitterAuthConfig = builder.twitterAuthConfig;
        debug = builder.debug;
    }

    public static class Builder {

        private final Context context;
        private DefaultLogger logger;
        private TwitterAuthConfig twitterAuthConfig;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * A null logger or auth config is kept in this stub; the real builder throws
         * IllegalArgumentException for either.
         */
        public Builder logger(DefaultLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig twitterAuthConfig) {
            this.twitterAuthConfig = twitterAuthConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
