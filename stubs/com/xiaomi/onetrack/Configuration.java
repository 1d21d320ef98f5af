/*
 * Stand-in for the OneTrack analytics service's configuration (an analytics service): it keeps
 * what the builder is given, for the log.
 */
package com.xiaomi.onetrack;

public class Configuration {
    private final String mAppId;
    private final OneTrack.Mode mMode;
    private final boolean mExceptionCatcherEnable;

    private Configuration(Builder builder) {
        mAppId = builder.mAppId;
        mMode = builder.mMode;
        mExceptionCatcherEnable = builder.mExceptionCatcherEnable;
    }

    @Override
    public String toString() {
        return "Configuration{appId=" + mAppId + ", mode=" + mMode
                + ", exceptionCatcherEnable=" + mExceptionCatcherEnable + "}";
    }

    public static class Builder {
        private String mAppId;
        private OneTrack.Mode mMode;
        private boolean mExceptionCatcherEnable;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            mMode = mode;
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            mExceptionCatcherEnable = enable;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
