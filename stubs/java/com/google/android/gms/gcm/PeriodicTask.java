// Stand-in for Google Play services' GCM network manager (play-services-gcm), which is not served:
// only the members the app calls.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder.tag, builder.service);
        periodSeconds = builder.period;
    }

    public static class Builder {
        private String tag;
        private Class<? extends GcmTaskService> service;
        private long period;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            period = seconds;
            return this;
        }

        /**
         * Ignored here, as are setRequiredNetwork and setRequiresCharging, while the real builder
         * applies these conditions to the task.
         */
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int networkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
