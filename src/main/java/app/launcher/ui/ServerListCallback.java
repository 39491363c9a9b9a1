package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ServerList;

/**
 * Callback that stores the loaded server list or an error message.
 */
public class ServerListCallback implements g.d_2<ServerList> {
    public final SampService service;

    public ServerListCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void a(g.b_2<ServerList> call, g.c0<ServerList> response) {
        // Every error path saves an empty list and sets serversError. serversLoaded is set only on
        // success.
        if (!response.a()) {
            SampService.serversError = "Неудачный запрос к серверу";
            SampService.saveServersListFor(service, service.preferences, "");
            return;
        }
        if (response.a.d != 200) {
            SampService.serversError = "Сервер вернул " + response.a.d;
            SampService.saveServersListFor(service, service.preferences, "");
            return;
        }
        ServerList sl = response.b;
        // A 200 response with no body counts as an error.
        if (sl == null) {
            SampService.serversError = "Нет данных для загрузки c сервера";
            SampService.saveServersListFor(service, service.preferences, "");
        } else {
            // On success, serversError is left as it was.
            SampService.serverList = sl;
            SampService.serversLoaded = true;
        }
    }

    @Override
    public void a(g.b_2<ServerList> call, Throwable t) {
        // The empty list is saved before the connectivity check, so it is stored in both cases.
        SampService.saveServersListFor(service, service.preferences, "");
        if (!service.isNetworkAvailable()) {
            SampService.serversError = "Включите Интернет!";
            return;
        }
        SampService.serversError = "Ошибка при запросе списка серверов";
    }
}
