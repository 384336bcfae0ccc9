/**
 * Moving body stepped in fixed point; each step travels along the probe ray from beginProbe, and
 * every hit shortens what is left of it through mThrottle.
 */
public final class Kart {

    public int mPosX;          // current world position
    public int mPosY;
    public int mDrawnX;        // where it was last drawn, in table units
    public int mDrawnY;
    public int mVelX;          // current velocity
    public int mVelY;
    public int mIndex;         // its slot in PinballCanvas.balls
    public int mThrottle;      // remaining share of the current step (256 = full)
    public int mLane;
    public int mSpinTimer;     // hold timer; -1 waits for key 5
    public int mSpinDir;
    public int mSegmentSpeed;  // current speed along track segments
    public int mProgress;      // segment index along the track path
    public int mSegmentX;      // offset within current segment
    public int mZeroHits;      // zero-fraction wall hits in this step
    public int mPull;          // scale of the (mPullX, mPullY) push added each step
    public int mPullY;
    public int mPullX;
    public Bumper mBumper;     // circular collision shape of this kart
    public Ray mRay;           // probe ray along velocity direction
    public byte[] mHoldScript; // run when the hold timer ends
    public TrackPath mTrackPath;  // track path while following one
    public boolean mActive;
    public boolean mOnTrack;   // true while following a track path
    public boolean mAtCheckpoint;
    public boolean mKeepSpin;
    public boolean mExtraBall;

    public static int sRubberBandBoost = 0;

    // ===== Initialization =====

    public final void spawn(int x, int y, int lane) {
        mPosX = x; mPosY = y;
        mExtraBall = false; mPull = 0;
        mVelY = 0; mVelX = 0;
        mRay = new Ray(mPosX, mPosY, 0, 0);
        mAtCheckpoint = true;
        mActive = true;
        mLane = lane;
    }

    public final Ray beginProbe() {
        // Clamp velocity magnitude
        int d2 = mVelX * mVelX + mVelY * mVelY;
        // Caps speed near 300: s = 9600/|v| and v*s>>5 = v*300/|v|, so (400,0) gives s = 24 and x
        // = 400*24>>5 = 300.
        if (d2 > 90000) {
            int s = 9600 / PinballCanvas.approxSqrt(d2);
            mVelX = (mVelX * s) >> 5;
            mVelY = (mVelY * s) >> 5;
        }
        mRay = new Ray(mPosX, mPosY, mVelX, mVelY);
        // Each step starts with its full share and no zero-fraction hits counted.
        mThrottle = 256;
        mZeroHits  = 0;
        return mRay;
    }

    public final void adjustProbe() {
        // A negative share would flip the probe backwards; 128 halves it and 0 leaves a
        // zero-length probe.
        if (mThrottle < 0) mThrottle = 0;
        mRay.setFrom(mPosX, mPosY,
                     (mVelX * mThrottle) >> 8,
                     (mVelY * mThrottle) >> 8);
        updateProbe();
    }

    /** Refresh collision bumper after moving. */
    public final void updateProbe() {
        mBumper.mCenterX = mPosX;
        mBumper.mCenterY = mPosY;
        // Cached for Ray.intersectCircle, which expands the circle equation with it.
        mBumper.mCenterSq = mPosX * mPosX + mPosY * mPosY;
    }

    /** Reflect velocity off a wall ray. */
    public final void bounceOffRay(Ray wall, int[] hitInfo, int reflectMode) {
        // hitInfo has the layout returned by Ray.intersectRay: x, y, then two fractions scaled to
        // 256.
        mPosX = hitInfo[0];
        mPosY = hitInfo[1];
        int hitFrac = hitInfo[3];
        int nx = wall.dir[2];
        int ny = wall.dir[3];
        int ps = -reflectMode;
        int len = wall.length & 0xfffff;
        // f is the normal scaled by -reflectMode over its squared length; adding 2f mirrors the
        // velocity when reflectMode is its dot product with the normal.
        int fx = (ps * nx) / len;
        int fy = (ps * ny) / len;
        int speed = PinballCanvas.approxDistance(mVelX, mVelY);
        boolean nearZero = ((wall.flags & 0xffff) > 0) &&
                          (((-reflectMode) << 8) >= 0) &&
                          (((-reflectMode) << 8) < ((wall.flags & 0xffff) * (wall.length >> 20) *
                           speed));
        boolean cross = false;
        // Shallow hit under the threshold: remove the normal part once so the kart slides, then
        // restore the speed it had.
        if (nearZero) {
            mVelX += fx;
            mVelY += fy;
            int nm = PinballCanvas.approxDistance(mVelX, mVelY);
            mVelX = (mVelX * speed) / nm;
            mVelY = (mVelY * speed) / nm;
        } else {
            if (mVelY > 0) {
                int d2 = nx * mVelX + ny * (mVelY + 5 + (fy << 1));
                if ((wall.offsetPacked & 0xffff) < 1)
                    cross = d2 <= 0;
            }
            mVelX += fx << 1;
            mVelY += fy << 1;
            if (cross) {
                mVelX -= fx;
                mVelY = mVelY + wall.signs[4] - fy;
            } else {
                // Damping is in 64ths: 64 keeps the speed, 32 halves it. Random extra goes only to
                // nonzero offsets, so an axis with no offset gets none.
                int m = wall.offsetPacked >> 16;
                int sx = wall.signs[2];
                int sy = wall.signs[3];
                int rx = PinballCanvas.randomInt(5);
                int ry = PinballCanvas.randomInt(5);
                sx = (sx == 0) ? 0 : sx + rx;
                sy = (sy == 0) ? 0 : sy + ry;
                mVelX = (mVelX * m) >> 6;
                mVelX += sx;
                mVelY = (mVelY * m) >> 6;
                mVelY += sy;
            }
        }
        // A second zero-fraction hit in one step zeroes the share and ends the step. Otherwise
        // throttle 256 with hitFrac 64 leaves 192.
        if (hitFrac != 0 || ++mZeroHits <= 1)
            mThrottle -= (mThrottle * hitFrac) >> 8;
        else
            mThrottle = 0;
        // Velocity and position are moved to the open side before the probe is rebuilt from them.
        alignToRay(wall);
        adjustProbe();
        if (!cross)
            snapToRay(wall);
    }

