/**
 * A collision candidate: the nearest hit of one kind along a ball's probe in this step.
 */
public final class CarState {

    public TrackPath ramp;
    public Bumper bumper;
    public Ray ray;
    public int[] hit;
    public int fraction;
    public int facing;
    /**
     * Starts at -1; every other field starts at zero, false or null.
     */
    public int id = -1;
    public boolean found;
}
