/**
 * Plays one or more sequences in a loop.
 */
public class LoopReader {
	public byte[] data;
	private int index;
	public int length;
	public int current;
	public int delay;
	private int countdown;
	private int repeatCount;
	public int repeatLimit;
	public boolean finished;

	/**
	 * A null array gives length 0, which the setRepeat inside rewind turns into an immediate
	 * finished state.
	 */
	public final void setData(byte[] newData, int newDelay) {
		data = newData;
		length = newData == null ? 0 : newData.length;
		delay = newDelay;
		rewind();
	}

	public final void rewind() {
		index = 0;
		if (data != null)
			current = data[index];
		else
			current = 0;
		countdown = 0;
		countdown += delay;
		setRepeat(0);
	}

	/**
	 * A limit of 0 loops forever; otherwise next stops once the data has wrapped that many times.
	 */
	public final void setRepeat(int times) {
		repeatCount = 0;
		repeatLimit = times;
		finished = length == 0;
	}

	/**
	 * Returns -1 on ticks that leave the value unchanged. For example, data {4,4,7} with delay 1
	 * gives -1 (index 1, still 4) and then 7.
	 */
	public int next() {
		if (finished)
			return -1;
		int value = -1;
		int last = current;
		if (countdown > 0)
			countdown--;
		if (countdown <= 0) {
			index++;
			if (index == length) {
				repeatCount++;
				if (repeatCount >= repeatLimit
						&& repeatLimit != 0) {
					// On the last pass the index stays on the final entry, so current keeps its
					// last value.
					index--;
					finished = true;
				} else
					index = 0;
			}
			countdown += delay;
			if (data == null)
				current = index;
			else
				current = data[index];
			if (current != last)
				value = current;
		}
		return value;
	}
}
