/*
 * Retrofit GET endpoints whose full request URL is passed at call time through @Url, which
 * replaces the base URL. The JSON body is converted into the named json types by the converter the
 * Retrofit instance was built with. Each method returns an unexecuted Call, so the caller decides
 * between execute and enqueue.
 */
package app.launcher.ui;

import com.renlelio.launcher.json.Announce;
import com.renlelio.launcher.json.HelpList;
import com.renlelio.launcher.json.ServerList;
import com.renlelio.launcher.json.ServerPlayerList;
import com.renlelio.launcher.json.ShopDouble;
import com.renlelio.launcher.json.ShopList;
import com.renlelio.launcher.json.ShopPay;
import com.renlelio.launcher.json.ZipUrl;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import java.util.List;

public interface ApiService {
    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String param);

    @GET
    Call<List<ZipUrl>> getZipUrls(@Url String param);

    @GET
    Call<ShopList> getShopList(@Url String param);

    @GET
    Call<ServerList> getServerList(@Url String param);

    @GET
    Call<HelpList> getHelps(@Url String param);

    @GET
    Call<List<Announce>> getAnnounces(@Url String param);

    @GET
    Call<ServerPlayerList> getServerPlayers(@Url String param);

    @GET
    Call<ShopPay> getShopPay(@Url String param);

    @GET
    Call<ShopDouble> getShopDouble(@Url String param);
}
