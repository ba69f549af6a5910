/*
 * Checks the share parameters built for each platform name, and how the date helpers parse text
 * and shift by whole days. ShareParamsFactory is called directly, with no activity launched.
 */
package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.velvabex.sleeppillow.utils.DateUtil;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.share.ShareParamsFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShareAndDateTest extends AppHost {

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void shareParamsPerPlatform() {
        // The share URL is read before the test saves its own, so the three named platforms are
        // compared against what getShareUrl gives at that point.
        String url = ShareParamsFactory.getShareUrl();
        Platform.ShareParams weibo = ShareParamsFactory.getShareParams(SinaWeibo.NAME);
        assertEquals(string(R.string.share_weibo_text) + url, weibo.getText());
        assertEquals(ShareParamsFactory.SHARE_IMAGE_PATH, weibo.getImagePath());

        Platform.ShareParams moments = ShareParamsFactory.getShareParams(WechatMoments.NAME, "晚安");
        assertEquals("晚安", moments.getTitle());
        assertEquals("晚安", moments.getText());
        assertEquals(4, moments.getShareType());
        assertEquals(url, moments.getUrl());

        Platform.ShareParams qzone = ShareParamsFactory.getShareParams(QZone.NAME);
        assertEquals(string(R.string.app_name), qzone.getTitle());
        assertEquals(string(R.string.share_tencent_text), qzone.getText());
        assertEquals(url, qzone.getTitleUrl());
        assertNull(qzone.getImagePath());

        SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_SHARE_URL, "http://share.example/sleep");
        // A platform name that matches none of the above falls back to params that use the URL
        // saved under SP_KEY_SHARE_URL, read at call time.
        Platform.ShareParams other = ShareParamsFactory.getShareParams("Unknown");
        assertEquals("http://share.example/sleep", other.getUrl());
        assertEquals(string(R.string.app_name), other.getSite());
    }

    @Test
    public void addDateByDayTruncatesToGmtMidnight() {
        long time = DateUtil.string2Millis("2026-12-17 15:30", "yyyy-MM-dd HH:mm");
        // Adding one day keeps only the date. The result is the next midnight, not 24 hours after
        // 15:30.
        assertEquals(DateUtil.string2Millis("2026-12-18", "yyyy-MM-dd"), DateUtil.addDateByDay(1, time).getTime());
        assertEquals(DateUtil.string2Millis("2026-12-15", "yyyy-MM-dd"), DateUtil.addDateByDay(-2, time).getTime());
        // 1797521400000 ms is 20804 whole days plus 55800000 ms, which is 15 h 30 min past
        // midnight. So the text was read as GMT, with no local offset.
        assertEquals(1797521400000L, time);
    }

    @Test
    public void string2MillisIsZeroWhenTheStringDoesNotParse() {
        // A string that does not match the pattern gives 0 rather than an exception.
        assertEquals(0, DateUtil.string2Millis("yesterday", "yyyy-MM-dd"));
    }
}
