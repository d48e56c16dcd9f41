/*
 * Replaces a ScrollPane's wheel scrolling with eased motion. A scroll event filter moves a target
 * vvalue, and an AnimationTimer moves the current value 18% of the remaining gap toward it each
 * frame, snapping and stopping once the gap is below 0.0004. The target, the current value and the
 * running flag live in one-element arrays shared by the filter, the timer and a vvalue listener.
 * The listener keeps them in step with scrollbar drags while no animation is running.
 */
package pl.tellanex.ui;

import javafx.animation.AnimationTimer;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.ScrollEvent;

/**
 * Płynne przewijanie (Smooth-Scrolling) dla ScrollPane w launcherze.
 */
public final class SmoothScroll {

    private SmoothScroll() {}

    public static void install(ScrollPane sp) {
        if (sp == null) return;

        // One-element arrays let the lambdas and the timer change values they capture, which must
        // be effectively final.
        double[] targetV = {sp.getVvalue()};
        double[] currentV = {sp.getVvalue()};
        boolean[] isRunning = {false};

        AnimationTimer timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                double diff = targetV[0] - currentV[0];
                // Near the target the value snaps exactly onto it and the timer stops, so frames
                // are not spent on invisible steps.
                if (Math.abs(diff) < 0.0004) {
                    currentV[0] = targetV[0];
                    sp.setVvalue(currentV[0]);
                    stop();
                    isRunning[0] = false;
                    return;
                }
                // Wygładzanie: co klatkę przesuwamy się o 18% pozostałej odległości
                currentV[0] += diff * 0.18;
                sp.setVvalue(currentV[0]);
            }
        };

        // An event filter runs before the pane's own scroll handling, so consuming the event there
        // keeps the default jump from also happening.
        sp.addEventFilter(ScrollEvent.SCROLL, event -> {
            double dy = event.getDeltaY();
            if (dy == 0) return;

            // Wyłączamy natywny scroll JavaFX
            event.consume();

            // Szacowana długość całej zawartości komponentu
            double contentHeight = sp.getContent() != null ? sp.getContent().getBoundsInLocal().getHeight() : 1000.0;
            double viewportHeight = sp.getViewportBounds().getHeight();
            // The floor of 10 keeps the divisor positive when the content fits in the viewport;
            // with 1500 px of content and a 500 px viewport the distance is 1000, and a delta of
            // 40 moves the target by 0.096.
            double scrollableDist = Math.max(10.0, contentHeight - viewportHeight);

            // Przesunięcie kółkiem myszki przeliczone na zakres vvalue (0..1)
            double delta = (dy * 2.4) / scrollableDist;

            // When idle, both values restart from the pane's actual position, so an earlier drag
            // is not undone.
            if (!isRunning[0]) {
                currentV[0] = sp.getVvalue();
                targetV[0] = currentV[0];
            }

            // Subtracting means a positive delta moves toward the top; the result is clamped to
            // the 0..1 range of vvalue.
            targetV[0] = Math.max(0.0, Math.min(1.0, targetV[0] - delta));

            if (!isRunning[0]) {
                isRunning[0] = true;
                timer.start();
            }
        });

        // Jeśli user ręcznie przewinie suwakiem (scrollbar/drag), zaktualizuj pozycję
        sp.vvalueProperty().addListener((obs, oldV, newV) -> {
            // The timer's own setVvalue calls also reach this listener, and the flag keeps them
            // from overwriting the target mid-animation.
            if (!isRunning[0]) {
                targetV[0] = newV.doubleValue();
                currentV[0] = newV.doubleValue();
            }
        });
    }
}
