/*
 * Runs an on-screen twelve-key number pad. onEvent moves a highlighted key with codes 1 to 4 or a
 * pointer, and a press (code 5, or a pointer tap) edits a digit list from which value is rebuilt.
 * Keys 0 to 8 enter 1 to 9, key 10 enters 0, key 9 jumps to maxValue and key 11 deletes the last
 * digit. In modes 1 and 2 each change of value moves balance by rate times the change: down as
 * value grows in mode 1, up in mode 2. Code 6 sets the flag read through isFinished.
 */
import javax.microedition.lcdui.Graphics;

public final class NumericKeypad extends Widget {
	private int value;
	private int[] digits;
	private int digitCount;
	private boolean finished;
	private int maxDigits;
	private int maxValue;
	private int balance;
	private int rate;
	private int delta;
	private int cellCount;
	private int[][] cells;
	// per key: targets for directions 1..4 and the key itself
	private final int[][] neighbors = { { 9, 3, 2, 1, 0 }, { 10, 4, 0, 2, 1 },
			{ 11, 5, 1, 3, 2 }, { 0, 6, 2, 4, 3 }, { 1, 7, 3, 5, 4 },
			{ 2, 8, 4, 6, 5 }, { 3, 9, 5, 7, 6 }, { 4, 10, 6, 8, 7 },
			{ 5, 11, 7, 9, 8 }, { 6, 0, 8, 10, 9 }, { 7, 1, 9, 11, 10 },
			{ 8, 2, 10, 0, 11 } };
	private int deltaX;
	private int deltaY;
	private byte mode;
	private int valueX;
	private int valueY;
	private int balanceX;
	private int balanceY;
	private int[] currentCell;
	private boolean capped;

	/**
	 * Builds a pad in mode 0, so balance, rate and delta stay 0. grid needs 14 rows: rows 0 to 11
	 * place the keys, row 12 holds the delta position in its first two entries and the balance
	 * position in its last two, and row 13 holds the value position, each shifted by fixed screen
	 * offsets.
	 */
	public NumericKeypad(byte type, int x, int y, int w, int h, int s, short[] f, int[][] grid, boolean isSelected, int maxVal, int maxDigs) {
		super((byte) 62, (short) 176, (short) 204, (short) 0, (short) 0, (short) 20, f);
		this.digits = new int[1];
		this.currentCell = new int[4];
		this.cellCount = 12;
		this.mode = 0;
		this.pageCount = this.cellCount;
		this.isInteractive = true;
		this.capped = false;
		this.setRowCount(this.cellCount);
		this.cells = new int[13][4];
		for (int k = 0; k < this.cellCount; ++k) {
			this.cells[k][0] = grid[k][0];
			this.cells[k][1] = grid[k][1];
			this.cells[k][2] = grid[k][2];
			this.cells[k][3] = grid[k][3];
		}
		this.balanceX = grid[this.cellCount][2] + 32 - 1;
		this.balanceY = grid[this.cellCount][3] + 58 - 1;
		this.deltaX = grid[this.cellCount][0] + 32 - 1;
		this.deltaY = grid[this.cellCount][1] + 32 - 1;
		this.valueX = grid[this.cellCount + 1][0] + 32 - 1;
		this.valueY = grid[this.cellCount + 1][1] + 58 - 1;
		this.maxDigits = maxDigs;
		this.pageIndex = 0;
		this.digitCount = 0;
		this.digits[0] = 0;
		this.delta = 0;
		this.maxValue = maxVal;
		this.value = this.computeValue();
		this.currentCell = this.getRow(this.pageIndex);
	}

	/**
	 * initialValues gives maxValue, the starting balance and the rate, in that order; mode chooses
	 * how balance follows value, and grid uses the same 14-row layout as the other constructor.
	 */
	public NumericKeypad(byte type, byte mode, int x, int y, int w, int h, int s, short[] f, int[][] grid, boolean isSelected, int[] initialValues, int maxDigs) {
		super((byte) 62, (short) 176, (short) 204, (short) 0, (short) 0, (short) 20, f);
		this.digits = new int[1];
		this.currentCell = new int[4];
		this.cellCount = 12;
		this.mode = mode;
		this.isInteractive = true;
		this.capped = false;
		this.setRowCount(this.cellCount);
		this.pageCount = this.cellCount;
		this.cells = new int[13][4];
		for (int k = 0; k < this.cellCount; ++k) {
			this.cells[k][0] = grid[k][0];
			this.cells[k][1] = grid[k][1];
			this.cells[k][2] = grid[k][2];
			this.cells[k][3] = grid[k][3];
		}
		this.balanceX = grid[this.cellCount][2] + 32;
		this.balanceY = grid[this.cellCount][3] + 58 - 2;
		this.deltaX = grid[this.cellCount][0] + 32;
		this.deltaY = grid[this.cellCount][1] + 58 - 1;
		this.valueX = grid[this.cellCount + 1][0] + 32;
		this.valueY = grid[this.cellCount + 1][1] + 58 - 1;
		this.maxDigits = maxDigs;
		this.pageIndex = 0;
		this.digitCount = 0;
		this.digits[0] = 0;
		this.maxValue = initialValues[0];
		this.delta = 0;
		this.balance = initialValues[1];
		this.rate = initialValues[2];
		this.value = this.computeValue();
		this.currentCell = this.getRow(this.pageIndex);
	}

