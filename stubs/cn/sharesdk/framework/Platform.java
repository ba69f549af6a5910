// Stand-in for the ShareSDK social-sharing library: platform base class and the
// share parameters holder. No sharing is performed.
package cn.sharesdk.framework;

/**
 * Its only member is ShareParams, so nothing can be shared through it, unlike ShareSDK, where a
 * Platform from ShareSDK.getPlatform sends ShareParams with its share method.
 */
public abstract class Platform {

    public static class ShareParams {
        private String imagePath;
        private String text;
        private String title;
        private String site;
        private String imageUrl;
        private String titleUrl;
        private String siteUrl;
        private int shareType;
        private String url;

        public ShareParams() {
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public String getSiteUrl() {
            return siteUrl;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
