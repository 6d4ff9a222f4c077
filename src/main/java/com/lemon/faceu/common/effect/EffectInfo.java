/*
 * A row object whose every setter ORs one bit into changeMask, so a long records which columns
 * were set. readFromCursor fills all fields and then clears the mask, toContentValues turns each
 * set bit into one column value, and mergeFrom copies local-state fields for bits that are still
 * clear without touching the mask. The copy constructor carries the mask over, so a copy writes
 * the same columns as its source.
 */
package com.lemon.faceu.common.effect;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.annotation.JSONField;
import com.lemon.faceu.sdk.exceptions.CursorConvertException;

import java.util.ArrayList;
import java.util.List;

/**
 * One effect of the catalogue (filter, makeup, look...), a row of an effect table. Every setter marks
 * its column changed, so toContentValues writes only the columns set since the row was read: an update
 * built from the server's answer leaves the local download state (status, unzip path) as it is.
 * getSnapshot returns that change mask. The effect id is the row id.
 */
public class EffectInfo {
    /**
     * One bit per column, bits 0 through 26, so all fit in one long; setName and then setLevel
     * give 2 | 128 = 130.
     */
    static final long F_ID = 1L;
    static final long F_NAME = 1L << 1;
    static final long F_DISPLAY_NAME = 1L << 2;
    static final long F_TYPE = 1L << 3;
    static final long F_VERSION = 1L << 4;
    static final long F_PREVIOUS_VERSION = 1L << 5;
    static final long F_STATUS = 1L << 6;
    static final long F_LEVEL = 1L << 7;
    static final long F_UNZIP_PATH = 1L << 8;
    static final long F_FILE_NAME = 1L << 9;
    static final long F_MD5 = 1L << 10;
    static final long F_DESC = 1L << 11;
    static final long F_PREVIEW_URL = 1L << 12;
    static final long F_ICON_URL = 1L << 13;
    static final long F_SELECTED_ICON_URL = 1L << 14;
    static final long F_EXTRA = 1L << 15;
    static final long F_OTHER = 1L << 16;
    static final long F_TIMESTAMP = 1L << 17;
    static final long F_NOTIFY_FLAG = 1L << 18;
    static final long F_GROUP_LIST = 1L << 19;
    static final long F_SYNC_STATE = 1L << 20;
    static final long F_GROUP_MASK = 1L << 21;
    static final long F_UPDATE_SUBTYPE = 1L << 22;
    static final long F_AUTO_UPDATE_VERSION = 1L << 23;
    static final long F_AUTO_UPDATE_STATE = 1L << 24;
    static final long F_RESOURCE_ID = 1L << 25;
    static final long F_URL = 1L << 26;

    /** Columns of every effect table, in the order the CREATE statement lists them. */
    public static final String COLUMNS = "id INTEGER PRIMARY KEY, resource_id INTEGER, name TEXT,"
            + " display_name TEXT, type INTEGER, version INTEGER, previous_version INTEGER,"
            + " status INTEGER, level INTEGER, unzip_path TEXT, file_name TEXT, url TEXT, md5 TEXT,"
            + " description TEXT, preview_url TEXT, icon_url TEXT, selected_icon_url TEXT, extra TEXT,"
            + " other TEXT, timestamp INTEGER, notify_flag INTEGER, group_list TEXT, use_status INTEGER,"
            + " group_mask INTEGER, auto_update INTEGER, auto_update_version INTEGER,"
            + " auto_update_state INTEGER";

    /**
     * Only readFromCursor clears this; no setter removes a bit once set.
     */
    private long changeMask;

