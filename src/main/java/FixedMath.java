/**
 * Arithmetic helpers for 16.16 fixed-point values.
 */
public final class FixedMath
{

	/**
	 * Moves an integer into 16.16 form, so 3 becomes 196608. Inputs beyond about ±32767 overflow.
	 */
	public static final int toFixed(int i0)
	{
		return i0 << 16;
	}
	
	public static final int abs(int i0)
	{
		if (i0 < 0)
			return -i0;

		return i0;
	}
	
	public static final int divide(int i0, int i1) {
		// Shifting the dividend up 32 and the quotient down 16 keeps 16 fractional bits. For
		// 1.0/2.0: 65536<<32 is 2^48, divided by 131072 gives 2^31, and >>16 gives 32768, which is
		// 0.5.
		long i = ((long)i0) << 32;
		long result = (i / i1) >> 16;
		return (int) result;
	}

	public static final long divideLong(long i0, long i1) {
		return (((long)i0) << 16) / i1;
	}

	public static final int multiply(int i0, int i1) {
		// Multiplies in 64 bits, then drops 16 fractional bits so the product stays in 16.16 form.
		return (int) (((long)i0 * i1) >> 16);
	}
	
	public static final int scale(int i0, int i1)
	{
		// Applies a whole-number percentage by multiplying by i1 and dividing by 100.0. scale(2.0,
		// 50) gives 65536, which is 1.0.
		return divide(multiply(i0, toFixed(i1)), 100 * 65536);
	}

	public static final long squaredLength2D(int i0, int i1) {
		// The long products keep large squares from overflowing, and >>16 brings the sum back to
		// 16.16.
		long i = (long)(i0) * i0 + (long)i1 * i1;
		return i >> 16;
	}

	public static final long squaredLength3D(int i0, int i1, int i2) {
		long i = (long)(i0) * i0 + (long)i1 * i1 + (long)i2 * i2;
		return (long)i >> 16;
	}
	
	// Square root of a fixed-point value by a fixed number of Newton iterations
	public static final long sqrt(long i0)
	{
		if (i0 == 0)
			return 0;

		// Starts from the mean of the input and 1.0, then runs sixteen steps that each average the
		// guess with input/guess. For 4.0 (262144) the guess goes 163840, then about 134348,
		// closing on 131072.
		long i = (i0 + 65536) >>> 1;

		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;

		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;
		i = (i + divideLong(i0, i)) >>> 1;

		return i;
	}
	
	public static final int length3D(int i0, int i1, int i2) {
		return (int) sqrt(squaredLength3D(i0, i1, i2));
	}
	
	public static final int length2D(int i0, int i1) {
		return (int) sqrt(squaredLength2D(i0, i1));
	}
}
