/* Stand-in for the vivo ad SDK (no registry serves it): only what CISVivoAd calls. */
package com.vivo.mobilead.model;

public class VAdConfig {
    public final String mediaId;

    private VAdConfig(String mediaId) {
        this.mediaId = mediaId;
    }

    public static class Builder {
        private String mediaId;

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        /**
         * Ignored in this stub; the vivo SDK's config keeps the flag.
         */
        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setCustomController(VCustomController controller) {
            return this;
        }

        public VAdConfig build() {
            return new VAdConfig(mediaId);
        }
    }
}
