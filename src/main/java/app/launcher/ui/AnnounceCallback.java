/*
 * Handles the announce request result by either publishing the first announce from the response
 * or, on any failure, error status or empty list, storing the fallback announce given at
 * construction. The fallback is serialized to JSON with Gson and passed with the service's
 * preferences to SampService.writeAnnounce, after which the static SampService.announceLoaded flag
 * is raised.
 */
package app.launcher.ui;

import com.google.gson.Gson;
import com.renlelio.launcher.SampService;
import com.renlelio.launcher.json.Announce;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback that publishes the first loaded announce, or saves the given fallback announce.
 */
public class AnnounceCallback implements Callback<List<Announce>> {
    public final SampService service;
    public final Announce announce;

    public AnnounceCallback(SampService service, Announce announce) {
        this.service = service;
        this.announce = announce;
    }

    @Override
    public void onResponse(Call<List<Announce>> call, Response<List<Announce>> response) {
        // Only an exact 200 counts, so a 204, though successful, also takes the fallback path.
        if (!response.isSuccessful() || response.raw().code() != 200) {
            SampService.writeAnnounce(service, service.preferences, new Gson().toJson(announce, Announce.class));
            SampService.announceLoaded = true;
            return;
        }

        List<Announce> announceList = response.body();
        if (announceList != null && announceList.size() > 0) {
            Announce s = announceList.get(0);
            // Only index 0 is used, and this path does not set announceLoaded itself.
            SampService.publishAnnounce(service, s);
        } else {
            SampService.writeAnnounce(service, service.preferences, new Gson().toJson(announce, Announce.class));
            SampService.announceLoaded = true;
        }
    }

    @Override
    public void onFailure(Call<List<Announce>> call, Throwable t) {
        SampService.writeAnnounce(service, service.preferences, new Gson().toJson(announce, Announce.class));
        SampService.announceLoaded = true;
    }
}
