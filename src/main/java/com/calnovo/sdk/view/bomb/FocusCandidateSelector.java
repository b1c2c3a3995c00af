/*
 * Chooses where focus moves next among rectangles: selectHorizontal for left and right,
 * selectVertical for up and down. Each one first drops candidates that do not lie strictly ahead
 * of the current rectangle in the requested direction. It then keeps the candidate that a chain of
 * comparisons ranks lowest. The chain runs from coarse to fine: overlap with the current row or
 * column, then pixel gap and an optional caller-supplied ordering number, then alignment and
 * absolute position, and last the stable id. The two axes put gap and ordering number in opposite
 * order.
 */
package com.calnovo.sdk.view.bomb;

import java.util.List;

/**
 * 焦点候选评分工具
 */
final class FocusCandidateSelector {
    private FocusCandidateSelector() {
    }

    /**
     * stableId comes from the caller, or else from id.hashCode() (0 for a null id). Only the
     * six-argument constructor sets stableOrderSpecified, and that flag is what makes
     * directionalStableGap take effect.
     */
    static final class FocusRect {
        final Object id;
        final int left;
        final int top;
        final int right;
        final int bottom;
        final int stableId;
        final boolean stableOrderSpecified;

        FocusRect(Object id, int left, int top, int right, int bottom) {
            this(id, left, top, right, bottom, stableIdFrom(id), false);
        }

        FocusRect(Object id, int left, int top, int right, int bottom, int stableId) {
            this(id, left, top, right, bottom, stableId, true);
        }

        private FocusRect(Object id, int left, int top, int right, int bottom, int stableId, boolean stableOrderSpecified) {
            this.id = id;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.stableId = stableId;
            this.stableOrderSpecified = stableOrderSpecified;
        }

        private static int stableIdFrom(Object id) {
            return id == null ? 0 : id.hashCode();
        }

        /**
         * Integer division truncates, so left 1 and right 4 give a centre of 2.
         */
        int centerX() {
            return (left + right) / 2;
        }

        int centerY() {
            return (top + bottom) / 2;
        }
    }

    /**
     * Returns null for null or empty input, or when no candidate qualifies. Skipping candidate ==
     * current excludes only the same object, but a copy with equal coordinates fails the strict
     * direction test anyway.
     */
    static FocusRect selectHorizontal(FocusRect current, List<FocusRect> candidates, boolean forward) {
        if (current == null || candidates == null || candidates.isEmpty()) {
            return null;
        }
        FocusRect best = null;
        for (FocusRect candidate : candidates) {
            if (candidate == null || candidate == current || !isHorizontalCandidate(current, candidate, forward)) {
                continue;
            }
            // Only a strictly smaller comparison replaces best, so among full ties the earliest in
            // the list wins.
            if (best == null || compareHorizontal(current, candidate, best, forward) < 0) {
                best = candidate;
            }
        }
        return best;
    }

    static FocusRect selectVertical(FocusRect current, List<FocusRect> candidates, boolean forward) {
        if (current == null || candidates == null || candidates.isEmpty()) {
            return null;
        }
        FocusRect best = null;
        for (FocusRect candidate : candidates) {
            if (candidate == null || candidate == current || !isVerticalCandidate(current, candidate, forward)) {
                continue;
            }
            if (best == null || compareVertical(current, candidate, best, forward) < 0) {
                best = candidate;
            }
        }
        return best;
    }

    private static boolean isHorizontalCandidate(FocusRect current, FocusRect candidate, boolean forward) {
        // Both the centre and the far edge must move past the current rectangle. With current
        // 0..100 going forward, candidate 40..160 qualifies (centre 100 > 50, right 160 > 100)
        // even though it overlaps. Candidate 60..90 fails because its right edge 90 is not beyond
        // 100.
        return forward ? candidate.centerX() > current.centerX() && candidate.right > current.right
                : candidate.centerX() < current.centerX() && candidate.left < current.left;
    }

    private static boolean isVerticalCandidate(FocusRect current, FocusRect candidate, boolean forward) {
        return forward ? candidate.centerY() > current.centerY() && candidate.bottom > current.bottom
                : candidate.centerY() < current.centerY() && candidate.top < current.top;
    }

