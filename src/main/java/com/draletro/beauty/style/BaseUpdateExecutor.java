/*
 * Checks a remote endpoint for style resources at most once per interval, diffs the response
 * against the stored effect rows and writes groups and effects back, keeping normal and makeup
 * data in separate stores. Subclasses supply the stores, URL and settings keys in initialize,
 * which the constructor runs first. checkUpdate chooses between the local copy and requestUpdate.
 * The network callback in UpdateResponseHandler queries old rows on an io thread, sorts effects
 * into added, changed and retired, saves them while the database providers are locked, reports to
 * the UpdateListener and records the new version and check time. A static flag shared by all
 * instances gates a silent download of auto-update candidates for the effect executor.
 */
package com.draletro.beauty.style;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.LongSparseArray;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

import com.alibaba.fastjson.JSON;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.EffectUpdateSuccessEvent;
import com.lemon.faceu.common.network.NetworkRequest;
import com.lemon.faceu.common.session.UserSession;
import com.lemon.faceu.common.storage.AutoUpdateInfo;
import com.lemon.faceu.common.storage.BaseStorage;
import com.lemon.faceu.common.effect.DatabaseProvider;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.common.storage.GroupStorage;
import com.lemon.faceu.common.effect.LockableDatabaseProvider;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.common.storage.UpdateData;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.stats.EventReporter;
import com.resource.download.effect.core.task.silent.SilentDownloadTask;
import com.resource.download.effect.core.util.StorageReleaser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载更新资源基类
 */

public abstract class BaseUpdateExecutor {

    /**
     * Receives the parsed UpdateData after a successful update, or an integer code on failure:
     * 1001 for a network failure or any ret other than 3502, 1002 for a JSONException while
     * handling the response, and 1003 for ret 3502.
     */
    public interface UpdateListener {
        void onSuccess(UpdateData data);
        void onError(int error);
    }

    /**
     * Replaced by each subclass in initialize and used as the log tag.
     */
    protected String TAG = "BaseUpdateExecutor";
    protected EffectStorage effectStorage;
    protected GroupStorage groupStorage;
    protected EffectStorage makeupEffectStorage;
    protected GroupStorage makeupGroupStorage;
    protected String updateUrl;
    protected boolean forceUpdate = false;
    protected boolean silentUpdateEnabled = false;
    protected int resourceVersion;

    /**
     * Integer keys into the account settings, set per subclass so the two executors keep separate
     * timestamps, extra info, versions, check times and force flags.
     */
    protected int remoteTimestampKey;
    protected int extraInfoKey;
    protected int versionKey;
    protected int lastCheckTimeKey;
    protected int forceUpdateKey;
    private UpdateListener updateListener;

    /**
     * Static, so every executor instance shares it; it starts true and each path that starts a
     * silent download clears it, so later paths skip it.
     */
    private static boolean silentDownloadPending = true;

