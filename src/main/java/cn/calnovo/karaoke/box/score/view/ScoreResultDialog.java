/*
 * Shows a full-screen post-song dialog that can hold a score card, a top-three ranking row and a
 * heart-rate section, in any mix. showResult opens the dialog with the score and restarts a
 * 30-second auto-close timer. Rankings shown later through updateRankings apply only while that
 * score is on screen. The heart-rate methods can open the dialog by themselves; without a score
 * they hide the card, and they start the timer only if none is pending. Replay, next, back and the
 * timeout go to the listener when one is set. Without a listener, the dialog closes itself and
 * posts a key-function event.
 */
package cn.calnovo.karaoke.box.score.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.orhanobut.logger.Logger;

import cn.calnovo.karaoke.box.model.event.EventKeyFunction;
import cn.calnovo.karaoke.box.model.event.EventScoreResult;
import cn.calnovo.karaoke.box.model.net.FitnessSubmitResult;
import cn.calnovo.karaoke.box.model.response.ScoreRankResponse;
import cn.calnovo.karaoke.box.open.R;
import cn.calnovo.karaoke.box.utils.QrCodeEncoder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.BarcodeFormat;
import com.calnovo.sdk.util.glide.GlideOptions;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScoreResultDialog extends Dialog {

    /**
     * Main-looper handler that runs the auto-close task. It is shared by every path that starts or
     * cancels that timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissTask = () -> onAutoDismiss();

    private ScoreResultListener listener;
    /**
     * Set from the last showResult score. It decides whether the user's own rank is shown once
     * rankings arrive.
     */
    private boolean highScore;
    /**
     * True once showResult has run. It is never reset, so later heart-rate updates keep the card
     * visible, and updateRankings depends on it.
     */
    private boolean resultShown;
    /**
     * Guards scheduleAutoDismiss so that heart-rate updates never stack or extend a pending timer.
     */
    private boolean timeoutScheduled;
    private LinearLayout resultCard;
    private LinearLayout resultContent;
    private TextView gradeComment;
    private ProgressBar scoreProgress;
    private TextView totalScoreText;
    private TextView maxComboText;
    private RelativeLayout topThreeLayout;
    private ImageView rank1Avatar;
    private ImageView rank2Avatar;
    private ImageView rank3Avatar;
    private ImageView rank1Crown;
    private ImageView rank2Crown;
    private ImageView rank3Crown;
    private TextView rank1Score;
    private TextView rank2Score;
    private TextView rank3Score;
    private TextView myRankText;
    private LinearLayout heartRateSection;
    private TextView heartRateMeta;
    private TextView heartRateCalories;
    private TextView heartRateAvgBpm;
    private TextView heartRateState;
    private ImageView heartRateQr;
    private Button replayButton;
    private Button nextButton;

    public ScoreResultDialog(@NonNull Context context) {
        super(context, R.style.dialog_full_screen_no_bg);
    }

    /**
     * Cancels the timer before dismissing, so a timeout already queued cannot fire after an
     * explicit close. Exceptions from dismiss are logged, not thrown.
     */
    private void safeDismiss() {
        handler.removeCallbacks(dismissTask);
        timeoutScheduled = false;
        try {
            if (isShowing()) {
                dismiss();
            }
        } catch (Exception e) {
            Logger.d("ScoreResultDialog safeDismiss error: " + e.getMessage());
        }
    }

    private void bindListeners() {
        replayButton.setOnClickListener(this::onReplayClick);
        nextButton.setOnClickListener(this::onNextClick);
        // Copies focus into the selected state so the focused button shows its selected look on
        // remote-control navigation.
        replayButton.setOnFocusChangeListener((view, hasFocus) -> view.setSelected(hasFocus));
        nextButton.setOnFocusChangeListener((view, hasFocus) -> view.setSelected(hasFocus));
        setOnShowListener(this::onShow);
        setOnKeyListener(this::onKey);
    }

    private boolean isHighScore(double totalScore) {
        // Example: a total of 2000 counts as high, and 1999.9 does not.
        return totalScore >= 2000;
    }

    private void showHeartRateSection() {
        heartRateSection.setVisibility(View.VISIBLE);
    }

    /**
     * Fills one podium slot from the 1-based rank. A missing entry hides the avatar, crown and
     * score with INVISIBLE, which keeps their space so the other slots stay in place.
     */
    private void bindRankItem(List<ScoreRankResponse.RankItem> users,
                              int rank,
                              ImageView avatar,
                              ImageView crown,
                              TextView score) {
        ScoreRankResponse.RankItem item = getRankItem(users, rank);
        if (item == null) {
            avatar.setVisibility(View.INVISIBLE);
            crown.setVisibility(View.INVISIBLE);
            score.setVisibility(View.INVISIBLE);
            return;
        }
        avatar.setVisibility(View.VISIBLE);
        crown.setVisibility(View.VISIBLE);
        score.setVisibility(View.VISIBLE);
        // The score is truncated, not rounded: 95.7 shows as "95".
        score.setText(String.valueOf((int) item.getScore()));
        String headUrl = item.getHeadUrl();
        // With no URL, the avatar keeps whatever image it already had.
        if (headUrl != null && !headUrl.isEmpty()) {
            RequestOptions options = GlideOptions.getInstance().createRequestOptions()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(new CircleCrop());
            Glide.with(getContext())
                    .load(headUrl)
                    .apply(options)
                    .into(avatar);
        }
    }

    private void bindViews() {
        resultCard = findViewById(R.id.score_result_card);
        resultContent = findViewById(R.id.score_result_content);
        gradeComment = findViewById(R.id.tv_grade_comment);
        scoreProgress = findViewById(R.id.pb_score);
        totalScoreText = findViewById(R.id.tv_total_score);
        maxComboText = findViewById(R.id.tv_max_combo);
        topThreeLayout = findViewById(R.id.ll_top3);
        rank1Avatar = findViewById(R.id.iv_rank1_avatar);
        rank2Avatar = findViewById(R.id.iv_rank2_avatar);
        rank3Avatar = findViewById(R.id.iv_rank3_avatar);
        rank1Crown = findViewById(R.id.iv_rank1_crown);
        rank2Crown = findViewById(R.id.iv_rank2_crown);
        rank3Crown = findViewById(R.id.iv_rank3_crown);
        rank1Score = findViewById(R.id.tv_rank1_score);
        rank2Score = findViewById(R.id.tv_rank2_score);
        rank3Score = findViewById(R.id.tv_rank3_score);
        myRankText = findViewById(R.id.tv_my_rank);
        heartRateSection = findViewById(R.id.score_heart_rate_section);
        heartRateMeta = findViewById(R.id.tv_heart_rate_meta);
        heartRateCalories = findViewById(R.id.tv_heart_rate_calories);
        heartRateAvgBpm = findViewById(R.id.tv_heart_rate_avg_bpm);
        heartRateState = findViewById(R.id.tv_heart_rate_state);
        heartRateQr = findViewById(R.id.iv_heart_rate_qr);
        replayButton = findViewById(R.id.btn_replay);
        nextButton = findViewById(R.id.btn_next_song);
        // The ranking row, the user's own rank and the heart-rate section start hidden until data
        // for them arrives.
        topThreeLayout.setVisibility(View.INVISIBLE);
        myRankText.setVisibility(View.INVISIBLE);
        heartRateSection.setVisibility(View.GONE);
    }

    private void scheduleAutoDismiss() {
        // Leaves any pending timer alone, so its remaining time is not extended.
        if (!timeoutScheduled) {
            handler.postDelayed(dismissTask, 30000L);
            timeoutScheduled = true;
        }
    }

    private void showIfNeeded() {
        if (!isShowing()) {
            show();
        }
    }

    private void bindScoreResult(EventScoreResult result) {
        gradeComment.setText(gradeToStringRes(result.grade));
        totalScoreText.setText(getContext().getString(R.string.score_total_format, (int) result.totalScore));
        int progress = 0;
        if (result.sentenceCount > 0) {
            // The bar shows the average per sentence, capped at 100. For example, a total of 1800
            // over 20 sentences gives 90, and 2500 over 20 gives 125, shown as 100. Zero sentences
            // leave the bar at 0 and avoid dividing by zero.
            progress = (int) Math.min(100.0, result.totalScore / result.sentenceCount);
        }
        scoreProgress.setProgress(progress);
        maxComboText.setText(getContext().getString(R.string.score_combo_format, result.maxCombo));
    }

    private void bindRankings(ScoreRankResponse response) {
        if (response == null) {
            return;
        }
        int myRank = response.getUserRank();
        // The rank text is set every time but is only visible for a high score; otherwise it stays
        // INVISIBLE.
        myRankText.setText(getContext().getString(R.string.score_my_rank_format, myRank));
        myRankText.setVisibility(highScore ? View.VISIBLE : View.INVISIBLE);
        List<ScoreRankResponse.RankItem> users = response.getTopUsers();
        // With no top-user list, the podium row stays hidden while the user's rank may still show.
        if (users == null) {
            return;
        }
        topThreeLayout.setVisibility(View.VISIBLE);
        bindRankItem(users, 1, rank1Avatar, rank1Crown, rank1Score);
        bindRankItem(users, 2, rank2Avatar, rank2Crown, rank2Score);
        bindRankItem(users, 3, rank3Avatar, rank3Crown, rank3Score);
    }

    private ScoreRankResponse.RankItem getRankItem(List<ScoreRankResponse.RankItem> users, int rank) {
        if (users == null) {
            return null;
        }
        int index = rank - 1;
        if (index < 0 || index >= users.size()) {
            return null;
        }
        return users.get(index);
    }

    private int gradeToStringRes(String grade) {
        // A null or empty grade, and any value not listed, falls back to the A grade. Matching
        // ignores letter case.
        if (grade == null || grade.isEmpty()) {
            return R.string.score_grade_a;
        }
        switch (grade.toUpperCase()) {
            case "SSS":
                return R.string.score_grade_sss;
            case "SS":
                return R.string.score_grade_ss;
            case "S":
                return R.string.score_grade_s;
            default:
                return R.string.score_grade_a;
        }
    }

    /**
     * Clears the flag before closing so a later heart-rate update can schedule a new timer. With a
     * listener set, closing the dialog on timeout is left to the listener.
     */
    private void onAutoDismiss() {
        timeoutScheduled = false;
        onCloseRequested();
    }

    private void onReplayClick(View view) {
        // The dialog is dismissed before the listener or event runs, so anything those handlers
        // show does not appear under this dialog.
        safeDismiss();
        onReplayRequested();
    }

    private void onNextClick(View view) {
        safeDismiss();
        onCloseRequested();
    }

    private void focusNextButton() {
        replayButton.setSelected(false);
        nextButton.setSelected(true);
        nextButton.requestFocus();
    }

    /**
     * Posting to the button's queue makes the focus request run after the shown window has laid
     * out.
     */
    private void onShow(DialogInterface dialog) {
        nextButton.post(this::focusNextButton);
    }

    private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only key-down events are handled, so one press acts once. All other keys return false
        // and keep their default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            safeDismiss();
            onCloseRequested();
            return true;
        }
        return false;
    }

    private void onCloseRequested() {
        if (listener != null) {
            listener.onClose();
        } else {
            safeDismiss();
            EventBus.getDefault().post(new EventKeyFunction(1));
        }
    }

    private void onReplayRequested() {
        if (listener != null) {
            listener.onReplay();
        } else {
            safeDismiss();
            EventBus.getDefault().post(new EventKeyFunction(10));
        }
    }

    private void showQrCode(String content) {
        // Hidden first, so blank content and every failure path leave no earlier QR code on
        // screen.
        heartRateQr.setVisibility(View.GONE);
        if (content == null || content.trim().isEmpty()) {
            return;
        }
        try {
            // Encodes the trimmed text as a 240 by 240 QR bitmap in UTF-8.
            Bitmap bitmap = QrCodeEncoder.getInstance().encodeQrCode(content.trim(), BarcodeFormat.QR_CODE, "UTF-8", 240, 240, null);
            if (bitmap == null) {
                heartRateQr.setVisibility(View.GONE);
                return;
            }
            heartRateQr.setImageBitmap(bitmap);
            heartRateQr.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.w("ScoreResultDialog fitness QR encode error: " + e.getMessage());
            heartRateQr.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike scheduleAutoDismiss, this always restarts the full 30 seconds, so each new score
     * resets the countdown.
     */
    private void startAutoDismiss() {
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, 30000L);
        timeoutScheduled = true;
    }

    public void setListener(ScoreResultListener listener) {
        this.listener = listener;
    }

    public void setCardVisible(boolean visible) {
        // The null checks allow calls before onCreate has bound the views. Hiding the content also
        // swaps the card background for a transparent one, so heart-rate data can show on its own.
        if (resultContent != null) {
            resultContent.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (resultCard != null) {
            resultCard.setBackgroundResource(visible
                    ? R.drawable.bg_score_result_card
                    : android.R.color.transparent);
        }
    }

    public void showResult(EventScoreResult data) {
        if (data == null) {
            return;
        }
        // show() comes first because the dialog's onCreate, which binds every view, runs on the
        // first show; the binding calls below need those views.
        show();
        resultShown = true;
        setCardVisible(true);
        bindScoreResult(data);
        highScore = isHighScore(data.totalScore);
        // Rankings from an earlier result are hidden until updateRankings delivers fresh ones.
        myRankText.setVisibility(View.INVISIBLE);
        topThreeLayout.setVisibility(View.INVISIBLE);
        startAutoDismiss();
    }

    public void showHeartRateFailed() {
        showIfNeeded();
        // Hides the score card only when no score was shown, so a failure after a result leaves
        // that result visible.
        if (!resultShown) {
            setCardVisible(false);
        }
        showHeartRateSection();
        heartRateMeta.setVisibility(View.GONE);
        heartRateAvgBpm.setVisibility(View.GONE);
        heartRateState.setText(R.string.score_heart_rate_failed);
        heartRateState.setVisibility(View.VISIBLE);
        heartRateQr.setVisibility(View.GONE);
        scheduleAutoDismiss();
    }

    public void showHeartRateResult(FitnessSubmitResult result) {
        showIfNeeded();
        if (!resultShown) {
            setCardVisible(false);
        }
        showHeartRateSection();
        // A null result falls through to the failed state, which repeats the show and card steps
        // harmlessly.
        if (result == null) {
            showHeartRateFailed();
            return;
        }
        Number calories = result.getCalories();
        // Null and zero calories both show as "0"; other values use Number.toString, so 12.5 stays
        // "12.5".
        heartRateCalories.setText(calories == null || calories.doubleValue() == 0d ? "0" : calories.toString());
        StringBuilder metaBuilder = new StringBuilder();
        if (result.getEnergyTagName() != null && !result.getEnergyTagName().trim().isEmpty()) {
            // Builds a line such as "tag · difficulty · bpm". The tag and difficulty parts appear
            // only when the tag is non-blank and the difficulty is above zero, and the bpm part is
            // always added.
            metaBuilder.append(result.getEnergyTagName().trim()).append(" · ");
        }
        if (result.getDifficultyLevel() > 0) {
            metaBuilder.append(getContext().getString(R.string.score_heart_rate_difficulty_format, result.getDifficultyLevel())).append(" · ");
        }
        metaBuilder.append(getContext().getString(R.string.score_heart_rate_bpm_format, result.getAvgBpm()));
        heartRateMeta.setText(metaBuilder.toString());
        heartRateMeta.setVisibility(View.VISIBLE);
        heartRateAvgBpm.setVisibility(View.GONE);
        // A media duration under 30 takes priority over the simulated-heart-rate flag, so only one
        // hint is ever shown.
        if (result.getMediaDuration() < 30) {
            heartRateState.setText(R.string.score_heart_rate_too_short_hint);
            heartRateState.setVisibility(View.VISIBLE);
        } else if (result.getHeartRateSimulated() == 1) {
            heartRateState.setText(R.string.score_heart_rate_simulated_hint);
            heartRateState.setVisibility(View.VISIBLE);
        } else {
            heartRateState.setVisibility(View.GONE);
        }
        showQrCode(result.getRecordQrcode());
        scheduleAutoDismiss();
    }

    public void updateRankings(ScoreRankResponse response) {
        // Rankings that arrive after the dialog closed, or before any score was shown, are
        // dropped.
        if (!isShowing() || !resultShown) {
            return;
        }
        bindRankings(response);
    }

    @Override
    public void dismiss() {
        // Every dismiss path cancels the pending timer and clears the flag, including calls from
        // outside this class.
        handler.removeCallbacks(dismissTask);
        timeoutScheduled = false;
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_score_result);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Dim-behind is enabled with a dim amount of zero, so nothing behind the full-screen
            // window is darkened.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0f);
        }
        // The views must be bound before the listeners, because bindListeners uses the buttons.
        bindViews();
        bindListeners();
    }

    public interface ScoreResultListener {
        void onReplay();

        void onClose();
    }
}
