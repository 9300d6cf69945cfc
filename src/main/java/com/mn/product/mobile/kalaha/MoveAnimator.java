package com.mn.product.mobile.kalaha;

/**
 * A class that visualizes a game state transition.
 */
public class MoveAnimator extends MoveExecutor {
    /**
     * Time of the last rendered frame, in milliseconds.
     */
    protected long lastFrameTime;

    /**
     * Frame-rate governing variable. The implementation attempts
     * to delay this amount of time between frames.
     */
    protected long frameDelayMs = 50;

    /**
     * Whether the current move is animated; cleared to skip to the final state.
     */
    protected boolean animating;

    /**
     * Whether to pause after each repainted step.
     */
    protected boolean renderEachStep;

    /**
     * Whether to show an intermediate frame for each seed transfer.
     */
    protected boolean animateDrops;

    /**
     * The listener of the repaint events.
     */
    protected BoardCanvas view;

    /**
     * Set by the animation thread while a move is executed.
     */
    protected boolean moveBusy;

    /**
     * Creates an animator with a specified parent view.
     * @param view the view to repaint.
     */
    protected MoveAnimator(BoardCanvas view) {
        super(view.getBoard());
        this.view = view;
        animating = true;
        renderEachStep = true;
        animateDrops = true;
    }

    /**
     * Starts an animated move in a new thread and waits until it has begun.
     * @param pit the pit to play.
     */
    protected void startAnimatedMove(final GameState.Position pit) {
        // The move runs on its own thread so the event thread stays free to repaint and take
        // cancel input.
        Thread invoker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    executeMove(pit);
                } catch (final Throwable error) {
                    error.printStackTrace();
                }
            }
        });
        invoker.start();
        // Returns only after the thread has set moveBusy, so isMoveBusy is already true for the
        // caller.
        waitUntil(true);
    }

    /**
     * Waits for the specified value of the moveBusy flag.
     */
    protected void waitUntil(boolean busySetting) {
        try {
            synchronized (this) {
                // Loop guards against spurious wakeups; notify is also used by cancelWait and the
                // frame wait.
                while (moveBusy != busySetting) {
                    wait();
                }
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true while a move is being executed.
     * @return whether a move is busy.
     */
    protected boolean isMoveBusy() {
        return moveBusy;
    }

    /**
     * Interrupts the animation immediately jumping to the final state.
     */
    protected void cancelWait() {
        synchronized (this) {
            animating = false;
            notify();
        }
    }

    /**
     * Entry point of the animation thread.
     */
    protected void executeMove(GameState.Position pit) {
        synchronized (this) {
            moveBusy = true;
            // Wakes startAnimatedMove, which waits for moveBusy to become true.
            notify();
        }
        try {
            lastFrameTime = 0;
            animating = true;
            super.executeMove(pit);
            synchronized (this) {
                // When cancelled, intermediate frames were skipped, so the whole board is
                // repainted once in its final state.
                if (!animating) {
                    view.refresh();
                }
            }
        } finally {
            synchronized (this) {
                // Cleared in finally so waiters are released even when the move throws.
                moveBusy = false;
                notify();
            }
        }
        // Called after moveBusy is cleared, outside the lock, so the next turn may start a new
        // move.
        view.advanceTurn();
    }

    /**
     * Transfers seeds from one position to another, showing the transfer
     * in two steps.
     * @param source the source position.
     * @param target the destination position.
     * @param seeds the number of seeds to transfer.
     */
    protected void transferSeeds(GameState.Position source, GameState.Position target, int seeds) {
        GameState.Cell from = state.cellAt(source);
        GameState.Cell to = state.cellAt(target);

        // First step: the seeds leave the source markers and arrive at the target count.
        int fromCount;
        int fromBackup;
        // The count stays while backup drops, so the source shows seeds as outlines during the
        // first frame.
        from.setCounts(fromCount = from.getCount(), fromBackup = from.getBackup() - seeds);
        int toCount;
        int toBackup;
        to.setCounts(toCount = to.getCount() + seeds, toBackup = to.getBackup());

        if (animateDrops) {
            renderSeeds(source, fromBackup, fromCount);
            renderSeeds(target, toBackup, toCount);
            pauseFrame();
        }

        // Second step: complete the transfer.
        from.setCounts(from.getCount() - seeds, from.getBackup());
        // After both steps count and backup agree again on both cells.
        to.setCounts(to.getCount(), to.getBackup() + seeds);
        renderSeeds(source, fromBackup, fromCount);
        renderSeeds(target, toBackup, toCount);
        pauseFrame();
    }

    /**
     * Displays a frame during a stone drop. Can repaint a pit as well as a store.
     * @param pos the changed position.
     * @param repaintStart first seed slot to repaint.
     * @param repaintStop end of the seed slots to repaint.
     */
    protected void renderSeeds(GameState.Position pos, int repaintStart, int repaintStop) {
        view.repaintMoveStep(pos, repaintStart, repaintStop);
        if (renderEachStep) {
            pauseFrame();
        }
    }

    @Override
    protected void onBoardChanged() {
        view.repaintBoard();
    }

    @Override
    protected void onRepaintRequested() {
        view.serviceRepaints();
    }

    /**
     * Waits until the frame delay has passed and then repaints the view,
     * unless the animation was cancelled.
     */
    protected void pauseFrame() {
        // After cancelWait the remaining frames run without waiting or repainting.
        if (animating) {
            long remaining = lastFrameTime + frameDelayMs - System.currentTimeMillis();
            if (remaining > 0) {
                try {
                    synchronized (this) {
                        // wait, not sleep, so cancelWait's notify ends the frame delay at once.
                        wait(remaining);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            lastFrameTime = System.currentTimeMillis();

            view.serviceRepaints();
        }
    }
}
