/*
 * Persists analytics events and key-value settings through the app's own EventContentProvider,
 * using content URIs built from the package name. Each event is stored as its JSON text plus a tab
 * and its String hashCode. providerQuery checks that suffix with parseData, gathers the oldest
 * rows into one JSON array and returns their ids for a later providerDelete. providerInsert keeps
 * the database file under a size limit by deleting the oldest batch instead of inserting. The
 * event methods serialize on the class lock; the kv methods take no lock.
 */
package com.zennotec.analytics.common.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.zennotec.analytics.HinaContext;
import com.zennotec.analytics.common.utils.LogUtils;

import java.io.File;

import org.json.JSONArray;

/**
 * DB store
 */
class StoreHelper {

    public static final String TAG = "StoreHelper";

    private final Context mContext;

    /**
     * Event table URI, used by every event insert, update, query and delete.
     */
    public final Uri mEventUri;

    public StoreHelper() {
        this.mContext = HinaContext.getInstance().getContext();
        this.mEventUri = Uri.parse("content://" + mContext.getPackageName() + ".EventContentProvider/events");
    }

    /**
     * Returns true only when the row is inserted. Once the hn_db file has reached limitSize bytes,
     * it deletes up to 100 of the oldest non-instant events and returns false without storing this
     * event.
     */
    public boolean providerInsert(final String jsonData, int isInstantEvent, long limitSize) {
        synchronized (StoreHelper.class) {
            try {
                final File file = mContext.getDatabasePath("hn_db");
                // A missing file counts as under the limit; for example, limitSize 1000 with a
                // 1200-byte file takes the eviction branch.
                if (file == null || !file.exists() || file.length() < limitSize) {
                    ContentValues contentValues = new ContentValues();
                    // parseData verifies this tab-and-hash suffix on read; a row without a tab is
                    // read back unchanged.
                    contentValues.put("data", jsonData + "\t" + jsonData.hashCode());
                    contentValues.put("created_at", System.currentTimeMillis());
                    contentValues.put("is_instant_event", isInstantEvent);
                    Uri result = getContentResolver().insert(mEventUri, contentValues);
                    LogUtils.i(TAG,"providerInsert:: " + result);
                    return true;
                } else {
                    // Only the ids element of the batch is used here; its data is discarded.
                    String[] eventsData = providerQuery(false, 100);
                    if (eventsData == null || eventsData[0] == null) {
                        return false;
                    }
                    try {
                        // Element 0 is a JSON array of _id strings, unpacked into the String[]
                        // that providerDelete takes.
                        JSONArray jsonArray = new JSONArray(eventsData[0]);
                        String[] idsStrings = new String[jsonArray.length()];
                        for (int index = 0; index < jsonArray.length(); index++) {
                            idsStrings[index] = jsonArray.getString(index);
                        }

                        providerDelete(idsStrings);
                    } catch (Exception e) {
                        LogUtils.printStackTrace(e);
                    }
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
            return false;
        }
    }

    /**
     * Sets the data column to a fixed value and passes no selection, so the provider decides which
     * rows change; the returned count is only logged.
     */
    public void providerUpdate() {
        synchronized (StoreHelper.class) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("data", "22222");
            long result = getContentResolver().update(mEventUri, contentValues, null, null);
            LogUtils.i(TAG,"providerUpdate:: " + result);
        }
    }

    public int providerQueryCount(int isInstantEvent) {
        synchronized (StoreHelper.class) {
            Cursor cursor = null;
            try {
                String selection = null;
                String[] selectionArgs = null;
                // Only 0 or 1 filters by kind; any other value, such as -1, counts with no filter.
                if (isInstantEvent == 0 || isInstantEvent == 1) {
                    selectionArgs = new String[]{String.valueOf(isInstantEvent)};
                    selection = "is_instant_event=?";
                }
                cursor = getContentResolver().query(mEventUri, null, selection,
                        selectionArgs, null);
                if (cursor == null) {
                    return 0;
                }
                return cursor.getCount();
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return 0;
        }
    }


    /**
     * Returns {ids, data, "1"}, where ids is a JSON array of each _id read and data is a JSON
     * array of the records that passed parseData, each stamped with send_time. Returns null when
     * no row matched, the cursor was null or the query failed.
     */
    public String[] providerQuery(boolean isInstantEvent, int limit) {
        synchronized (StoreHelper.class) {
            Cursor cursor = null;
            String data = null;
            String ids = null;
            JSONArray idsArr = new JSONArray();
            try {
                String[] selectionArgs = {isInstantEvent ? "1" : "0"};
                // The LIMIT clause rides in the sort order, so at most limit rows are read, oldest
                // first by created_at.
                String sortOrder = "created_at ASC LIMIT " + limit;
                cursor = getContentResolver().query(mEventUri, null, "is_instant_event=?", selectionArgs, sortOrder);
                if (cursor != null) {
                    StringBuilder dataBuilder = new StringBuilder();
                    dataBuilder.append('[');
                    while (cursor.moveToNext()) {
                        // The id is recorded before the record is checked, so rows that fail
                        // parseData are still listed in ids but are absent from data.
                        idsArr.put(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                        try {
                            final String content = cursor.getString(cursor.getColumnIndexOrThrow("data"));
                            String record = parseData(content);
                            if (!TextUtils.isEmpty(record)) {
                                // Accepted records are separated by commas; a rejected row adds
                                // nothing. Drops the record's final character and re-closes it
                                // with send_time added. For example, {"a":1} becomes
                                // {"a":1,"send_time":123}.
                                if (dataBuilder.length() > 1) {
                                    dataBuilder.append(',');
                                }
                                dataBuilder.append(record, 0, record.length() - 1);
                                dataBuilder.append(",\"send_time\":").append(System.currentTimeMillis()).append('}');
                            }
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                    // When no record is accepted, data is "[]" even if ids is non-empty.
                    data = dataBuilder.append(']').toString();
                    if (idsArr.length() > 0) {
                        ids = idsArr.toString();
                    }
                }
            } catch (SQLiteException e) {
                LogUtils.i(TAG, "Could not pull records out of database events. Waiting to send.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (ids != null) {
                return new String[]{ids, data, "1"};
            } else {
                return null;
            }
        }
    }

    /**
     * An empty array passes no selection, so all event rows are targeted; otherwise
     * DataUtils.buildIds forms the IN clause. A null array throws inside the try and is only
     * logged.
     */
    public void providerDelete(String[] ids) {
        synchronized (StoreHelper.class) {
            try {
                if (ids.length == 0) {
                    getContentResolver().delete(mEventUri, null, null);
                } else {
                    getContentResolver().delete(mEventUri,
                            "_id in " + DataUtils.buildIds(ids), null);
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
            }
        }
    }

    public ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    /**
     * Returns the record when the text after the last tab equals the record's hashCode, an empty
     * string when that check fails or either part is empty, and the content unchanged when it has
     * no tab. For example, "{}\t3938" yields "{}" because "{}".hashCode() is 3938, while "{}\t1"
     * yields "".
     */
    String parseData(String content) {
        try {
            if (TextUtils.isEmpty(content)) {
                return "";
            }
            // The last tab is used, so any tabs inside the JSON record stay part of the record.
            int index = content.lastIndexOf("\t");
            if (index > -1) {
                String crc = content.substring(index).replaceFirst("\t", "");
                String record = content.substring(0, index);
                if (!TextUtils.isEmpty(record) && !TextUtils.isEmpty(crc)) {
                    if (crc.equals(String.valueOf(record.hashCode()))) {
                        return record;
                    }
                }
                return "";
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
        return content;
    }

    /**
     * Stores value in a column named after key, with key also placed in the URI query. A null
     * value, or any type other than String, Boolean, Float, Double, Integer and Long, is dropped
     * without a write.
     */
    public <T> void putKv(String key, T value) {
        Uri uri = Uri.parse("content://" + mContext.getPackageName() + ".EventContentProvider/app_kv_data?key=" + key);
        ContentValues cv = new ContentValues();
        if (value instanceof String) {
            cv.put(key, (String) value);
        } else if (value instanceof Boolean) {
            cv.put(key, (Boolean) value);
        } else if (value instanceof Float) {
            cv.put(key, (Float) value);
        } else if (value instanceof Double) {
            cv.put(key, (Double) value);
        } else if (value instanceof Integer) {
            cv.put(key, (Integer) value);
        } else if (value instanceof Long) {
            cv.put(key, (Long) value);
        } else {
            return;
        }
        getContentResolver().insert(uri, cv);
    }

    /**
     * Reads the first column of the first row and converts it to the type of defaultValue. An
     * empty value, a null or unsupported defaultValue, a parse failure such as "abc" for an
     * Integer, or any exception returns defaultValue.
     */
    public <T> T getKv(String key, T defaultValue) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://" + mContext.getPackageName() + ".EventContentProvider/app_kv_data?key=" + key);
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToNext();
                String value = cursor.getString(0);
                if (!TextUtils.isEmpty(value)) {
                    if (defaultValue instanceof String) {
                        return (T) value;
                    } else if (defaultValue instanceof Boolean) {
                        // new Boolean is true only for "true", ignoring case; any other text gives
                        // false rather than the default.
                        return (T) new Boolean(value);
                    } else if (defaultValue instanceof Float) {
                        return (T) new Float(value);
                    } else if (defaultValue instanceof Double) {
                        return (T) new Double(value);
                    } else if (defaultValue instanceof Integer) {
                        return (T) new Integer(value);
                    } else if (defaultValue instanceof Long) {
                        return (T) new Long(value);
                    } else {
                        return defaultValue;
                    }
                } else {
                    return defaultValue;
                }
            } else {
                // cursor为null或者cursor为空，表示未设置value值，则返回defaultValue
                return defaultValue;
            }
        } catch (Exception exception) {
            LogUtils.printStackTrace(exception);
            return defaultValue;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the stored value through the same keyed URI that putKv and getKv use.
     */
    public void removeKv(String key) {
        Uri uri = Uri.parse("content://" + mContext.getPackageName() + ".EventContentProvider/app_kv_data?key=" + key);
        getContentResolver().delete(uri, null, null);
    }
}
