/* Stand-in for the host app's ctrip.business.filedownloader.DefaultDownloadConfig (not part of this module): one download request (URL, target policy, callback, expected size, key; the key defaults to the URL). */
package ctrip.business.filedownloader;

public class DefaultDownloadConfig {
    final String url;
    final String key;
    final FileTypePolicy fileTypePolicy;
    final DownloadCallback callback;
    final long remoteSize;

    private DefaultDownloadConfig(Builder builder) {
        url = builder.url;
        key = builder.key != null ? builder.key : builder.url;
        fileTypePolicy = builder.fileTypePolicy;
        callback = builder.callback;
        remoteSize = builder.remoteSize;
    }

    public static class Builder {
        private String url;
        private String key;
        private FileTypePolicy fileTypePolicy;
        private DownloadCallback callback;
        private long remoteSize = -1;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setFileTypePolicy(FileTypePolicy policy) {
            this.fileTypePolicy = policy;
            return this;
        }

        public Builder setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setRemoteSize(long remoteSize) {
            this.remoteSize = remoteSize;
            return this;
        }

        public DefaultDownloadConfig build() {
            return new DefaultDownloadConfig(this);
        }
    }
}