	/**
	 * Writes the last len decimal digits of number into out, zero-padded and most significant
	 * first: 50 with len 3 gives 0, 5, 0, and 12345 with len 3 gives 3, 4, 5. out must already be
	 * len long, since an array made here stays local and the caller's array keeps its old
	 * contents.
	 */
	private static void fillDigits(int[] out, int number, int len) {
		if (out.length != len) {
			out = new int[len];
		}
		for (int i = len - 1; i >= 0; --i) {
			out[i] = number % 10;
			number /= 10;
		}
	}

	public final void paint(final Graphics g) {
		GameCanvas.drawCenter(g, this.currentCell);
		GameUtil.drawVectorText(g, this.value + "", this.valueX, this.valueY,
				6494982, 1, 24);
		if (this.mode != 0) {
			GameUtil.drawVectorText(g, this.balance + "", this.balanceX, this.balanceY,
					6494982, 1, 20);
			GameUtil.drawVectorText(g, this.delta + "", this.deltaX, this.deltaY,
					6494982, 1, 20);
		}
	}

	/**
	 * Returns a new array with the key's screen rectangle: x plus 32 and originX, y plus 58 and
	 * originY, then width and height; an index of 12 or more yields null.
	 */
	public final int[] getRow(final int index) {
		if (index >= this.cellCount) {
			return null;
		}
		return new int[] {
				this.cells[index][0] + 32 + this.originX,
				this.cells[index][1] + 58 + this.originY, this.cells[index][2],
				this.cells[index][3] };
	}

	/**
	 * Reads the first digitCount digits as a decimal number: 4, 0, 7 with digitCount 3 gives 407,
	 * and digitCount 0 gives 0 whatever digits holds.
	 */
	public final int computeValue() {
		int res = 0;
		int pow = 1;
		for (int i = this.digitCount - 1; i >= 0; --i) {
			res += this.digits[i] * pow;
			pow *= 10;
		}
		return res;
	}

	/**
	 * Keys 9 and 11, and any index outside 0 to 10, give -1, so onEvent handles those two keys
	 * before it maps a digit.
	 */
	private static byte mapKeyToDigit(final int keyIndex) {
		byte digit = -1;
		switch (keyIndex) {
		case 0: {
			digit = 1;
			break;
		}
		case 1: {
			digit = 2;
			break;
		}
		case 2: {
			digit = 3;
			break;
		}
		case 3: {
			digit = 4;
			break;
		}
		case 4: {
			digit = 5;
			break;
		}
		case 5: {
			digit = 6;
			break;
		}
		case 6: {
			digit = 7;
			break;
		}
		case 7: {
			digit = 8;
			break;
		}
		case 8: {
			digit = 9;
			break;
		}
		case 10: {
			digit = 0;
			break;
		}
		}
		return digit;
	}

	public final int[] copyRow(final int row) {
		if (row >= this.cellCount) {
			return null;
		}
		return new int[] { this.cells[row][0] + 32 + this.originX,
				this.cells[row][1] + 58 + this.originY, this.cells[row][2],
				this.cells[row][3] };
	}

	public final boolean isFinished() {
		return this.finished;
	}

