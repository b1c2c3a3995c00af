/*
 * Runs the recording flow of a karaoke song as a chain of dialogs, driven by button clicks and by
 * the same actions routed in through handleEvent. startRecording must come first: it stores the
 * song and a snapshot of the player, then shows the record dialog, which waits for playback,
 * starts the recorder and shows elapsed time and volume through the shared recordListener.
 * Stopping with save sets recordedFile and opens the share dialog, which mixes or encodes the
 * take. From there the redo dialog plays the take back, or the upload path sends it and ends in a
 * QR code dialog or an upload-failed dialog. One shared instance keeps each dialog and its content
 * object in fields, and the reset methods null them so the next show builds fresh ones.
 */
package cn.calnovo.karaoke.box.dialog.recorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import cn.calnovo.karaoke.box.api.BoxApi;
import cn.calnovo.karaoke.box.app.App;
import cn.calnovo.karaoke.box.device.RecordMusicInfo;
import cn.calnovo.karaoke.box.device.RecordSessionHelper;
import cn.calnovo.karaoke.box.device.RecordUploader;
import cn.calnovo.karaoke.box.device.RecorderManager;
import cn.calnovo.karaoke.box.device.listener.SimpleRecordListener;
import cn.calnovo.karaoke.box.dialog.ProgressDialog;
import cn.calnovo.karaoke.box.dialog.ToastHelper;
import cn.calnovo.karaoke.box.dialog.contenter.impl.QrCodeContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.RecordsOverContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.RecordingContenter;
import cn.calnovo.karaoke.box.dialog.contenter.impl.RedoContenter;
import cn.calnovo.karaoke.box.model.event.EventOrderSong;
import cn.calnovo.karaoke.box.model.event.EventRecorder;
import cn.calnovo.karaoke.box.model.net.RecorderNetBean;
import cn.calnovo.karaoke.box.model.response.MusicListInfoBean;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.player.core.PlayerManager;
import cn.calnovo.karaoke.box.track.TrackManager;
import cn.calnovo.karaoke.box.utils.SettingsManager;
import cn.calnovo.karaoke.box.utils.TimeUtils;
import cn.calnovo.karaoke.box.voice.speech.DskSkillHelper;
import cn.calnovo.track.TrackType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnovo.karaoke.recorder.EncodingRecorder;
import cn.calnovo.karaoke.box.device.Recorder;
import com.calnovo.sdk.util.StorageUtil2;
import com.calnovo.ui.dialog.UniversalDialog;
import com.calnovo.ui.dialog.base.BaseDialogFragment;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.utils.AutoSizeUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 录音界面管理
 */
public class RecorderDialogController {

    /**
     * Declared volatile so the double-checked locking in getInstance cannot hand another thread a
     * reference to a half-built instance.
     */
    private static volatile RecorderDialogController instance;

    /**
     * Each dialog is built the first time its show method runs with the field null. Record, share
     * and redo are nulled again by their reset methods. The QR and upload-failed dialogs are never
     * reset, so they are built once and reused on later calls.
     */
    private UniversalDialog recordDialog;
    private UniversalDialog shareDialog;
    private UniversalDialog redoDialog;
    private UniversalDialog qrCodeDialog;
    private UniversalDialog uploadFailDialog;

    /**
     * Content objects paired with the record, redo and share dialogs. The listener callbacks and
     * the button handlers read these directly, and the matching reset method nulls each one
     * together with its dialog.
     */
    private RecordingContenter recordContent;
    private RedoContenter redoContent;
    private RecordsOverContenter shareContent;

    /**
     * Interval that polls the encoder when mixing is not supported. It is disposed whenever share
     * progress is reset or the share dialog is dismissed, so a stale poll never touches a new
     * dialog.
     */
    private Disposable progressSubscription;
    /**
     * Set from stopRecord when a take is saved, and replaced by the mixed output path when encode
     * progress reaches 100. The upload and redo playback read it, and it is deleted after an
     * upload reply parses.
     */
    private File recordedFile;

    /**
     * Song passed to startRecording. Its serial number names the recording file and tags tracking
     * events, and a redo with a manager orders this song again.
     */
    private MusicListInfoBean.MusicInfo musicInfo;
    /**
     * Player snapshot handed to startMix. position is refreshed when recording starts, and
     * stopPosition is filled in on save. Cancelling nulls it so the next startRecording builds a
     * new one.
     */
    private RecordMusicInfo recordInfo;
    /**
     * Read by the QR dialog's onReady, so showQrCodeDialog stores it before calling showDialog.
     */
    private String shareCodeUrl;
    private ProgressDialog uploadDialog;

