/*
 * Collects int result codes as static final constants. CODE_SUCC is 1 and CODE_FAIL is 99999, and
 * the others fall into ranges by leading digit: 9 for Bluetooth and GPS preconditions, 1 for
 * automatic disconnect, 2 for connect and disconnect, 5 for collection, 6 for the directory
 * setting and 7 for finishing. The class has no instance fields.
 */
package com.nortevex.nortevex_sdk.error;

import java.io.Serializable;

public class ErrCode implements Serializable {

    public static final int  CODE_FAIL = 99999 ;
    public static final int  CODE_SUCC = 1 ;
    //蓝牙权限缺失
    public static final int  CODE_BLE_NO_PERMS = 90001 ;
    //GPS未打开
    public static final int  CODE_BLE_GPS_DISABLE = 90002 ;
    //蓝牙信道不支持
    public static final int  CODE_BLE_UN_SUPPORT = 90003 ;
    //蓝牙信道未打开
    public static final int  CODE_BLE_DISABLE = 90004 ;
    //自动断开
    public static final int  CODE_BLE_AUTO_DISCONNECT = 10001 ;
    //连接错误
    public static final int  CODE_CONNECT_FAIL = 20001 ;
    //断开连接成功
    public static final int  CODE_DISCONNECT_SUCC = 20002 ;
    //断开连接失败
    public static final int  CODE_DISCONNECT_FAIL = 20003 ;
    //采集错误
    public static final int  CODE_COLLECT_FAIL = 50001 ;
    //采集时设备断开连接
    public static final int  CODE_COLLECT_DISCONNECT = 50002 ;
    //采集未设置文件目录
    public static final int  CODE_UN_SET_DIR = 60003 ;
    //结束采集失败
    public static final int  CODE_FINISH_FAIL = 70001 ;
    //结束采集,设备断开
    public static final int  CODE_FINISH_DISCONNECT = 70002 ;
    //空订单
    public static final int  CODE_FINISH_EMPTY_ORDER = 70003 ;
}
