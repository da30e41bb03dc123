import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the platform starts: it creates the game once, on the first startApp.
 */
public final class AppHolder extends MIDlet
{
    private boolean started;

    protected final void startApp()
    {
        // startApp runs again after every resume; the game is created only on the first.
        if (!started)
        {
            started = true;
            new GameUtils(this);
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
