/*
 * Builds and caches one Retrofit-generated implementation of the ServiceApi endpoint interface,
 * which callers use for every request to the remote service. getClient assembles the pieces on its
 * first call: a Gson that skips transient fields, an OkHttp client with a logging interceptor and
 * fixed timeouts, and a Retrofit instance rooted at BASE_URL. It then keeps the generated proxy in
 * a static field so that later calls reuse it. ServiceApi declares the endpoints, and most of them
 * carry the session token in the "access-token" header, while registration, login and
 * forgotPassword do not. Each method returns an unexecuted Call, so the caller chooses whether to
 * run it with execute() or enqueue().
 */
package eu.pridevik.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import eu.pridevik.client.api.model.answers.AddTripWrapper;
import eu.pridevik.client.api.model.answers.ChatList;
import eu.pridevik.client.api.model.answers.GetCardsWrapper;
import eu.pridevik.client.api.model.answers.GetCountriesWrapper;
import eu.pridevik.client.api.model.answers.GetCurrentTripWrapper;
import eu.pridevik.client.api.model.answers.GetDeclarationsWrapper;
import eu.pridevik.client.api.model.answers.GetHistoryTripsWrapper;
import eu.pridevik.client.api.model.answers.GetTotalRefundWrapper;
import eu.pridevik.client.api.model.answers.GetTripReceiptsWrapper;
import eu.pridevik.client.api.model.answers.GetUserWrapper;
import eu.pridevik.client.api.model.answers.GetVatFormsWrapper;
import eu.pridevik.client.api.model.answers.GetWalletsWrapper;
import eu.pridevik.client.api.model.answers.LoginWrapper;
import eu.pridevik.client.api.model.answers.SetToPayWrapper;
import eu.pridevik.client.api.model.answers.StatusWrapper;
import eu.pridevik.client.api.model.answers.UploadReceiptWrapper;
import eu.pridevik.client.api.model.request.DeclarationRequest;
import eu.pridevik.client.api.model.request.Epistle;
import eu.pridevik.client.tools.LoggingInterceptor;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Подключение к серверу и возврат инстанса {@link ServiceApi}
 */
@SuppressWarnings("SameParameterValue")
public class ApiClient {

    /**
     * Default base address, used only when the system property below is not set.
     */
    private static final String PRODUCTION = "https://refund-service.example";
    public static final String BASE_URL = System.getProperty("pridevik.baseUrl", PRODUCTION);
    /**
     * Cached proxy; it stays null until the first getClient call and is then shared by all callers
     * for the rest of the process.
     */
    private static ServiceApi serviceApi;
    /**
     * Level handed to the logging interceptor in getClient; it is static final, so using a
     * different level means changing the code, not configuring it at runtime.
     */
    private static final LoggingInterceptor.Level LOG_LEVEL = LoggingInterceptor.Level.NONE;

