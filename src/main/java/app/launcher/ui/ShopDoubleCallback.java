package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ShopDouble;

/**
 * Callback that passes the loaded shop value to the service.
 */
public class ShopDoubleCallback implements retrofit2.Callback<ShopDouble> {
    public final SampService service;

    public ShopDoubleCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void onResponse(retrofit2.Call<ShopDouble> call, retrofit2.Response<ShopDouble> response) {
        // Only a successful response with status exactly 200 and a non-null body is forwarded.
        // Anything else, including a failure, is ignored.
        if (response.isSuccessful() && response.raw().code() == 200) {
            ShopDouble sd = response.body();
            if (sd != null) {
                SampService.broadcastStatusCode(service, sd.getX());
            }
        }
    }

    @Override
    public void onFailure(retrofit2.Call<ShopDouble> call, Throwable t) {
    }
}
