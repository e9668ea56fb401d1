package com.belsaro.mdc.android.model.eventbus;

/**
 * Rappresenta il payload dell'evento relativo a un singolo script.
 */
public class ScriptEvent {

    /** Contiene l'ID dello script */
    private int jsmEventID;


    /**
     * Costruttore principale
     *
     * @param jsmEventID ID intero dello script
     */
    public ScriptEvent(int jsmEventID) {
        // There is no setter, so the ID stays fixed after construction.
        this.jsmEventID = jsmEventID;
    }


    /**
     * Restituisce l'ID intero dello script che ha generato l'evento.
     */
    public int getJsmEventID() {
        return jsmEventID;
    }
}
