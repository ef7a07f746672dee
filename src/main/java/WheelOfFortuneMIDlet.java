import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class WheelOfFortuneMIDlet extends MIDlet {
    private GameScreen canvas;

    public void startApp() {
        // The screen is created only on the first start; later resumes reuse it so game state
        // survives a pause.
        if (canvas == null) {
            canvas = new WordGameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            canvas.showNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        canvas.quit(3);
    }

    public void pauseApp() {
        canvas.hideNotify();
        System.out.println("PauseAPP");
        GameScreen.soundPlayer.stopPlayback();
    }
}
