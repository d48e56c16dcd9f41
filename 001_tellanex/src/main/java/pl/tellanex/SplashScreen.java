/*
 * Shows a borderless, rounded splash window with a drifting-particle canvas, a tinted pulsing logo
 * and an eased progress bar while caller-supplied startup work runs on a background thread. The
 * constructor builds the scene graph and starts the intro fade and the progress timer; show() then
 * starts the particle timer, displays the window and hands the work a status callback. Status
 * strings may carry a fraction prefix that moves the shared target progress, which the progress
 * timer chases on the FX thread. finish() fills the bar, waits out a minimum display time, fades
 * out, stops the timers and pulse, closes the stage and runs the completion callback.
 */
package pl.tellanex;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import pl.tellanex.ui.UiLanguage;

public class SplashScreen {
    private final String language;

    /**
     * Window is 500 by 300 pixels; the canvas, particle bounds and layout all use these sizes.
     */
    private static final int W = 500, H = 300, PARTICLE_COUNT = 50;

    private final Stage stage;
    private final String accentHex;
    private final StackPane root;
    private final Canvas canvas;
    private final Text statusText;
    private final javafx.scene.shape.Rectangle progressBar;
    private final javafx.scene.shape.Rectangle progressTrack;
    private AnimationTimer particleTimer, progressTimer;
    private ScaleTransition pulse;

    /**
     * Particles and the random source are shared by construction and by every frame of the
     * particle timer.
     */
    private final List<Particle> particles = new ArrayList<>();
    private final Random rng = new Random();
    /**
     * Written from any thread by setProgress and read by the progress timer on the FX thread,
     * hence volatile; every writer clamps it to 0..1.
     */
    private volatile double targetProgress = 0;
    /**
     * Eased value actually drawn; changed only inside the progress timer.
     */
    private double currentProgress = 0;

    private static class Particle {
        double x, y, vx, vy, size, opacity, opacityDelta;
        Particle(double w, double h, Random r) {
            reset(w,h,r,true);
        }
        /**
         * When rh is true the particle is placed anywhere in the area (the initial fill);
         * otherwise it respawns 4 pixels below the bottom edge and drifts in from below.
         * Horizontal speed falls in -0.075..0.075 and vertical speed is always upward, 0.05..0.23
         * pixels per frame.
         */
        void reset(double w, double h, Random r, boolean rh) {
            x=r.nextDouble()*w;
            y=rh?r.nextDouble()*h:h+4;
            vx=(r.nextDouble()-0.5)*0.15;
            vy=-(0.05+r.nextDouble()*0.18);
            size=1.0+r.nextDouble()*2.2;
            opacity=0.15+r.nextDouble()*0.55;
            opacityDelta=(r.nextDouble()-0.5)*0.005;
        }
        void update(double w, double h, Random r) {
            x+=vx;
            y+=vy;
            opacity+=opacityDelta;
            // Reversing the delta once opacity leaves 0.08..0.75 makes it oscillate; the check
            // runs after the step, so it can overshoot by one delta.
            if(opacity>0.75||opacity<0.08) opacityDelta=-opacityDelta;
            // Leaving the top or either side by more than 4 pixels respawns the particle at the
            // bottom.
            if(y<-4||x<-4||x>w+4) reset(w,h,r,false);
        }
    }

