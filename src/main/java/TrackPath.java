public final class TrackPath {

    public Ray baseRay;              // entry ray across the start of the path
    private int segmentCount;        // path segment count (vertices - 1)
    private short[] xs;              // vertex x-coordinates
    private short[] ys;              // vertex y-coordinates
    private short[] dxs;             // segment dx (vertex[i+1].x - vertex[i].x)
    private short[] dys;             // segment dy (vertex[i+1].y - vertex[i].y)
    private short[] curvature;       // per-segment speed gain (null when unused)
    private short[] lengths;         // pre-computed segment lengths

    /**
     * @param width half-width of the entry ray
     * @param pointCount number of vertices (stored as vertices - 1)
     * @param px array of vertex x-coordinates
     * @param py array of vertex y-coordinates
     * @param gain non-zero enables the per-segment speed gain, scaled by this value
     */
    public TrackPath(int width, int pointCount, short[] px, short[] py, int gain) {
        // pointCount vertices give pointCount - 1 segments; px and py are stored, not copied.
        segmentCount = --pointCount;
        xs = px;
        ys = py;
        if (gain > 0)
            curvature = new short[pointCount];
        dxs = new short[pointCount];
        dys = new short[pointCount];
        lengths = new short[pointCount];
        int i,
        dx,
        dy,
        d2;
        for (i = 0; i < pointCount; ++i) {
            dx = px[i + 1] - px[i];
            dy = py[i + 1] - py[i];
            d2 = dx * dx + dy * dy;
            if (gain > 0)
                curvature[i] = (short) (PinballCanvas.approxSqrt(5 * 5 * dy * dy / d2) * gain >> 6);
            dxs[i] = (short) dx;
            dys[i] = (short) dy;
            lengths[i] = (short) PinballCanvas.approxSqrt(d2);
        }
        int ex = -dys[0];
        int ey = (dxs[0]);
        // The entry ray crosses the first vertex perpendicular to the first segment, width on each
        // side: segment (0,0)-(10,0) with width 5 gives a ray from (0,-5) along (0,10).
        int ox = ex * width / lengths[0];
        int oy = ey * width / lengths[0];
        baseRay = new Ray(px[0] - ox, py[0] - oy, ox << 1, oy << 1);
    }

    /** Advance the kart along this path. Returns the leftover distance if the path runs out. */
    public final int advanceAlong(Kart kart) {
        int speed = kart.mSegmentSpeed;
        int seg = kart.mProgress;
        int off = kart.mSegmentX;
        boolean exhausted = false;
        int remaining = speed;
        while (remaining > 0) {
            int segLeft = lengths[seg] - off;
            // Strict test: landing exactly on a segment end moves to the next segment at offset 0.
            if (segLeft > remaining) {
                off += remaining;
                remaining = 0;
            } else {
                remaining -= segLeft;
                off = 0;
                if (++seg >= segmentCount) {
                    exhausted = true;
                    break;
                }
            }
        }
        // Position, speed and progress are written only while the path lasts.
        if (!exhausted) {
            int len = lengths[seg];
            kart.mPosX = xs[seg] + (dxs[seg] * off) / len;
            kart.mPosY = ys[seg] + (dys[seg] * off) / len;
            if (curvature != null)
                speed += curvature[seg];
            // Zero becomes 1 so the next advance still moves.
            if (speed == 0)
                speed = 1;
            kart.mSegmentSpeed = speed;
            kart.mProgress = seg;
            kart.mSegmentX = off;
            return 0;
        }
        // Ending exactly at the last vertex still returns 1, so the caller always sees a nonzero
        // value once the path runs out.
        return (remaining == 0) ? 1 : remaining;
    }
}
