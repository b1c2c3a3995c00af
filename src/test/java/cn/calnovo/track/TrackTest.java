package cn.calnovo.track;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** The upload rules of the tracking queue: batch size and clean from the collector's answer, failures kept. */
public class TrackTest {
    private final LinkedBlockingQueue<List<String>> batches = new LinkedBlockingQueue<>();
    private TrackReportResult answer;

    private List<String> report(Track track) throws InterruptedException {
        track.flush();
        List<String> batch = batches.poll(5, TimeUnit.SECONDS);
        Thread.sleep(100); // the answer is applied after the upload returns
        return batch;
    }

    private static void push(Track track, String value) {
        track.push(TrackType.heart_beat, 1500000000000L, "DEV", null, "", 1, "S", "1", "1.0", "", -1, "0", "ch", value);
    }

    @Test
    public void batchesFollowTheCollectorsAnswer() throws Exception {
        Track track = new Track();
        track.setTrackIntercept(list -> {
            List<String> values = new ArrayList<>();
            for (TrackEvent event : list) values.add(event.getValues().get(0));
            batches.add(values);
            return answer;
        });
        for (int i = 1; i <= 5; i++) push(track, "e" + i);

        answer = null; // not delivered: kept
        assertEquals(List.of("e1", "e2", "e3", "e4", "e5"), report(track));
        answer = new TrackReportResult(2, 60L, false); // delivered: dropped; next batches of 2
        assertEquals(List.of("e1", "e2", "e3", "e4", "e5"), report(track));
        push(track, "e6");
        assertEquals(List.of("e6"), report(track));
        for (int i = 7; i <= 11; i++) push(track, "e" + i);
        answer = new TrackReportResult(0, null, false); // no size given: the size stays 2
        assertEquals(List.of("e7", "e8"), report(track));
        answer = new TrackReportResult(2, 60L, true); // clean: every held event goes, not just the batch
        assertEquals(List.of("e9", "e10"), report(track));
        push(track, "e12");
        assertEquals(List.of("e12"), report(track));
    }
}
