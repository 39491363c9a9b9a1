package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ShopDouble;

/**
 * Callback that passes the loaded shop value to the service.
 */
public class ShopDoubleCallback implements g.d_2<ShopDouble> {
    public final SampService service;

    public ShopDoubleCallback(SampService service) {
        this.service = service;
    }

    @Override
    public void a(g.b_2<ShopDouble> call, g.c0<ShopDouble> response) {
        // Only a successful response with status exactly 200 and a non-null body is forwarded.
        // Anything else, including a failure, is ignored.
        if (response.a() && response.a.d == 200) {
            ShopDouble sd = response.b;
            if (sd != null) {
                SampService.broadcastStatusCode(service, sd.getX());
            }
        }
    }

    @Override
    public void a(g.b_2<ShopDouble> call, Throwable t) {
    }
}