    /**
     * initialize runs inside this constructor, before any subclass instance field initializers, so
     * a subclass field with an initializer would overwrite what initialize assigned.
     */
    public BaseUpdateExecutor() {
        initialize();
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    /**
     * 1000 * 60 * 60 = 3,600,000 ms; updateIfDue passes it to checkUpdate.
     */
    protected long getUpdateInterval() {
        return 1000 * 60 * 60; // 1 hour
    }

    /**
     * Reloads the stored data itself and returns without action when loadLocalData gives null.
     */
    private void trySilentDownload() {
        UpdateData updateData = loadLocalData();
        if (updateData == null) {
            return;
        }

        // Only an EffectUpdateExecutor runs it, and the static flag is cleared afterwards so
        // repeated checks do not start it again.
        if (this instanceof EffectUpdateExecutor && silentDownloadPending) {
            silentDownload(updateData.prefix, effectStorage);
            silentDownloadPending = false;
        }
    }

    /**
     * 检查更新
     *
     * @param showError 是否展示错误信息
     * @param updateInterval 多少毫秒检查一次
     */
    public void checkUpdate(boolean showError, long updateInterval) {
        Logger.i(TAG, "try update " + TAG);
        long lastCheckTime = AppContext.getInstance().getAccount().getSettings().getLong(lastCheckTimeKey, 0);

        // 距上次检查未超过间隔，就直接拉取本地数据
        // 如果是强制更新，不检查时间
        long now = System.currentTimeMillis();
        // Worked example with the one-hour interval: a last check 1,800,000 ms ago gives 1,800,000
        // < 3,600,000, so no request is sent unless forceUpdate is set; a stored last check of 0
        // makes the difference huge and goes straight to requestUpdate.
        if (now - lastCheckTime < updateInterval && !forceUpdate) {
            // 只有显示错误信息时，才拉取本地
            if (showError) {
                // 如果本地查询为空，还是从网络上更新
                UpdateData localData = loadLocalData();
                // With no usable local data the stored version is reset to 0; requestUpdate reads
                // that 0 back from settings and sends resource_version 0 instead of the last saved
                // version.
                if(localData == null) {
                    resourceVersion = 0;
                    // 并且重置数据下载的版本号为0
                    AppContext.getInstance().getAccount()
                            .getSettings()
                            .setInt(versionKey, 0);
                    requestUpdate();
                }
                // Called whether or not a request was sent above.
                trySilentDownload();
            }
        } else {
            requestUpdate();
        }
    }

    public void updateIfDue() {
        checkUpdate(true, getUpdateInterval());
    }

    /**
     * The version is re-read from settings here, replacing whatever the field held, and is sent
     * with the account uid and token, platform and app version code. Each request gets a new
     * UpdateResponseHandler, which takes its writable database handle at that moment.
     */
    protected void requestUpdate() {
        Logger.i(TAG, "update effect by url " + updateUrl);
        resourceVersion = AppContext.getInstance().getAccount()
                .getSettings()
                .getInt(versionKey, 0);

        Map<String, Object> params = new HashMap<>();
        params.put("uid", AppContext.getInstance().getAccount().getUid());
        params.put("token", AppContext.getInstance().getAccount().getToken());
        params.put("pf", String.valueOf(AppContext.getInstance().getPlatform()));
        params.put("resource_version", resourceVersion);
        params.put("vr", String.valueOf(AppConfig.VERSION_CODE));

        NetworkRequest request = new NetworkRequest(updateUrl, params, null);
        AppContext.getInstance().getNetworkManager().send(request, new UpdateResponseHandler());
    }

    /**
     * When true, the response handler overwrites each remote effect's type with detail_type from
     * its detail JSON, and optInt gives 0 when the key is absent; EffectUpdateExecutor returns
     * false.
     */
    protected boolean shouldParseDetailType() {
        return true;
    }

    /**
     * Rebuilds UpdateData from the stores: normal and makeup groups are merged into one list and
     * each group's effects are looked up by its item ids. Also returns null, after logging, when
     * both group stores are empty.
     */
    public UpdateData loadLocalData() {
        UpdateData updateData = null;
        // Returns null unless both group stores exist and the makeup-selection preference is set.
        if (groupStorage == null || makeupGroupStorage == null ||
                AppContext.getInstance().getAccount().getSettings().getString("user_has_select_makeups") == null) {
            return null;
        }
        List<StyleGroup> groups = groupStorage.getAll();
        groups.addAll(makeupGroupStorage.getAll());

        if (groups.size() == 0) {
            Logger.e(TAG, "storage is null");
        } else {
            for (StyleGroup group : groups) {
                List<Long> items = group.getItems();
                // Type 10 groups keep their effects in the makeup effect store, matching how
                // saveGroupInfos routes them.
                if (group.groupType == 10) {
                    group.setEffects(makeupEffectStorage.getByIds(items));
                } else {
                    group.setEffects(effectStorage.getByIds(items));
                }
            }

            updateData = new UpdateData();
            updateData.setGroups(groups);
            // Timestamp and extra info come from the settings written by the last response
            // handled, with 0 and an empty string as defaults.
            updateData.setTimestamp(AppContext.getInstance().getAccount().getSettings().getLong(remoteTimestampKey, 0));
            updateData.prefix = UrlConfig.effectResourcePrefix;
            updateData.setExtraInfo(AppContext.getInstance().getAccount().getSettings().getString(extraInfoKey, ""));
        }
        return updateData;
    }

    /**
     * 48 h is 1000*60*60*48 = 172,800,000 ms, which still fits in an int; the effect timestamp is
     * compared as milliseconds against the current clock.
     */
    private boolean isWithinTwoDays(EffectInfo effect) {
        return (System.currentTimeMillis() - effect.getTimestamp()) < 1000 * 60 * 60 * 48;
    }

    /**
     * Same 48 h test against a caller-supplied time, so every effect in one response is judged
     * against the same instant.
     */
    private boolean isWithinTwoDaysOf(long cur, EffectInfo effect) {
        return (cur - effect.getTimestamp()) < 1000 * 60 * 60 * 48;
    }

    /**
     * True when some effect in the group has notify flag 1 and its group list does not contain
     * this group's id; an empty effect list gives false.
     */
    public static boolean hasPendingItem(StyleGroup group) {
        boolean hasPending = false;

        for (EffectInfo effect : group.getEffects()) {
            if (effect.getNotifyFlag() == 1 && !effect.getGroupList().contains(group.getGroupId())) {
                hasPending = true;
                break;
            }
        }

        return hasPending;
    }

    /**
     * Clears the notify flag of every effect in the group and writes the list through the filter
     * storage, whichever executor loaded the group.
     */
    public static void resetItemState(StyleGroup group) {
        for (EffectInfo effect : group.getEffects()) {
            effect.setNotifyFlag(0);
        }
        AppContext.getInstance().getFilterStorage().updateList(group.getEffects());
    }

    /**
     * Network callback for one update request; each private helper starts its database work on an
     * io thread as soon as it is called and returns an Rx type that only waits for that work.
     */
    private class UpdateResponseHandler implements NetworkRequest.ResponseCallback {
        /**
         * Taken when requestUpdate creates the handler and used for every query and insert of this
         * response.
         */
        private SQLiteDatabase database = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();

        private Single<List<EffectInfo>> queryOldInfos() {
            // BehaviorSubject replays its latest value or error, so the result is not lost if the
            // io thread emits before anyone subscribes; toSerialized allows it to be fed from that
            // thread.
            final Subject<Object> emitter = BehaviorSubject.create().toSerialized();
            Observable.just(1)
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            try {
                                List<EffectInfo> oldInfos = new ArrayList<>();
                                // Only the type 15 rows of the makeup store are this executor's
                                // (saveEffectInfos puts nothing else there); the filter executor's
                                // makeup store is the effect store, which the effect executor fills.
                                for (EffectInfo makeupInfo : makeupEffectStorage.queryAll(database)) {
                                    if (makeupInfo.getType() == 15) {
                                        oldInfos.add(makeupInfo);
                                    }
                                }
                                // Makeup rows come first and effect rows after; the diff keys them
                                // by effect id, so a later row with the same id replaces an
                                // earlier one.
                                oldInfos.addAll(effectStorage.queryAll(database));
                                synchronized (this) {
                                    emitter.onNext(oldInfos);
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "failed to get old effctinfos", e);
                                synchronized (this) {
                                    emitter.onError(e);
                                }
                            }
                        }
                    });
            // take(1).singleOrError() turns the first emitted list into a Single; the cast is
            // needed because the subject is typed Object.
            return emitter
                    .take(1L)
                    .singleOrError()
                    .map(new io.reactivex.functions.Function<Object, List<EffectInfo>>() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public List<EffectInfo> apply(Object value) {
                            return (List<EffectInfo>) value;
                        }
                    });
        }

        /**
         * Splits groups so type 10 goes to the makeup group store and the rest to the normal group
         * store, then signals once both inserts return.
         */
        private Completable saveGroupInfos(final List<StyleGroup> newData) {
            final Subject<Object> emitter = BehaviorSubject.create().toSerialized();
            Observable.just(1)
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            try {
                                List<StyleGroup> normalGroups = new ArrayList<>();
                                List<StyleGroup> makeupGroups = new ArrayList<>();
                                for (StyleGroup styleGroup : newData) {
                                    if (styleGroup.groupType == 10) {
                                        makeupGroups.add(styleGroup);
                                    } else {
                                        normalGroups.add(styleGroup);
                                    }
                                }
                                groupStorage.insertInTransaction(
                                        database, normalGroups);
                                makeupGroupStorage.insertInTransaction(
                                        database, makeupGroups);
                                synchronized (this) {
                                    emitter.onNext(true);
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "failed to insert group infos", e);
                                synchronized (this) {
                                    emitter.onError(e);
                                }
                            }
                        }
                    });
            // Completes after the first signal or fails with the stored exception; the inserts run
            // whether or not this Completable is ever subscribed.
            return Completable.fromObservable(
                    emitter
                    .take(1L));
        }

        /**
         * New effects are inserted and known ones updated; both lists are split so type 15 rows go
         * to the makeup effect store and every other type to the effect store.
         */
        private Completable saveEffectInfos(
                final List<EffectInfo> newData,
                final List<EffectInfo> oldData) {
            final Subject<Object> emitter = BehaviorSubject.create().toSerialized();
            Observable.just(1)
                    .observeOn(Schedulers.io())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            try {
                                List<EffectInfo> newInfos = new ArrayList<>();
                                List<EffectInfo> oldInfos = new ArrayList<>();
                                List<EffectInfo> newMakeupInfos = new ArrayList<>();
                                List<EffectInfo> oldMakeupInfos = new ArrayList<>();

                                for (EffectInfo effectInfo : newData) {
                                    if (effectInfo.getType() == 15) {
                                        newMakeupInfos.add(effectInfo);
                                    } else {
                                        newInfos.add(effectInfo);
                                    }
                                }
                                for (EffectInfo effectInfo : oldData) {
                                    if (effectInfo.getType() == 15) {
                                        oldMakeupInfos.add(effectInfo);
                                    } else {
                                        oldInfos.add(effectInfo);
                                    }
                                }
                                effectStorage.insertInTransaction(
                                        database, newInfos);
                                effectStorage.updateInTransaction(
                                        database, oldInfos);
                                makeupEffectStorage.insertInTransaction(
                                        database, newMakeupInfos);
                                makeupEffectStorage.updateInTransaction(
                                        database, oldMakeupInfos);
                                Log.e(TAG, "insert EffectInfo end");
                                synchronized (this) {
                                    emitter.onNext(true);
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "failed to insert effect infos", e);
                                synchronized (this) {
                                    emitter.onError(e);
                                }
                            }
                        }
                    });
            return Completable.fromObservable(
                    emitter
                    .take(1L));
        }

        @Override
        public void onSuccess(NetworkRequest request, JSONObject response) {
            try {
                boolean needNotifyEffectUpdate = false;

                Logger.i(TAG, "start to handle the data");
                // The old-row query starts before the response is parsed so the two overlap;
                // blockingGet further down waits for its result.
                Single<List<EffectInfo>> oldInfosObservable = queryOldInfos();
                JSONObject data = response.getJSONObject("data");
                UpdateData updateData = JSON.parseObject(data.toString(), UpdateData.class);
                UserSession session = AppContext.getInstance().getAccount();
                // Timestamp and extra info are saved before the diff, while the version and check
                // time are saved only at the end.
                session.getSettings().setLong(remoteTimestampKey, updateData.getTimestamp());
                session.getSettings().setString(extraInfoKey, updateData.getExtraInfo());

                List<StyleGroup> newGroups = updateData.getGroups();
                // Group rows start saving here, before the effects are diffed; the provider lock
                // and the wait for completion come later.
                final Completable groupSaveCompletable = saveGroupInfos(newGroups);

                //将远端的map和本地的map进行diff
                List<EffectInfo> modifyInfos = new ArrayList<>();
                List<EffectInfo> addInfos = new ArrayList<>();
                List<EffectInfo> remoteInfos = updateData.getEffects();
                // One reference time for the whole diff, also stored as the last check time at the
                // end.
                Long time = System.currentTimeMillis();
                List<EffectInfo> localInfos = oldInfosObservable.blockingGet();
                LongSparseArray<EffectInfo> localMaps = new LongSparseArray<>();

                for (EffectInfo info : localInfos) {
                    localMaps.put(info.getEffectId(), info);
                }
                // Taken before the loop below removes matched entries, which would shrink the map.
                boolean hasLocalMaps = localMaps.size() > 0;
                LongSparseArray<EffectInfo> remoteMaps = new LongSparseArray<>();

                for (EffectInfo info : remoteInfos) {
                    if (shouldParseDetailType()) {
                        JSONObject cur = new JSONObject(info.getDetailJson());
                        int type = cur.optInt("detail_type");
                        info.setType(type);
                    }

                    remoteMaps.put(info.effectId, info);

                    // 老效果中含有本地小于远端版本的,更新该效果
                    if (localMaps.size() <= 0 || localMaps.indexOfKey(info.getEffectId()) < 0) {
                        // A new effect whose timestamp is less than 48 h before time gets notify
                        // flag 1, and the effect executor then posts EffectUpdateSuccessEvent.
                        if (isWithinTwoDaysOf(time, info)) {
                            needNotifyEffectUpdate = true;
                            info.setNotifyFlag(1);
                        }
                        // 如果localmap中没有info,那么info是远端新增的
                        info.setSyncState(1);
                        info.setGroupMask(68719476735L);
                        // not downloaded yet: a tap on it downloads it
                        info.setLevel(2);
                        addInfos.add(info);
                    } else {
                        // 如果远端version大于本地的version或者强制更新，那么info是远端版本有更新的
                        boolean needUpdate = localMaps.get(info.getEffectId()).getVersion() < info.getVersion();
                        // An existing effect is rewritten when the remote version is higher, or
                        // for any version when the force flag in settings is 1; otherwise its
                        // stored row is left as it is.
                        if (needUpdate || session.getSettings().getInt(forceUpdateKey, 0) == 1) {
                            EffectInfo currentInfo = localMaps.get(info.getEffectId());
                            String checksum = currentInfo.getMd5();
                            String updatedChecksum = info.getMd5();
                            // A changed md5 on a row whose local status is 3 gives the new row
                            // status 4 and update subtype 1; a null local md5 skips this.
                            if (checksum != null && !checksum.equals(updatedChecksum) && currentInfo.getStatus() == 3) {
                                info.setStatus(4);
                                info.setUpdateSubtype(1);
                            }

                            if (updateData.getAutoUpdates() != null) {
                                // The continue only skips the current auto-update entry, so a
                                // later entry with the same id is still checked.
                                for (AutoUpdateInfo updateInfo : updateData.getAutoUpdates()) {
                                    // 存在需要自动更新的
                                    if (updateInfo.getId() == info.getEffectId()) {
                                        // 本地版本大于自动更新版本或本地状态为0、2时，跳过该项
                                        if (currentInfo.getVersion() > updateInfo.getTargetVersion()
                                                || currentInfo.getStatus() == 0
                                                || currentInfo.getStatus() == 2) {
                                            continue;
                                        }

                                        // 检查自动更新时间是否在限制时间内
                                        if (time - (updateInfo.getTargetVersion() * 1000L) < updateData.getAutoUpdateDays() * 86400000L) {
                                            info.setStatus(3);
                                            if (updateInfo.getFlag() == 0) {
                                                info.setUpdateSubtype(2);
                                            } else {
                                                info.setUpdateSubtype(3);
                                            }
                                            Logger.i(TAG,"auto update id is "+updateInfo.getId()+" version is "+updateInfo.getTargetVersion());
                                            info.setAutoUpdateVersion(updateInfo.getTargetVersion());
                                            info.setAutoUpdateState(0);
                                        }
                                    }
                                }
                            }

                            // 属性更新: the remote attributes stay on info, the local download
                            // state the server does not send is taken from the stored row
                            info.mergeFrom(currentInfo);
                            // The previous version is kept only for a real version increase, not
                            // for a forced rewrite at the same version.
                            if (needUpdate) {
                                info.setPreviousVersion(currentInfo.getVersion());
                            }

                            // 两天内更新的类型5效果标记提示
                            if (isWithinTwoDays(info) && info.getType() == 5) {
                                info.setNotifyFlag(1);
                            }
                            modifyInfos.add(info);
                        }
                        // Every matched id is removed, updated or not, so afterwards localMaps
                        // holds just the local rows whose ids are absent from the response.
                        localMaps.remove(info.getEffectId());
                    }
                }

                // Groups in the response carry item ids; the matching remote effects are appended
                // in item order, and ids missing from the effect list are skipped.
                for (StyleGroup styleGroup : newGroups) {
                    List<EffectInfo> effectInfos = styleGroup.getEffects();
                    if (effectInfos == null) {
                        effectInfos = new ArrayList<>();
                        styleGroup.setEffects(effectInfos);
                    }
                    for (Long newConstId : styleGroup.getItems()) {
                        EffectInfo effect = remoteMaps.get(newConstId);
                        if (effect != null) {
                            effectInfos.add(effect);
                        }
                    }
                }
                Logger.i(TAG, "finish to diff map");

                // 对于那些不在远端下发的列表里，在本地老列表中的效果，都标记为已下线
                for (int i = 0; i < localMaps.size(); i++) {
                    EffectInfo info = localMaps.valueAt(i);
                    if (info.getEffectId() != 500001) {
                        info.setSyncState(2);
                    }
                    Logger.i(TAG, info.getEffectId() + " is down line");
                    modifyInfos.add(info);
                }

                // The effect save starts here on an io thread, alongside the group save started
                // earlier.
                final Completable effectSaveCompletable = saveEffectInfos(addInfos, modifyInfos);

                final DatabaseProvider effectProvider = effectStorage.getDatabaseProvider();
                final DatabaseProvider groupProvider = groupStorage.getDatabaseProvider();
                // Lockable providers stay locked until both saves finish; onErrorComplete turns a
                // failed save into completion so unlock still runs.
                if (effectProvider instanceof LockableDatabaseProvider) {
                    ((LockableDatabaseProvider)effectProvider).lock();
                }
                if (groupProvider instanceof LockableDatabaseProvider) {
                    ((LockableDatabaseProvider)groupProvider).lock();
                }
                groupSaveCompletable
                    .andThen(effectSaveCompletable)
                    .onErrorComplete()
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            if (effectProvider instanceof LockableDatabaseProvider) {
                                ((LockableDatabaseProvider)effectProvider).unlock();
                            }
                            if (groupProvider instanceof LockableDatabaseProvider) {
                                ((LockableDatabaseProvider)groupProvider).unlock();
                            }
                        }
                    });

                // 对effect做二次赋值
                if (hasLocalMaps) {
                    // When local rows existed before, non-type-10 groups get their effects
                    // replaced by rows read from effectStorage, so the listener receives those
                    // objects instead of the parsed ones; type 10 groups keep the remote objects.
                    for (StyleGroup styleGroup : updateData.getGroups()) {
                        List<Long> items = styleGroup.getItems();
                        if (styleGroup.groupType != 10) {
                            styleGroup.setEffects(effectStorage.getByIds(items));
                        }
                    }
                }

                if (updateListener != null) {
                    updateListener.onSuccess(updateData);
                    // Without a listener no silent download is scheduled on this path; with one,
                    // it is handed to TaskExecutor rather than run on the callback thread.
                    if (BaseUpdateExecutor.this instanceof EffectUpdateExecutor && silentDownloadPending) {
                        final UpdateData finalUpdateData = updateData;
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                silentDownload(finalUpdateData.prefix, effectStorage);
                            }
                        }, "silentDownloadEffect");
                        silentDownloadPending = false;
                    }
                }

                EventReporter.logEvent("resource_update", versionKey + ":" + lastCheckTimeKey);
                // 如果更新成功并且存在新的特效
                if (needNotifyEffectUpdate && BaseUpdateExecutor.this instanceof EffectUpdateExecutor) {
                    // 发送事件
                    EffectUpdateSuccessEvent event = new EffectUpdateSuccessEvent();
                    EventBus.getDefault().post(event);
                }
                // Written last, so if a JSONException stops the diff the version and check time
                // keep their old values and the next check sends a request again; success also
                // clears the force flag.
                session.getSettings().setInt(versionKey, updateData.getVersion());
                session.getSettings().setInt(forceUpdateKey, 0); // 更新成功后，清除强制更新标记
                session.getSettings().setLong(lastCheckTimeKey, time);
            } catch (JSONException e) {
                if (updateListener != null) {
                    updateListener.onError(1002);
                    Logger.e(TAG, "update fail by json exception");
                }
                e.printStackTrace();
            }
            // Reached after both the success path and the JSONException path.
            StorageReleaser.release(effectStorage);
            StorageReleaser.release(makeupEffectStorage);
        }

        @Override
        public void onError(NetworkRequest request, JSONObject response) {
            Logger.i(TAG, "error: " + response);
            // On a failed request the effect executor still starts the silent download from stored
            // data, clearing the flag only when that data exists.
            if (BaseUpdateExecutor.this instanceof EffectUpdateExecutor && silentDownloadPending) {
                UpdateData updateData = loadLocalData();
                if (updateData != null) {
                    silentDownload(updateData.prefix, effectStorage);
                    silentDownloadPending = false;
                }
            }

            if (response != null) {
                int ret = response.optInt("ret");
                // Ret 3502 stamps the check time, so checkUpdate stays local within the interval
                // instead of retrying; other failures leave it, so the next check sends again.
                if (ret == 3502) {
                    AppContext.getInstance().getAccount().getSettings().setLong(lastCheckTimeKey, System.currentTimeMillis());
                    Logger.e(TAG, "update fail by version error");
                    if (updateListener != null) {
                        updateListener.onError(1003);
                    }
                } else {
                    if (updateListener != null) {
                        updateListener.onError(1001);
                        Logger.e(TAG, "update fail by net error");
                    }
                }
            } else {
                if (updateListener != null) {
                    updateListener.onError(1001);
                    Logger.e(TAG, "update fail by net error");
                }
            }
        }
    }

    /**
     * Releases the storage before querying, and an empty prefix aborts. Flagged effects are
     * enqueued with false and notified ones with true on one task, and no task is created when
     * both lists are empty.
     */
    private void silentDownload(String prefix, EffectStorage storage) {
        StorageReleaser.release((BaseStorage) storage);
        if (StringUtils.isEmpty(prefix)) {
            Logger.e(TAG, "silent download effect fail by prefix is null");
            return;
        }

        List<EffectInfo> flaggedEffects = storage.queryAutoUpdateFlagged();
        List<EffectInfo> notifiedEffects = storage.queryAutoUpdateNotified();
        if (flaggedEffects.size() != 0 || notifiedEffects.size() != 0) {
            SilentDownloadTask task = new SilentDownloadTask(prefix, storage);
            task.enqueue(flaggedEffects, false);
            task.enqueue(notifiedEffects, true);
        } else {
            Logger.i(TAG, "not need silent update");
        }
    }

    /**
     * Called from the constructor; subclasses set TAG, updateUrl, the four stores and the settings
     * keys here.
     */
    abstract void initialize();
}