    public SplashScreen(String accentHex) {
        this(accentHex, "pl");
    }
    /**
     * A null language falls back to "pl" and a null accent to a default purple; the accent drives
     * the logo tint, bar fill, bar glow and particles.
     */
    public SplashScreen(String accentHex, String language) {
        pl.tellanex.ui.UiFonts.load();
        this.language=language==null?"pl":language;
        this.accentHex=accentHex!=null?accentHex:"#a855f7";
        for(int i=0;i<PARTICLE_COUNT;i++) particles.add(new Particle(W,H,rng));

        stage=new Stage(StageStyle.TRANSPARENT);
        stage.setResizable(false);

        canvas=new Canvas(W,H);

        ImageView logoIv=new ImageView();
        // The untinted logo is set first so something shows even if tinting fails; a missing
        // resource or decode error leaves the view empty.
        try (InputStream s = SplashScreen.class.getResourceAsStream("/pl/tellanex/logo.png")) {
            if(s!=null) logoIv.setImage(new Image(s));
        } catch(Exception ignored){}
        logoIv.setFitWidth(80);
        logoIv.setFitHeight(80);
        logoIv.setPreserveRatio(true);
        logoIv.setSmooth(true);
        applyTint(logoIv, this.accentHex);
        // Elements start invisible and are faded in by the intro timeline.
        logoIv.setOpacity(0);

        // Breathing scale between 0.94 and 1.06, reversing every 2.2 s; started only when the
        // intro ends.
        pulse=new ScaleTransition(Duration.seconds(2.2),logoIv);
        pulse.setFromX(0.94);
        pulse.setToX(1.06);
        pulse.setFromY(0.94);
        pulse.setToY(1.06);
        pulse.setCycleCount(Timeline.INDEFINITE);
        pulse.setAutoReverse(true);
        pulse.setInterpolator(Interpolator.EASE_BOTH);

        Text title=new Text("LumaClient");
        title.setFont(pl.tellanex.ui.UiFonts.bold(26));
        title.setFill(Color.web("#f4f4f5"));
        title.setOpacity(0);

        Text version=new Text("v5.0.0");
        version.setFont(pl.tellanex.ui.UiFonts.regular(11));
        version.setFill(Color.web("#52525b"));
        version.setOpacity(0);

        VBox centerBlock=new VBox(6,logoIv,title,version);
        centerBlock.setAlignment(Pos.CENTER);
        centerBlock.setMaxWidth(W);
        // Offsets inside the centred StackPane: the logo block sits 24 pixels above centre and the
        // status and progress block 100 pixels below.
        centerBlock.setTranslateY(-24);

        progressTrack=new javafx.scene.shape.Rectangle(360,5);
        progressTrack.setArcWidth(5);
        progressTrack.setArcHeight(5);
        progressTrack.setFill(Color.web("#1c1c21"));
        progressTrack.setOpacity(0);

        // Starts at zero width; the progress timer sets its width to the fraction times the
        // 360-pixel track.
        progressBar=new javafx.scene.shape.Rectangle(0,5);
        progressBar.setArcWidth(5);
        progressBar.setArcHeight(5);
        progressBar.setFill(Color.web(this.accentHex));
        progressBar.setStyle("-fx-effect:dropshadow(gaussian,"+this.accentHex+",8,0.5,0,0);");
        progressBar.setOpacity(0);

        StackPane progressPane=new StackPane(progressTrack,progressBar);
        progressPane.setMaxWidth(360);
        StackPane.setAlignment(progressTrack, Pos.CENTER_LEFT);
        StackPane.setAlignment(progressBar, Pos.CENTER_LEFT);

        statusText=new Text(UiLanguage.text("Uruchamianie...", this.language));
        statusText.setFont(pl.tellanex.ui.UiFonts.regular(10));
        statusText.setFill(Color.web("#71717a"));
        statusText.setOpacity(0);

        VBox bottomBlock=new VBox(5,statusText,progressPane);
        bottomBlock.setAlignment(Pos.CENTER);
        bottomBlock.setMaxWidth(W);
        bottomBlock.setTranslateY(100);

        root=new StackPane(canvas,centerBlock,bottomBlock);
        root.setPrefSize(W,H);
        root.setStyle("-fx-background-color:#0a0a0c;");

        // The rounded clip together with the transparent stage and scene fills lets the desktop
        // show through the corners.
        javafx.scene.shape.Rectangle clip=new javafx.scene.shape.Rectangle(W,H);
        clip.setArcWidth(32);
        clip.setArcHeight(32);
        root.setClip(clip);

        DropShadow shadow=new DropShadow(24,Color.color(0,0,0,0.7));
        shadow.setSpread(0.1);
        root.setEffect(shadow);

        // Each key frame finishes its ease-out fade 100 to 180 ms from the start, so everything is
        // visible within 180 ms.
        Timeline intro=new Timeline(
            kf(100,logoIv.opacityProperty(),1),
            kf(150,title.opacityProperty(),1),
            kf(180,version.opacityProperty(),1),
            kf(180,progressTrack.opacityProperty(),1),
            kf(180,progressBar.opacityProperty(),1),
            kf(180,statusText.opacityProperty(),1)
        );
        intro.setOnFinished(e->pulse.play());
        intro.play();

        progressTimer=new AnimationTimer() {
            @Override public void handle(long now) {
                // Moves 15% of the remaining gap each frame: from 0 toward 1 the bar goes to 0.15
                // (54 px), then 0.2775 (about 100 px), and so on, with no updates once within
                // 0.001.
                if(Math.abs(currentProgress-targetProgress)>0.001) {
                    currentProgress+=(targetProgress-currentProgress)*0.15;
                    progressBar.setWidth(Math.max(0, Math.min(360, currentProgress*360)));
                }
            }
        };
        progressTimer.start();

        Scene scene=new Scene(root, W, H);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.getScene().setFill(Color.TRANSPARENT);
    }

