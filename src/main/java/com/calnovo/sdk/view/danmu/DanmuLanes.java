package com.calnovo.sdk.view.danmu;

import android.graphics.Canvas;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Lane placement shared by the two danmu surfaces: starts waiting comments in a free lane at the
 * right edge, draws and moves the running ones, drops those that left the screen.
 */
final class DanmuLanes {
    private static final int LANES = 4;

    private DanmuLanes() {
    }

    static void step(Canvas canvas, int width, int height, float scale, LinkedList<DanmuItemText> waiting,
                     LinkedList<DanmuItemText> running) {
        if (!waiting.isEmpty()) {
            for (int lane = 0; lane < LANES && !waiting.isEmpty(); lane++) {
                if (laneFree(running, lane, width)) {
                    DanmuItemText item = waiting.removeFirst();
                    item.lane = lane;
                    item.x = width;
                    running.add(item);
                }
            }
        }
        int laneHeight = (int) (80 * scale);
        Iterator<DanmuItemText> it = running.iterator();
        while (it.hasNext()) {
            DanmuItemText item = it.next();
            int top = (int) (20 * scale) + item.lane * laneHeight;
            if (top + item.getHeight() > height || !item.drawAndMove(canvas, top)) {
                it.remove();
            }
        }
    }

    private static boolean laneFree(LinkedList<DanmuItemText> running, int lane, int width) {
        for (DanmuItemText item : running) {
            if (item.lane == lane && item.x + item.getWidth() + 40 > width) {
                return false;
            }
        }
        return true;
    }
}
