/*
 * Looks up order records in the LitePal database by custody number and creates per-order log files
 * under the external ECG log directory. The current order follows the custodyNo held by
 * SdkSession. Database failures are logged and turned into a null result, and so are file creation
 * failures.
 */
package ble.session;

import com.nortevex.ble.scanner.ExceptionLogBuilderUtil;
import com.nortevex.ble.scanner.ExceptionMessageUtil;
import com.nortevex.ble.utils.SDCardUtil;
import com.nortevex.nortevex_sdk.SdkSession;
import com.nortevex.nortevex_sdk.bean.entity.OrderData;

import common.LogLevels;

import java.io.File;

import org.litepal.LitePal;

public class OrderRepository {
    public static OrderRepository instance;

    public static OrderRepository getInstance() {
        if (instance == null) instance = new OrderRepository();
        return instance;
    }

    public synchronized OrderData getCurOrderData() {
        OrderData curOrderData = null;
        synchronized (this) {
            String custodyNo = SdkSession.SingletonHolder.instance.custodyNo;
            // Without a custody number in the session there is no current order, so null is
            // returned.
            if (custodyNo != null) {
                try {
                    // Orders with status 5 are skipped; the first remaining match is returned, or
                    // null if none exists.
                    curOrderData = LitePal.where("custodyNo = ? and status != ?", custodyNo, "5").findFirst(OrderData.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    SDCardUtil.writeBleLog("getCurOrderData Exception\uff1a" + e.getMessage(), LogLevels.ERROR);
                }
            }
        }
        return curOrderData;
    }

    public synchronized OrderData findOrderByCustody(String custodyNo) {
        try {
            // Unlike getCurOrderData, this matches orders of any status.
            return LitePal.where("custodyNo = ?", custodyNo).findFirst(OrderData.class);
        } catch (Exception e) {
            SDCardUtil.writeBleLog(
                    ExceptionMessageUtil.appendExceptionMessage(e,
                            ExceptionLogBuilderUtil.printStackTraceAndStart(e, "getCurOrderData Exception\uff1a")),
                    LogLevels.ERROR);
            return null;
        }
    }

    public String getOrderLogPath(OrderData orderData) {
        try {
            File baseDir = SDCardUtil.getExternalEcgLogDir();
            // The directory is created first so that the file creation below can succeed.
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            // A null order or custody number yields null without creating a file.
            if (orderData != null && orderData.getCustodyNo() != null) {
                File logFile = new File(baseDir + File.separator + orderData.getCustodyNo() + "");
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                return logFile.getAbsolutePath();
            }
        } catch (Exception e) {
            SDCardUtil.writeErrorLog("创建心电文件失败", e);
        }
        return null;
    }

    public File getEcgLogFile(String custodyNo) {
        try {
            File baseDir = SDCardUtil.getExternalEcgLogDir();
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            // The file name is the custody number with a .txt suffix. An existing file is reused
            // and not truncated.
            File logFile = new File(baseDir + File.separator + custodyNo + ".txt");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            return logFile;
        } catch (Exception e) {
            // Any I/O failure is logged and returns null, so callers must check for it.
            SDCardUtil.writeErrorLog("创建心电日志文件失败", e);
            return null;
        }
    }
}
