package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ServerPlayerList;

/**
 * Callback that stores the loaded player list, or an empty one on failure.
 */
public class ServerPlayerListCallback implements retrofit2.Callback<ServerPlayerList> {
    public ServerPlayerListCallback(SampService service) {}

    @Override
    public void onResponse(retrofit2.Call<ServerPlayerList> call, retrofit2.Response<ServerPlayerList> response) {
        // On 200 the body is stored as is and may be null. Every other outcome stores an empty
        // list instead.
        if (response.isSuccessful() && response.raw().code() == 200) {
            SampService.serverPlayerList = response.body();
        } else {
            SampService.serverPlayerList = new ServerPlayerList();
        }
    }

    @Override
    public void onFailure(retrofit2.Call<ServerPlayerList> call, Throwable t) {
        SampService.serverPlayerList = new ServerPlayerList();
    }
}
