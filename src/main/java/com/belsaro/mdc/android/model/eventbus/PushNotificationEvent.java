package com.belsaro.mdc.android.model.eventbus;

/**
 * Modella il payload della push notification inviata dal server.
 */
public class PushNotificationEvent {
    private String message;
    private boolean sync;
    private boolean playSound;
    private int idq;

    /**
     * Costruttore principale
     *
     * @param message    Messaggio da visualizzare nella notifica
     * @param idq        IDQ di un questionario, se presente
     * @param sync       Indica se e' stato specificato un comando di sincronizzazione dei dati
     * @param playSound  Specifica se riprodurre un suono personalizzato durante la visualizzazione della notifica
     */
    public PushNotificationEvent(String message, int idq, boolean sync, boolean playSound) {
        // The argument order is message, idq, sync, playSound, which differs from the field order.
        // sync and playSound are both booleans, so swapping them at a call site still compiles.
        this.idq = idq;
        this.message = message;
        this.sync = sync;
        this.playSound = playSound;
    }

    /**
     * IDQ del questionario, se presente
     */
    public int getIdq() {
        return idq;
    }

    /**
     * Messaggio da visualizzare nella notifica
     */
    public String getMessage() {
        return message;
    }

    /**
     * Indica se e' stato specificato un comando di sincronizzazione dei dati
     */
    public boolean isSync() {
        return sync;
    }

    /**
     * Indica se la notifica deve riprodurre un suono personalizzato
     */
    public boolean isPlaySound() {
        return playSound;
    }

    /**
     * message is quoted in the output, so a null message prints as 'null'.
     */
    @Override
    public String toString() {
        return "PushNotificationEvent{" +
                "idq=" + idq +
                ", message='" + message + '\'' +
                ", sync=" + sync +
                ", playSound=" + playSound +
                '}';
    }
}
