package com.gallania.googleapi;

import com.dradenia.converter.IProgressUpdate;
import com.gallania.viewer.excel.ExcelViewerApplication;

/**
 * Implementations are used in two steps: setApp and setProgress must both be called before
 * process(), since PDFConvertionController rejects a null value for either.
 */
public interface IController {

    /**
     * Lancement du traitement.
     * @throws Exception exception si un probleme se produit.
     */
    void process() throws Exception;

    /**
     * Permet de lire le programme ayant ete initialise.
     * @return l'application en cours.
     */
    ExcelViewerApplication getApp();

    /**
     * Permet de positionner une application.
     * @param p_app l'application.
     */
    void setApp(ExcelViewerApplication p_app);

    /**
     * Permet de lire le callback.
     * @return le callback definit.
     */
    IProgressUpdate getProgress();

    /**
     * Permet de positionner un "callback".
     * @param p_progress le "callback".
     */
    void setProgress(IProgressUpdate p_progress);

}
