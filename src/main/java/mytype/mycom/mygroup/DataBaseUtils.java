/*
 * Stores callback payloads keyed by notify id in a SQLite file opened once when the class loads,
 * and creates the notify_data table on first use. setNotifyData upserts a row, and getByNotifyId
 * appends the stored text to a buffer the caller supplies. Both methods lock on the class, so one
 * thread at a time uses the shared connection, and they report failures as ErrorCode values rather
 * than throwing.
 */
package mytype.mycom.mygroup;

import com.tencent.wework.SpecUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 回调数据按notify_id保存在数据库中：SQLite文件 spec_demo.db，位于工作目录
 * One connection serves every IO and business thread, so each use of it is synchronized.
 */
public class DataBaseUtils {
    public enum ErrorCode { SUCCESS, NOT_FOUND, DB_ERROR }

    private static final String DB_URL = "jdbc:sqlite:spec_demo.db";

    /**
     * Opened in the static block and never closed or reopened, so a lost connection makes every
     * later call return DB_ERROR.
     */
    private static final Connection connection;

    static {
        try {
            connection = DriverManager.getConnection(DB_URL);
            try (Statement st = connection.createStatement()) {
                st.execute("CREATE TABLE IF NOT EXISTS notify_data (notify_id TEXT PRIMARY KEY, data TEXT NOT NULL)");
            }
        } catch (SQLException e) {
            SpecUtil.WWSpecLogError("open database failed", DB_URL, e.getMessage());
            e.printStackTrace();
            System.exit(1);
            // This throw never runs after exit, but the compiler needs it to treat the final
            // connection as definitely assigned.
            throw new ExceptionInInitializerError(e);
        }
    }

    public static synchronized ErrorCode setNotifyData(String notifyId, String data) {
        // Because notify_id is the primary key, storing the same id twice keeps one row holding
        // the newer data.
        try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO notify_data (notify_id, data) VALUES (?, ?)")) {
            ps.setString(1, notifyId);
            ps.setString(2, data);
            ps.executeUpdate();
            return ErrorCode.SUCCESS;
        } catch (SQLException e) {
            SpecUtil.WWSpecLogError("store notify data failed", "notify id = " + notifyId, e.getMessage());
            return ErrorCode.DB_ERROR;
        }
    }

    /**
     * On success the value is appended, so pass an empty buffer; on NOT_FOUND or DB_ERROR the
     * buffer is left untouched.
     */
    public static synchronized ErrorCode getByNotifyId(String notifyId, StringBuffer data) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT data FROM notify_data WHERE notify_id = ?")) {
            ps.setString(1, notifyId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return ErrorCode.NOT_FOUND;
                }
                data.append(rs.getString(1));
                return ErrorCode.SUCCESS;
            }
        } catch (SQLException e) {
            SpecUtil.WWSpecLogError("get notify data failed", "notify id = " + notifyId, e.getMessage());
            return ErrorCode.DB_ERROR;
        }
    }

    private DataBaseUtils() {}
}
