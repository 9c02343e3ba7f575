/*
 * Shows a series of tooltips one after another. Each added builder is set as the close callback
 * target of the builder added before it. showFirst displays only the head of the list. When a
 * tooltip closes, its callback builds and shows the next one, and so on until the last tooltip,
 * which has no callback.
 */
package com.alsavex.common.library.utils;

import android.content.Context;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

public class TooltipHelper {

    private Context context;
    private List<Tooltip.Builder> builders;

    public TooltipHelper(Context context) {
        this.context = context;
        builders = new ArrayList<>();
    }

    public void addBuilder(Tooltip.Builder builder) {
        if (builders.size() > 0) {
            // Chain: closing the previous tooltip shows this one
            TooltipCallback callback = new TooltipCallback(context);
            callback.setBuilder(builder);
            // The list slot is replaced with the builder that withCallback returns, so the list
            // holds the configured builder whichever object that turns out to be.
            builders.set(builders.size() - 1, builders.get(builders.size() - 1).withCallback(callback));
        }
        builders.add(builder);
    }

    public void showFirst() {
        if (builders.size() == 0) {
            return;
        }
        Tooltip.Builder helpBuilder = builders.get(0);
        // Only the first tooltip is shown here. Later ones appear through TooltipCallback as each
        // one closes.
        Tooltip.make(
                context,
                helpBuilder.build()
        ).show();
    }

    /**
     * Every builder shares id 101 and closes on touches inside or outside the tooltip, with
     * closeDelay passed along with that policy. It also sets an activate delay of 800, a show
     * delay of 300 and a max width of 800.
     */
    public static Tooltip.Builder createBuilder(long closeDelay) {
        return new Tooltip.Builder(101)
                .closePolicy(new Tooltip.ClosePolicy()
                        .insidePolicy(true, true)
                        .outsidePolicy(true, true), closeDelay)
                .activateDelay(800)
                .showDelay(300)
                .maxWidth(800)
                .withArrow(true)
                .withOverlay(true)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT);
    }

    /**
     * When the tooltip it is attached to closes, it shows the tooltip of its stored builder. The
     * failed, shown and hidden events do nothing.
     */
    private static class TooltipCallback implements Tooltip.Callback {

        Tooltip.Builder builder;
        Context context;

        public TooltipCallback(Context context) {
            this.context = context;
        }

        public void setBuilder(Tooltip.Builder builder) {
            this.builder = builder;
        }

        @Override
        public void onTooltipClose(Tooltip.TooltipView e, boolean fromUser, boolean containsTouch) {
            // A callback without a builder does nothing on close.
            if (builder != null) {
                Tooltip.make(
                        this.context,
                        this.builder.build()
                ).show();
            }
        }

        @Override
        public void onTooltipFailed(Tooltip.TooltipView e) {

        }

        @Override
        public void onTooltipShown(Tooltip.TooltipView e) {

        }

        @Override
        public void onTooltipHidden(Tooltip.TooltipView e) {
        }
    }

}
