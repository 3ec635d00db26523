/*
 * Picks, from a fixed list of regions, the one nearest an origin region in the requested
 * directions, or the region nearest the page's top-left corner. findNeighbor filters regions by
 * direction in collectCandidates, then folds the candidates through pickCloser. pickCloser first
 * prefers a candidate whose extent meets the origin's across the direction of travel, then the
 * smaller gap from rectDistance. Near ties within one unit go to the candidate lined up with the
 * origin.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the closest region to a given region in one of four directions.
 */
public class RegionNavigator {
    private final List<HighlightRegion> regions;

    public RegionNavigator(List<HighlightRegion> regions) {
        this.regions = regions;
    }

    /**
     * Direction flags are ORed, so setting several flags widens the set. Right means the region's
     * right edge is at or past the origin's and its left edge is strictly past it: with an origin
     * spanning 0 to 100, a region spanning 50 to 150 qualifies. The origin itself is skipped by
     * identity.
     */
    private List<Highlightable> collectCandidates(Highlightable origin, boolean left, boolean right, boolean top, boolean bottom) {
        List<Highlightable> candidates = new ArrayList<>();
        for (Highlightable region : regions) {
            if (region == origin) continue;
            boolean isCandidate = false;
            if (right)
                isCandidate = region.getRect().right >= origin.getRect().right && region.getRect().left > origin.getRect().left;
            if (left)
                isCandidate |= region.getRect().right < origin.getRect().right && region.getRect().left <= origin.getRect().left;
            if (top)
                isCandidate |= origin.getRect().bottom >= region.getRect().bottom && origin.getRect().top > region.getRect().top;
            if (bottom)
                isCandidate |= origin.getRect().bottom <= region.getRect().bottom && origin.getRect().top < region.getRect().top;
            if (isCandidate) {
                candidates.add(region);
            }
        }
        return candidates;
    }

    private double rectDistance(RectF rectA, RectF rectB) {
        // Overlapping rects count as distance 0.
        if (overlaps(rectA, rectB))
            return 0;

        // Rects whose x-ranges line up are measured by the vertical gap between them, and rects
        // whose y-ranges line up by the horizontal gap.
        boolean verticallyAlighed = isAligned(true, rectA, rectB);

        if (verticallyAlighed) {
            if (rectA.top > rectB.bottom) {
                return rectA.top - rectB.bottom;
            } else if (rectB.top > rectA.bottom) {
                return rectB.top - rectA.bottom;
            }
        }
        boolean horizontallyAligned = isAligned(false, rectA, rectB);
        if (horizontallyAligned) {
            if (rectA.left > rectB.right) {
                return rectA.left - rectB.right;
            } else if (rectB.left > rectA.right) {
                return rectB.left - rectA.right;
            }
        }

        // Otherwise the result is the shortest corner-to-corner line. A (0,0,10,10) and B
        // (20,30,30,40) share neither range, and corners (10,10) and (20,30) give sqrt(100 + 400),
        // about 22.36.
        PointF[] cornersB = cornersOf(rectB);
        PointF[] cornersA = cornersOf(rectA);
        double minDistance = 0;
        for (PointF pointA : cornersA) {
            for (PointF pointB : cornersB) {
                double currentDistance = Math.sqrt(Math.pow(pointA.x - pointB.x, 2) + Math.pow(pointA.y - pointB.y, 2));
                if (currentDistance > 0)
                    minDistance = minDistance != 0 ? Math.min(currentDistance, minDistance) : currentDistance;
                else
                    return 0; // corners touch
            }
        }
        return minDistance;
    }

