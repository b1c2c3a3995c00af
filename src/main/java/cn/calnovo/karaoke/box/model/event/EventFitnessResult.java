/*
 * Immutable event that reports one stage of a fitness submission, keyed by recordId, serialNo and
 * sessionToken. state holds SUBMITTING, SUCCESS or FAILURE. Of the three factories, only success()
 * attaches a FitnessSubmitResult; the others leave it null.
 */
package cn.calnovo.karaoke.box.model.event;

import androidx.annotation.Nullable;

import cn.calnovo.karaoke.box.model.net.FitnessSubmitResult;

public class EventFitnessResult {
    public static final int SUBMITTING = 1;
    public static final int SUCCESS = 2;
    public static final int FAILURE = 3;

    public final String recordId;
    public final String serialNo;
    public final String sessionToken;
    public final int state;
    /**
     * Null in events built by submitting() or failure(), so readers should check state before
     * using it.
     */
    @Nullable
    public final FitnessSubmitResult result;

    public EventFitnessResult(String recordId, String serialNo, String sessionToken, int state, @Nullable FitnessSubmitResult result) {
        this.recordId = recordId;
        this.serialNo = serialNo;
        this.sessionToken = sessionToken;
        this.state = state;
        this.result = result;
    }

    public static EventFitnessResult submitting(String recordId, String serialNo, String sessionToken) {
        return new EventFitnessResult(recordId, serialNo, sessionToken, SUBMITTING, null);
    }

    /**
     * The result is passed through unchecked, so a null argument yields a SUCCESS event with a
     * null result.
     */
    public static EventFitnessResult success(String recordId, String serialNo, String sessionToken, FitnessSubmitResult result) {
        return new EventFitnessResult(recordId, serialNo, sessionToken, SUCCESS, result);
    }

    public static EventFitnessResult failure(String recordId, String serialNo, String sessionToken) {
        return new EventFitnessResult(recordId, serialNo, sessionToken, FAILURE, null);
    }
}
