// Stand-in for the ShareSDK social-sharing library: the WechatMoments platform (name only).
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";
}
