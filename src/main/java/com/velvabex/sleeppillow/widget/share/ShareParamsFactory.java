/*
 * Builds ShareSDK share parameters for a chosen platform. getShareParams compares the platform
 * name with the SDK's NAME constants and hands off to one builder; each builder fills a new
 * Platform.ShareParams with the caller's text or a localized default string. Every builder gets
 * its link from getShareUrl, so one stored preference changes the link for all platforms. Builders
 * that set a local image read it from SHARE_IMAGE_PATH, and nothing here creates that file.
 */
package com.velvabex.sleeppillow.widget.share;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.velvabex.sleeppillow.Config;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.utils.SpUtil;

public class ShareParamsFactory {

    public static final String SHARE_URL = "http://a.app.qq.com/o/simple.jsp?pkgname=com.imoblife.now";
    public static final String SHARE_IMAGE_DIR = Config.DownloadConfig.getFilePath();
    public static final String SHARE_IMAGE_NAME = "share.jpg";
    /**
     * Plain concatenation, so the directory from getFilePath needs a trailing separator for
     * share.jpg to land inside it.
     */
    public static final String SHARE_IMAGE_PATH = SHARE_IMAGE_DIR + SHARE_IMAGE_NAME;

    public static Platform.ShareParams getShareParams(String platformName) {
        // A null text makes whichever builder is chosen fall back to its default string resource.
        return getShareParams(platformName, null);
    }

    public static Platform.ShareParams getShareParams(String platformName, String customText) {
        // equals is called on the constant, so a null platformName does not throw; it skips every
        // branch and gets the default set.
        if (SinaWeibo.NAME.equals(platformName)) {
            return getWeiboShareParams(customText);
        } else if (WechatMoments.NAME.equals(platformName) || Wechat.NAME.equals(platformName)) {
            // Both the chat and moments variants of Wechat share one builder.
            return getWechatShareParams(customText);
        } else if (QZone.NAME.equals(platformName)) {
            return getQzoneShareParams(customText);
        }
        return getDefaultShareParams(customText);
    }

    public static Platform.ShareParams getWeiboShareParams(String customText) {
        Platform.ShareParams params = new Platform.ShareParams();
        // TextUtils.isEmpty treats null and "" alike, so an empty customText also selects the
        // default text.
        String text = !TextUtils.isEmpty(customText) ? customText :
                MyApp.getInstance().getString(R.string.share_weibo_text);
        params.setImagePath(SHARE_IMAGE_PATH);
        // This set has no separate URL field, so the link is appended directly to the text.
        params.setText(text + getShareUrl());

        return params;
    }

    public static Platform.ShareParams getQzoneShareParams(String customText) {
        Platform.ShareParams params = new Platform.ShareParams();
        String appTitle = MyApp.getInstance().getString(R.string.app_name);
        String text = !TextUtils.isEmpty(customText) ? customText :
                MyApp.getInstance().getString(R.string.share_tencent_text);
        // The app name fills both title and site, and the image is given by remote URL rather than
        // a local path.
        params.setTitle(appTitle);
        params.setSite(appTitle);
        params.setImageUrl("http://static.example/picture/share.jpg");
        params.setText(text);
        params.setTitleUrl(getShareUrl());
        params.setSiteUrl(getShareUrl());

        return params;
    }

    public static Platform.ShareParams getWechatShareParams(String customText) {
        Platform.ShareParams params = new Platform.ShareParams();
        String text = !TextUtils.isEmpty(customText) ? customText :
                MyApp.getInstance().getString(R.string.share_tencent_text);

        // The same text serves as both title and body.
        params.setTitle(text);
        params.setImagePath(SHARE_IMAGE_PATH);
        params.setShareType(4);
        params.setText(text);
        params.setUrl(getShareUrl());
        return params;
    }

    public static Platform.ShareParams getDefaultShareParams(String customText) {
        // Fills the union of the fields the other builders set, so an unmatched platform finds
        // whichever ones it reads.
        Platform.ShareParams params = new Platform.ShareParams();
        String text = !TextUtils.isEmpty(customText) ? customText :
                MyApp.getInstance().getString(R.string.share_tencent_text);
        final String appName = MyApp.getInstance().getString(R.string.app_name);
        params.setTitle(appName);
        params.setTitleUrl(getShareUrl());
        params.setSite(appName);
        params.setSiteUrl(getShareUrl());
        params.setImagePath(SHARE_IMAGE_PATH);
        params.setImageUrl("http://static.example/picture/share.jpg");
        params.setShareType(4);
        params.setText(text);
        params.setUrl(getShareUrl());

        return params;
    }

    /**
     * A stored "share_url" preference overrides the link; SHARE_URL is used only when nothing is
     * stored.
     */
    public static String getShareUrl() {
        return SpUtil.getInstance().getStringValue(Constant.SP_KEY_SHARE_URL, SHARE_URL);
    }

}
