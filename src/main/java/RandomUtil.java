import java.util.Random;

// Random numbers, 16.16 fixed point values and a periodic wave.
public final class RandomUtil {
    private static final Random random = new Random();

    public static long toFixed(int value) {
        return (long) value << 16;
    }

    public static int toInt(long value) {
        return (int) (value >> 16);
    }

    // a number from 0 to n - 1
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    // sine of the angle in degrees, times 1000
    public static int wave(int angle) {
        return (int) (Math.sin(Math.toRadians(angle)) * 1000.0);
    }
}
