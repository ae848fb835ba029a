package model;

/**
 * Which listeners are attached and which TEF flags are on, kept by SocketIOv051.
 */
public class SocketEvent {

    public boolean event_autenticado = false;
    public boolean event_tef_stone = false;
    public boolean event_tef_getcard = false;
}