    /** Nudge the probe direction until it no longer points into the wall. */
    public final void snapToRay(Ray wall) {
        int nx = wall.dir[2];
        int ny = wall.dir[3];
        int sx = wall.signs[0];
        int sy = wall.signs[1];
        int px = mRay.dir[0];
        int py = mRay.dir[1];
        // Steps the probe by the nudge steps until it no longer points against the normal; the
        // result is stored back as shorts.
        for (int dot = nx * px + ny * py; dot < 0; dot = nx * px + ny * py) {
            px += sx;
            py += sy;
        }
        mRay.dir[0] = (short) px;
        mRay.dir[1] = (short) py;
    }

    /** Reflect velocity off a circular bumper. */
    public final void bounceOffCircle(Bumper bumper, int[] hitInfo) {
        mPosX = hitInfo[0];
        mPosY = hitInfo[1];
        int hitFrac = hitInfo[2];
        int dx = mPosX - bumper.mCenterX;
        int dy = mPosY - bumper.mCenterY;
        // Divides by the radius squared because the hit point lies on the circle, so |d|² is close
        // to it.
        int dot = (-mVelX) * dx + (-mVelY) * dy;
        int rsq = bumper.mRadiusSq;
        int reflX = (dot * dx) / rsq;
        int reflY = (dot * dy) / rsq;
        // A zero component is forced to ±1 away from the center so each axis is still pushed out.
        if (reflX == 0)
            reflX = (dx < 0) ? -1 : 1;
        if (reflY == 0)
            reflY = (dy < 0) ? -1 : 1;
        mVelX += reflX << 1;
        mVelY += reflY << 1;
        int damp = bumper.mDamping;
        int kick = bumper.mKick;
        mVelX = (mVelX * damp) >> 6;
        mVelY = (mVelY * damp) >> 6;
        // Kick adds a quarter of kick times the outward offset.
        if (kick > 0) {
            mVelX += (kick * dx) >> 2;
            mVelY += (kick * dy) >> 2;
        }
        mThrottle -= (mThrottle * hitFrac) >> 8;
        // Kind 2 keeps removing a quarter of the center vector until the velocity points away from
        // the center.
        if (bumper.mKind == 2) {
            int vx = bumper.mCenterX - mPosX;
            int vy = bumper.mCenterY - mPosY;
            for (int d2 = vx * mVelX + vy * mVelY; d2 >= 0; d2 = vx * mVelX + vy * mVelY) {
                mVelX -= vx >> 2;
                mVelY -= vy >> 2;
            }
        }
        adjustProbe();
    }

    /** Count down the hold timer. Returns true while it is active. */
    public final boolean spinStep() {
        // 0 means inactive. With the key held, -1 becomes 1 so the decrement below ends the hold
        // in the same call. A timer of 3 returns true three times and runs the script on the
        // third.
        if (mSpinTimer == 0)
            return false;
        if (mSpinTimer == -1) {
            if (!PinballCanvas.isKeyDown(5))
                return true;
            mSpinTimer = 1;
        }
        if (--mSpinTimer == 0) {
            PinballCanvas.runScript(mHoldScript, this, -1);
            mKeepSpin = false;
        }
        return true;
    }

    // ===== Track following =====

    /** Start following a track path. */
    public final void attachTo(TrackPath tp) {
        mOnTrack = true;
        mTrackPath = tp;
        int pd = PinballCanvas.approxDistance(mVelX, mVelY);
        // The first advance uses only the unspent share of this step; the full speed, capped at
        // 150, then replaces what advanceAlong stored.
        mSegmentSpeed = (pd * mThrottle) >> 8;
        mSegmentX = 0;
        mProgress = 0;
        int skip = tp.advanceAlong(this);
        mSegmentSpeed = pd;
        if (mSegmentSpeed > 150)
            mSegmentSpeed = 150;
        // Path shorter than the remaining share: leave it at once.
        if (skip > 0)
            resetToSegment(tp, skip);
    }

    /** Detach from track, continue on physics. */
    public final void resetToSegment(TrackPath tp, int overflow) {
        mOnTrack = false;
        mTrackPath = null;
        // Leftover distance becomes the step share: overflow 30 at speed 120 gives 64.
        mThrottle = (overflow << 8) / mSegmentSpeed;
        adjustProbe();
    }

    // ===== Internal helpers =====

    public final void alignToRay(Ray wall) {
        int nx = wall.dir[2];
        int ny = wall.dir[3];
        int sx = wall.signs[0];
        int sy = wall.signs[1];
        // Pushes the velocity off the wall, then the position onto the normal side of the wall
        // line through its origin.
        while (nx * mVelX + ny * mVelY <= 0) {
            mVelX += sx;
            mVelY += sy;
        }
        int ox = wall.origin >> 16;
        int oy = wall.origin & 0xffff;
        while (nx * (mPosX - ox) + ny * (mPosY - oy) <= 0) {
            mPosX += sx;
            mPosY += sy;
        }
    }
}