    /**
     * Returns the shared ServiceApi and builds it on the first call only; both return statements
     * yield the same field, so every caller gets the same instance once it exists.
     */
    public static ServiceApi getClient() {
        // Only a call that finds the field null runs the setup below; every later call goes
        // straight to the final return and reuses the existing Retrofit, OkHttp client and Gson.
        if (serviceApi == null) {
            // поля transient не сериализуются
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT).create();

            // The builder collects the interceptor and the timeouts, and build() fixes them into
            // the client; settings added to the builder after build() would not reach
            // okHttpClient.
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            // log для okhttp
            LoggingInterceptor interceptor = new LoggingInterceptor();
            // The level must be set before the interceptor is attached, since the built client
            // keeps this same interceptor object for all requests.
            interceptor.setLevel(LOG_LEVEL);
            // addInterceptor registers an application interceptor, which OkHttp runs once per
            // call, not once per redirect or retry.
            httpClient.addInterceptor(interceptor);
            // set timeout
            int timeout = 10;
            // Values are in seconds: reads get 15 s, 5 s more than connecting and writing.
            int timeoutRead = 15;
            // Limits how long opening the connection (TCP and, for https, TLS) may take before the
            // call fails with an IOException.
            httpClient.connectTimeout(timeout, TimeUnit.SECONDS);
            // The write timeout applies to each write operation, not to the whole upload, so a
            // large multipart photo upload that keeps sending data does not time out.
            httpClient.writeTimeout(timeout, TimeUnit.SECONDS);
            // The read timeout also applies per read, not to the total response: a long download
            // through downloadFileWithDynamicUrlSync that delivers bytes at least every 15 s keeps
            // going.
            httpClient.readTimeout(timeoutRead, TimeUnit.SECONDS);
            // From here on the timeouts and the interceptor can no longer change; Retrofit gets
            // this finished client below.
            OkHttpClient okHttpClient = httpClient.build();
            // client для retrofit
            Retrofit retrofit = new Retrofit
                    .Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();
            // Retrofit.create returns a dynamic proxy and, by default, checks a method's
            // annotations only when that method is first invoked, so a mistake in an endpoint
            // declaration shows up on its first use, not here.
            serviceApi = retrofit.create(ServiceApi.class);
            // Returns the freshly built proxy; the final return below would give the same value.
            return serviceApi;
        }
        // Reached on every call after the first, with the instance stored above.
        return serviceApi;
    }

    public interface ServiceApi {
        // ------------------- с токеном --------------------------------------------------------------------------------

        // комната чата пользователя
        @GET("/v2api/chat/room_for_user")
        Call<JsonObject> getToken(@Header("access-token") String token);

        // комната чата с оператором
        @GET("/v2api/chat/room_with_operator")
        Call<JsonObject> roomWithOperator(@Header("access-token") String token);

        // загрузка чата сообщений пользователя
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @GET("/v2api/community/load")
        Call<ChatList> getChatList(@Header("access-token") String token, @Query("activeThread") String activeThread);

        // отправка сообщения
        @Headers("Content-Type: application/json")
        @PUT("/v2api/community/send")
        Call<ChatList> sendMessage(@Header("access-token") String token, @Body Epistle message);

        // основная информация о пользователе
        @GET("/v2api/profile/view")
        Call<GetUserWrapper> getUser(@Header("locale") String locale, @Header("access-token") String token);

        // изменение информации о пользователе
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @PUT("/v2api/profile/edit")
        Call<StatusWrapper> updateUser(@Header("access-token") String token, @FieldMap Map<String, String> fields);

        /**
         * Logout: a POST with no declared body, so Retrofit sends an empty request body, and the
         * server can identify the session only from the access-token header.
         */
        @Headers("Content-Type: application/x-www-form-urlencoded")
        @POST("/v2api/logout")
        Call<StatusWrapper> logout(@Header("access-token") String token);

        // выход из приложения
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @POST("/v2api/hide_application")
        Call<JsonObject> hideApplication(@Header("access-token") String token);

        // Деклараций плательщика (отправка неоплаченных деклараций на оплату)
        @Headers("Content-Type: application/json")
        @PUT("/v2api/wallet/to_pay")
        Call<SetToPayWrapper> declarationsToPay(@Header("access-token") String token,
                                                @Body DeclarationRequest declarationRequest);

        // Добавление поездки
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @POST("/v2api/trip/add")
        Call<AddTripWrapper> addTrip(
                @Header("locale") String locale,
                @Header("access-token") String token,
                @Field("date_start") long start,
                @Field("date_end") long end,
                @Field("departure_country") int departureCountry,
                @Field("destination_country") int destinationCountry,
                @Field("flight_number") String flightNumber,
                @Field("city") String city);

        // Редактирование поездки
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @PUT("/v2api/trip/edit")
        Call<StatusWrapper> editTrip(
                @Header("locale") String locale,
                @Header("access-token") String token,
                @Field("date_start") long start,
                @Field("date_end") long end,
                @Field("departure_country") int departureCountry,
                @Field("destination_country") int destinationCountry,
                @Field("flight_number") String flightNumber,
                @Field("city") String city);

        // Получение деклараций для текущей поездки
        @GET("/v2api/wallet/load")
        @Headers("Content-Type: application/json")
        Call<GetDeclarationsWrapper> getDeclarations(@Header("access-token") String token,
                                                     @Query("activeTrip") Integer activeTrip);

        // Загрузка файла по ссылке
        @GET
        Call<ResponseBody> downloadFileWithDynamicUrlSync(@Header("access-token") String token,
                                                          @Url String fileUrl);

        // Получение списка стран
        @GET("/v2api/trip/countries")
        Call<GetCountriesWrapper> getCountries(
                @Header("locale") String locale,
                @Header("access-token") String token,
                @Query("update_country_time") int updateCountryTime);

        // Получение текущей поездки
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @GET("/v2api/trip/current")
        Call<GetCurrentTripWrapper> getCurrentTrip(@Header("access-token") String token);

        // Получение истории поездок
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @GET("/v2api/trip/history")
        Call<GetHistoryTripsWrapper> getHistoryTrip(@Header("access-token") String token);

        // Получение форм НДС (ПДВ) для конкретной поездки (формы получения НДС)
        @GET("/v2api/declaration/list")
        Call<GetVatFormsWrapper> getTripVatForms(
                @Header("access-token") String token,
                @Query("trip") Integer tripId);

        // Получение чеков поездки
        @GET("/v2api/receipt/list")
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        Call<GetTripReceiptsWrapper> getTripReceipts(@Header("access-token") String token, @Query("trip") int tripId);

        // Получение чека по id
        @GET("/v2api/receipt/view")
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        Call<JsonObject> getReceiptById(@Header("access-token") String token,
                                        @Query("receipt") int receiptId);

        // Загрузка фото паспорта
        @Multipart
        @POST("/v2api/profile/passport_load")
        Call<StatusWrapper> uploadPassportPhoto(@Header("access-token") String token, @Part MultipartBody.Part file);

        // Загрузка фото чека
        @Multipart
        @POST("/v2api/receipt/add")
        Call<UploadReceiptWrapper> uploadReceiptPhoto(@Header("access-token") String token, @Part MultipartBody.Part file);

        // Загрузка фото чека после редактирования
        @Multipart
        @POST("/v2api/receipt/edit")
        Call<UploadReceiptWrapper> updateReceiptPhoto(@Header("access-token") String token, @Part MultipartBody.Part id,
                                                      @Part MultipartBody.Part file);

        // Смена пароля
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @POST("/v2api/change_password")
        Call<StatusWrapper> changePassword(@Header("access-token") String token,
                                           @Field("new_password") String password);

        // Получение счетов пользователя
        @GET("/v2api/wallet/payment_service")
        Call<GetWalletsWrapper> getWallets(@Header("access-token") String token);

        // Добавление счета пользователя
        @Multipart
        @POST("/v2api/wallet/payment_service")
        Call<StatusWrapper> addWallet(@Header("access-token") String token,
                                      @Part MultipartBody.Part type,
                                      @Part MultipartBody.Part iban,
                                      @Part MultipartBody.Part paypal);

        // Обновление счета пользователя: выбор способа выплаты по умолчанию
        @PATCH("/v2api/wallet/payment_service/{service_type}")
        @FormUrlEncoded
        Call<StatusWrapper> updateWallet(@Header("access-token") String token,
                                         @Path("service_type") String type,
                                         @Field("is_default") Integer isDefault);

        // Удаление способа выплаты
        @DELETE("/v2api/wallet/payment_service/{service_type}")
        Call<StatusWrapper> removeWallet(@Header("access-token") String token,
                                         @Path("service_type") String serviceType);

        // Удаление чека
        @DELETE("/v2api/receipt/delete")
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        Call<StatusWrapper> deleteReceipt(@Header("access-token") String access_token, @Query("id") int id);

        // ---------------------------------------- карты пользователя
        // Добавление новой карты
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @POST("/v2api/card/add")
        Call<StatusWrapper> addCard(
                @Header("locale") String locale,
                @Header("access-token") String token,
                @Field("name") String name,
                @Field("number") String number,
                @Field("expire_month") String expireMonth,
                @Field("expire_year") String expireYear,
                @Field("is_default") int isDefault,
                @Field("currency") String currency);

        // Получение карт пользователя
        @GET("/v2api/card/list")
        Call<GetCardsWrapper> getCards(@Header("access-token") String token);

        // Удаление карты пользователя
        @DELETE("/v2api/card/delete")
        Call<StatusWrapper> deleteCard(@Header("access-token") String token,
                                       @Query("id") int cardId);

        // Редактирование карты
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @PUT("/v2api/card/edit")
        Call<StatusWrapper> editCard(
                @Header("access-token") String token,
                @Field("id") int id,
                @Field("name") String name,
                @Field("number") String number,
                @Field("expire_month") String expireMonth,
                @Field("expire_year") String expireYear,
                @Field("is_default") boolean isDefault,
                @Field("currency") String currency);

        // Редактирование статуса - карта по умолчанию
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @PUT("/v2api/card/edit")
        Call<StatusWrapper> editCardDefault(@Header("access-token") String token,
                                            @Field("id") int id,
                                            @Field("is_default") boolean isDefault);

        // Общая выплата
        @GET("/v2api/declaration/total_refund")
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        Call<GetTotalRefundWrapper> getTotalRefund(@Header("access-token") String token);

        // Общая выплата
        @GET("/v2api/receipt/total_refund")
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        Call<GetTotalRefundWrapper> getTotalRefundReceipts(@Header("access-token") String token);

        // ------------------ без токена --------------------------------------------------------------------------------
        // Регистрация нового пользователя
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @POST("/v2api/registration")
        Call<StatusWrapper> registration(
                @Header("Application-Alias") String app,
                @Header("locale") String locale,
                @Field("email") String email,
                @Field("password") String password,
                @Field("device_id") String device_id,
                @Field("device_data") String device_data,
                @Field("promo_code") String promo_code,
                      @Field("phone") String phone);

        // Вход через социальную сеть
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @POST("/v2api/social_login")
        Call<JsonObject> social_login(
                @Header("access-token") String token,
                @Field("social-type") String socialType,
                @Field("social-token") String socialToken,
                @Field("device_id") String device_id,
                @Field("device_data") String device_data);

        // Вход
        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded")
        @POST("/v2api/login")
        Call<LoginWrapper> login(
                @Header("Application-Alias") String app,
                @Header("locale") String locale,
                @Field("email") String email,
                @Field("password") String password,
                @Field("device_id") String device_id,
                @Field("device_data") String device_data);

        @FormUrlEncoded
        @Headers("Content-Type: application/x-www-form-urlencoded;charset=utf-8")
        @POST("/v2api/forgot_password_request")
        Call<StatusWrapper> forgotPassword(@Field("email") String email);
    }

}
