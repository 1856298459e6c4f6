/*
 * Chains GuideViews: show() polls guides in order and stops at the first one that attaches. That
 * guide's dismiss listener calls show() again to continue with the rest. Guides refused because of
 * their show-once key are dropped at once and are never waited for.
 */
package com.zenvoza.utils.guide;

import java.util.LinkedList;

/**
 * Shows guides one after another; each one appears when the previous one is dismissed. Guides
 * that were already shown once are skipped.
 */
public class TipDialogQueue {

    private final LinkedList<GuideView> queue = new LinkedList<>();

    public TipDialogQueue add(GuideView guide) {
        queue.add(guide);
        return this;
    }

    public void show() {
        while (!queue.isEmpty()) {
            GuideView guide = queue.poll();
            guide.setOnDismissListener(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
            // False means the key was already used, so the loop goes on to the next guide; once
            // the queue is empty, show() simply returns.
            if (guide.show()) {
                return;
            }
        }
    }
}