    /**
     * Recolours the logo with the accent: each pixel's alpha becomes its luminance times its
     * alpha, scaled by 1.1 and capped at 1. Opaque white gives 1, opaque mid grey (0.5) gives
     * 0.55, and anything under 0.02 becomes fully transparent. An invalid colour string throws and
     * a missing resource returns before the view is touched, leaving the plain logo.
     */
    private void applyTint(ImageView iv, String hexColor) {
        try (InputStream stream=SplashScreen.class.getResourceAsStream("/pl/tellanex/logo.png")) {
            Color ac=Color.web(hexColor);
            if(stream==null) return;
            javafx.scene.image.Image original=new javafx.scene.image.Image(stream);
            int W=(int)original.getWidth();
            int H=(int)original.getHeight();
            javafx.scene.image.PixelReader pr=original.getPixelReader();
            javafx.scene.image.WritableImage colored=new javafx.scene.image.WritableImage(W,H);
            javafx.scene.image.PixelWriter pw=colored.getPixelWriter();
            int  aR=(int)(ac.getRed()*255), aG=(int)(ac.getGreen()*255), aB=(int)(ac.getBlue()*255);
            for(int y=0;y<H;y++) {
                for(int x=0;x<W;x++) {
                    Color px=pr.getColor(x,y);
                    // luminance weighted by alpha decides the tinted pixel's opacity
                    double intensity=(px.getRed()*0.299+px.getGreen()*0.587+px.getBlue()*0.114)*px.getOpacity();
                    if(intensity<0.02) pw.setColor(x,y,Color.TRANSPARENT);
                    else pw.setColor(x,y,new Color(aR/255.0,aG/255.0,aB/255.0,Math.min(1,intensity*1.1)));
                }
            }
            iv.setImage(colored);
            // Glow in the accent colour around the tinted shape.
            DropShadow glow=new DropShadow(22,ac);
            glow.setSpread(0.25);
            iv.setEffect(glow);
        } catch(Exception ignored){}
    }

    /**
     * Builds a key frame that eases the property to val at ms milliseconds after the timeline
     * starts.
     */
    private KeyFrame kf(int ms, javafx.beans.value.WritableValue<Number> prop, double val) {
        return new KeyFrame(Duration.millis(ms),new KeyValue(prop,val,Interpolator.EASE_OUT));
    }

    /**
     * Moment the window was shown; finish uses it to keep the splash up for about half a second at
     * least.
     */
    private long showStartTime = 0;
    /**
     * Must run on the FX thread because it shows the stage. initTask runs on a daemon thread, so
     * it does not keep the JVM alive, and receives setStatus as its reporting callback.
     */
    public void show(Consumer<Consumer<String>> initTask) {
        showStartTime = System.currentTimeMillis();
        startParticles();
        stage.show();
        center();
        Thread w=new Thread(()->initTask.accept(this::setStatus),"Splash-Init");
        w.setDaemon(true);
        w.start();
    }

