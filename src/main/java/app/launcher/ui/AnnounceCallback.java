package app.launcher.ui;

import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.Announce;

import java.util.List;

/**
 * Callback that publishes the first loaded announce, or saves the given fallback announce.
 */
public class AnnounceCallback implements g.d_2<List<Announce>> {
    public final SampService service;
    public final Announce announce;

    public AnnounceCallback(SampService service, Announce announce) {
        this.service = service;
        this.announce = announce;
    }

    @Override
    public void a(g.b_2<List<Announce>> call, g.c0<List<Announce>> response) {
        // On any failure, the fallback announce given to the constructor is serialised and saved,
        // and announceLoaded is set.
        if (!response.a() || response.a.d != 200) {
            SampService.saveAnnounce(service, service.preferences, new c.b.c.j().a(announce, Announce.class));
            SampService.announceLoaded = true;
            return;
        }

        List<Announce> announceList = response.b;
        // Only the first entry is published. A null or empty list falls back the same way as a
        // failed request.
        if (announceList != null && announceList.size() > 0) {
            Announce s = announceList.get(0);
            SampService.publishAnnounce(service, s);
        } else {
            SampService.saveAnnounce(service, service.preferences, new c.b.c.j().a(announce, Announce.class));
            SampService.announceLoaded = true;
        }
    }

    @Override
    public void a(g.b_2<List<Announce>> call, Throwable t) {
        SampService.saveAnnounce(service, service.preferences, new c.b.c.j().a(announce, Announce.class));
        SampService.announceLoaded = true;
    }
}
