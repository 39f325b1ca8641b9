package it.drarivo.imageviewer.frames;

import app.viewer.BrowserEngine;
import app.viewer.Messages;
import app.viewer.UiUtils;

import com.teamdev.jxbrowser.engine.Engine;

import it.drarivo.imageviewer.widgets.WaitLayerUI;

import javax.swing.JOptionPane;

/*
 * Service class to handle the asynchronous JxBrowser's engine
 * initializer.
 */
class EnginePreparationListener implements BrowserEngine
{
    /**
     * Each callback reaches the wait layer and editor through this dialog.
     */
    final CreateEditSRDialog dialog;

    EnginePreparationListener(CreateEditSRDialog dialog)
    {
        this.dialog = dialog;
    }

    /*
     * Invoked when the browser engine is being
     * initialized: shows a wait layer on event thread.
     */
    @Override
    public void onEngineStarting()
    {
        // Engine callbacks may come from a worker thread, so all UI work is sent to the event
        // thread.
        UiUtils.runOnEventThread(new Runnable()
        {
            @Override
            public void run()
            {
                WaitLayerUI waitLayer = UiUtils.getWaitLayer(dialog);

                // The layer is null if the dialog was never wrapped; the wait indicator is then
                // skipped.
                if (waitLayer != null)
                    waitLayer.startWaiting();
            }
        }, false);
    }

    /*
     * Invoked when the browser engine initialization
     * fails: hides the wait layer on event thread and
     * displays an error.
     */
    @Override
    public void onEngineFailed()
    {
        UiUtils.runOnEventThread(new Runnable()
        {
            @Override
            public void run()
            {
                WaitLayerUI waitLayer = UiUtils.getWaitLayer(dialog);

                // The wait layer is cleared before the error box, so the dialog is not left
                // blocked.
                if (waitLayer != null)
                    waitLayer.stopWaiting();

                // Shows an error dialog.
                UiUtils.showInfoDialog(dialog,
                        Messages.getPrimaryLogger().getString("webBrowser.initFailed"),
                        Messages.getPrimaryLogger().getString("err.dlg.generic.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }, false);
    }

    /*
     * Invoked when the browser engine initialization
     * succeeded: hides the wait layer on event thread,
     * and creates the web browser editor.
     */
    @Override
    public void onEngineReady(Engine engine)
    {
        UiUtils.runOnEventThread(new Runnable()
        {
            @Override
            public void run()
            {
                WaitLayerUI waitLayer = UiUtils.getWaitLayer(dialog);

                if (waitLayer != null)
                    waitLayer.stopWaiting();

                // Creates the web browser editor.
                dialog.createWebBrowser();
            }
        }, false);
    }
}
