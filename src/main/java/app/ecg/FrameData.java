/*
 * Holds one raw BLE frame's bytes, throwing an Exception for a null array, an odd array length or
 * a null timestamp before storing the array.
 */
package app.ecg;

import java.io.Serializable;

/**
 * 蓝牙底层数据
 */
public class FrameData implements Serializable {
    public byte[] data;

    public FrameData(byte[] data, Long dataTime, int frameType, boolean isStreaming) throws Exception {
        if (data == null) {
            throw new Exception("FrameData data不能为空");
        }
        int len = data.length;
        if ((len - 8) % 2 != 0) {
            throw new Exception("FrameData data数据长度非法：" + len);
        }
        if (dataTime == null) {
            throw new Exception("FrameData dataTime");
        }
        this.data = data;
    }
}
