/*
 * Connects the MIDlet lifecycle to GameScreen. The first start stores this MIDlet and requests
 * state 1, later starts request state 3, a pause requests state 2, and destroy stops the loop.
 */
package mobile;

import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    protected void startApp()
    {
        if ( GameScreen.midlet == null )
        {
            GameScreen.midlet = this;
            GameScreen.changeState( 1 );
            return;
        }

        // the application was already started, so this is a resume
        GameScreen.changeState( 3 );
    }

    protected void pauseApp()
    {
        GameScreen.changeState( 2 );
        notifyPaused();
    }

    protected void destroyApp( boolean unconditional )
    {
        GameScreen.stopLoop();
    }
}