    private long id;
    /**
     * Public, so it can be set to null; getEffectId then falls back to id.
     */
    public Long effectId;
    /**
     * Null means getResourceId returns id instead.
     */
    public Long resourceId;
    private String name;
    private String displayName;
    /**
     * Public; assigning it directly sets no bit, so toContentValues skips the type column unless
     * setType is called.
     */
    public int type;
    private int version;
    private int previousVersion;
    private int status;
    private int level;
    private String unzipPath;
    private String fileName;
    private String url;
    private String md5;
    private String desc;
    private String previewUrl;
    private String iconUrl;
    private String selectedIconUrl;
    private String extra;
    private String other;
    private long timestamp;
    private int notifyFlag;
    /**
     * Every assignment in this class leaves a non-null list, so joinIds and the copy code can
     * iterate it without a check.
     */
    private List<Long> groupList = new ArrayList<>();
    private int syncState;
    private long groupMask;
    private int updateSubtype;
    private long autoUpdateVersion;
    private int autoUpdateState;

    /** Built-in entries the user may pick (BeautyFilterFactory). */
    public boolean selectable;
    /** Default level of a built-in entry, null when it has none. */
    public Integer defaultLevel;

    public EffectInfo() {
    }

    /**
     * Copies the mask with the values, so a copy of an object built from the server still writes
     * only that object's columns.
     */
    public EffectInfo(EffectInfo src) {
        changeMask = src.changeMask;
        id = src.id;
        effectId = src.effectId;
        resourceId = src.resourceId;
        name = src.name;
        displayName = src.displayName;
        type = src.type;
        version = src.version;
        previousVersion = src.previousVersion;
        status = src.status;
        level = src.level;
        unzipPath = src.unzipPath;
        fileName = src.fileName;
        url = src.url;
        md5 = src.md5;
        desc = src.desc;
        previewUrl = src.previewUrl;
        iconUrl = src.iconUrl;
        selectedIconUrl = src.selectedIconUrl;
        extra = src.extra;
        other = src.other;
        timestamp = src.timestamp;
        notifyFlag = src.notifyFlag;
        // A fresh list, so adding ids to the copy's group list leaves the source's list unchanged.
        groupList = new ArrayList<>(src.groupList);
        syncState = src.syncState;
        groupMask = src.groupMask;
        updateSubtype = src.updateSubtype;
        autoUpdateVersion = src.autoUpdateVersion;
        autoUpdateState = src.autoUpdateState;
        selectable = src.selectable;
        defaultLevel = src.defaultLevel;
    }

    /**
     * Takes from a local row the columns this object has not set (the download state the server
     * does not send), so the object describes the whole row.
     */
    public void mergeFrom(EffectInfo local) {
        // Each line copies one local field only when its bit is clear. If the server object set
        // name and version, status still comes from local but stays out of toContentValues because
        // its bit is clear.
        if ((changeMask & F_STATUS) == 0) status = local.status;
        if ((changeMask & F_LEVEL) == 0) level = local.level;
        if ((changeMask & F_UNZIP_PATH) == 0) unzipPath = local.unzipPath;
        if ((changeMask & F_NOTIFY_FLAG) == 0) notifyFlag = local.notifyFlag;
        // The local list is copied, so later changes to this object's list do not reach the local
        // row object.
        if ((changeMask & F_GROUP_LIST) == 0) groupList = new ArrayList<>(local.groupList);
        if ((changeMask & F_SYNC_STATE) == 0) syncState = local.syncState;
        if ((changeMask & F_GROUP_MASK) == 0) groupMask = local.groupMask;
        if ((changeMask & F_UPDATE_SUBTYPE) == 0) updateSubtype = local.updateSubtype;
        if ((changeMask & F_AUTO_UPDATE_VERSION) == 0) autoUpdateVersion = local.autoUpdateVersion;
        if ((changeMask & F_AUTO_UPDATE_STATE) == 0) autoUpdateState = local.autoUpdateState;
        if ((changeMask & F_FILE_NAME) == 0) fileName = local.fileName;
        if ((changeMask & F_URL) == 0) url = local.url;
    }