    /**
     * A candidate sharing rows with the current rectangle always beats one that does not, before
     * any distance is considered.
     */
    private static int compareHorizontal(FocusRect current, FocusRect a, FocusRect b, boolean forward) {
        int result = compareInt(overlapRank(current, a), overlapRank(current, b));
        if (result != 0) {
            return result;
        }
        // The gap goes negative for overlapping candidates. Current 0..100 against candidate
        // 40..160 gives 40 - 100 = -60, which beats a candidate starting at 110 (gap 10).
        result = compareInt(horizontalGap(current, a, forward), horizontalGap(current, b, forward));
        if (result != 0) {
            return result;
        }
        result = compareInt(directionalStableGap(current, a, forward), directionalStableGap(current, b, forward));
        if (result != 0) {
            return result;
        }
        // After distance, a candidate wins by lining up with the current top edge, then with its
        // centre, then by being higher and further left.
        result = compareInt(Math.abs(a.top - current.top), Math.abs(b.top - current.top));
        if (result != 0) {
            return result;
        }
        result = compareInt(Math.abs(a.centerY() - current.centerY()), Math.abs(b.centerY() - current.centerY()));
        if (result != 0) {
            return result;
        }
        result = compareInt(a.top, b.top);
        if (result != 0) {
            return result;
        }
        result = compareInt(a.left, b.left);
        if (result != 0) {
            return result;
        }
        return compareInt(a.stableId, b.stableId);
    }

    /**
     * Unlike the horizontal chain, the ordering number is compared before the pixel gap. So when
     * ids are supplied, the next id in the direction wins over a nearer rectangle of the same
     * overlap rank.
     */
    private static int compareVertical(FocusRect current, FocusRect a, FocusRect b, boolean forward) {
        int result = compareInt(verticalOverlapRank(current, a, forward), verticalOverlapRank(current, b, forward));
        if (result != 0) {
            return result;
        }
        result = compareInt(directionalStableGap(current, a, forward), directionalStableGap(current, b, forward));
        if (result != 0) {
            return result;
        }
        result = compareInt(verticalGap(current, a, forward), verticalGap(current, b, forward));
        if (result != 0) {
            return result;
        }
        result = compareInt(Math.abs(a.left - current.left), Math.abs(b.left - current.left));
        if (result != 0) {
            return result;
        }
        result = compareInt(Math.abs(a.centerX() - current.centerX()), Math.abs(b.centerX() - current.centerX()));
        if (result != 0) {
            return result;
        }
        result = compareInt(a.top, b.top);
        if (result != 0) {
            return result;
        }
        result = compareInt(a.left, b.left);
        if (result != 0) {
            return result;
        }
        return compareInt(a.stableId, b.stableId);
    }

    /**
     * Returns MAX_VALUE when either rectangle lacks an explicit order or the id lies behind, so
     * such candidates tie with each other and lose to any positive gap. With current id 5 going
     * forward, ids 6 and 9 give 1 and 4, and id 3 gives MAX_VALUE.
     */
    private static int directionalStableGap(FocusRect current, FocusRect candidate, boolean forward) {
        if (!current.stableOrderSpecified || !candidate.stableOrderSpecified) {
            return Integer.MAX_VALUE;
        }
        int delta = candidate.stableId - current.stableId;
        return forward ? (delta > 0 ? delta : Integer.MAX_VALUE)
                : (delta < 0 ? -delta : Integer.MAX_VALUE);
    }

    private static int overlapRank(FocusRect current, FocusRect candidate) {
        return hasVerticalOverlap(current, candidate) ? 0 : 1;
    }

    /**
     * Rank 0 means the candidate shares columns and lies wholly beyond the edge, 1 means it shares
     * columns but crosses the edge, and 2 means no shared columns. With current top 0 and bottom
     * 100 going forward, a candidate with top 100 ranks 0 (touching counts), and one with top 80
     * ranks 1.
     */
    private static int verticalOverlapRank(FocusRect current, FocusRect candidate, boolean forward) {
        if (!hasHorizontalOverlap(current, candidate)) {
            return 2;
        }
        boolean directOverlap = forward ? candidate.top >= current.bottom : candidate.bottom <= current.top;
        return directOverlap ? 0 : 1;
    }

    /**
     * Strict comparisons mean touching edges are not overlap: current 0..100 against candidate
     * 100..200 gives 100 < 100, which is false.
     */
    private static boolean hasVerticalOverlap(FocusRect current, FocusRect candidate) {
        return candidate.top < current.bottom && current.top < candidate.bottom;
    }

    private static boolean hasHorizontalOverlap(FocusRect current, FocusRect candidate) {
        return candidate.left < current.right && current.left < candidate.right;
    }

    private static int horizontalGap(FocusRect current, FocusRect candidate, boolean forward) {
        return forward ? candidate.left - current.right : current.left - candidate.right;
    }

    private static int verticalGap(FocusRect current, FocusRect candidate, boolean forward) {
        return forward ? candidate.top - current.bottom : current.top - candidate.bottom;
    }

    /**
     * Compares without subtracting, so extremes such as MAX_VALUE against a negative value still
     * order correctly.
     */
    private static int compareInt(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }
}
