/*
 * Lazily creates one shared AuthFlowManager, reached through getInstance, which carries an
 * ActivityHolder listener and an int state that each new instance starts at 1.
 */
package login.ui;

public final class AuthFlowManager
{
    public ActivityHolder listener;
    public static AuthFlowManager instance;
    public int state;

    public AuthFlowManager() {
        this.state = 1;
    }

    public static AuthFlowManager getInstance() {
        if (AuthFlowManager.instance == null) {
            // The null check is repeated under the class lock so that two threads which both saw
            // null do not each create an instance.
            synchronized (AuthFlowManager.class) {
                if (AuthFlowManager.instance == null) {
                    AuthFlowManager.instance = new AuthFlowManager();
                }
            }
        }
        return AuthFlowManager.instance;
    }
}
