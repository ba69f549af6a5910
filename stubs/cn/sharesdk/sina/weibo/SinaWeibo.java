// Stand-in for the ShareSDK social-sharing library: the SinaWeibo platform (name only).
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";
}
