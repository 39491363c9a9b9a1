/*
 * Stores the result of the server player list request in SampService.serverPlayerList. Any failure
 * or non-200 status stores a new empty ServerPlayerList. The service passed to the constructor is
 * not kept.
 */
package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ServerPlayerList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback that stores the loaded player list, or an empty one on failure.
 */
public class ServerPlayerListCallback implements Callback<ServerPlayerList> {
    public ServerPlayerListCallback(SampService service) {}

    @Override
    public void onResponse(Call<ServerPlayerList> call, Response<ServerPlayerList> response) {
        if (response.isSuccessful() && response.raw().code() == 200) {
            // A 200 response with no body stores null here, not an empty list.
            SampService.serverPlayerList = response.body();
        } else {
            SampService.serverPlayerList = new ServerPlayerList();
        }
    }

    @Override
    public void onFailure(Call<ServerPlayerList> call, Throwable t) {
        SampService.serverPlayerList = new ServerPlayerList();
    }
}
