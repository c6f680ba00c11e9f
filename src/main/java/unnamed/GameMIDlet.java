/*
 * Entry point of the application: the first startApp builds a GameScreen and starts its thread,
 * and later calls after a pause only show the canvas again, which becomes full-screen and current.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

    static GameCanvas gameCanvas;
    public static int startCount = 0;

    public void startApp() {
        // startCount separates the first launch from a resume.
        if (startCount == 0) {
            new GameScreen(this, 0).startThread();//startApp由显示开场动画转移
            startCount++;
        } else {
            showCanvas();//由暂停转移
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void createCanvas() {
        gameCanvas = new GameCanvas(this);
    }

    public void showCanvas() {
        gameCanvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void reinitCanvas() {//重新初始化
        createCanvas();
    }

    public void resumeCanvas() {//显示之前保持不变的画布
        showCanvas();
    }
}
