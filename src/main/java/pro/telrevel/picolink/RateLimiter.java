/*
 * Token bucket that starts full. tryAcquire first adds elapsed seconds times rate, capped at
 * burst, then spends one token if at least one is available.
 */
package pro.telrevel.picolink;

/** Ведро токенов с пределом. */
public final class RateLimiter {
    private final double rate;
    private final double burst;
    private double tokens;
    private long last = System.nanoTime();

    public RateLimiter(double rate, double burst) {
        this.rate = rate;
        this.burst = burst;
        this.tokens = burst;
    }

    public synchronized boolean tryAcquire() {
        long now = System.nanoTime();
        tokens = Math.min(burst, tokens + (now - last) / 1e9 * rate);
        last = now;
        if (tokens < 1) return false;
        tokens -= 1;
        return true;
    }
}
