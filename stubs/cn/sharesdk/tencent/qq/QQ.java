// Stand-in for the ShareSDK social-sharing library: the QQ platform (name only).
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";
}
