/*
 * Keeps the per-connection state that FrameProcessor.processFrames reads and updates for every
 * long frame: the sample store, the expected next sequence for each status, the last reported
 * lead-off flag and counters for data rate and periodic logging. setFallOffState turns each
 * frame's status and lead-off flag into entries in a fall-off queue and writes a lead-state log
 * line only when a lead's state flips. startDrainTask, when an order exists, empties that queue
 * every 3 seconds on its own scheduler.
 */
package app.ecg;

import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.nortevex_sdk.bean.entity.FallOffDataBean;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import common.LogLevels;
import ble.session.OrderRepository;

/**
 * 蓝牙帧序号及导联脱落状态跟踪类
 */
public class FrameTracker {
    /**
     * Created on the first getInstance call.
     */
    public static FrameTracker instance;

    /**
     * Assigned by FrameProcessor.processFrames on first use.
     */
    public FrameBuffer store;
    /**
     * Starts false, so the first report to the session happens on the first block where a lead is
     * off.
     */
    public boolean lastLeadOff;
    public LinkedBlockingQueue<FallOffDataBean> fallOffQueue = new LinkedBlockingQueue<FallOffDataBean>();
    /**
     * Created eagerly; startDrainTask builds a new one only if this is null.
     */
    public ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * 0 means no status-8 frame has been seen; frameCount sums sample points since then, and
     * lastLogTime of -1 lets the first logDataChange call write.
     */
    public long startTime = 0;
    public long frameCount = 0L;
    public long lastLogTime = -1;

    public static FrameTracker getInstance() {
        if (instance == null) {
            instance = new FrameTracker();
        }
        return instance;
    }

    /**
     * Runs nothing when no current order exists; each successful call adds another repeating task
     * to the same scheduler.
     */
    public void startDrainTask() {
        try {
            if (OrderRepository.getInstance().getCurOrderData() != null) {
                if (scheduler == null) {
                    scheduler = Executors.newScheduledThreadPool(1);
                }
                scheduler.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        // Polls until the queue is empty, discarding every entry; the inner catch
                        // keeps the loop going after a failed poll.
                        while (fallOffQueue != null && fallOffQueue.size() > 0) {
                            try {
                                //拿走队列中的第一个
                                fallOffQueue.poll();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 0, 3, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 means no frame with that status yet; processFrames seeds it with the first sequence
     * number it sees.
     */
    public int nextSeqType8 = -1;
    public int nextSeqType9 = -1;
    public int nextSeqType10 = -1;

    /**
     * Each flag records whether the lead is currently logged as off, so the state log is written
     * only on changes.
     */
    public boolean fellOff1 = false;
    public boolean fellOff2 = false;
    public boolean fellOff3 = false;

    /**
     * status is the frame's status byte: 0x08, 0x09 and 0x0A map to lead types 1, 2 and 3.
     * Removing while iterating is allowed because this queue's iterator is weakly consistent and
     * never throws ConcurrentModificationException.
     */
    public void setFallOffState(int status, boolean leadOff) {
        try {
            if (!leadOff) {//正常
                // One normal frame for a status removes every queued entry of the matching type,
                // however many lead-off frames added them.
                if (status == 0x08) {
                    for (FallOffDataBean fallOffDataBean : fallOffQueue) {
                        if (fallOffDataBean.getType() == 1) {
                            fallOffQueue.remove(fallOffDataBean);
                        }
                    }
                    if (fellOff1) {
                        SDCardUtil.writeBleLog("导联1恢复正常", LogLevels.LEAD_STATE_LOG);
                        fellOff1 = false;
                    }
                }
                if (status == 0x09) {
                    for (FallOffDataBean fallOffDataBean : fallOffQueue) {
                        if (fallOffDataBean.getType() == 2) {
                            fallOffQueue.remove(fallOffDataBean);
                        }
                    }
                    if (fellOff2) {
                        SDCardUtil.writeBleLog("导联2恢复正常", LogLevels.LEAD_STATE_LOG);
                        fellOff2 = false;
                    }
                }
                if (status == 0x0A) {
                    for (FallOffDataBean fallOffDataBean : fallOffQueue) {
                        if (fallOffDataBean.getType() == 3) {
                            fallOffQueue.remove(fallOffDataBean);
                        }
                    }
                    if (fellOff3) {
                        SDCardUtil.writeBleLog("导联3恢复正常", LogLevels.LEAD_STATE_LOG);
                        fellOff3 = false;
                    }
                }
            } else {//脱落
                // Every lead-off frame adds another entry, so a lead off for N frames leaves N
                // entries of its type until a normal frame or the drain task removes them.
                if (status == 0x08) {
                    fallOffQueue.offer(new FallOffDataBean(1, "导联1已脱落!"));
                    if (!fellOff1) {
                        SDCardUtil.writeBleLog("导联1已脱落", LogLevels.LEAD_STATE_LOG);
                        fellOff1 = true;
                    }
                }
                if (status == 0x09) {
                    fallOffQueue.offer(new FallOffDataBean(2, "导联2已脱落!"));
                    if (!fellOff2) {
                        SDCardUtil.writeBleLog("导联2已脱落", LogLevels.LEAD_STATE_LOG);
                        fellOff2 = true;
                    }
                }
                if (status == 0x0A) {
                    fallOffQueue.offer(new FallOffDataBean(3, "导联3已脱落!"));
                    if (!fellOff3) {
                        SDCardUtil.writeBleLog("导联3已脱落", LogLevels.LEAD_STATE_LOG);
                        fellOff3 = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes at most once per 60 seconds: with lastLogTime at -1 the first call always logs, and
     * later calls log only after more than 60000 ms.
     */
    public final void logDataChange(int seq, int length) {
        if (System.currentTimeMillis() - lastLogTime > 1000 * 60) {
            lastLogTime = System.currentTimeMillis();
            SDCardUtil.writeBleLog("数据变化：序号：" + seq + "，长度：" + length, SDCardUtil.STATE_MONITORING_LOG);
        }
    }
}
