/**
 * Circular collision shape: a table bumper, a kicker hole or a ball's probe. Kind 0 is a pop
 * bumper, 1 a kicker hole, 2 a ball and 3 a bumper that follows its flipper (mId is the flipper's
 * id).
 */
public final class Bumper {

    public int mKind;
    public int mId;
    public int mDamping;      // in 64ths: 64 keeps the speed
    public int mKick;         // outward push added after the bounce
    public int mCenterX;
    public int mCenterY;
    public int mCenterSq;     // mCenterX² + mCenterY², cached for Ray.intersectCircle
    public int mRadius;
    public int mRadiusSq;

    public Bumper(int kind, int id, int damping, int kick) {
        mKind = kind;
        mId = id;
        mDamping = damping;
        mKick = kick;
    }
}