    /**
     * Handler on the main looper; listener callbacks post their view updates through it so the
     * content views are only touched on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One listener shared by every recording session and passed to startRecord. Most callbacks
     * read the current dialog fields when they run, so a callback arriving after a reset finds
     * null and does nothing.
     */
    private Recorder.RecordListener recordListener = new SimpleRecordListener() {

        // Runs on the main thread and only acts if the captured dialog is still the current,
        // showing share dialog, so progress posted before a dismissal or rebuild is dropped. For
        // example, progress 42 shows the progress text followed by "42%". At 100 with a path, the
        // dialog returns to idle and recordedFile becomes the mixed output.
        private void updateProgress(UniversalDialog target, RecordsOverContenter content, int progress, String path) {
            if (shareDialog == target && content != null && target.isShowing()) {
                content.setMessage(target.getContext().getString(R.string.dialog_recorder_over_progress) + progress + "%");
                if (progress == 100 && path != null) {
                    resetShareProgress();
                    recordedFile = new File(path);
                }
            }
        }

        @Override
        public void onEncodeProgress(final int progress, final String path) {
            // Skips posting entirely when no share dialog is on screen, since updateProgress would
            // discard it anyway.
            if (shareDialog == null || !shareDialog.isShowing()) {
                return;
            }

            // Captures the dialog and content at callback time; updateProgress compares them with
            // the fields later to detect a dialog that was replaced meanwhile.
            final UniversalDialog target = shareDialog;
            final RecordsOverContenter content = shareContent;
            mainHandler.post(() -> updateProgress(target, content, progress, path));
        }

        @Override
        public void onRecordStart() {
            // Resets the timer text to zero. It also re-reads the play position, because playback
            // has moved on while startRecordWhenPlaying waited for the song to start.
            onRecordTime(0L);
            if (recordInfo != null) {
                recordInfo.position = PlayerManager.getInstance().getPlayProgress();
            }
        }

        @Override
        public void onEncodeComplete() {
            // Returns the share dialog to its idle state. resetShareProgress itself returns early
            // when no share dialog is showing.
            resetShareProgress();
        }

        @Override
        public void onRecordTime(long recordTime) {
            // The format is run inside the posted runnable, so the content view is updated on the
            // main looper and skipped if the record dialog was reset before it ran.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordContent != null) {
                        recordContent.setMessage(TimeUtils.getInstance().formatTime(recordTime, "mm:ss"));
                    }
                }
            });
        }

        @Override
        public void onRecordStop() {

        }

        @Override
        public void onRecordError(int code) {
            // Ignored when no record dialog exists. Otherwise it frees the recorder, shows the
            // unsupported text with the error code appended, closes and clears the record dialog,
            // and resumes the voice listening that onReady paused.
            if (recordDialog != null) {
                Context context = recordDialog.getContext();
                RecorderManager.getInstance().release(context);
                ToastHelper.getInstance().showBottomText(context, context.getString(R.string.recorder_notsupport) + " " + code);
                recordDialog.dismissAllowingStateLoss();
                resetRecordDialog();
                DskSkillHelper.Companion.getInstance().resumeListening();
            }
        }

        @Override
        public void onVolumeChanged(final int volume) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (recordContent != null) {
                        // The raw volume goes through RecorderManager.convertVolume before it
                        // reaches the content view.
                        recordContent.setVolume(RecorderManager.getInstance().convertVolume(volume));
                    }
                }
            });
        }

        @Override
        public void onEncodeError(int reason) {
            // Only acts while a share dialog is showing. The context is taken before the dismissal
            // and reset so the failure toast still has one to show on.
            if (shareDialog != null && shareDialog.isShowing()) {
                Context context = shareDialog.getContext();
                shareDialog.dismissAllowingStateLoss();
                resetShareDialog();
                ToastHelper.getInstance().showBottomText(context, R.string.dialog_recorder_over_failed);
            }
        }
    };

    /**
     * Private so that getInstance is the only way to obtain the controller.
     */
    private RecorderDialogController() {
    }

    /**
     * 单例
     *
     * @return
     */
    public static RecorderDialogController getInstance() {
        // The unsynchronized check skips locking once the instance exists; the second check inside
        // the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (RecorderDialogController.class) {
                if (instance == null) {
                    instance = new RecorderDialogController();
                }
            }
        }
        return instance;
    }

    /**
     * Polls until the song is playing, then starts recording into a new file.
     */
    private void startRecordWhenPlaying() {
        // Checks every 500 ms, after a 500 ms delay, that the player is playing and the dialog
        // still has a context. On the first tick that passes, it disposes the interval and calls
        // onComplete itself, so recording starts exactly once per call.
        recordDialog.subscribeInterval(500L, 500L, new DisposableObserver<Long>() {
            @Override
            public void onNext(Long tick) {
                if (PlayerManager.getInstance().isPlaying() && recordDialog.getContext() != null) {
                    // Disposal comes before onComplete so no further tick can start a second
                    // recording.
                    dispose();
                    onComplete();
                }
            }

            @Override
            public void onComplete() {
                ToastHelper.getInstance().showBottomText(recordDialog.getContext(), R.string.fragment_myrecoder_start);
                // Button index 1 is the redo button, the second one added in showRecordDialog.
                // redoRecording disables it, and it is enabled again here once the new recording
                // starts.
                recordDialog.getButtons().get(1).getView().setEnabled(true);
                recordContent.setMessage(TimeUtils.getInstance().formatTime(0L, "mm:ss"));
                // The file goes under the recorder directory and is named "<millis>_<serialNo>".
                // uploadByApi later splits on "_" to recover the serial number.
                String path = StorageUtil2.getDir(recordDialog.getContext(), "/SingApp/Recorder/") + File.separator
                        + System.currentTimeMillis() + "_" + musicInfo.getSerialNo();
                RecorderManager.getInstance().startRecord(recordDialog.getContext(), path, recordListener);
                TrackManager.getInstance().trackEvent(TrackType.song_record_start, musicInfo.getSerialNo());
            }

            @Override
            public void onError(Throwable e) {
            }
        });
    }

    /**
     * Clears the redo dialog and its content without dismissing; callers dismiss first, then reset
     * so the next showRedoDialog builds a new one.
     */
    private void resetRedoDialog() {
        redoDialog = null;
        redoContent = null;
    }

    /**
     * Clears the share dialog and its content without dismissing; callers dismiss first, and the
     * posted encode callbacks see the null and stop.
     */
    private void resetShareDialog() {
        shareDialog = null;
        shareContent = null;
    }

    /**
     * Clears the record dialog and its content without dismissing; callers dismiss or release
     * first, and later timer and volume posts then find null and do nothing.
     */
    private void resetRecordDialog() {
        recordDialog = null;
        recordContent = null;
    }

    /**
     * Reuses an existing snapshot object and overwrites its player fields. stopPosition is zeroed
     * here and only set again when a take is saved.
     */
    private void initRecordInfo() {
        if (recordInfo == null) {
            recordInfo = new RecordMusicInfo();
        }
        recordInfo.filePath = PlayerManager.getInstance().getCreatePlayInfo().getFilePath();
        recordInfo.playMode = PlayerManager.getInstance().getPlayModel();
        recordInfo.trackIndex = PlayerManager.getInstance().getCurrentTrack().getTrackIndex();
        recordInfo.position = PlayerManager.getInstance().getPlayProgress();
        recordInfo.stopPosition = 0;
        Logger.d("dev ------------- " + recordInfo.toString());
    }

    /**
     * Undoes what startEncoding set up: it disposes the encoder poll, shows the finished text,
     * makes the dialog cancelable and enables every button. It returns quietly with no showing
     * share dialog, and any exception is only logged because it is called from callbacks and catch
     * blocks.
     */
    private void resetShareProgress() {
        try {
            if (shareDialog == null || shareContent == null || !shareDialog.isShowing()) {
                return;
            }
            if (progressSubscription != null) {
                progressSubscription.dispose();
            }
            shareContent.setMessage(shareDialog.getContext().getString(R.string.dialog_recorder_over));
            shareDialog.setCancelable(true);
            for (UniversalDialog.ButtonConfig button : shareDialog.getButtons()) {
                button.getView().setEnabled(true);
            }
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    /**
     * With the record dialog showing, recording restarts in place, which the null manager selects.
     * From the redo dialog, playback of the take stops and the dialog closes. The manager is read
     * before the reset nulls the field, so redoRecording can show a new record dialog with it.
     */
    private void handleRedo() {
        if (recordDialog != null && recordDialog.isShowing()) {
            redoRecording(null);
        } else if (redoDialog != null && redoDialog.isShowing()) {
            UniversalDialog dialog = redoDialog;
            FragmentManager manager = dialog.fManager;
            RedoContenter content = redoContent;
            if (content != null) {
                content.stopAudio();
            }
            dialog.dismiss();
            resetRedoDialog();
            redoRecording(manager);
        }
    }

    private void handleClose() {
        // Cancels an attached record dialog with a toast and without saving, then closes any
        // share, redo or QR dialog that is showing.
        stopRecording(false);
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismissAllowingStateLoss();
            resetShareDialog();
        }
        if (redoDialog != null && redoDialog.isShowing()) {
            redoDialog.dismissAllowingStateLoss();
            resetRedoDialog();
        }
        if (qrCodeDialog != null && qrCodeDialog.isShowing()) {
            // The QR dialog is dismissed but kept, so a later showQrCodeDialog reuses it.
            qrCodeDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * From the record dialog, a long enough take is saved, which opens the share dialog. From a
     * showing share dialog, it switches to the redo dialog so the take can be played back.
     */
    private void handleListen() {
        if (recordDialog != null && recordDialog.isShowing()) {
            // recordings shorter than two seconds are rejected
            if (RecorderManager.getInstance().getRecordDuration() >= 2000L) {
                stopRecording(true);
            } else {
                ToastHelper.getInstance().showBottomText(recordDialog.getContext(), R.string.recorder_time_short);
            }
        }
        // isCancelable is false while startEncoding is mixing and is set back by
        // resetShareProgress, so this command is ignored until mixing ends.
        if (shareDialog != null && shareDialog.isShowing() && shareDialog.isCancelable()) {
            UniversalDialog dialog = shareDialog;
            FragmentManager manager = dialog.fManager;
            dialog.dismiss();
            resetShareDialog();
            showRedoDialog(manager);
        }
    }

    /**
     * From the record dialog it saves the take just as handleListen does. From the share or redo
     * dialog it reads the manager and context first, dismisses and resets, resumes the player and
     * uploads. The redo path also stops playback of the take before closing.
     */
    private void handleUpload() {
        if (recordDialog != null && recordDialog.isShowing()) {
            if (RecorderManager.getInstance().getRecordDuration() >= 2000L) {
                stopRecording(true);
            } else {
                ToastHelper.getInstance().showBottomText(recordDialog.getContext(), R.string.recorder_time_short);
            }
        }
        if (shareDialog != null && shareDialog.isShowing() && shareDialog.isCancelable()) {
            UniversalDialog dialog = shareDialog;
            FragmentManager manager = dialog.fManager;
            Context context = dialog.getContext();
            shareDialog.dismiss();
            resetShareDialog();
            PlayerManager.getInstance().resume();
            uploadRecord(manager, context);
        }
        if (redoDialog != null && redoDialog.isShowing()) {
            UniversalDialog dialog = redoDialog;
            FragmentManager manager = dialog.fManager;
            Context context = dialog.getContext();
            RedoContenter content = redoContent;
            if (content != null) {
                content.stopAudio();
            }
            redoDialog.dismiss();
            resetRedoDialog();
            PlayerManager.getInstance().resume();
            uploadRecord(manager, context);
        }
    }

    /**
     * Builds the dialog once with two buttons: stop, at index 0, and redo, at index 1. Width -2 is
     * the Android layout value for wrap content. onReady shows the waiting text, starts polling
     * for playback and pauses voice listening, so recording only begins once this dialog is on
     * screen.
     */
    private void showRecordDialog(FragmentManager manager) {
        if (recordDialog == null) {
            recordContent = new RecordingContenter();
            (recordDialog = new UniversalDialog.Builder(manager).setWidth(-2)
                    .setGravityMargins(53, AutoSizeUtils.mm2px(App.getInstance(), 60.0F), AutoSizeUtils.mm2px(App.getInstance(), 120.0F))
                    .setCornerRadius(AutoSizeUtils.mm2px(App.getInstance(), 10.0F)).setContenter(recordContent)
                    .setMaskDismissable(false).setBackgroundRes(R.drawable.shap_dialogback_lightround)
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_recorder_stop).setDismissOnClick(false)
                            .setRequestFocus(true)
                            .setLayoutRes(R.layout.dialog_universal_button_recorder)
                            .setPadding(AutoSizeUtils.mm2px(App.getInstance(), 10.0F), 0, AutoSizeUtils.mm2px(App.getInstance(), 10.0F), 0)
                            .setListener((dialog, view) -> {
                                // Takes shorter than 2000 ms of recorded duration are refused with
                                // a toast and the dialog stays open. For example, 1500 ms gives
                                // the toast, and 2000 ms or more saves and opens the share dialog.
                                if (RecorderManager.getInstance().getRecordDuration() >= 2000L) {
                                    stopRecording(true);
                                } else {
                                    ToastHelper.getInstance().showBottomText(recordDialog.getContext(), R.string.recorder_time_short);
                                }
                            }))
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_recorder_redo).setDismissOnClick(false)
                            .setLayoutRes(R.layout.dialog_universal_button_recorder)
                            .setPadding(AutoSizeUtils.mm2px(App.getInstance(), 10.0F), 0, AutoSizeUtils.mm2px(App.getInstance(), 10.0F), 0)
                            .setListener((dialog, view) -> redoRecording(null)))
                    .setListener(new UniversalDialog.LifecycleListener() {
                        @Override
                        public void onStateChange(boolean byUser) {
                        }

                        @Override
                        public void onReady(UniversalDialog dialog) {
                            dialog.applyWindowFlags(false);
                            recordContent.setMessage(recordDialog.getContext().getString(R.string.recorder_reading));
                            startRecordWhenPlaying();
                            DskSkillHelper.Companion.getInstance().pauseListening();
                        }
                    }).build()).setDismissListener(new BaseDialogFragment.DismissListener() {
                @Override
                public void onDismiss(boolean byUser) {
                    // A user dismissal cancels with a toast and resumes listening, but passes
                    // false for dismiss because the dialog is already closing. Other dismissals,
                    // such as from stopRecording, only resume voice listening.
                    if (byUser) {
                        cancelRecording(true, true, false);
                    } else {
                        DskSkillHelper.Companion.getInstance().resumeListening();
                    }
                }
            });
        }
        if (!recordDialog.isShowing()) {
            // Set to the highest priority on every show, so the record dialog ranks above any
            // other dialog that uses priorities.
            recordDialog.setPriority(Integer.MAX_VALUE);
            recordDialog.showDialog();
        }
    }

    /**
     * Closes the upload progress dialog before showing the failure dialog, so the two are never on
     * screen together.
     */
    private void showUploadFailed(FragmentManager manager) {
        if (uploadDialog != null) {
            uploadDialog.dismissAllowingStateLoss();
            uploadDialog = null;
        }
        showDialogUploadFailed(manager);
    }

    /**
     * Needs a non-null context and an existing recordedFile; without either it goes straight to
     * the failure dialog. Any earlier progress dialog is replaced. The settings flag chooses
     * between the API upload and RecordUploader, and both report to onUploadSuccess or
     * showUploadFailed.
     */
    private void uploadRecord(FragmentManager manager, Context context) {
        if (context != null) {
            if (recordedFile != null && recordedFile.exists()) {
                if (uploadDialog != null) {
                    uploadDialog.dismissAllowingStateLoss();
                    uploadDialog = null;
                }
                uploadDialog = new ProgressDialog();
                uploadDialog.setMessage(context.getString(R.string.uploadoing));
                uploadDialog.showDialog(manager);
                if (SettingsManager.getInstance().isApiUpload()) {
                    uploadByApi(manager, context);
                    return;
                }
                RecordUploader.getInstance().upload(context, recordedFile, new Observer<String>() {
                    @Override
                    public void onNext(String result) {
                        onUploadSuccess(manager, context, result);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d(e.toString());
                        showUploadFailed(manager);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
                // Returns so that the failure dialog below is only reached when the preconditions
                // fail, not after a started upload.
                return;
            }
        }
        showDialogUploadFailed(manager);
    }

    private void uploadByApi(FragmentManager manager, Context context) {
        // file name is "<timestamp>_<serialNo>[.ext]"
        String name = recordedFile.getName().split("_")[1];
        // Worked example: a file named "1234_A567.mp3" splits to "A567.mp3" at index 1, and the
        // extension is cut to give "A567". A name with no dot is used whole.
        String serialNo = name.contains(".") ? name.substring(0, name.indexOf(".")) : name;
        ArrayList<File> files = new ArrayList<>();
        files.add(recordedFile);
        BoxApi.getInstance().uploadMusicFile(serialNo, files, new SimpleCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                onUploadSuccess(manager, context, result);
            }

            @Override
            public void onError(ApiException e) {
                Logger.d(e.toString());
                showUploadFailed(manager);
            }
        }, (current, total, done) -> {
        });
    }

    private void onUploadSuccess(FragmentManager manager, Context context, String result) {
        // The local file is deleted only when the reply parses into a RecorderNetBean. The success
        // toast is shown either way, the QR dialog only for a reply that parses.
        if (!TextUtils.isEmpty(result) && JSON.parseObject(result, RecorderNetBean.class) != null) {
            recordedFile.delete();
        }
        // The progress dialog is closed whether or not the reply parsed. showQrCodeDialog parses
        // the reply again on its own, and shows nothing if it is not a JSON object.
        if (uploadDialog != null) {
            uploadDialog.dismissAllowingStateLoss();
            uploadDialog = null;
        }
        ToastHelper.getInstance().showBottomText(context, R.string.recorder_upload_success);
        showQrCodeDialog(manager, result);
    }

    /**
     * Does nothing without a record dialog. The flags let callers choose: the dismiss listener
     * passes dismiss false because the dialog is already closing, while stopRecording passes true.
     * The context is read before the reset, and clearing recordInfo makes the next startRecording
     * take a fresh snapshot.
     */
    private void cancelRecording(boolean showToast, boolean resumeVoice, boolean dismiss) {
        if (recordDialog == null) {
            return;
        }
        Context context = recordDialog.getContext();
        if (dismiss && recordDialog.isAdded()) {
            recordDialog.dismissAllowingStateLoss();
        }
        recordInfo = null;
        RecorderManager.getInstance().release(context);
        if (showToast) {
            ToastHelper.getInstance().showBottomText(context, R.string.dialog_cancle_recodering);
        }
        resetRecordDialog();
        if (resumeVoice) {
            DskSkillHelper.Companion.getInstance().resumeListening();
        }
    }

    public void handleEvent(EventRecorder recorder) {
        if (recorder == null) {
            return;
        }
        // Routes event type 1 to close, 2 to listen, 3 to upload and 4 to redo. A null event or
        // any other code is ignored.
        switch (recorder.mEventType) {
            case 1:
                handleClose();
                break;
            case 2:
                handleListen();
                break;
            case 3:
                handleUpload();
                break;
            case 4:
                handleRedo();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts recording; with a manager the song is ordered again and a new record dialog is shown,
     * without one the open record dialog is reused.
     */
    public void redoRecording(FragmentManager manager) {
        // The session helper is reset and the recorder released before playback stops, so the old
        // take is dropped before the song restarts. Without a manager, the record dialog must
        // still exist, because its button and content are used directly.
        RecordSessionHelper.getInstance().reset();
        if (recordDialog != null && recordDialog.isShowing()) {
            RecorderManager.getInstance().release(recordDialog.getContext());
        }
        PlayerManager.getInstance().stopPlay();
        if (manager != null) {
            if (musicInfo != null) {
                // Reorders the stored song through EventBus with TOP_PLAY; without a stored song,
                // the current play mode is simply replayed.
                EventBus.getDefault().post(new EventOrderSong(EventOrderSong.OrderType.TOP_PLAY, musicInfo));
            } else {
                PlayerManager.getInstance().replayCurrentModel();
            }
            showRecordDialog(manager);
        } else {
            PlayerManager.getInstance().replayCurrentModel();
            // Disables redo until startRecordWhenPlaying sees playback and enables it again, so
            // the restart cannot be triggered twice while it is waiting. The volume meter is
            // cleared to zero.
            recordDialog.getButtons().get(1).getView().setEnabled(false);
            recordDialog.refresh();
            recordContent.setMessage(recordDialog.getContext().getString(R.string.recorder_reading));
            recordContent.setVolume(0);
            startRecordWhenPlaying();
        }
    }

    /**
     * Builds the dialog once with a share-and-save button that uploads and a listen button that
     * opens the redo dialog. Encoding starts from onReady, and the dismiss listener stops the poll
     * and clears the fields. A user dismissal also releases the recorder.
     */
    public void showShareDialog(FragmentManager manager) {
        if (shareDialog == null) {
            shareContent = new RecordsOverContenter();
            (shareDialog = new UniversalDialog.Builder(manager).setWidth(AutoSizeUtils.mm2px(App.getInstance(), 550.0F))
                    .setPadding(new int[]{0, 0, 0, AutoSizeUtils.mm2px(App.getInstance(), 40.0F)})
                    .setMaskDismissable(false).setContenter(shareContent)
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.share_and_save).setRequestFocus(true)
                            .setPadding(AutoSizeUtils.mm2px(App.getInstance(), 40.0F), 0, AutoSizeUtils.mm2px(App.getInstance(), 20.0F), 0)
                            .setListener((dialog, view) -> {
                                Context context = dialog.getContext();
                                dialog.dismiss();
                                resetShareDialog();
                                uploadRecord(manager, context);
                            }))
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.listentest)
                            .setPadding(AutoSizeUtils.mm2px(App.getInstance(), 20.0F), 0, AutoSizeUtils.mm2px(App.getInstance(), 40.0F), 0)
                            .setListener((dialog, view) -> {
                                dialog.dismiss();
                                resetShareDialog();
                                showRedoDialog(manager);
                            }))
                    .setListener(new UniversalDialog.LifecycleListener() {
                        // Called on the main thread by the 500 ms poll. The share dialog goes idle
                        // once the encoder reports it has finished, or if the check throws, so the
                        // buttons cannot stay disabled.
                        private void checkEncoder(Recorder encoder) {
                            try {
                                if (encoder.isFinished()) {
                                    resetShareProgress();
                                }
                            } catch (Exception e) {
                                resetShareProgress();
                            }
                        }

                        // Acts only if this dialog is still the current, showing one. Every button
                        // is disabled until resetShareProgress enables it again. With mixing
                        // supported, progress arrives through onEncodeProgress. Otherwise the
                        // encoder is polled, or the dialog goes idle at once when no unfinished
                        // encoder exists.
                        private void startEncoding(UniversalDialog dialog, RecordsOverContenter content) {
                            if (shareDialog == dialog && content != null && dialog.isShowing()) {
                                try {
                                    for (UniversalDialog.ButtonConfig button : dialog.getButtons()) {
                                        button.getView().setEnabled(false);
                                    }
                                    if (RecorderManager.getInstance().isMixSupported()) {
                                        // Made non-cancelable while mixing so the listen and
                                        // upload commands through handleEvent wait for it; the mix
                                        // is fed the snapshot in recordInfo.
                                        dialog.setCancelable(false);
                                        content.setMessage(dialog.getContext().getString(R.string.dialog_recorder_over_progress) + "0%");
                                        RecorderManager.getInstance().startMix(recordInfo);
                                    } else {
                                        content.setMessage(dialog.getContext().getString(R.string.dialog_recorder_coding));
                                        if (progressSubscription != null) {
                                            // Any earlier poll is disposed before a new one is
                                            // stored, so only one poll ever runs.
                                            progressSubscription.dispose();
                                        }
                                        try {
                                            Recorder encoder = Recorder.getInstance(EncodingRecorder.class);
                                            if (encoder != null && !encoder.isFinished()) {
                                                // poll the encoder until it has finished
                                                progressSubscription = Observable.interval(500L, 500L, TimeUnit.MILLISECONDS)
                                                        .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(tick -> checkEncoder(encoder));
                                            } else {
                                                resetShareProgress();
                                            }
                                        } catch (Exception e) {
                                            resetShareProgress();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onStateChange(boolean byUser) {
                        }

                        @Override
                        public void onReady(UniversalDialog dialog) {
                            // Encoding is posted to the dialog's view, so it runs after the view
                            // has been laid out. The content is captured now so startEncoding can
                            // check it is still current.
                            if (dialog.getView() != null) {
                                RecordsOverContenter content = shareContent;
                                dialog.getView().post(() -> startEncoding(dialog, content));
                            }
                        }
                    }).build()).setDismissListener(new BaseDialogFragment.DismissListener() {
                @Override
                public void onDismiss(boolean byUser) {
                    // The current dialog is read before the reset so a user dismissal can still
                    // release the recorder with its context.
                    UniversalDialog dialog = shareDialog;
                    if (progressSubscription != null) {
                        progressSubscription.dispose();
                    }
                    if (byUser && dialog != null) {
                        RecorderManager.getInstance().release(dialog.getContext());
                    }
                    resetShareDialog();
                }
            });
        }
        if (!shareDialog.isShowing()) {
            shareDialog.showDialog();
        }
    }

    /**
     * Built once, with the manager from the first call. Re-upload runs uploadRecord again with
     * this dialog's context. Cancelling, or a user state change, releases the recorder.
     */
    public void showDialogUploadFailed(FragmentManager manager) {
        if (uploadFailDialog == null) {
            uploadFailDialog = new UniversalDialog.Builder(manager).setContentRes(R.string.dialog_recorder_uploadfalse)
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_recorder_reupload)
                            .setListener((dialog, view) -> uploadRecord(manager, uploadFailDialog.getContext())))
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_recorder_cancleupload)
                            .setListener((dialog, view) -> RecorderManager.getInstance().release(uploadFailDialog.getContext())))
                    .setListener(new UniversalDialog.LifecycleListener() {
                        @Override
                        public void onStateChange(boolean byUser) {
                            if (byUser) {
                                RecorderManager.getInstance().release(uploadFailDialog.getContext());
                            }
                        }

                        @Override
                        public void onReady(UniversalDialog dialog) {
                        }
                    }).build();
        }
        if (!uploadFailDialog.isShowing()) {
            uploadFailDialog.showDialog();
        }
    }

    /**
     * Built once. onReady hands the recorded file's path to the content for playback when a file
     * exists. Upload stops playback, resumes the player and uploads. Redo stops playback and calls
     * redoRecording with this manager, so a new record dialog appears.
     */
    public void showRedoDialog(FragmentManager manager) {
        if (redoDialog == null) {
            redoContent = new RedoContenter();
            (redoDialog = new UniversalDialog.Builder(manager).setMaskDismissable(false)
                    .setWidth(AutoSizeUtils.mm2px(App.getInstance(), 560.0F))
                    .setPadding(new int[]{0, 0, 0, AutoSizeUtils.mm2px(App.getInstance(), 40.0F)}).setContenter(redoContent)
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.share_and_save).setRequestFocus(true)
                            .setPadding(AutoSizeUtils.mm2px(App.getInstance(), 40.0F), 0, AutoSizeUtils.mm2px(App.getInstance(), 20.0F), 0)
                            .setListener((dialog, view) -> {
                                Context context = dialog.getContext();
                                RedoContenter content = redoContent;
                                if (content != null) {
                                    content.stopAudio();
                                }
                                dialog.dismiss();
                                // The player is resumed before the dialog's fields are cleared and
                                // the upload starts.
                                PlayerManager.getInstance().resume();
                                resetRedoDialog();
                                uploadRecord(manager, context);
                            }))
                    .addButton(new UniversalDialog.ButtonConfig().setTextRes(R.string.dialog_recorder_redo)
                            .setPadding(AutoSizeUtils.mm2px(App.getInstance(), 20.0F), 0, AutoSizeUtils.mm2px(App.getInstance(), 40.0F), 0)
                            .setListener((dialog, view) -> {
                                RedoContenter content = redoContent;
                                if (content != null) {
                                    content.stopAudio();
                                }
                                dialog.dismiss();
                                resetRedoDialog();
                                redoRecording(manager);
                            }))
                    .setListener(new UniversalDialog.LifecycleListener() {
                        @Override
                        public void onStateChange(boolean byUser) {
                        }

                        @Override
                        public void onReady(UniversalDialog dialog) {
                            RedoContenter content = redoContent;
                            if (content != null && recordedFile != null) {
                                content.setAudioPath(recordedFile.getAbsolutePath());
                            }
                        }
                    }).build()).setDismissListener(new BaseDialogFragment.DismissListener() {
                @Override
                public void onDismiss(boolean byUser) {
                    // The dialog and content are read before the reset. On a user dismissal,
                    // playback stops, the recorder is released and the player resumes; the buttons
                    // handle those steps themselves before dismissing.
                    UniversalDialog dialog = redoDialog;
                    RedoContenter content = redoContent;
                    if (byUser) {
                        if (content != null) {
                            content.stopAudio();
                        }
                        if (dialog != null) {
                            RecorderManager.getInstance().release(dialog.getContext());
                        }
                        PlayerManager.getInstance().resume();
                    }
                    resetRedoDialog();
                }
            });
        }
        if (!redoDialog.isShowing()) {
            redoDialog.showDialog();
        }
    }

    public void startRecording(FragmentManager manager, MusicListInfoBean.MusicInfo musicInfo) {
        // The song is stored and the player snapshot taken before the dialog shows, because
        // onReady starts the poll that begins recording and startMix later needs this snapshot.
        this.musicInfo = musicInfo;
        initRecordInfo();
        showRecordDialog(manager);
    }

    public void showQrCodeDialog(FragmentManager manager, String result) {
        // A reply that does not parse to a JSON object shows nothing. Otherwise the URL is stored
        // before showing, and onReady builds a new QrCodeContenter from it on each show, so a
        // reused dialog shows the latest code.
        JSONObject reply = JSON.parseObject(result);
        if (reply == null) {
            return;
        }
        shareCodeUrl = reply.getString("shareCodeUrl");
        if (qrCodeDialog == null) {
            // Width -2 wraps the content, and the dialog closes itself after 50000 ms, that is 50
            // seconds.
            qrCodeDialog = new UniversalDialog.Builder(manager).setWidth(-2).setTitleRes(R.string.qrcode_shared)
                    .setAutoDismiss(true, 50000L)
                    .setListener(new UniversalDialog.LifecycleListener() {
                        @Override
                        public void onStateChange(boolean byUser) {
                        }

                        @Override
                        public void onReady(UniversalDialog dialog) {
                            qrCodeDialog.setContenter(new QrCodeContenter(shareCodeUrl));
                        }
                    }).build();
        }
        if (!qrCodeDialog.isShowing()) {
            qrCodeDialog.showDialog();
        }
    }

    public void stopRecording(boolean save) {
        // Acts only while the record dialog is attached. Without save, it cancels with a toast and
        // dismisses through cancelRecording, then returns.
        if (recordDialog != null && recordDialog.isAdded()) {
            if (!save) {
                cancelRecording(true, false, true);
                return;
            }
            // The context and fragment manager are read before the dismissal and reset, because
            // the share dialog is then shown with that manager.
            Context context = recordDialog.getContext();
            FragmentManager fragmentManager = recordDialog.getFragmentManager();
            if (save) {
                String[] params = new String[2];
                params[0] = TrackManager.getInstance().getSessionId();
                // The tracking event carries the session id and the recorded duration from the
                // content, or "0" when no content exists.
                params[1] = recordContent != null ? String.valueOf(recordContent.getRecordedDuration()) : "0";
                TrackManager.getInstance().trackEvent(TrackType.song_record_end, params);
            }
            recordDialog.dismissAllowingStateLoss();
            if (save) {
                if (recordInfo != null) {
                    recordInfo.stopPosition = PlayerManager.getInstance().getPlayProgress();
                    // The stop position is kept only if it is at least the recorded duration. For
                    // example, play progress 90000 with a recorded duration of 45000 stays 90000,
                    // while progress 30000 with a duration of 45000 becomes 0.
                    if (recordInfo.stopPosition < recordContent.getRecordedDuration()) {
                        recordInfo.stopPosition = 0;
                    }
                }
                // The file returned by stopRecord becomes the take used by encoding, playback and
                // upload, before the record dialog's fields are cleared.
                recordedFile = RecorderManager.getInstance().stopRecord(context);
                resetRecordDialog();
                showShareDialog(fragmentManager);
            } else {
                recordInfo = null;
                RecorderManager.getInstance().release(context);
                ToastHelper.getInstance().showBottomText(context, R.string.dialog_cancle_recodering);
                resetRecordDialog();
            }
        }
    }
}