    /**
     * Accepts "fraction|text": "0.4|Loading" sets the target to 0.4 and shows "Loading". A prefix
     * that does not parse leaves the whole message, pipe included, as the text and the progress
     * unchanged. Translation and updates happen on the FX thread, so the worker may call this.
     */
    public void setStatus(String message) {
        if (message == null) return;
        double progress = -1;
        String text = message;
        if (message.contains("|")) {
            String[] parts = message.split("\\|", 2);
            try {
                progress = Double.parseDouble(parts[0]);
                text = parts[1];
            } catch (NumberFormatException ignored) {}
        }
        final String ft = text;
        final double fp = progress;
        
        Platform.runLater(() -> {
            statusText.setText(UiLanguage.text(ft, language));
            if (fp >= 0) {
                // Clamped, so "1.5|Done" fills the bar; negative prefixes are skipped by the check
                // above.
                targetProgress = Math.max(0, Math.min(1, fp));
            }
        });
    }

    /**
     * Unlike setStatus it writes the target directly on the calling thread, relying on the
     * volatile field.
     */
    public void setProgress(double p) {
        targetProgress = Math.max(0, Math.min(1, p));
    }

    /**
     * Forces the bar toward full, then waits until the splash has been up at least 500 ms, never
     * less than 50 ms: shown 120 ms ago gives a 380 ms wait, 900 ms ago gives 50 ms. A 200 ms fade
     * follows, after which the timers and pulse stop, the stage closes and onDone runs on the FX
     * thread.
     */
    public void finish(Runnable onDone) {
        Platform.runLater(() -> {
            targetProgress = 1.0;
            long elapsed = System.currentTimeMillis() - showStartTime;
            long remaining = Math.max(50, 500 - elapsed);
            Timeline wait = new Timeline(new KeyFrame(Duration.millis(remaining)));
            wait.setOnFinished(e -> {
                FadeTransition fade = new FadeTransition(Duration.millis(200), root);
                fade.setFromValue(1); fade.setToValue(0);
                fade.setInterpolator(Interpolator.EASE_IN);
                fade.setOnFinished(ev -> {
                    // The particle timer exists only once show has been called.
                    if(particleTimer!=null) particleTimer.stop();
                    progressTimer.stop();
                    pulse.stop();
                    stage.close();
                    if(onDone!=null) onDone.run();
                });
                fade.play();
            });
            wait.play();
        });
    }

    /**
     * Redraws the background glow and particles each frame; an unparsable accent falls back to the
     * default purple.
     */
    private void startParticles() {
        Color ac=safeColor(accentHex);
        particleTimer=new AnimationTimer() {
            private long last=0;
            @Override public void handle(long now) {
                // limit redraws to about 60 frames per second
                if(now-last<16_666_666L) return;
                last=now;
                GraphicsContext gc=canvas.getGraphicsContext2D();
                gc.clearRect(0,0,W,H);
                // now is in nanoseconds, so the glow radius swings between 135 and 185 pixels with
                // a period of about 11.3 s (2π × 1.8 s).
                double glowRadius=160+Math.sin(now/1_800_000_000d)*25;
                RadialGradient bg=new RadialGradient(0,0,250,135,glowRadius,false,
                    CycleMethod.NO_CYCLE,
                    new Stop(0,Color.color(ac.getRed(),ac.getGreen(),ac.getBlue(),0.07)),
                    new Stop(1,Color.TRANSPARENT));
                gc.setFill(bg);
                gc.fillRect(0,0,W,H);
                for(Particle p:particles) {
                    p.update(W,H,rng);
                    // Each particle is drawn at 65% of its own opacity.
                    gc.setFill(Color.color(ac.getRed(),ac.getGreen(),ac.getBlue(),p.opacity*0.65));
                    gc.fillOval(p.x-p.size/2,p.y-p.size/2,p.size,p.size);
                }
            }
        };
        particleTimer.start();
    }

    /**
     * Uses only the size of the visual bounds: on a 1920 by 1040 area the stage goes to (710,
     * 370).
     */
    private void center() {
        javafx.geometry.Rectangle2D s=javafx.stage.Screen.getPrimary().getVisualBounds();
        stage.setX((s.getWidth()-W)/2);
        stage.setY((s.getHeight()-H)/2);
    }

    /**
     * Returns the default purple when the string cannot be parsed.
     */
    private Color safeColor(String hex) {
        try {
            return Color.web(hex);
        } catch(Exception e) {
            return Color.web("#a855f7");
        }
    }
}
