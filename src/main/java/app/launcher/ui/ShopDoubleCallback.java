/*
 * Sends the value from a successful shop request to SampService.broadcastStatusCode. Error
 * statuses, a null body and network failures send nothing.
 */
package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ShopDouble;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback that passes the loaded shop value to the service.
 */
public class ShopDoubleCallback implements Callback<ShopDouble> {
    public final SampService service;

    public ShopDoubleCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Call<ShopDouble> call, Response<ShopDouble> response) {
        if (response.isSuccessful() && response.raw().code() == 200) {
            ShopDouble sd = response.body();
            if (sd != null) {
                // getX on the response body supplies the value passed to the broadcast, along with
                // the service.
                SampService.broadcastStatusCode(service, sd.getX());
            }
        }
    }

    @Override
    public void onFailure(Call<ShopDouble> call, Throwable t) {
    }
}
