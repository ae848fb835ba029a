package service;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class ServiceRedis {

    /**
     * Tells the back office which machine this systembridge runs on: HSET
     * systembridge:&lt;id_config_systembridge&gt; on the Redis of the settings.
     */
    public void enviar_systembridge_info() throws Exception {
        Map<String, String> info = new HashMap<>();
        // The hostname command answers on Windows and Linux alike, without a name lookup.
        info.put("hostname", new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim());
        info.put("sistema_operacional", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        info.put("data_hora", ServiceUtil.getCurrentDateTime());
        try (Jedis jedis = new Jedis(ServiceUtil.get_configuracao("redis.host"), Integer.parseInt(ServiceUtil.get_configuracao("redis.port")))) {
            jedis.hset("systembridge:" + ServiceUtil.get_configuracao("id_config_systembridge"), info);
        }
    }
}
