/*
 * Derives two accent colours and a blurred backdrop from a small ARGB thumbnail. process
 * premultiplies each pixel by its alpha and, from pixels with enough alpha, builds a 4096-bin
 * colour histogram weighted toward pixels whose channels spread widely. The heaviest bin's mean
 * becomes the primary colour and the best-scoring distant bin the secondary. The premultiplied
 * image then goes through two rounds of horizontal and vertical 7-tap box blur; binColor, clamp
 * and color are shared helpers and nothing is kept between calls.
 */
package com.lanrovex.trackdrop.ui;

/** Deterministic, self-contained colour/blur processing for ambient album-art backgrounds. */
public final class AmbientArtworkProcessor {
    private AmbientArtworkProcessor() {}

    /**
     * Both colours are opaque ARGB; blurred is row-major with width*height entries.
     */
    public static final class Result {
        public final int primary;
        public final int secondary;
        public final int[] blurred;

        Result(int primary, int secondary, int[] blurred) {
            this.primary = primary;
            this.secondary = secondary;
            this.blurred = blurred;
        }
    }

    public static Result process(int[] pixels, int width, int height) {
        // Each side must be 1 to 256 and the array must match exactly, so at most 65536 pixels.
        if (width <= 0 || height <= 0 || width > 256 || height > 256
                || pixels.length != width * height) {
            throw new IllegalArgumentException("Expected a bounded artwork thumbnail");
        }
        int[] premultiplied = new int[pixels.length];
        long[] bins = new long[4096];
        long[] rs = new long[4096], gs = new long[4096], bs = new long[4096];
        long opaque = 0, ar = 0, ag = 0, ab = 0;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i], a = pixel >>> 24;
            int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
            // Alpha is forced opaque after scaling, so a fully transparent pixel becomes black in
            // the blur input; alpha 128 with red 200 gives 200*128/255 = 100.
            premultiplied[i] = 0xff000000 | r * a / 255 << 16 | g * a / 255 << 8 | b * a / 255;
            if (a < 128) continue;
            opaque++; ar += r; ag += g; ab += b;
            int high = Math.max(r, Math.max(g, b)), low = Math.min(r, Math.min(g, b));
            // Near-black and near-white pixels still count in the average fallback but not in the
            // histogram.
            if (high < 28 || low > 235) continue;
            // Equal channels weigh 1 and a full 255 spread weighs 1+765/64 = 12; (200,100,40)
            // spreads 160, 480/64 = 7, weight 8, bin (12<<8)|(6<<4)|2 = 3170.
            int weight = 1 + (high - low) * 3 / 64;
            int bin = (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4);
            bins[bin] += weight;
            rs[bin] += (long) r * weight;
            gs[bin] += (long) g * weight;
            bs[bin] += (long) b * weight;
        }
        // Returns null when no pixel has alpha of 128 or more.
        if (opaque == 0) return null;
        int bestBin = -1;
        for (int i = 0; i < bins.length; i++)
            if (bins[i] > 0 && (bestBin < 0 || bins[i] > bins[bestBin])) bestBin = i;
        int primary = bestBin < 0
                ? color((int) (ar / opaque), (int) (ag / opaque), (int) (ab / opaque))
                : binColor(bestBin, bins, rs, gs, bs);
        int secondary = primary;
        long bestScore = 0;
        for (int i = 0; i < bins.length; i++) {
            if (bins[i] <= 0) continue;
            int candidate = binColor(i, bins, rs, gs, bs);
            int distance = Math.abs(((candidate >> 16) & 0xff) - ((primary >> 16) & 0xff))
                    + Math.abs(((candidate >> 8) & 0xff) - ((primary >> 8) & 0xff))
                    + Math.abs((candidate & 0xff) - (primary & 0xff));
            long score = bins[i] * distance;
            // A candidate must differ by more than 80 in summed channel distance; (40,60,200)
            // against (200,100,40) gives 360. If none qualifies, secondary stays equal to primary.
            if (distance > 80 && score > bestScore) { secondary = candidate; bestScore = score; }
        }
        int[] blurred = premultiplied;
        for (int pass = 0; pass < 2; pass++)
            blurred = blur(blur(blurred, width, height, true), width, height, false);
        return new Result(primary, secondary, blurred);
    }

    private static int binColor(int bin, long[] bins, long[] rs, long[] gs, long[] bs) {
        long weight = bins[bin];
        return color((int) (rs[bin] / weight), (int) (gs[bin] / weight), (int) (bs[bin] / weight));
    }
    private static int clamp(int index, int max) { return Math.max(0, Math.min(max - 1, index)); }

    private static int[] blur(int[] input, int width, int height, boolean horizontal) {
        int[] out = new int[input.length];
        int lines = horizontal ? height : width, length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            int r = 0, g = 0, b = 0;
            // The window starts centred on position 0; clamped indices repeat the edge pixel, so
            // for length 5 it reads indices 0,0,0,0,1,2,3.
            for (int sample = -3; sample <= 3; sample++) {
                int index = clamp(sample, length);
                int pixel = input[horizontal ? line * width + index : index * width + line];
                r += (pixel >> 16) & 0xff; g += (pixel >> 8) & 0xff; b += pixel & 0xff;
            }
            for (int position = 0; position < length; position++) {
                out[horizontal ? line * width + position : position * width + line] =
                        color(r / 7, g / 7, b / 7);
                // Slides the running sums one step: drop position-3 and add position+4, both
                // clamped to the line ends.
                int leave = clamp(position - 3, length), enter = clamp(position + 4, length);
                int old = input[horizontal ? line * width + leave : leave * width + line];
                int fresh = input[horizontal ? line * width + enter : enter * width + line];
                r += ((fresh >> 16) & 0xff) - ((old >> 16) & 0xff);
                g += ((fresh >> 8) & 0xff) - ((old >> 8) & 0xff);
                b += (fresh & 0xff) - (old & 0xff);
            }
        }
        return out;
    }
    private static int color(int r, int g, int b) { return 0xff000000 | r << 16 | g << 8 | b; }
}