    /**
     * first is the best so far (null for the first candidate) and second is the new one. vertical
     * means moving up or down, so alignment is judged on x-ranges.
     */
    private Highlightable pickCloser(Highlightable first, Highlightable second, Highlightable origin, boolean vertical) {
        if (first == null) return second;

        /*1st check whether rects are aligned, the aligned one is our choice*/
        boolean firstAligned = isAligned(vertical, first.getRect(), origin.getRect());
        boolean secondAligned = isAligned(vertical, second.getRect(), origin.getRect());
        if (firstAligned != secondAligned) {
            return firstAligned ? first : second;
        }
        /*2nd check distance between original rect and rects to check and get closest rect*/
        double distance1 = rectDistance(second.getRect(), origin.getRect());
        double distance2 = rectDistance(first.getRect(), origin.getRect());
        // Within one unit the two tie: a second candidate starting on the origin's column or row
        // wins, otherwise the one whose left or top edge is nearer the origin's, with first
        // winning exact ties. Outside a tie, a zero distance wins outright, then the smaller
        // distance.
        if (Math.abs(distance1 - distance2) <= 1) {
            //select rect from the same line
            if (vertical && Math.abs(origin.getRect().left - second.getRect().left) <= 1 || !vertical && Math.abs(origin.getRect().top - second.getRect().top) <= 1) {
                return second;
            } else if (vertical && Math.abs(origin.getRect().left - second.getRect().left) <= 1 || !vertical && Math.abs(origin.getRect().top - second.getRect().top) <= 1) {
                return first;
            } else {
                //3rd check by alignment
                if (vertical) {
                    return Math.abs(first.getRect().left - origin.getRect().left) <= Math.abs(second.getRect().left - origin.getRect().left) ? first : second;
                } else { //horizontal
                    return Math.abs(first.getRect().top - origin.getRect().top) <= Math.abs(second.getRect().top - origin.getRect().top) ? first : second;
                }
            }
        } else {
            //otherwise the rect closest to the origin
            return distance1 == 0 ? second : distance2 == 0 ? first : (distance1 > distance2 ? first : second);
        }
    }

    private PointF[] cornersOf(RectF rect) {
        return new PointF[]{
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                new PointF(rect.left, rect.bottom),
                new PointF(rect.right, rect.bottom)
        };
    }

    private boolean overlaps(RectF rect1, RectF rect2) {
        return RectF.intersects(rect1, rect2) || pointInRect(rect1, rect2);
    }

    /**
     * vertically compares x-ranges, otherwise y-ranges. Both spans must be non-negative, meaning
     * the ranges meet. They are then aligned when the spans differ by at most 1, or when both or
     * neither span is at most 1. For example, 0..10 against 9.5..20 gives spans 0.5 and 20, which
     * is not aligned.
     */
    private boolean isAligned(boolean vertically, RectF currentRect, RectF checkedRect) {

        float currentLength = vertically ? currentRect.right - checkedRect.left : currentRect.bottom - checkedRect.top;
        float checkedLength = vertically ? checkedRect.right - currentRect.left : checkedRect.bottom - currentRect.top;

        if (currentLength < 0 || checkedLength < 0)
            return false;

        if (Math.abs(currentLength - checkedLength) <= 1)
            return true;
        return (currentLength <= 1) == (checkedLength <= 1);
    }

    private boolean pointInRect(RectF rect, RectF contains) {
        for (PointF point : cornersOf(contains)) {
            if (rect.contains(point.x, point.y))
                return true;
        }
        return false;
    }

    public Highlightable findNeighbor(Highlightable origin, boolean left, boolean right, boolean top, boolean bottom) {
        List<Highlightable> candidates = collectCandidates(origin, left, right, top, bottom);
        Highlightable pickedRect = null;
        for (Highlightable rect : candidates) {
            // Returns null when no region qualifies.
            pickedRect = pickCloser(pickedRect, rect, origin, top || bottom);
        }
        return pickedRect;
    }

    public Highlightable findClosestToOrigin() {
        if (regions == null || regions.isEmpty())
            return null;
        Highlightable closest = null;
        double distance = 0;
        for (Highlightable area : regions) {
            // Distance is measured to the unit square at the page origin. The first region is
            // always taken, and later ones replace it only when strictly closer, so ties keep list
            // order.
            double curDistance = rectDistance(area.getRect(), new RectF(0, 0, 1, 1));
            if (closest == null || distance > curDistance) {
                closest = area;
                distance = curDistance;
            }
        }
        return closest;

    }

}
