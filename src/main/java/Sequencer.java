/**
 * Plays a frame-by-frame on/off pattern over a set of lamps or walls. start arms the sequencer,
 * and advance is called once per tick, moving one frame every frameTicks+1 ticks and writing each
 * bit of the frame byte to its channel. At the end of the frames, trigger acts on the mode: it
 * stops, loops, plays back in reverse, or starts animations[id + 1].
 */
public final class Sequencer {

    public byte[] channels;      // channel indices to control
    public byte[] data;          // animation data (bitmask per frame)
    public byte[] config = new byte[6];  // [mode, frameTicks, id, target, channelCount, frameCount]
    public int tick;             // tick counter within frame duration
    public int step;             // current frame position
    public boolean active;       // is this sequencer running?
    public boolean started;      // set once the end of the sequence has been reached

    public Sequencer(byte id) {
        this.config[2] = id;
    }

    /**
     * Turns every controlled channel off and reports the stop as event 14, carrying this
     * sequencer's id.
     */
    public final void silence() {
        active = false;
        boolean[] wallVisible = PinballCanvas.wallVisible;
        boolean[] lampOn = PinballCanvas.lampOn;
        int i = config[4];
        for (--i; i >= 0; --i) {
            byte b = channels[i];
            if (config[3] != 0)
                lampOn[b] = false;
            else
                wallVisible[b] = false;
        }
        PinballCanvas.dispatchEvent(14, config[2], 0);
    }

    public final void trigger(boolean forceStop) {
        if (forceStop) {
            silence();
        } else {
            switch (config[0]) {
            case 0:
                silence();
                break;
            case 1:
                step = 0;
                break;
            // Mode 2 plays back from the last frame; advance walks the step down to 0 and then
            // clears started, so the sequence runs forward again.
            case 2:
                step = config[5] - 1;
                started = true;
                break;
            case 3:
                silence();
                PinballCanvas.animations[config[2] + 1].start();
                break;
            case 4:
                // Mode 4 starts the next animation only on the first pass, then loops from frame
                // 0.
                if (!started)
                    PinballCanvas.animations[config[2] + 1].start();
                started = true;
                step = 0;
                break;
            }
        }
    }

    public final void start() {
        active = true;
        started = false;
        // Set to -1 so the first frame change lands on frame 0.
        step = -1;
        tick = 0;
    }

    public final void advance() {
        if (!active)
            return;
        ++tick;
        // Example: with frameTicks 2 the tick runs 1, 2, 3, and the step moves on the third call.
        if (tick > config[1]) {
            tick = 0;
            if (config[0] == 2 && started) {
                --step;
                if (step < 0) {
                    step = 0;
                    started = false;
                }
            } else {
                ++step;
                if (step == config[5])
                    trigger(false);
            }
            // trigger may have silenced the sequencer, in which case no frame is written.
            if (!active)
                return;
            byte b = data[step];
            int i = 0;
            // Bit j of the frame byte drives channels[j]; a nonzero config[3] selects lamps, zero
            // selects walls.
            for (int j = config[4]; --j >= 0;) {
                boolean on = (b & (1 << j)) != 0;
                if (config[3] != 0)
                    PinballCanvas.lampOn[channels[j]] = on;
                else
                    PinballCanvas.wallVisible[channels[j]] = on;
            }
        }
    }
}
