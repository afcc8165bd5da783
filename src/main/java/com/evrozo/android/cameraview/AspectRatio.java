/*
 * An immutable ratio built through of, which divides both sides by their greatest common divisor
 * so equal ratios compare and hash equal. parse, inverse and the Parcel creator all go through of.
 */
package com.evrozo.android.cameraview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A width:height ratio in lowest terms, e.g. 1920x1080 is 16:9.
 */
public class AspectRatio implements Parcelable {
    private final int x;
    private final int y;

    private AspectRatio(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static AspectRatio of(int x, int y) {
        int gcd = gcd(x, y);
        // gcd(0, 0) is 0, so 0:0 is kept as given rather than divided by zero; for example,
        // of(1920, 1080) divides by 120 to give 16:9.
        return gcd == 0 ? new AspectRatio(x, y) : new AspectRatio(x / gcd, y / gcd);
    }

    /** Parses "x:y", e.g. "4:3". */
    public static AspectRatio parse(String s) {
        int colon = s.indexOf(':');
        if (colon == -1) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s);
        }
        try {
            return of(Integer.parseInt(s.substring(0, colon)), Integer.parseInt(s.substring(colon + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed aspect ratio: " + s, e);
        }
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm: gcd(1920, 1080) steps through (1080, 840), (840, 240), (240, 120)
        // and (120, 0), and returns 120.
        while (b != 0) {
            int c = b;
            b = a % b;
            a = c;
        }
        return a;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean matches(CameraSize size) {
        int gcd = gcd(size.getWidth(), size.getHeight());
        // Reduces the size the same way, so 1280x720 matches 16:9, and a 0x0 size never matches.
        return gcd != 0 && x == size.getWidth() / gcd && y == size.getHeight() / gcd;
    }

    public float toFloat() {
        // This is float division, so a y of 0 gives Infinity, or NaN for 0:0.
        return (float) x / y;
    }

    public AspectRatio inverse() {
        return of(y, x);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AspectRatio && ((AspectRatio) o).x == x && ((AspectRatio) o).y == y;
    }

    @Override
    public int hashCode() {
        // Rotates x by 16 bits before the XOR with y, so 16:9 and 9:16 hash differently.
        return y ^ ((x << (Integer.SIZE / 2)) | (x >>> (Integer.SIZE / 2)));
    }

    @Override
    public String toString() {
        return x + ":" + y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
    }

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so x is read before y, matching
            // writeToParcel.
            return of(source.readInt(), source.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
