package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A lifecycle owner with its observers (like androidx.lifecycle's LifecycleOwner and its
 * registry). Moving up calls each observer's create, start and resume in turn, moving down its
 * pause, stop and destroy; an observer added later is first brought up to the current state, and
 * one already added is not added again.
 */
public final class fx {
    public static final int INITIALIZED = 0;
    public static final int CREATED = 1;
    public static final int STARTED = 2;
    public static final int RESUMED = 3;

    public int state = INITIALIZED;
    public final CopyOnWriteArrayList<yg> observers = new CopyOnWriteArrayList<>();

    public final void addObserver(yg observer) {
        if (observers.addIfAbsent(observer)) {
            for (int reached = CREATED; reached <= state; reached++) {
                up(observer, reached);
            }
        }
    }

    public final void moveTo(int target) {
        while (state < target) {
            state++;
            for (yg observer : observers) {
                up(observer, state);
            }
        }
        while (state > target) {
            for (yg observer : observers) {
                down(observer, state);
            }
            state--;
        }
    }

    private void up(yg observer, int reached) {
        switch (reached) {
            case CREATED:
                observer.f(this);
                break;
            case STARTED:
                observer.a(this);
                break;
            case RESUMED:
                observer.b(this);
                break;
        }
    }

    private void down(yg observer, int left) {
        switch (left) {
            case RESUMED:
                observer.c(this);
                break;
            case STARTED:
                observer.d(this);
                break;
            case CREATED:
                observer.e(this);
                break;
        }
    }
}
