/**
 * Lamps are shown through PinballCanvas.wallVisible, indexed by lampIndex, so every lampIndex
 * entry must be a valid index there.
 */
public final class LampBank {
	public int eventId; // event fired once every lamp has been hit

	public int mode; // hit control scheme mode
	public int size; // number of "lamps" in the bank

	public byte[] lampIndex; // lamp to light when hit, message ID in mode 5
	public byte[] keys; // key ID that causes hit, modes 1 & 2 only
	public boolean[] states; // on/off state of the keyed lamps, modes 1 & 2 only

	public int cursor; // hit handling code moves this along the set of lamps
	public boolean done; // true when cursor has reached size
	
	public boolean toggle; // flipped on every apply() in mode 6

	// constructor - event ID, mode (0 to 6), lamp count, lamp indices
	public LampBank(int eventId, int mode, int size, byte[] lampIndex) {
		this.eventId = eventId;
		this.mode = mode;
		this.lampIndex = lampIndex;
		this.size = size;

		// keys is not set here; modes 1 and 2 need it assigned before the first hit().
		states = new boolean[size];
	} // end constructor
	
	// applies this bank's state to the lamp visibility values
	public final void apply() {
		int i = size;
		
		switch (mode) {
			// normal lamps are on only for the number that have been hit; mode 6 then sets the
			// next lamp from the toggle:
			case 6:
			case 0:
				while (--i >= 0) {
					PinballCanvas.wallVisible[lampIndex[i]] = (i < cursor);
				}
				
				if (mode == 6 && cursor < size) {
					PinballCanvas.wallVisible[lampIndex[cursor]] = toggle;
					toggle = !toggle;
				}
				
				break;
			
			// keyed lamps are on only when .states[] is true:
			case 1:
				// both these modes work exactly the same
			case 2:
				while (--i >= 0) {
					PinballCanvas.wallVisible[lampIndex[i]] = states[i];
				}
				
				break;
			
			// modes 3, 4, & 5 have no lamps to apply:
			case 3:
			case 5:
			case 4:
				break;
		}
	} // end method
	
	// clears cursor and lamp states
	public final void reset() {
		done = false;
		cursor = 0;
		
		int i = size;
		
		while (--i >= 0) {
			// Modes 3, 4 and 5 leave their lamps and states untouched; only cursor and done are
			// cleared for them.
			if (mode == 0 || mode == 1 || mode == 2 || mode == 6) {
				PinballCanvas.wallVisible[lampIndex[i]] = false;
			} // end if

			if (mode == 0 || mode == 1 || mode == 2 || mode == 6) {
				states[i] = false;
			} // end if
		} // end while
	} // end method

	// rotates the lamp states by one place
	public final void shift() {
		// Needs size of at least 1. Lamps move up one index and the last wraps to index 0, e.g.
		// states {T,F,F} become {F,T,F}.
		boolean last = states[size - 1];
		boolean[] walls = PinballCanvas.wallVisible;
		int i = size;
		
		while (--i >= 1) {
			walls[lampIndex[i]] = (states[i] = states[i - 1]);
		} // end while

		PinballCanvas.wallVisible[lampIndex[0]] = (states[0] = last);
	} // end method

	public final void hit(int key) {
		// Once every lamp is hit, further hits are ignored until reset().
		if (done) {
			return;
		} // end if
		
		int i;

		switch (mode) {
			// for modes 0 & 6, show the next (or first) lamp in the list each hit:
			case 0:
			case 6:
				PinballCanvas.wallVisible[lampIndex[cursor]] = true;
				
				++cursor;
				
				break;
			
			// for modes 1 & 2, show the lamps with the corresponding key from keys[]:
			case 1:
			case 2:
				// Lights at most one lamp per hit: the highest-index lamp with this key that is
				// still off. A key matching no unlit lamp leaves cursor unchanged.
				for (i = size; --i >= 0;) {
					if (keys[i] == key && !states[i]) {
						states[i] = true;

						PinballCanvas.wallVisible[lampIndex[i]] = true;

						++cursor;
						
						break;
					} // end if
				} // end for
				
				break;
			
			// for mode 4, just count the hits, don't show anything:
			case 4:
				++cursor;
				
				break;
			
			// for mode 5, show successive lines of text:
			case 5:
				PinballCanvas.showMessage(PinballCanvas.getString(lampIndex[cursor]), 20);
				++cursor;

				break;
			// Mode 3 never moves the cursor, so it only completes when size is 0.
			case 3: break;
		} // end switch

		// Checked after every counted hit, so the completion event fires once per run until
		// reset().
		done = cursor == size;

		if (done) {
			PinballCanvas.dispatchEvent(8, eventId, 0);
		} // end if
	} // end method
} // end class LampBank
