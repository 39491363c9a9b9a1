/*
 * Stores the result of the server list request in static SampService fields. A 200 response with a
 * body sets serverList and serversLoaded. Every other outcome writes an empty string as the server
 * list through writeServersList and sets serversError to a message naming the cause.
 */
package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ServerList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback that stores the loaded server list or an error message.
 */
public class ServerListCallback implements Callback<ServerList> {
    public final SampService service;

    public ServerListCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Call<ServerList> call, Response<ServerList> response) {
        if (!response.isSuccessful()) {
            SampService.serversError = "Неудачный запрос к серверу";
            SampService.writeServersList(service, service.preferences, "");
            return;
        }
        // Reached only for successful codes other than 200: a 204 gives the message with 204
        // appended, while codes such as 404 take the branch above.
        if (response.raw().code() != 200) {
            SampService.serversError = "Сервер вернул " + response.raw().code();
            SampService.writeServersList(service, service.preferences, "");
            return;
        }
        ServerList sl = response.body();
        if (sl == null) {
            SampService.serversError = "Нет данных для загрузки c сервера";
            SampService.writeServersList(service, service.preferences, "");
        } else {
            SampService.serverList = sl;
            SampService.serversLoaded = true;
        }
    }

    @Override
    public void onFailure(Call<ServerList> call, Throwable t) {
        SampService.writeServersList(service, service.preferences, "");
        // The empty list is written first, then the message depends on whether a network is
        // connected.
        if (!service.isNetworkAvailable()) {
            SampService.serversError = "Включите Интернет!";
            return;
        }
        SampService.serversError = "Ошибка при запросе списка серверов";
    }
}
