package sdk.chat;

/**
 * Runs a script again once JsBridge has waited for the chat page to load.
 */
public final class ScriptRunnable implements Runnable {
    public final String script;

    public ScriptRunnable(String script) {
        this.script = script;
    }

    @Override
    public void run() {
        JsBridge.runScript(script);
    }
}