    /**
     * Reads every column by name, so column order does not matter. A missing optional column
     * leaves null or 0, and any failure becomes a CursorConvertException.
     */
    public void readFromCursor(Cursor cursor) throws CursorConvertException {
        try {
            // getColumnIndexOrThrow makes a missing id column an error; the catch below wraps it.
            id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
            effectId = id;
            int col = cursor.getColumnIndex("resource_id");
            // A missing or NULL resource_id falls back to the row id, e.g. id 500001 with
            // resource_id NULL gives resourceId 500001.
            resourceId = (col < 0 || cursor.isNull(col)) ? id : cursor.getLong(col);
            name = getString(cursor, "name");
            displayName = getString(cursor, "display_name");
            type = getInt(cursor, "type");
            version = getInt(cursor, "version");
            previousVersion = getInt(cursor, "previous_version");
            status = getInt(cursor, "status");
            level = getInt(cursor, "level");
            unzipPath = getString(cursor, "unzip_path");
            fileName = getString(cursor, "file_name");
            url = getString(cursor, "url");
            md5 = getString(cursor, "md5");
            desc = getString(cursor, "description");
            previewUrl = getString(cursor, "preview_url");
            iconUrl = getString(cursor, "icon_url");
            selectedIconUrl = getString(cursor, "selected_icon_url");
            extra = getString(cursor, "extra");
            other = getString(cursor, "other");
            timestamp = getLong(cursor, "timestamp");
            notifyFlag = getInt(cursor, "notify_flag");
            groupList = parseIds(getString(cursor, "group_list"));
            syncState = getInt(cursor, "use_status");
            groupMask = getLong(cursor, "group_mask");
            updateSubtype = getInt(cursor, "auto_update");
            autoUpdateVersion = getLong(cursor, "auto_update_version");
            autoUpdateState = getInt(cursor, "auto_update_state");
            // Fields above are set directly, not through setters, and this clears any bits from
            // earlier setter calls, so a freshly read row writes nothing until a setter runs.
            changeMask = 0;
        } catch (Exception e) {
            // Catches every Exception, so callers see one checked type whatever the cursor threw.
            throw new CursorConvertException("CursorConvertException on EffectInfo, ", e);
        }
    }

    /**
     * Missing columns give null here, 0 in getInt and getLong; NULL values are left to what the
     * cursor returns.
     */
    private static String getString(Cursor cursor, String column) {
        int col = cursor.getColumnIndex(column);
        return col < 0 ? null : cursor.getString(col);
    }

    private static int getInt(Cursor cursor, String column) {
        int col = cursor.getColumnIndex(column);
        return col < 0 ? 0 : cursor.getInt(col);
    }

    private static long getLong(Cursor cursor, String column) {
        int col = cursor.getColumnIndex(column);
        return col < 0 ? 0 : cursor.getLong(col);
    }

