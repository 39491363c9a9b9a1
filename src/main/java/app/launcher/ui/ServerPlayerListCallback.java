package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.ServerPlayerList;

/**
 * Callback that stores the loaded player list, or an empty one on failure.
 */
public class ServerPlayerListCallback implements g.d_2<ServerPlayerList> {
    public ServerPlayerListCallback(SampService service) {}

    @Override
    public void a(g.b_2<ServerPlayerList> call, g.c0<ServerPlayerList> response) {
        // On 200 the body is stored as is and may be null. Every other outcome stores an empty
        // list instead.
        if (response.a() && response.a.d == 200) {
            SampService.serverPlayerList = response.b;
        } else {
            SampService.serverPlayerList = new ServerPlayerList();
        }
    }

    @Override
    public void a(g.b_2<ServerPlayerList> call, Throwable t) {
        SampService.serverPlayerList = new ServerPlayerList();
    }
}
