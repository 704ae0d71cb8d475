/*
 * Slides the owner's video surface out of view, then blanks it. Each run shifts the surface one
 * step along the sign of its top offset and reposts itself after 30 ms. Once another step would
 * reach the surface height, it paints the surface black, restores the default layout and sets the
 * hidden flag.
 */
package com.quariro.android.cellplayer;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

class HideViewTask implements Runnable {
    final VideoViewHolder host;
    HideViewTask(VideoViewHolder holder) {
        host = holder;
    }
    
    @Override
    public void run() {
        if (host.owner.panel.hidden) {
            host.owner.panel.surface.setLayoutParams(host.owner.defaultParams);
        } else {
            int top = host.owner.panel.surface.getTop();
            // For example, with height 480, step 40 and top 0, eleven moves reach top -440, where
            // 440 plus 40 is no longer below 480.
            if (Math.abs(top) + host.owner.step < host.owner.panel.surface.getHeight()) {
                host.owner.panel.surface.offsetTopAndBottom(top > 0 ? host.owner.step : -host.owner.step);
                host.owner.panel.surface.postDelayed(this, 30);
            } else {
                Log.i("VIDView", "hide");
                SurfaceHolder holder = host.owner.panel.surface.getHolder();
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawRGB(0, 0, 0);
                    holder.unlockCanvasAndPost(canvas);
                }
                host.owner.panel.surface.setLayoutParams(host.owner.defaultParams);
                host.owner.panel.hidden = true;
            }
        }
    }
}