    /**
     * Splits on ';' and skips empty or unparsable parts, e.g. "3;x; 5;" gives [3, 5]; null gives
     * an empty list.
     */
    static List<Long> parseIds(String text) {
        List<Long> ids = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(";")) {
                if (part.length() > 0) {
                    try {
                        // trim lets a part such as " 5" still parse.
                        ids.add(Long.parseLong(part.trim()));
                    } catch (NumberFormatException e) {
                        // skip the bad entry
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Writes each id followed by ';', e.g. [3, 5] gives "3;5;"; an empty or null list gives "".
     * parseIds skips the trailing empty part, so it reads the text back as [3, 5].
     */
    static String joinIds(List<Long> ids) {
        StringBuilder builder = new StringBuilder();
        if (ids != null) {
            for (Long value : ids) {
                builder.append(value).append(';');
            }
        }
        return builder.toString();
    }

    /**
     * Puts only columns whose bit is set; with a clear mask the result is empty.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        long m = changeMask;
        // setId sets this bit; reading a row does not, so an update from a read row never rewrites
        // id.
        if ((m & F_ID) != 0) cv.put("id", id);
        if ((m & F_RESOURCE_ID) != 0) cv.put("resource_id", resourceId);
        if ((m & F_NAME) != 0) cv.put("name", name);
        if ((m & F_DISPLAY_NAME) != 0) cv.put("display_name", displayName);
        if ((m & F_TYPE) != 0) cv.put("type", type);
        if ((m & F_VERSION) != 0) cv.put("version", version);
        if ((m & F_PREVIOUS_VERSION) != 0) cv.put("previous_version", previousVersion);
        if ((m & F_STATUS) != 0) cv.put("status", status);
        if ((m & F_LEVEL) != 0) cv.put("level", level);
        if ((m & F_UNZIP_PATH) != 0) cv.put("unzip_path", unzipPath);
        if ((m & F_FILE_NAME) != 0) cv.put("file_name", fileName);
        if ((m & F_URL) != 0) cv.put("url", url);
        if ((m & F_MD5) != 0) cv.put("md5", md5);
        if ((m & F_DESC) != 0) cv.put("description", desc);
        if ((m & F_PREVIEW_URL) != 0) cv.put("preview_url", previewUrl);
        if ((m & F_ICON_URL) != 0) cv.put("icon_url", iconUrl);
        if ((m & F_SELECTED_ICON_URL) != 0) cv.put("selected_icon_url", selectedIconUrl);
        if ((m & F_EXTRA) != 0) cv.put("extra", extra);
        if ((m & F_OTHER) != 0) cv.put("other", other);
        if ((m & F_TIMESTAMP) != 0) cv.put("timestamp", timestamp);
        if ((m & F_NOTIFY_FLAG) != 0) cv.put("notify_flag", notifyFlag);
        // Stored as text in the joinIds form, which readFromCursor turns back into a list.
        if ((m & F_GROUP_LIST) != 0) cv.put("group_list", joinIds(groupList));
        // syncState lives in the use_status column.
        if ((m & F_SYNC_STATE) != 0) cv.put("use_status", syncState);
        if ((m & F_GROUP_MASK) != 0) cv.put("group_mask", groupMask);
        // updateSubtype lives in the auto_update column.
        if ((m & F_UPDATE_SUBTYPE) != 0) cv.put("auto_update", updateSubtype);
        if ((m & F_AUTO_UPDATE_VERSION) != 0) cv.put("auto_update_version", autoUpdateVersion);
        if ((m & F_AUTO_UPDATE_STATE) != 0) cv.put("auto_update_state", autoUpdateState);
        return cv;
    }

    /** The mask of columns changed since the row was read; passed to pool listeners. */
    @JSONField(serialize = false)
    public Object getSnapshot() {
        // The long is boxed as a Long, so listeners must cast it back before testing bits.
        return changeMask;
    }

    public long getId() {
        return id;
    }

    /**
     * Also sets effectId, so getEffectId returns this id afterwards.
     */
    public void setId(long id) {
        changeMask |= F_ID;
        this.id = id;
        this.effectId = id;
        // resourceId takes the id only while it is null, and this sets no F_RESOURCE_ID bit, so
        // resource_id is written only after setResourceId.
        if (resourceId == null) {
            resourceId = id;
        }
    }

    public long getEffectId() {
        // Null effectId falls back to id.
        return effectId != null ? effectId : id;
    }

    public void setEffectId(Long effectId) {
        // A null id becomes 0 and still marks the id column.
        setId(effectId == null ? 0 : effectId);
    }

    public long getResourceId() {
        // Null resourceId falls back to id.
        return resourceId != null ? resourceId : id;
    }

    public void setResourceId(long resourceId) {
        changeMask |= F_RESOURCE_ID;
        this.resourceId = resourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        changeMask |= F_NAME;
        this.name = name;
    }

    public String getDisplayName() {
        // A null display name falls back to name, which may itself be null.
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        changeMask |= F_DISPLAY_NAME;
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        changeMask |= F_TYPE;
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        changeMask |= F_VERSION;
        this.version = version;
    }

    public int getPreviousVersion() {
        return previousVersion;
    }

    public void setPreviousVersion(int previousVersion) {
        changeMask |= F_PREVIOUS_VERSION;
        this.previousVersion = previousVersion;
    }

    /** 0 not downloaded, 1 downloading, 2 failed, 3 ready, 4 update available. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        changeMask |= F_STATUS;
        this.status = status;
    }

    public void setDownloadStatus(int status) {
        // The same as setStatus, so it also marks the status column.
        setStatus(status);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        changeMask |= F_LEVEL;
        this.level = level;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public void setUnzipPath(String unzipPath) {
        changeMask |= F_UNZIP_PATH;
        this.unzipPath = unzipPath;
    }

    /**
     * Kept out of JSON so the unzip path is serialized once, under its own key; getZipName,
     * getExtraJson and getDetailJson do the same for their fields.
     */
    @JSONField(serialize = false)
    public String getFolderPath() {
        return unzipPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        changeMask |= F_FILE_NAME;
        this.fileName = fileName;
    }

    @JSONField(serialize = false)
    public String getZipName() {
        return fileName;
    }

    /** Where the zip is fetched from: an absolute url, or a path under the catalogue's prefix. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        changeMask |= F_URL;
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        changeMask |= F_MD5;
        this.md5 = md5;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        changeMask |= F_DESC;
        this.desc = desc;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        changeMask |= F_PREVIEW_URL;
        this.previewUrl = previewUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        changeMask |= F_ICON_URL;
        this.iconUrl = iconUrl;
    }

    public String getSelectedIconUrl() {
        return selectedIconUrl;
    }

    public void setSelectedIconUrl(String selectedIconUrl) {
        changeMask |= F_SELECTED_ICON_URL;
        this.selectedIconUrl = selectedIconUrl;
    }

    /** JSON detail of the effect, e.g. {"detail_type":5}. */
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        changeMask |= F_EXTRA;
        this.extra = extra;
    }

    @JSONField(serialize = false)
    public String getExtraJson() {
        return extra;
    }

    @JSONField(serialize = false)
    public String getDetailJson() {
        return extra;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        changeMask |= F_OTHER;
        this.other = other;
    }

    /** When the server published this version, in ms. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        changeMask |= F_TIMESTAMP;
        this.timestamp = timestamp;
    }

    public int getNotifyFlag() {
        return notifyFlag;
    }

    public void setNotifyFlag(int notifyFlag) {
        changeMask |= F_NOTIFY_FLAG;
        this.notifyFlag = notifyFlag;
    }

    /** Ids of the groups whose new-item tip was already seen for this effect. */
    public List<Long> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<Long> groupList) {
        changeMask |= F_GROUP_LIST;
        // A null argument becomes an empty list, so the field is never null.
        this.groupList = groupList == null ? new ArrayList<Long>() : groupList;
    }

    /** 1 new from the server, 2 taken off line (use_status). */
    public int getSyncState() {
        return syncState;
    }

    public void setSyncState(int syncState) {
        changeMask |= F_SYNC_STATE;
        this.syncState = syncState;
    }

    public long getGroupMask() {
        return groupMask;
    }

    public void setGroupMask(long groupMask) {
        changeMask |= F_GROUP_MASK;
        this.groupMask = groupMask;
    }

    /** 1 md5 changed, 2 auto update notified, 3 auto update flagged (auto_update). */
    public int getUpdateSubtype() {
        return updateSubtype;
    }

    public void setUpdateSubtype(int updateSubtype) {
        changeMask |= F_UPDATE_SUBTYPE;
        this.updateSubtype = updateSubtype;
    }

    public long getAutoUpdateVersion() {
        return autoUpdateVersion;
    }

    public void setAutoUpdateVersion(long autoUpdateVersion) {
        changeMask |= F_AUTO_UPDATE_VERSION;
        this.autoUpdateVersion = autoUpdateVersion;
    }

    public int getAutoUpdateState() {
        return autoUpdateState;
    }

    public void setAutoUpdateState(int autoUpdateState) {
        changeMask |= F_AUTO_UPDATE_STATE;
        this.autoUpdateState = autoUpdateState;
    }

    @Override
    public String toString() {
        // Only five fields, so log lines stay short.
        return "EffectInfo{id=" + id + ", name=" + name + ", type=" + type + ", version=" + version
                + ", status=" + status + "}";
    }
}
