/*
 * Starts the program by building the one SocketIOv051 with both TEF services and with the token
 * and id_config_systembridge settings. It then turns on each TEF whose url setting exists, and
 * connects.
 */
package main;

import service.ServiceTefGetcard;
import service.ServiceTefStone;
import service.ServiceUtil;
import service.SocketIOv051;

public class Main {

    /**
     * ServicePool and ServiceTefStone emit through this field; it stays null until main assigns
     * it.
     */
    public static SocketIOv051 socketIO;

    /**
     * Connects to the back office with the settings' token; the program runs until it is stopped.
     */
    public static void main(String[] args) throws Exception {
        socketIO = new SocketIOv051()
                .setServiceTefStone(new ServiceTefStone())
                .setServiceTefGetcard(new ServiceTefGetcard())
                .set_token(ServiceUtil.get_configuracao("token"))
                .set_id_config_systembridge(ServiceUtil.get_configuracao("id_config_systembridge"));
        if (ServiceUtil.get_configuracao("tef_stone.url") != null) {
            socketIO.tef_stone_on();
        }
        if (ServiceUtil.get_configuracao("tef_getcard.url") != null) {
            socketIO.tef_getcard_on();
        }
        socketIO.conectar();
    }
}
