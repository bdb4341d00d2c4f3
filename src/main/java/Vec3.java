/**
 * Mutable fixed-point 3D vector whose operations change it in place and return it, so calls can
 * chain, as in v.set(a).subtract(b).normalize(). Scaling, division and lengths go through
 * FixedMath rather than plain arithmetic.
 */
public final class Vec3 {

    public int x;
    public int y;
    public int z;

    public final Vec3 set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public final Vec3 set(Vec3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
        return this;
    }

    public final Vec3 add(int x, int y, int z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public final Vec3 add(Vec3 vec) {
        x += vec.x;
        y += vec.y;
        z += vec.z;
        return this;
    }

    public final Vec3 subtract(int x, int y, int z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
        return this;
    }

    public final Vec3 subtract(Vec3 vec) {
        x -= vec.x;
        y -= vec.y;
        z -= vec.z;
        return this;
    }

    public final Vec3 normalize() {
        int oldLength = FixedMath.length3D(x, y, z);
        // A zero-length vector is returned unchanged rather than divided by zero.
        if (oldLength == 0) return this;
        x = FixedMath.divide(x, oldLength);
        y = FixedMath.divide(y, oldLength);
        z = FixedMath.divide(z, oldLength);
        return this;
    }

    /**
     * Divides all three components, z included, by the length of the XY part only, and returns
     * that length; when the length is 0, it returns 0 and leaves the vector unchanged.
     */
    public final int normalizeByLengthXY() {
        int d = FixedMath.length2D(x, y);
        if (d == 0) return 0;
        x = FixedMath.divide(x, d);
        y = FixedMath.divide(y, d);
        z = FixedMath.divide(z, d);
        return d;
    }

    /**
     * Same scaling as normalizeByLengthXY, but returns the vector for chaining instead of the
     * length.
     */
    public final Vec3 normalizeXY() {
        int oldLength = FixedMath.length2D(x, y);
        if (oldLength == 0) return this;
        x = FixedMath.divide(x, oldLength);
        y = FixedMath.divide(y, oldLength);
        z = FixedMath.divide(z, oldLength);
        return this;
    }

    public final Vec3 negate() {
        x = -x;
        y = -y;
        z = -z;
        return this;
    }

    public final Vec3 multiply(int scale) {
        x = FixedMath.multiply(x, scale);
        y = FixedMath.multiply(y, scale);
        z = FixedMath.multiply(z, scale);
        return this;
    }

    public final Vec3 divide(int divisor) {
        this.x = FixedMath.divide(x, divisor);
        this.y = FixedMath.divide(y, divisor);
        this.z = FixedMath.divide(z, divisor);
        return this;
    }

    public final Vec3 addScaled(Vec3 vec, int scale) {
        x += FixedMath.multiply(vec.x, scale);
        y += FixedMath.multiply(vec.y, scale);
        z += FixedMath.multiply(vec.z, scale);
        return this;
    }

    public final boolean isSameAs(Vec3 other) {
        if (x == other.x && y == other.y && z == other.z) return true;
        return false;
    }

    public final int cross(Vec3 other) {
        // Only the z component of the cross product is returned, which is the 2D cross of the XY
        // parts; z itself is ignored.
        return FixedMath.multiply(x, other.y) - FixedMath.multiply(y, other.x);
    }

    public final int distance2D(int otherX, int otherY) {
        // Each difference is shifted right by 2 before FixedMath.length2D and the result is
        // shifted left by 2. The length therefore works on values four times smaller, and the
        // result is a multiple of 4. The shift rounds down, so a difference of -5 becomes -2.
        int ix = ((x - otherX) >> 2);
        int iy = ((y - otherY) >> 2);

        int len = FixedMath.length2D(ix, iy);

        return len << 2;
    }

    public final int distance3D(Vec3 other) {
        // Applies the same divide-by-4 scaling as distance2D to all three differences.
        int ix = ((x - other.x) >> 2);
        int iy = ((y - other.y) >> 2);
        int iz = ((z - other.z) >> 2);

        int len = FixedMath.length3D(ix, iy, iz);

        return len << 2;
    }

}