	public final void onEvent(final byte eventCode) {
		switch (eventCode) {
		case 1: {
			// Code 1 steps three keys back and code 2 three forward, wrapping round the twelve
			// keys (0 to 9, 11 to 2); codes 3 and 4 step one key back and forward, with key 0
			// going back to 2 and key 11 forward to 0.
			this.pageIndex = this.neighbors[this.pageIndex][0];
			this.currentCell = this.getRow(this.pageIndex);
			break;
		}
		case 2: {
			this.pageIndex = this.neighbors[this.pageIndex][1];
			this.currentCell = this.getRow(this.pageIndex);
			break;
		}
		case 3: {
			this.pageIndex = this.neighbors[this.pageIndex][2];
			this.currentCell = this.getRow(this.pageIndex);
			break;
		}
		case 4: {
			this.pageIndex = this.neighbors[this.pageIndex][3];
			this.currentCell = this.getRow(this.pageIndex);
			break;
		}
		case 0: {
			// When the pointer is over no key the highlight stays put, and the fall-through still
			// presses that key.
			for (int i = 0; i < this.cellCount; ++i) {
				if (GameUtil.inRectInt(GameCanvas.pointerX,
						GameCanvas.pointerY, this.getRow(i))) {
					this.pageIndex = i;
					this.currentCell = this.getRow(this.pageIndex);
					break;
				}
			}
			// a pointer press also presses the selected key
		}
		case 5: {
			this.currentCell = this.getRow(this.pageIndex);
			if (this.pageIndex == 11) {
				final int v = this.computeValue();
				// Deletion happens only while the value is above 0, which keeps digitCount from
				// going below 0.
				if (v > 0 && this.digitCount - 1 >= 0) {
					final int oldValue = this.value;
					--this.digitCount;
					if (this.digitCount != 0) {
						final int[] tmp = GameUtil.dropLastInt(this.digits);
						this.digits = new int[this.digitCount];
						for (int i = 0; i < this.digitCount; ++i) {
							this.digits[i] = tmp[i];
						}
					} else {
						this.digits[0] = 0;
					}
					this.value = this.computeValue();
					// Removing digits refunds their cost in mode 1 and takes it back in mode 2:
					// mode 1 with rate 5 and value 23 falling to 2 adds 105 to balance and leaves
					// delta at 10.
					if (this.mode == 1) {
						this.delta = this.rate * (oldValue - this.value);
						this.balance += this.delta;
						this.delta = this.rate * this.value;
					} else if (this.mode == 2) {
						this.delta = this.rate * (oldValue - this.value);
						this.balance -= this.delta;
						this.delta = this.rate * this.value;
					}
				}
				break;
			}
			// Key 9 fills all maxDigits places from maxValue: maxValue 500 with maxDigits 4 gives
			// 0, 5, 0, 0 and a value of 500.
			if (this.pageIndex == 9) {
				this.digitCount = this.maxDigits;
				this.digits = new int[this.maxDigits];
				fillDigits(this.digits, this.maxValue, this.maxDigits);
				final int oldValue = this.value;
				this.value = this.computeValue();
				if (this.mode == 1) {
					// Balance moves only if the value changed: in mode 1, rate 2 and value 100
					// rising to 500 takes 800 from balance; mode 2 would add 800.
					if (this.value != oldValue) {
						this.delta = this.rate * (oldValue - this.value);
						this.balance += this.delta;
						this.delta = this.rate * this.value;
					}
				} else if (this.mode == 2 && this.value != oldValue) {
					this.delta = this.rate * (this.value - oldValue);
					this.balance += this.delta;
					this.delta = this.rate * this.value;
				}
				break;
			}
			// The new digit goes after the others, and a result above maxValue becomes maxValue:
			// with maxValue 50 and maxDigits 2, pressing 4 then 7 gives 47, while 4, 7, 9 gives
			// 479, which is cut to two places and becomes 50.
			if (this.digitCount != 0) {
				++this.digitCount;
				final int[] appended = GameUtil
						.appendInt(this.digits, mapKeyToDigit(this.pageIndex));
				this.digits = new int[this.digitCount];
				for (int i = 0; i < this.digitCount; ++i) {
					this.digits[i] = appended[i];
				}
				if (!this.capped) {
					final int x = this.computeValue();
					if (x > this.maxValue) {
						if (this.digitCount > this.maxDigits) {
							this.digitCount = this.maxDigits;
							this.digits = null;
							this.digits = new int[this.maxDigits];
						}
						fillDigits(this.digits, this.maxValue, this.digitCount);
					}
				}
				final int oldValue = this.value;
				this.value = this.computeValue();
				if (this.mode == 1) {
					this.delta = this.rate * (this.value - oldValue);
					this.balance -= this.delta;
					this.delta = this.rate * this.value;
				} else if (this.mode == 2) {
					this.delta = this.rate * (this.value - oldValue);
					this.balance += this.delta;
					this.delta = this.rate * this.value;
				}
				break;
			}
			if (!this.capped) {
				// Key 10 does nothing here, so no entry starts with 0; value is 0 whenever
				// digitCount is 0, so rate times the new value is the whole change to balance.
				if (this.pageIndex != 10) {
					this.digits[0] = mapKeyToDigit(this.pageIndex);
					++this.digitCount;
					if (this.digits[0] > this.maxValue) {
						this.digits[0] = this.maxValue;
						if (this.digitCount > this.maxDigits) {
							this.digitCount = this.maxDigits;
						}
					}
					this.value = this.computeValue();
					if (this.mode == 1) {
						this.delta = this.rate * this.value;
						this.balance -= this.delta;
					} else if (this.mode == 2) {
						this.delta = this.rate * this.value;
						this.balance += this.delta;
					}
					break;
				}
				break;
			}
			this.digits[0] = mapKeyToDigit(this.pageIndex);
			++this.digitCount;
			this.value = this.computeValue();
			if (this.mode == 1) {
				this.delta = this.rate * this.value;
				this.balance -= this.delta;
			} else if (this.mode == 2) {
				this.delta = this.rate * this.value;
				this.balance += this.delta;
			}
			break;
		}
		case 6: {
			// Confirmation needs a positive value, and this class never clears finished once it is
			// set.
			if (this.computeValue() > 0) {
				this.finished = true;
			}
			break;
		}
		}
	}
}
