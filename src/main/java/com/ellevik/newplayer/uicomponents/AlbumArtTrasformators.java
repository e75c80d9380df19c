package com.ellevik.newplayer.uicomponents;

import android.support.v4.view.ViewPager.PageTransformer;
import android.view.View;

public final class AlbumArtTrasformators {

    public static final int DEPTH = 1;
    public static final int FLOW = 2;
    public static final int SLIDE_OVER = 3;
    public static final int ZOOM = 4;
    public static final int CUBE = 5;
    public static final int FLIP = 6;
    public static final int BAYAN = 7;
    public static final int PARALLAX = 8;

    /**
     * Any type outside 1..8 falls back to DummyTransformer, which leaves pages untouched. Each
     * call returns a new instance.
     */
    public static PageTransformer getTransformer(int type) {
        PageTransformer trasformer;
        switch (type) {
            case DEPTH:
                trasformer = new DepthTransformer();
                break;
            case FLOW:
                trasformer = new FlowTransformer();
                break;
            case SLIDE_OVER:
                trasformer = new SlideOverTransformer();
                break;
            case ZOOM:
                trasformer = new ZoomTransformer();
                break;
            case CUBE:
                trasformer = new CubeTransformer();
                break;
            case FLIP:
                trasformer = new FlipTransformer();
                break;
            case BAYAN:
                trasformer = new BayanTransformer();
                break;
            case PARALLAX:
                trasformer = new ParallaxTransformer();
                break;
            default:
                trasformer = new DummyTransformer();
        }
        return trasformer;
    }

    /**
     * Accordion effect: a page is squeezed toward its outer edge while its translation cancels the
     * scroll, so it stays in place.
     */
    private static final class BayanTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // Pages outside [-1, 1] are reset because page views are reused and would otherwise
            // keep the last transform.
            if (position < -1 || position > 1) {
                view.setScaleX(1);
                view.setTranslationX(0);
                view.setPivotX(0);
            } else {
                view.setPivotX(position < 0 ? 0 : view.getWidth());
                // Scale shrinks linearly with distance from centre, e.g. position -0.25 gives
                // scaleX 0.75 pivoted on the left edge.
                view.setScaleX(position < 0 ? 1f + position : 1f - position);
                view.setTranslationX(-view.getWidth() * position);
            }
        }
    }

    private static final class CubeTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position < -1 || position > 1) {
                view.setRotationY(0);
                view.setPivotX(0);
                view.setPivotY(0);
            } else {
                // Each page rotates about the edge it shares with the centre page, e.g. position
                // -0.5 rotates -45 degrees about its right edge.
                view.setPivotX(position < 0 ? view.getWidth() : 0);
                view.setPivotY(view.getHeight() * 0.5f);
                view.setRotationY(90f * position);
            }
        }

    }

    private static final class DepthTransformer implements PageTransformer {

        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            // Only pages to the right, in (0, 1], are transformed. The outgoing page on the left
            // scrolls normally.
            if (position > 1 || position <= 0) {
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else {
                view.setAlpha(1 - position);
                // This cancels the scroll, so the incoming page seems to rise from behind. At 0.5
                // the scale is 0.75 + 0.25 * 0.5 = 0.875.
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }

        }

    }

    private static final class DummyTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
        }

    }

    private static final class FlipTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position < -1 || position > 1) {
                view.setRotationY(0);
                view.setTranslationX(0);
                view.setPivotX(0);
                view.setPivotY(0);
            } else {
                float rotation = 180f * position;
                // Past 90 degrees (|position| > 0.5) the page is hidden so its mirrored back never
                // shows.
                view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
                view.setPivotX(view.getWidth() * 0.5f);
                view.setPivotY(view.getHeight() * 0.5f);
                view.setRotationY(rotation);
                view.setTranslationX(-view.getWidth() * position);
            }
        }
    }

    private static final class FlowTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position < -1 || position > 1) {
                view.setRotationY(0 );
            } else {
                view.setRotationY(-45 * position);
            }
        }

    }

    private static final class ParallaxTransformer implements PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            if (position < -1 || position > 1) {
                view.setTranslationX(0);
            } else {
                // Only the page left of centre is offset. At -1 it is shifted 0.7 widths, so it
                // trails the scroll at 30% speed.
                view.setTranslationX(position > 0 ? 0 : -(view.getWidth() * position * 0.7f));
            }
        }
    };

    private static final class SlideOverTransformer implements PageTransformer {

        private static final float MIN_ALPHA_SLIDE = 0.35f;
        private static final float SCALE_FACTOR_SLIDE = 0.85f;

        @Override
        public void transformPage(View page, float position) {
            float scaleFactor = 1;
            float translation = 0;
            float alphaFactor = 1;
            // Open interval: pages exactly at -1 or 0 keep scale 1, alpha 1 and no translation. At
            // -0.5 the scale is 0.925 and alpha 0.5.
            if (position < 0 && position > -1) {
                scaleFactor = SCALE_FACTOR_SLIDE + (1 - SCALE_FACTOR_SLIDE)
                        * (Math.abs(Math.abs(position) - 1));
                alphaFactor = Math.max(MIN_ALPHA_SLIDE, 1 - Math.abs(position));
                int pageWidth = page.getWidth();
                translation = position * -pageWidth;
                if (translation <= -pageWidth) {
                    translation = 0;
                }
            }
            page.setAlpha(alphaFactor);
            page.setTranslationX(translation);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }

    }

    private static final class ZoomTransformer implements PageTransformer {

        private static final float MIN_SCALE_ZOOM = 0.85f;
        private static final float MIN_ALPHA_ZOOM = 0.5f;

        @Override
        public void transformPage(View page, float position) {
            float scaleFactor = 1;
            float translation = 0;
            float alphaFactor = 1;
            if (position >= -1 && position <= 1) {
                // Scale is floored at 0.85, reached by |position| 0.15. Alpha maps scale 0.85..1
                // to 0.5..1, e.g. position 0.1 gives scale 0.9 and alpha about 0.67.
                scaleFactor = Math.max(MIN_SCALE_ZOOM, 1 - Math.abs(position));
                alphaFactor = MIN_ALPHA_ZOOM + (scaleFactor - MIN_SCALE_ZOOM)
                        / (1 - MIN_SCALE_ZOOM) * (1 - MIN_ALPHA_ZOOM);
                float vMargin = page.getHeight() * (1 - scaleFactor) / 2;
                float hMargin = page.getWidth() * (1 - scaleFactor) / 2;
                // Moves the shrunken page back toward the centre by its horizontal margin less
                // half the vertical one.
                if (position < 0) {
                    translation = (hMargin - vMargin / 2);
                } else {
                    translation = (-hMargin + vMargin / 2);
                }
            }
            page.setAlpha(alphaFactor);
            page.setTranslationX(translation);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }

    }

}
