package de.fendalor.safe;

/**
 * Rate limiter: budget accrues at rate units per second, and ensure spends it, sleeping while
 * short.
 */
public class ConstrainedResource {
    private int rate;
    private double available;
    private long lastTime;

    public ConstrainedResource(int rate) {
        this.rate = rate;
        this.lastTime = System.currentTimeMillis();
    }
    
    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * Makes sure that the given amount of resource is available.
     *
     * When amount of available resource is less than needed, method
     * waits some time.
     *
     * @param amount Amount of resources needed
     * @see java.lang.Math#round
     */
    public void ensure(int amount) {
        // A rate of -1 disables limiting.
        if (rate == -1)
            return;
        int sleep_time;
        while (available < amount) {
            try {
                // Example: amount 5000, available 1000, rate 1000 gives round(4.0) * 1000 + 1 =
                // 4001 ms. A shortfall under half a second's worth rounds to 0 and is raised to
                // 100 ms.
                sleep_time = (int)(Math.round((amount-available)/rate)) * 1000 + 1;
                if (sleep_time <= 100)
                    sleep_time = 100;
                
                Thread.sleep(sleep_time /* ms */);
            } catch (InterruptedException e) {
                // An interrupt returns at once without deducting the amount, and the thread stays
                // interrupted.
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.currentTimeMillis();
            // Time is credited only here, so idle time between calls is counted at the next
            // shortfall.
            available += ((double)(now - lastTime) / 1000d) * rate;
            lastTime = now;
        }
        // The loop guarantees the balance never goes below zero here.
        available -= amount;
    }
    
}
