// Stand-in for the ShareSDK social-sharing library: the Wechat platform (name only).
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";
}
