/*
 * Runs a launch-based trial check on the first start, then shows one canvas built in the
 * constructor; exitApp clears the display before notifying the platform.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {
    private MountainCanvas mainScreen;
    private boolean firstShow = true;
    /**
     * Static, so the trial check runs only on the first startApp per class load, and later resumes
     * skip it.
     */
    private static boolean isMasTrialStarted = false;

    public Main() {
        mainScreen = new MountainCanvas(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        if(!isMasTrialStarted) {
            // A true result ends startApp without setting any screen or marking the check done.
            if(TrialOnLaunches.expirationOnLaunches(this)){
                return;
            }
            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        showMainScreen();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void showMainScreen() {
        Display.getDisplay(this).setCurrent(mainScreen);
        if (firstShow) {
            firstShow = false;
        }
    }
}
