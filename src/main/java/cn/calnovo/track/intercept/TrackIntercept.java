package cn.calnovo.track.intercept;

import cn.calnovo.track.TrackEvent;
import cn.calnovo.track.TrackReportResult;

import java.util.List;

/**
 * Sends a batch of events on Track's behalf. Called on Track's report thread; a null result
 * means the batch was not delivered and is kept for the next cycle.
 */
public interface TrackIntercept {
    TrackReportResult trackEventListCallback(List<TrackEvent> list);
}
