/*
 * A Runnable that sets the given text on the given log view when run, so the update can be handed
 * to whichever thread runs it.
 */
package kpn.soft.dev.kpntunnel.views;

public class UiUpdateTask implements Runnable {
    private final BrandLogView view;
    private final String text;

    public UiUpdateTask(BrandLogView logView, String updatedText) {
        view = logView;
        text = updatedText;
    }

    @Override
    public void run() {
        view.setText(text);
    }
}
