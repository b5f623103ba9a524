/*
 * Stand-in for the finished task that Firebase calls return, under the name the code uses.
 */
package e.c.a.c.f;

import android.app.Activity;

public class i_2<T> {
    private final boolean successful;

    public i_2(boolean successful) {
        this.successful = successful;
    }

    /**
     * The task is already done, so the listener is called at once.
     */
    public i_2<T> b(Activity activity, d_2<T> listener) {
        listener.a(this);
        return this;
    }

    public boolean o() {
        return successful;
    }
}
