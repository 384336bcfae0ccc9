/**
 * Holds a directed segment that starts at a packed origin, together with derived data: its
 * perpendicular, its squared and approximate lengths, and nudge and bounce offsets. It intersects
 * this segment with other segments and with circles. setFrom rebuilds the geometry whenever the
 * origin or direction changes, and setBounce then adds per-wall damping and bounce offsets that
 * depend on the length setFrom stored. Both intersection methods return the hit point and how far
 * along this ray it lies, scaled so that 256 means the full direction vector, or null on a miss.
 */
public final class Ray {

    public short[] dir = new short[9];   // direction at 0-1, normal at 2-3
    public int origin;                   // packed origin x<<16|y
    public byte[] signs = new byte[5];   // nudge steps at 0-1, bounce offsets at 2-3, lift at 4
    public int flags;                    // id << 16 | width, the slide threshold, set by setBounce
    public int length;                   // approx length << 20 | squared length
    public int offsetPacked;             // damping << 16 | bounce
    public int spanY;                    // top y << 16 | bottom y, for the wall grid

    public Ray(int px, int py, int sx, int sy) {
        setFrom(px, py, sx, sy);
    }

    /** Rebuild geometry from origin and direction. */
    public final void setFrom(int originX, int originY, int dirX, int dirY) {
        // x sits in the upper 16 bits and y in the lower 16, so y is read back with & 0xffff and
        // must lie in 0..65535.
        origin = (originX << 16) | originY;
        dir[0] = (short) dirX;
        dir[1] = (short) dirY;
        int ax = (dirX >= 0) ? dirX : -dirX;
        int ay = (dirY >= 0) ? dirY : -dirY;
        length = ((dirX * dirX + dirY * dirY) | (PinballCanvas.approxDistance(ax, ay) << 20));
        // The normal is the direction turned a quarter turn: (dx, dy) gives (-dy, dx).
        dir[2] = (short) -dirY;
        dir[3] = (short) dirX;
        // Only the nudge step across the minor axis is rewritten; the other entry keeps whatever
        // an earlier call left there.
        if (ax > ay) {
            signs[1] = (byte) ((dir[3] < 0) ? -1 : 1);
        } else {
            signs[0] = (byte) ((dir[2] < 0) ? -1 : 1);
        }
        if ((length & 0xfffff) > 0) {
            int bx = (-5 * dir[3] & 0xffffffff) * dir[3] & 0xffffffff;
            int by = signs[1] & 0xffffffff;
            // Example: direction (10,0) gives squared length 100, normal (0,10) and signs[1] = 1,
            // so -500/100 + 5 + 1 = 1. A negative result is raised to 1.
            int ratio = bx / (length & 0xfffff) + 5 + by;
            signs[4] = (byte) ((ratio < 0) ? 1 : ratio);
        }
    }

    /** Set threshold, damping and bounce data. */
    public final void setBounce(int width, int damping, int bounce) {
        // width must fit in 16 bits or it spills into the upper flags.
        flags = (flags & ~0xffff) | width;
        offsetPacked = (damping << 16) | bounce;
        // Offsets are the normal scaled to length bounce: normal (0,10) of length 10 with bounce =
        // 3 gives (0,3).
        signs[2] = (byte) ((dir[2] * bounce) / (length >> 20));
        signs[3] = (byte) ((dir[3] * bounce) / (length >> 20));
    }

    /** Compute intersection with another ray. */
    public final int[] intersectRay(Ray other) {
        int newX = 0;
        int newY = 0;
        int dx = other.dir[0];
        int dy = other.dir[1];
        // cross is zero for parallel segments, and those never report a hit.
        int cross = dir[0] * dy - dir[1] * dx;
        boolean negCross = false;
        if (cross < 0) {
            cross = -cross;
            negCross = true;
        }
        if (cross == 0)
            return null;
        int ex = (other.origin >> 16) - (origin >> 16);
        int ey = (origin & 0xffff) - (other.origin & 0xffff);
        // t1/cross is the fraction along this ray and t2/cross the fraction along the other; both
        // must lie in 0..1. Example: this ray (0,0) with dir (10,0) and other (5,5) with dir
        // (0,-10) give cross -100, flipped to 100, and t1 = t2 = 50, so the hit is (5,0) with
        // fractions 128 and 128.
        int t1 = dx * ey + dy * ex;
        if (negCross)
            t1 = -t1;
        boolean miss = t1 < 0 || t1 > cross;
        if (miss)
            return null;
        int t2 = dir[0] * ey + dir[1] * ex;
        if (negCross)
            t2 = -t2;
        miss = t2 < 0 || t2 > cross;
        if (miss)
            return null;
        newX = (origin >> 16) + (t1 * dir[0]) / cross;
        newY = (origin & 0xffff) + (t1 * dir[1]) / cross;
        int a = (t1 << 8) / cross;
        int b = (t2 << 8) / cross;
        return new int[] { newX, newY, a, b };
    }

    /** Compute intersection with a circular bumper. */
    public final int[] intersectCircle(Bumper bumper) {
        long a = (length & 0xfffff);
        if (a == 0)
            return null;
        long cx = bumper.mCenterX;
        long cy = bumper.mCenterY;
        long mc = bumper.mCenterSq;
        long rr = bumper.mRadiusSq;
        // Solves |origin + t·dir − center|² = r² for t. Here a is the squared direction length, b
        // is twice dir·(origin − center), and e is the squared origin distance minus r², using
        // mCenterSq as cx² + cy².
        long b = ((dir[0] * ((origin >> 16) - cx) + dir[1] * ((origin & 0xffff) - cy)) << 1);
        long e = (origin >> 16) * (origin >> 16) + (origin & 0xffff) * (origin & 0xffff) + mc
                - (((origin >> 16) * cx << 1) + ((origin & 0xffff) * cy << 1) + rr);
        boolean negA = false;
        long w = -1L;
        // Both terms are scaled down by 1024: (b>>5)² is b²/1024 and a·(e>>8) is 4ae/1024.
        // Shifting the root left by 5 therefore recovers √(b² − 4ae).
        long bb = (b >> 5) * (b >> 5);
        long ae = a * (e >> 8);
        long d = (bb - ae);
        long aa = a << 1;
        if (aa < 0L) {
            aa = -aa;
            negA = true;
        }
        if (d == 0L) {
            w = -b;
            if (negA)
                w = -w;
        } else if (d > 0L) {
            long sq = PinballCanvas.approxSqrt((int) d) << 5;
            long w2 = -(b + sq);
            long w3 = -(b - sq);
            if (negA) {
                w2 = -w2;
                w3 = -w3;
            }
            // w2 is the nearer crossing; the farther one, w3, is used when the nearer lies behind
            // the origin.
            if (w2 < 0L || w2 >= w3) {
                w = w3;
            } else {
                w = w2;
            }
        }
        // w must fall within one full direction vector, since aa is 2a. A negative discriminant
        // leaves w at -1, so nothing is returned.
        if (w >= 0L && w <= aa) {
            long px = (origin >> 16) + (w * dir[0]) / aa;
            long py = (origin & 0xffff) + (w * dir[1]) / aa;
            long fr = (w << 8) / aa;
            return new int[] { (int) px, (int) py, (int) fr };
        }
        return null;
    }
}
