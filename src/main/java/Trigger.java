/**
 * Holds a list of (kind, argument) conditions and runs an action script for the current ball when
 * every condition holds for an incoming event. Kinds with bit 0x40 set test game state: the first
 * ball's lane, animation activity, wall visibility, lamp timers or lamp banks. Any other kind must
 * equal the event kind, and its argument must match the event value or be -1 as a wildcard.
 */
public final class Trigger {

    public int count;              // condition count
    public int triggerId;          // trigger identifier
    public byte[] conditions;      // pairs of (kind, argument)
    public byte[] actions;         // script run when all conditions hold

    public Trigger(int id, byte[] conds, byte[] acts) {
        conditions = conds;
        actions = acts;
        triggerId = id;
        // With null conditions, count stays 0 and the trigger never fires.
        if (conditions != null)
            count = conditions.length >> 1;
    }

    public final void checkAndFire(int eventKind, int eventValue) {
        if (count == 0)
            return;
        // Pairs are checked from last to first, and the first failing pair returns without running
        // anything. Example: conditions {3, -1, 69, 7} fire on any event of kind 3 while wall 7 is
        // visible.
        for (int i = count; --i >= 0;) {
            byte kind = conditions[i << 1];
            if ((kind & 0x40) != 0) {
                byte arg = conditions[(i << 1) + 1];
                // A state kind not listed in this switch passes unchecked.
                switch (kind) {
                case 66:
                    if (PinballCanvas.balls[0].mLane != arg)
                        return;
                    continue;
                case 67:
                    if (!PinballCanvas.animations[arg].active)
                        return;
                    continue;
                case 68:
                    if (PinballCanvas.animations[arg].active)
                        return;
                    continue;
                case 69:
                    if (!PinballCanvas.wallVisible[arg])
                        return;
                    continue;
                case 70:
                    if (PinballCanvas.wallVisible[arg])
                        return;
                    continue;
                case 71:
                    // The timer for entry arg is read at index arg*2.
                    if (PinballCanvas.lampTimers[arg << 1] == 0)
                        return;
                    continue;
                case 72:
                    if (PinballCanvas.lampTimers[arg << 1] > 0)
                        return;
                    continue;
                case 64:
                    if (!PinballCanvas.lampBanks[arg].done)
                        return;
                    continue;
                case 65:
                    if (PinballCanvas.lampBanks[arg].done)
                        return;
                    continue;
                }
            } else if (kind != eventKind) {
                return;
            } else {
                byte arg = conditions[(i << 1) + 1];
                if (arg != eventValue && arg != -1)
                    return;
            }
        }
        PinballCanvas.runScript(actions, PinballCanvas.currentBall, triggerId);
    }
}
