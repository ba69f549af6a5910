package com.velvabex.sleeppillow.widget;

/**
 * EventBus 事件: code 区分事件, data 携带数据
 */
public class BaseEvent {

    public int code;
    public Object data;

    public BaseEvent(int code) {
        this(code, null);
    }

    public BaseEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }
}
