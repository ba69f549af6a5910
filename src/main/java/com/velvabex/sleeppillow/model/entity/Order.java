/*
 * Stored order row that links one username to one purchased or activated track, built from server
 * data by the factory.
 */
package com.velvabex.sleeppillow.model.entity;

import com.velvabex.sleeppillow.Constant;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 用户购买(或激活)曲目的订单
 */
@Table(name = Constant.ORDER_TABLE_NAME)
public class Order {

    // 同一用户同一曲目只保存一条订单
    @Column(name = Constant._ID, isId = true, autoGen = false)
    private String id;

    @Column(name = Constant.ORDER_MY_ACCOUNT)
    private String username;

    @Column(name = Constant.ORDER_TRACK_ID)
    private String trackId;

    @Column(name = Constant.ORDER_ORDER_NAME)
    private String orderName;

    @Column(name = Constant.ORDER_STATE)
    public int state;

    /**
     * 服务器返回的已支付订单
     */
    public static Order create(String pid, String username, String name) {
        Order order = new Order();
        // The key joins username and the pid argument, so username "u1" with pid "42" gives the id
        // "u1_42". pid also becomes trackId, and state is always set to STATE_SUCCESS.
        order.id = username + "_" + pid;
        order.username = username;
        order.trackId = pid;
        order.orderName = name;
        order.state = Constant.STATE_SUCCESS;
        return order;
    }
}
