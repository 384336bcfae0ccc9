public final class CarState {

    public TrackPath track;
    public Bumper bumper;
    public Ray ray;
    public int[] position;
    public int finishRank;
    public int lap;
    /**
     * Starts at -1; every other field starts at zero, false or null.
     */
    public int checkpoint = -1;
    public boolean finished;
}
