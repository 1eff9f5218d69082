package com.pelnotra.lismo3_0.api;

import com.pelnotra.lismo3_0.api.exceptions.LicenseNotAvailableException;
import com.pelnotra.lismo3_0.api.exceptions.LismoException;
import com.pelnotra.lismo3_0.internal.License;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * FIXME: Add JavaDoc to all public members.
 */
public class CheckoutFuture {
    /**
     * Exactly one mode holds: either future and license are set, or only result is set.
     */
    private final Future<Boolean> future;
    private final Boolean result;
    private final License license;

    /**
     * Immediate checkout: the outcome is already known, so no task or license is kept.
     */
    CheckoutFuture(boolean result) {
        this.future = null;
        this.license = null;
        this.result = result;
    }

    CheckoutFuture(Future<Boolean> future, final License license) {
        assert (future != null);
        assert (license != null);
        this.future = future;
        this.license = license;
        this.result = null;
    }

    /**
     * Waits if necessary for the computation to complete (i.e. for the license to be checked out), and then retrieves its result.
     *
     * @param timeout the maximum time to wait.
     * @param unit    the time unit of the timeout argument.
     * @return <tt>true</tt> if the license was successfully checked out, <tt>false</tt> if not.
     * @throws com.pelnotra.lismo3_0.api.exceptions.LicenseNotAvailableException
     */
    public boolean waitForCheckout(long timeout, TimeUnit unit) throws LismoException {
        if (future == null) {
            // If we have a result already (immediate checkout), return it.
            // TODO: throw exception for false?
            return result;
        }
        try {
            return future.get(timeout, unit);
        } catch (TimeoutException e) {
            // On timeout the pending task is cancelled and the license checked in, so the caller
            // gets an exception rather than a late result.
            future.cancel(true);
            license.checkin(); // TODO: can/should this throw an exception?
            throw new LicenseNotAvailableException("Timeout while waiting for license checkout.", e);
        } catch (CancellationException e) {
            throw new LicenseNotAvailableException("Canceled during wait for license checkout.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so callers further up still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new LicenseNotAvailableException("Interrupted during wait for license checkout.", e);
        } catch (ExecutionException e) {
            // A LismoException thrown by the checkout task reaches the caller unchanged; any other
            // cause is wrapped.
            final Throwable t = e.getCause();
            if (t instanceof LismoException) {
                throw (LismoException) t;
            }
            throw new LicenseNotAvailableException("Failed to checkout license.", t); // TODO: proper message
        }
    }

    /**
     * Attempts to cancel execution of this task. This attempt will fail if the task has already completed or has already
     * been cancelled.
     *
     * @return {@code true} if the license checkout was cancelled, {@code false} if the task could not be cancelled
     *         (typically because it has already completed).
     */
    public boolean cancelCheckout() {
        // An immediate checkout has nothing to cancel, so this returns false for it.
        return future != null && future.cancel(true);
    }

    /**
     * Returns {@code true} if this task completed (i.e. either successful, failed, or canceled).
     * <p/>
     * Always {@code true}, if the checkout was immediate.
     *
     * @return {@code true} if this task completed.
     */
    public boolean checkoutCompleted() {
        return future == null || future.isDone();
    }
}
