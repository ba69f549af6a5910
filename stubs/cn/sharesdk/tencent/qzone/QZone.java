// Stand-in for the ShareSDK social-sharing library: the QZone platform (name only).
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";
}
